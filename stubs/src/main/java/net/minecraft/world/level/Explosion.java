// Stand-in for Minecraft's Explosion: only what this mod calls (the mod never sets one off).
package net.minecraft.world.level;

public class Explosion {
}
