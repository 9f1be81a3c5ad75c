package com.solsaren.block;

import com.solsaren.world.MeditationCircle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A Rune Plate: one cell of a meditation circle's ring. {@link #FORMED} is set by the Core while the
 * plate is part of a complete ring; placing or removing a plate makes nearby Cores re-read their rings.
 */
public final class RunePlateBlock extends Block {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public RunePlateBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A FORMED flip keeps the same block and must not trigger another re-read.
        if (!oldState.is(this)) MeditationCircle.plateChanged(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (!newState.is(this)) MeditationCircle.plateChanged(level, pos);
    }
}
