/*
 * Starts a Play with no magic mod ids and checks that the loading text and the /mana readout both
 * show the mod running on its own mana, with neither the shared-mana line nor the cost-scaling
 * line.
 */
package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import org.junit.jupiter.api.Test;

/** Loading with none of the three magic mods present. */
class NoMagicModTest {
    /**
     * Built with no mod ids, unlike ScaledCostTest, which passes ars_nouveau and mahoutsukai.
     */
    private static final Play PLAY = new Play();

    @Test
    void runsOnItsOwnManaAndShowsNoUnifiedLine() {
        String loading = PLAY.all();
        assertTrue(loading.contains("No supported magic mods found; Mana Awakened runs with its own mana only."), loading);
        assertFalse(loading.contains("now owns the mana"), loading);

        String status = PLAY.run("/mana");
        assertTrue(status.contains("Mana: "), status);
        assertFalse(status.contains("Mana shared with"), status);
        assertFalse(status.contains("Other mods' spell costs"), status);
    }
}
