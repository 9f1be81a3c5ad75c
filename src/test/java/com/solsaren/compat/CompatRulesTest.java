/*
 * Pure static rules, no game running. MagicAdapters.untestedNote returns null inside each known
 * mod's tested version range, and for unknown mods. Otherwise it returns a launch warning.
 * MagicAdapters.allows takes a mod id, the master switch, then the Iron's, Ars and Mahou switches
 * in that order. ExternalMagic.costMultiplier turns capacity and pool size into a spell-cost
 * factor that is never below 1.
 */
package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.core.ExternalMagic;

import org.junit.jupiter.api.Test;

/** The launch note for untested versions, the unify switches and the external cost curve. */
class CompatRulesTest {

    @Test
    void untestedNoteOnlyOutsideTheTestedRange() {
        // Both ends of the tested range count as tested.
        assertNull(MagicAdapters.untestedNote("ars_nouveau", "5.8.2"));
        assertNull(MagicAdapters.untestedNote("ars_nouveau", "5.13.3"));
        // 5.10.0 lies inside the range, so versions are compared part by part as numbers; as plain
        // text, "5.10.0" would sort before "5.8.2".
        assertNull(MagicAdapters.untestedNote("ars_nouveau", "5.10.0"));
        // Iron's and Mahou versions carry a game-version prefix, 1.21.1- or 1.21.1-v, before the
        // mod's own number.
        assertNull(MagicAdapters.untestedNote("irons_spellbooks", "1.21.1-3.10.0"));
        assertNull(MagicAdapters.untestedNote("mahoutsukai", "1.21.1-v1.36.0"));
        assertNull(MagicAdapters.untestedNote("some_other_mod", "0.0.1"));
        // The note names the mod and version and shows the tested range in bracket form.
        assertEquals("Mana Awakened: ars_nouveau 5.13.4 is an untested version (tested [5.8.2,5.13.3]); trying anyway.",
                MagicAdapters.untestedNote("ars_nouveau", "5.13.4"));
        // 5.8.1 is one patch below the lower bound.
        assertTrue(MagicAdapters.untestedNote("ars_nouveau", "5.8.1") != null);
        assertTrue(MagicAdapters.untestedNote("irons_spellbooks", "1.21.1-3.17.0") != null);
        assertTrue(MagicAdapters.untestedNote("mahoutsukai", "1.21.1-v1.36.29") != null);
    }

    @Test
    void switchesMasterFirstThenEachMod() {
        // Each supported mod needs the master switch and its own switch; the other two switches do
        // not matter.
        assertTrue(MagicAdapters.allows("irons_spellbooks", true, true, false, false));
        assertTrue(MagicAdapters.allows("ars_nouveau", true, false, true, false));
        assertTrue(MagicAdapters.allows("mahoutsukai", true, false, false, true));
        assertFalse(MagicAdapters.allows("irons_spellbooks", true, false, true, true));
        assertFalse(MagicAdapters.allows("ars_nouveau", true, true, false, true));
        assertFalse(MagicAdapters.allows("mahoutsukai", true, true, true, false));
        // With the master off, no mod is allowed, even with every per-mod switch on.
        assertFalse(MagicAdapters.allows("ars_nouveau", false, true, true, true));
        // A mod with no switch of its own depends only on the master.
        assertTrue(MagicAdapters.allows("other", true, false, false, false));
        assertFalse(MagicAdapters.allows("other", false, true, true, true));
    }

    @Test
    void costMultiplierCurve() {
        // The config's own example: capacity 5,000, pool 100, exponent 0.9, scale 0.1 -> about 3.38.
        assertEquals(0.1 * Math.pow(50, 0.9), ExternalMagic.costMultiplier(5000, 100, 0.9, 0.1), 1e-12);
        // 4000 / 1000 is 4, its square root is 2, and times a scale of 1 that is 2.0.
        assertEquals(2.0, ExternalMagic.costMultiplier(4000, 1000, 0.5, 1), 1e-12);
        // Never below 1: at or under the pool, or while the scaled figure is small.
        assertEquals(1.0, ExternalMagic.costMultiplier(100, 100, 2, 1));
        // 1000 / 100 is 10, 10^0.9 is about 7.94, and times 0.1 that is about 0.79, which is
        // raised to the floor of 1.
        assertEquals(1.0, ExternalMagic.costMultiplier(1000, 100, 0.9, 0.1));
        // A scale of zero or below can only give 1.
        assertEquals(1.0, ExternalMagic.costMultiplier(1e6, 100, 0.9, 0));
        assertEquals(1.0, ExternalMagic.costMultiplier(1e6, 100, 0.9, -5));
        // Negative exponents count as 0.
        assertEquals(1.5, ExternalMagic.costMultiplier(1e6, 100, -2, 1.5), 1e-12);
        // Non-finite or impossible input leaves costs unchanged.
        for (double[] in : new double[][] {{Double.NaN, 100, 1, 1}, {1e6, Double.NaN, 1, 1}, {1e6, 0, 1, 1},
                {1e6, -5, 1, 1}, {Double.POSITIVE_INFINITY, 100, 1, 1}, {1e6, 100, Double.NaN, 1},
                {1e6, 100, 1, Double.POSITIVE_INFINITY}})
            assertEquals(1.0, ExternalMagic.costMultiplier(in[0], in[1], in[2], in[3]));
    }
}
