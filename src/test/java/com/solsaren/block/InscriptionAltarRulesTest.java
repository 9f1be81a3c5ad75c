/*
 * Calls AltarService directly on the host's player to check the server's altar rules, with the
 * screen printed now and then to see that refusals reach it. A trial request gives a seed only
 * while the player has opened an altar that still stands within eight blocks, names a known sigil
 * that is not yet learned, and does not ask for a sigil above the player's circle. A wrong seal
 * deals a fresh puzzle and locks only that sigil for forty ticks. Each test starts from the spawn
 * point with circle 1 and no altar open, through the BeforeEach method. answer rebuilds a solution
 * from whatever seed is pending, so it must follow the request it answers.
 */
package com.solsaren.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.puzzle.RingPuzzle;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.AltarService;
import com.solsaren.spell.Sigil;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's altar rules: an open altar within reach, refusals, and the lockout after a wrong seal. */
class InscriptionAltarRulesTest {
    /**
     * One Play for the class, so the player and any placed altars carry over between tests.
     */
    private static final Play PLAY = new Play();

    private static ServerPlayer player() {
        return PLAY.host.player;
    }

    private static int[] answer(Sigil sigil) {
        // Only right for the puzzle pending at the moment of the call.
        return RingPuzzle.generate(sigil.ringSize(), AltarService.pendingSeed(player())).solution();
    }

    @BeforeEach
    void standAtSpawnWithNoAltarOpen() {
        // The tick comes after the circle change, before any request; forget clears the opened
        // altar so no test inherits one.
        PLAY.run("tp 0.5 64 0.5", "/mana set circle @s 1", "tick 1");
        AltarService.forget(player());
    }

    @Test
    void requestsNeedAnOpenAltarStillStandingWithinEightBlocks() {
        int bolt = Sigil.MANA_BOLT.ordinal();
        PLAY.run("place mana_awakened:inscription_altar 5 64 0");
        // Placing an altar is not enough: the player must have used it.
        assertNull(AltarService.requestTrial(player(), bolt), "never opened");
        PLAY.run("use 5 64 0");
        assertNotNull(AltarService.requestTrial(player(), bolt));
        assertNull(AltarService.requestTrial(player(), 9_999), "unknown sigil");
        // The altar's centre is at x 5.5, so 13.6 is 8.1 blocks off and refused while 13.4 is 7.9
        // and accepted.
        PLAY.run("tp 13.6 64 0.5"); // 8.1 blocks from the altar's centre
        assertNull(AltarService.requestTrial(player(), bolt));
        PLAY.run("tp 13.4 64 0.5");
        assertNotNull(AltarService.requestTrial(player(), bolt));
        PLAY.run("place air 5 64 0");
        assertNull(AltarService.requestTrial(player(), bolt), "altar broken");
        // Submitting is refused too once the altar is gone, even with the right answer.
        assertFalse(AltarService.submit(player(), bolt, answer(Sigil.MANA_BOLT)), "altar broken");
    }

    @Test
    void aWrongSealLocksThatSigilForFortyTicksEvenAcrossANewRequest() {
        Sigil spark = Sigil.SPARK;
        PLAY.run("place mana_awakened:inscription_altar -5 64 0", "use -5 64 0", "screen", "click 277 19");
        long first = AltarService.requestTrial(player(), spark.ordinal());
        int[] wrong = answer(spark);
        int swap = wrong[0];
        wrong[0] = wrong[1];
        wrong[1] = swap;
        assertFalse(AltarService.submit(player(), spark.ordinal(), wrong));
        // The pending seed changed, so the old solution no longer applies.
        assertNotEquals(first, AltarService.pendingSeed(player()), "a wrong seal deals a fresh puzzle");
        assertTrue(PLAY.run("tick 1", "screen").contains("Glyphs"));

        // A Long, since requestTrial may return null.
        Long again = AltarService.requestTrial(player(), spark.ordinal());
        assertFalse(AltarService.submit(player(), spark.ordinal(), answer(spark)), "still locked");
        // During the lockout, a request resends the same puzzle rather than dealing a new one.
        assertEquals(again, AltarService.pendingSeed(player()), "a locked seal resends the same puzzle");
        // A seal is checked against the sigil it was requested for.
        assertFalse(AltarService.submit(player(), Sigil.EMBER.ordinal(), answer(spark)), "another sigil's seal");
        PLAY.run("tick 40");
        // After forty ticks the correct answer is accepted, the sigil is learned and no seed stays
        // pending.
        assertTrue(AltarService.submit(player(), spark.ordinal(), answer(spark)));
        assertTrue(player().getData(AttachmentRegistries.SPELL_BOOK).isUnlocked(spark));
        assertNull(AltarService.pendingSeed(player()));

        // A learned sigil is refused, and the refusal reaches the open screen.
        assertNull(AltarService.requestTrial(player(), spark.ordinal()));
        assertTrue(PLAY.run("tick 1", "screen").contains("The altar refuses this trial."));

        // The lockout belongs to one sigil: a wrong seal, then another sigil, can be sealed at once.
        AltarService.requestTrial(player(), Sigil.GUST.ordinal());
        // A one-glyph ring is wrong for GUST, starting GUST's lockout; EMBER sealing right after
        // shows the lock is per sigil.
        assertFalse(AltarService.submit(player(), Sigil.GUST.ordinal(), new int[] {0}));
        AltarService.requestTrial(player(), Sigil.EMBER.ordinal());
        assertTrue(AltarService.submit(player(), Sigil.EMBER.ordinal(), answer(Sigil.EMBER)));
    }

    @Test
    void aSigilAboveThePlayersCircleIsRefused() {
        PLAY.run("place mana_awakened:inscription_altar 0 64 -5", "use 0 64 -5", "screen", "click 277 19");
        // WARD is beyond circle 1, so the request gets no seed.
        assertNull(AltarService.requestTrial(player(), Sigil.WARD.ordinal()));
        assertTrue(PLAY.run("tick 1", "screen").contains("The altar refuses this trial."));
        // A refused request leaves no pending seed behind.
        assertNull(AltarService.pendingSeed(player()));
    }
}
