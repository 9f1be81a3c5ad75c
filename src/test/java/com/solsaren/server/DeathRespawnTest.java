package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A death keeps what was cultivated, clears what was under way, and the respawn refills the body. */
class DeathRespawnTest {
    private static final Play PLAY = new Play();

    @Test
    void deathKeepsTheCircleAndClearsTheRest() {
        PLAY.run("/mana set circle @s 2", "/mana fill @s", "key meditate", "tick 20");
        ServerPlayer old = PLAY.host.player;
        assertTrue(old.getData(AttachmentRegistries.MANA_DATA).isMeditating());

        old.hurt(old.damageSources().generic(), Float.MAX_VALUE);
        assertTrue(old.isDeadOrDying());
        ServerPlayer fresh = old.respawn();

        ManaData data = fresh.getData(AttachmentRegistries.MANA_DATA);
        assertEquals(2, data.circle());
        assertEquals(0.0, data.mana());
        assertFalse(data.isMeditating());
        assertEquals(fresh.getMaxHealth(), fresh.getHealth());
        // The client hears of the new body's data at once.
        PLAY.run("tick 1");
        assertEquals(2, PLAY.host.mc.player.getData(AttachmentRegistries.MANA_DATA).circle());
    }
}
