// Stand-in for Minecraft's VoxelShape: only what this mod calls (a full block or nothing).
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }
}
