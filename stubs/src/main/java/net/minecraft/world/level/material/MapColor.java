// Stand-in for Minecraft's MapColor: only what this mod calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(3, 0x6699D8);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);

    private MapColor(int id, int col) {
    }
}
