package com.solsaren.block;

import com.solsaren.client.fx.CoreCircleRenderer;
import com.solsaren.world.MeditationCircle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A Meditation Core: the centre of a meditation circle. Its {@link #TIER} is the number of complete
 * Rune Plate rings around it, re-read on its scheduled tick.
 */
public final class MeditationCoreBlock extends Block {
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 0, MeditationCircle.MAX_TIER);

    public MeditationCoreBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TIER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIER);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A TIER change keeps the same block; only a newly placed Core reads its rings.
        if (!oldState.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (!newState.is(this)) MeditationCircle.dissolve(level, pos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        MeditationCircle.refresh(level, pos);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        CoreCircleRenderer.seen(pos);
    }
}
