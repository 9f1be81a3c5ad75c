// Stand-in for Minecraft's FlowingFluid: water and lava, source or flowing.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<BlockState> block;

    /**
     * The sourceFluid supplier is never stored or used.
     */
    FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<BlockState> block) {
        this.source = source;
        this.block = block;
    }

    @Override
    protected boolean isSource() { return source; }

    @Override
    protected BlockState createLegacyBlock() { return block.get(); }
}
