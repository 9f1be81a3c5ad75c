// Stand-in for Minecraft's DripstoneThickness: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DripstoneThickness {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE
}
