// Stand-in for Minecraft's Biome: only what this mod calls (biomes are known by their keys only).
package net.minecraft.world.level.biome;

public final class Biome {
}
