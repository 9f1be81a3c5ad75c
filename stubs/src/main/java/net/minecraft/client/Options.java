// Stand-in for Minecraft's Options: the settings this mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }
}
