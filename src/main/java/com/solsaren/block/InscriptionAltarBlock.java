package com.solsaren.block;

import com.solsaren.client.ClientScreens;
import com.solsaren.spell.AltarService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Inscription Altar: using it with an empty hand opens the altar screen on the client and
 * records the open altar on the server, so {@link AltarService#near} accepts the player's requests.
 */
public final class InscriptionAltarBlock extends Block {

    public InscriptionAltarBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            ClientScreens.openAltar();
        } else if (player instanceof ServerPlayer serverPlayer) {
            AltarService.opened(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
