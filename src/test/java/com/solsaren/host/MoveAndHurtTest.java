/*
 * Seats the player with the meditate key, then breaks meditation by holding forward or by taking
 * damage. Each case is checked through the action-bar message and the MANA_DATA flag. A 100-point
 * hit must replace the ServerPlayer object, and the HUD then shows the new player at full health.
 */
package com.solsaren.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A meditating player is stood up by walking and broken by pain; a deadly hit respawns the player. */
class MoveAndHurtTest {
    private static final Play PLAY = new Play();

    private static boolean meditating() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).isMeditating();
    }

    @Test
    void walkingForwardStandsUp() {
        // The key press comes between two 20-tick waits, and the player is expected to be
        // meditating by the end of them.
        PLAY.run("tick 20", "key meditate", "tick 20");
        assertTrue(meditating());
        String out = PLAY.run("hold forward", "tick 5", "release forward");
        assertTrue(out.contains("[actionbar] You moved and broke your meditation."), out);
        assertFalse(meditating());
        // Only known keys can be held; an unknown name gets a message back instead of being
        // ignored.
        assertTrue(PLAY.run("hold sideways").contains("unknown key: sideways"));
    }

    @Test
    void painBreaksMeditationAndADeadlyHitRespawns() {
        PLAY.run("tick 20", "key meditate", "tick 20");
        assertTrue(meditating());
        String out = PLAY.run("hurt 5", "tick 2");
        assertTrue(out.contains("[actionbar] Pain broke your meditation."), out);
        assertFalse(meditating());

        // Keeps the old player so the test can show that PLAY.host.player, read again after the
        // hit, is a new instance.
        ServerPlayer before = PLAY.host.player;
        String hud = PLAY.run("hurt 100", "tick 1", "hud");
        assertNotSame(before, PLAY.host.player);
        assertTrue(hud.contains(": Health 20 / 20"), hud);
    }
}
