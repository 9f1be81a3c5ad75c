package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import org.junit.jupiter.api.Test;

/** The game's own HUD: health heals naturally, not under Hemorrhage, and again once it is healed away. */
class HealthHudTest {
    private static final Play PLAY = new Play();

    @Test
    void healthHoldsUnderHemorrhageAndRisesAfterHealing() {
        String hud = PLAY.run("hurt 5", "tick 1", "hud");
        assertTrue(hud.contains(": Health 15 / 20"), hud);
        hud = PLAY.run("tick 80", "hud");
        assertTrue(hud.contains(": Health 16 / 20"), hud);

        // A mortal vessel ruptures at the seventh Circle: 1 health and Hemorrhage.
        PLAY.run("/mana set circle @s 6", "/mana set capacity @s 1000000000000000", "/mana fill @s",
                "hold breakthrough", "tick 70", "release breakthrough");
        hud = PLAY.run("tick 100", "hud");
        assertTrue(hud.contains(": Health 1 / 20"), hud);
        assertTrue(hud.lines().anyMatch(line -> line.matches("\\d+,27: Hemorrhage 0:\\d\\d")), hud);

        hud = PLAY.run("/mana heal @s", "tick 80", "hud");
        assertTrue(hud.contains(": Health 2 / 20"), hud);
        assertFalse(hud.contains("Hemorrhage"), hud);
    }
}
