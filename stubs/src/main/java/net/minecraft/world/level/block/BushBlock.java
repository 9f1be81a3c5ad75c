// Stand-in for Minecraft's BushBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) {
        super(properties);
    }

    /**
     * Hard-coded soil check, unlike Minecraft's overridable mayPlaceOn.
     */
    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.is(BlockTags.DIRT) || below.is(Blocks.FARMLAND);
    }
}
