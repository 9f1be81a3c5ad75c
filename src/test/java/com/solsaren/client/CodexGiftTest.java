package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;
import com.solsaren.config.ManaConfig;
import com.solsaren.registry.ModRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The codex is given once per player, dropped at the feet when the inventory is full, and not at all when disabled. */
class CodexGiftTest {
    private static final Play PLAY = new Play();

    private static long codices(ServerPlayer player) {
        long held = player.getInventory().items.stream().filter(s -> s.is(ModRegistries.CODEX.get())).count();
        long dropped = player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(-32, 0, -32, 32, 128, 32),
                e -> e.getItem().is(ModRegistries.CODEX.get())).size();
        return held + dropped;
    }

    @Test
    void givenOnceDroppedWhenFullAndNotWhenDisabled() {
        ServerPlayer player = PLAY.host.player;
        assertEquals(1, codices(player));

        // Logging in again gives no second codex.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, codices(player));

        // Without the flag and with no room, the gift lands on the ground instead of vanishing.
        player.getInventory().clearContent();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) player.getInventory().add(new ItemStack(Items.AMETHYST_SHARD, 64));
        player.getPersistentData().putBoolean("mana_awakened_codex_given", false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(-32, 0, -32, 32, 128, 32),
                e -> e.getItem().is(ModRegistries.CODEX.get())).size());

        // With the config off, a new player gets none.
        ManaConfig.SERVER.giveCodexOnFirstJoin.set(false);
        try {
            ServerPlayer second = PLAY.host.server.getPlayerList().placeNewPlayer("Second");
            assertEquals(0, second.getInventory().items.stream().filter(s -> s.is(ModRegistries.CODEX.get())).count());
        } finally {
            ManaConfig.SERVER.giveCodexOnFirstJoin.set(true);
        }
    }
}
