// Stand-in for Minecraft's DimensionType: only what this mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, int minY, int height, int logicalHeight) {
}
