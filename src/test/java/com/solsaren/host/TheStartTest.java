/*
 * Runs a new player's first commands through Play. The /mana readout is checked line by line, and
 * the meditate key is checked for its effect on the data, the movement lock and the HUD. Pressing
 * the key a second time stands the player up, and the HUD's timer line goes away.
 */
package com.solsaren.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.server.MeditationHandler;

import org.junit.jupiter.api.Test;

/** The first things a new player does: read their status and sit down to meditate. */
class TheStartTest {
    private static final Play PLAY = new Play();

    private static ManaData data() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA);
    }

    @Test
    void statusReadsAsSentences() {
        String out = PLAY.run("/mana");
        assertTrue(out.contains("[command] — Cultivation of Dev —"), out);
        assertTrue(out.contains("[command] Circle: Circle 0 · Mortal · Vessel: Mortal Flesh"), out);
        assertTrue(out.contains("[command] Mana: 0 / 100 (0%)"), out);
        assertTrue(out.contains("[command] Refinements 0/9: none"), out);
        assertTrue(out.contains("[command] Core stable"), out);
        // Any raw key starting with "mana_awakened." in the output means a translation is missing.
        assertFalse(out.contains("mana_awakened."), out);
    }

    @Test
    void meditateKeySeatsThePlayerAndTheHudShowsIt() {
        String out = PLAY.run("key meditate", "tick 20");
        assertTrue(out.contains("[actionbar] You sit down to meditate."), out);
        assertTrue(data().isMeditating());
        // Sitting down sets the lock in MeditationHandler as well as the flag in the data.
        assertTrue(MeditationHandler.isLocked(PLAY.host.player));
        String hud = PLAY.run("hud");
        // After the HUD's "x,y: " prefix the timer shows minutes and two-digit seconds, such as
        // "Meditating 0:01".
        assertTrue(hud.lines().anyMatch(line -> line.matches("\\d+,\\d+: Meditating \\d+:\\d\\d")), hud);

        out = PLAY.run("key meditate", "tick 2");
        assertTrue(out.contains("[actionbar] You stop meditating."), out);
        assertFalse(data().isMeditating());
        assertFalse(PLAY.run("hud").contains("Meditating"));
    }
}
