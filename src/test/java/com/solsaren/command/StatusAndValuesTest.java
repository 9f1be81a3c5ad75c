/*
 * Drives the /mana admin commands through one shared Play instance and checks three things: the
 * chat text they print, the server player's ManaData attachment, and, for fill, the client
 * player's copy after a tick. PLAY is static, so state carries from one test to the next. Each
 * test therefore starts by stopping any trial and resetting the player. data() looks up the
 * attachment on every call rather than keeping a reference.
 */
package com.solsaren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.core.Refinement;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.registry.ModRegistries;
import com.solsaren.server.MeditationHandler;
import com.solsaren.server.TrialHandler;

import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /mana set, fill, heal, reset and trial, run by the player. */
class StatusAndValuesTest {
    /**
     * One game instance serves every test in the class, so whatever one test changes stays in
     * place until the next reset.
     */
    private static final Play PLAY = new Play();

    private static ManaData data() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA);
    }

    @BeforeEach
    void fresh() {
        // Each test starts at Circle 0 with no trial running, whatever the previous test left
        // behind.
        PLAY.run("/mana trial stop @s", "/mana reset @s");
    }

    @Test
    void setCommandsChangeTheServerDataAndFillReachesTheClient() {
        // The optional last argument fills the recorded history: Circles 0, 1 and 2 below the new
        // Circle 3 get fullness 0.8.
        String out = PLAY.run("/mana set circle @s 3 0.8");
        assertTrue(out.contains("[command] Set the Circle of 1 player(s)."), out);
        assertEquals(3, data().circle());
        for (int left = 0; left < 3; left++) assertEquals(0.8, data().fullness(left), 1e-6);
        // The slot for the current Circle is left empty, so only completed Circles carry a value.
        assertEquals(0.0, data().fullness(3));
        // The plain form leaves the recorded history alone.
        PLAY.run("/mana set circle @s 5");
        assertEquals(5, data().circle());
        // Slot 2 still reads 0.8 and slot 3 stays 0, so raising the Circle to 5 wrote nothing into
        // the history.
        assertEquals(0.8, data().fullness(2), 1e-6);
        assertEquals(0.0, data().fullness(3));

        // Resetting first brings the Circle back to 0, which is the ceiling the capacity check
        // below is tested against.
        PLAY.run("/mana reset @s");
        // Capacity beyond the Circle 0 ceiling is pulled back to it.
        PLAY.run("/mana set capacity @s 5000");
        assertEquals(1000.0, data().coreCapacity());
        // Maximum mana follows the clamped capacity, not the 5000 that was asked for.
        assertEquals(1000.0, data().maxMana());
        PLAY.run("/mana set mana @s 50", "/mana set heat @s 42", "/mana set vessel @s 2");
        assertEquals(50.0, data().mana());
        assertEquals(42.0, data().bodyHeat());
        assertEquals(2, data().vesselTier());
        out = PLAY.run("/mana");
        // The status line groups thousands and rounds the percentage: 50 of 1,000 is 5%. Heat
        // shows one decimal.
        assertTrue(out.contains("Mana: 50 / 1,000 (5%)") && out.contains("Heat 42.0%"), out);

        assertTrue(PLAY.run("/mana fill @s").contains("[command] Filled the mana of 1 player(s)."));
        assertEquals(1000.0, data().mana());
        // The fill happens on the server; one tick later the client player's attachment reads the
        // same 1000, which shows the value was synced.
        PLAY.run("tick 1");
        assertEquals(1000.0, PLAY.host.mc.player.getData(AttachmentRegistries.MANA_DATA).mana());
    }

    @Test
    void healMendsTheCoreAndResetUndoesEverything() {
        // 1200 ticks at 20 ticks per second is 60 seconds, which the status line shows as 1:00.
        data().setFractureTicks(1200);
        PLAY.host.player.addEffect(new MobEffectInstance(ModRegistries.CORE_FRACTURE, 1200));
        PLAY.host.player.addEffect(new MobEffectInstance(ModRegistries.HEMORRHAGE, 1200));
        PLAY.run("/mana set heat @s 30");
        assertTrue(PLAY.run("/mana").contains("Core fractured: 1:00 of meditation to mend"));
        // One heal clears the fracture timer and the heat and removes both effects.
        assertTrue(PLAY.run("/mana heal @s").contains("[command] Healed the core of 1 player(s)."));
        assertEquals(0, data().fractureTicks());
        assertEquals(0.0, data().bodyHeat());
        assertFalse(PLAY.host.player.hasEffect(ModRegistries.CORE_FRACTURE));
        assertFalse(PLAY.host.player.hasEffect(ModRegistries.HEMORRHAGE));
        assertTrue(PLAY.run("/mana").contains("Core stable"));

        // Builds the fullest state the reset must undo: Circle 4, every refinement, meditation
        // held for 20 ticks, and a running trial.
        PLAY.run("/mana set circle @s 4", "/mana refine give @s all", "key meditate", "tick 20", "/mana trial start @s");
        assertTrue(data().isMeditating() && TrialHandler.isActive(PLAY.host.player));
        assertTrue(PLAY.run("/mana reset @s").contains("[command] Reset the cultivation of 1 player(s)."));
        assertEquals(0, data().circle());
        assertFalse(data().has(Refinement.GOLDEN_MARROW));
        assertFalse(data().isMeditating());
        assertFalse(MeditationHandler.isLocked(PLAY.host.player));
        assertFalse(TrialHandler.isActive(PLAY.host.player));
    }

    @Test
    void trialStartsOnceAndStopsOnce() {
        String out = PLAY.run("/mana trial start @s");
        assertTrue(out.contains("[command] Started the heavenly trial for 1 player(s)."), out);
        assertTrue(out.contains("[title] Heavenly Trial"), out);
        assertTrue(TrialHandler.isActive(PLAY.host.player));
        assertTrue(PLAY.run("/mana").contains("Heavenly trial in progress: 3 guardians left"));
        // Exact equality shows a second start prints only the refusal; the error names the player,
        // Dev.
        assertEquals("[command error] Dev cannot start a trial now.", PLAY.run("/mana trial start @s"));

        assertTrue(PLAY.run("/mana trial stop @s").contains("[command] Stopped the heavenly trial for 1 player(s)."));
        assertFalse(TrialHandler.isActive(PLAY.host.player));
        // Stopping when no trial runs is an error, not a silent success.
        assertEquals("[command error] No trial was running.", PLAY.run("/mana trial stop @s"));

        // A transcendent body has no next Circle to be tried for.
        PLAY.run("/mana cheat all @s");
        assertEquals("[command error] Dev cannot start a trial now.", PLAY.run("/mana trial start @s"));
        // The refused start must not leave a trial half-begun.
        assertFalse(TrialHandler.isActive(PLAY.host.player));
    }
}
