/*
 * Defines a block with a boolean LIT state that owns a condenser block entity. It gives only the
 * server a ticker that drives ManaCondenserBlockEntity.serverTick, and it opens the condenser
 * screen on the client when the block is used with an empty hand.
 */
package com.solsaren.block;

import com.solsaren.client.ClientScreens;
import com.solsaren.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Mana Condenser block: holds a {@link ManaCondenserBlockEntity}, which the server ticks, and
 * opens the condenser screen when used with an empty hand. {@link #LIT} is set while it runs.
 */
public final class ManaCondenserBlock extends Block implements EntityBlock {
    /**
     * This must be registered in createBlockStateDefinition, or the setValue call in the
     * constructor would have no such property to set.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public ManaCondenserBlock(Properties properties) {
        super(properties);
        // Every newly placed condenser starts unlit.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed condenser gets its own block entity, created with the same position and
        // state.
        return new ManaCondenserBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                              BlockEntityType<T> type) {
        // Only the server spends energy and registers the mana source.
        if (level.isClientSide || type != ModRegistries.MANA_CONDENSER_BE.get()) return null;
        // The method reference is typed to the condenser's entity and then cast to T. The cast
        // holds because of the type check above.
        return (BlockEntityTicker<T>) (BlockEntityTicker<ManaCondenserBlockEntity>) ManaCondenserBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The position is passed so the screen knows which condenser it shows. The server side
        // does nothing here, but it still returns the sided result.
        if (level.isClientSide) ClientScreens.openCondenser(pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
