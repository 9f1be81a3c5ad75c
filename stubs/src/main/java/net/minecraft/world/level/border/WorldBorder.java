// Stand-in for Minecraft's WorldBorder: the default border, never moved.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double HALF = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF && pos.getX() < HALF && pos.getZ() + 1 > -HALF && pos.getZ() < HALF;
    }
}
