// Stand-in for Minecraft's Structure: only what this mod calls (no world generation).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
