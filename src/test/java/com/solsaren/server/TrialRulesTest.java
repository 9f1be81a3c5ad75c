/*
 * Covers the heavenly trial on one shared player. A charged breakthrough from Circle V summons
 * guardians, and killing them all raises the circle. Leaving the arena fractures the core and
 * dismisses the guardians. A stop command ends a trial and judges nothing. TrialHandler state is
 * shared, so reset restores the difficulty, releases the key, teleports home, ticks, resets mana
 * and asserts no trial remains.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The heavenly trial: how a breakthrough leads into it, and how it is won or lost. */
class TrialRulesTest {
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    private static ManaData data() {
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    @AfterEach
    void reset() {
        // Puts back the 0.02 that one test overrides with zero, so the change does not carry into
        // the other tests.
        ManaConfig.SERVER.difficultyPerCircle.set(0.02);
        PLAY.run("release breakthrough", "tp 0.5 64 0.5", "tick 25", "/mana reset @s");
        assertFalse(TrialHandler.isActive(PLAYER));
    }

    @Test
    void aBreakthroughFromTheFifthCircleSummonsGuardiansAndWinningAscends() {
        ManaConfig.SERVER.difficultyPerCircle.set(0.0);
        String out = PLAY.run("/mana set circle @s 5", "/mana set capacity @s 1000000000000000", "/mana fill @s",
                "hold breakthrough", "tick 70", "release breakthrough");
        assertTrue(out.contains("[title] Heavenly Trial"), out);
        assertTrue(out.contains("[chat] The heavens send 5 guardians. Defeat them within 3:00!"), out);
        assertTrue(TrialHandler.isActive(PLAYER));
        // The circle stays at 5 while the trial runs and rises to 6 only after every guardian
        // falls.
        assertEquals(5, data().circle());
        Set<UUID> guardians = TrialHandler.guardianIds(PLAYER);
        assertEquals(5, guardians.size());
        for (UUID id : guardians) {
            // Every guardian id is expected to resolve to a Mob in the player's level.
            Mob mob = (Mob) PLAYER.serverLevel().getEntity(id);
            assertTrue(mob.getTags().contains(TrialHandler.GUARDIAN_TAG));
            assertTrue(mob.distanceTo(PLAYER) >= 4.0, "spawned around, not on, the cultivator");
        }

        // Charging again during the trial is refused with the trial's own line.
        PLAY.run("tick 25");
        out = PLAY.run("hold breakthrough", "tick 2", "release breakthrough");
        assertTrue(out.contains("[actionbar] Your heavenly trial has already begun."), out);

        for (UUID id : guardians) {
            Entity mob = PLAYER.serverLevel().getEntity(id);
            // A 10000-point generic hit kills each guardian at once, as the win message after the
            // next 10 ticks shows.
            mob.hurt(PLAYER.damageSources().generic(), 10000f);
        }
        out = PLAY.run("tick 10");
        assertTrue(out.contains("[chat] The heavens accept you. Your breakthrough is complete."), out);
        assertFalse(TrialHandler.isActive(PLAYER));
        assertEquals(6, data().circle());
        // Winning refills mana to the new maximum.
        assertEquals(data().maxMana(), data().mana(), 1e-6);
        assertEquals(Set.of("reached"), PLAYER.getAdvancements().getAwarded(SolsaRen.id("heavenly_trial")));
    }

    @Test
    void fleeingTheArenaFracturesTheCoreAndDismissesTheGuardians() {
        // The second start is refused because the first trial is already active.
        String out = PLAY.run("/mana set circle @s 3", "/mana fill @s", "/mana trial start @s", "/mana trial start @s");
        assertTrue(out.contains("[command error] Dev cannot start a trial now."), out);
        Set<UUID> guardians = TrialHandler.guardianIds(PLAYER);
        assertEquals(4, guardians.size()); // two vindicators and two husks for Circle IV

        // Moving 60 blocks along x leaves the arena, and one tick is enough for the flight to be
        // judged.
        out = PLAY.run("tp 60.5 64 0.5", "tick 1");
        assertTrue(out.contains("[chat] You fled the trial. Your core fractures."), out);
        assertFalse(TrialHandler.isActive(PLAYER));
        // 30 seconds at 20 ticks per second is 600 ticks, with a tolerance of 2 for ticks already
        // spent.
        assertEquals(30 * 20, data().fractureTicks(), 2);
        assertTrue(data().mana() < 1.0);
        assertEquals(3, data().circle());
        for (UUID id : guardians) {
            Entity mob = PLAYER.serverLevel().getEntity(id);
            // A dismissed guardian may be gone from the level, giving null, or still be found but
            // marked removed.
            assertTrue(mob == null || mob.isRemoved());
        }
    }

    @Test
    void stoppingATrialByCommandJudgesNothing() {
        PLAY.run("/mana set circle @s 2", "/mana fill @s", "/mana trial start @s");
        assertTrue(TrialHandler.isActive(PLAYER));
        // The second stop finds no trial running and reports a command error.
        String out = PLAY.run("/mana trial stop @s", "/mana trial stop @s");
        assertTrue(out.contains("[command error] No trial was running."), out);
        assertFalse(data().isFractured());
        assertEquals(2, data().circle());
        assertEquals(0, TrialHandler.guardiansLeft(PLAYER));
        // Searches 20 blocks around the player for any entity still carrying the guardian tag, and
        // none may remain.
        assertNull(PLAYER.serverLevel().getEntities(null, PLAYER.getBoundingBox().inflate(20),
                e -> e.getTags().contains(TrialHandler.GUARDIAN_TAG)).stream().findAny().orElse(null));
    }
}
