// Stand-in for Minecraft's Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }

    protected abstract boolean isSource();

    protected abstract BlockState createLegacyBlock();
}
