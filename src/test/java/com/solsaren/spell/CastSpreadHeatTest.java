/*
 * Pure unit checks with no game running. CastSpread.scatter turns a seed and count into flat x,z
 * pairs. These repeat per seed, begin at the origin and stay MIN_GAP apart, with per-index size
 * and tilt in fixed ranges. Heat maps a tier to a 0..1 heat and clamps its scale and colour
 * helpers.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Deterministic scatter of simultaneous effects, and the heat tint by tier. */
class CastSpreadHeatTest {
    @Test
    void scatterIsRepeatableStartsAtTheOriginAndKeepsItsGap() {
        // Even a count of zero returns the origin pair.
        assertArrayEquals(new double[] {0, 0}, CastSpread.scatter(7L, 0, 4.0));
        for (long seed = 0; seed < 50; seed++) {
            double[] spots = CastSpread.scatter(seed, 4, CastSpread.METEOR_SPREAD);
            assertArrayEquals(spots, CastSpread.scatter(seed, 4, CastSpread.METEOR_SPREAD));
            assertEquals(0.0, spots[0]);
            assertEquals(0.0, spots[1]);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < i; j++) {
                    // Pairs are stored flat, so spot i sits at indices 2i and 2i+1, and each spot
                    // is measured against every earlier one.
                    double gap = Math.hypot(spots[2 * i] - spots[2 * j], spots[2 * i + 1] - spots[2 * j + 1]);
                    assertTrue(gap >= CastSpread.MIN_GAP, "seed " + seed + " gap " + gap);
                }
            }
            for (int i = 0; i < 4; i++) {
                float size = CastSpread.sizeScale(seed, i);
                assertTrue(size >= 0.85f && size <= 1.15f, "size " + size);
                double tilt = CastSpread.tiltDegrees(seed, i);
                assertTrue(tilt >= 35 && tilt <= 65, "tilt " + tilt);
            }
        }
    }

    @Test
    void heatRunsFromTierOneToTenAndReachesTheLastStop() {
        // Tiers at or below 1 give no heat and tiers at or above 10 give full heat, so
        // out-of-range tiers clamp at both ends.
        assertEquals(0f, Heat.of(0));
        assertEquals(0f, Heat.of(1));
        assertEquals(1f, Heat.of(10));
        assertEquals(1f, Heat.of(14));
        // Scale clamps too: -3 reads as 0.8 and 40 as 3.32.
        assertEquals(0.8f, Heat.scale(-3), 1e-6);
        assertEquals(3.32f, Heat.scale(40), 1e-5);
        assertEquals(0xffffff, Heat.outer(Element.FIRE, 0x123456, 1f), "full heat drops the sigil colour");
        // A fraction below 0 returns the first stop, and a mix factor above 1 returns the second
        // colour.
        assertEquals(0xd41b04, Heat.gradient(new int[] {0xd41b04, 0xffffff}, -2f));
        assertEquals(0xffffff, Heat.mix(0x000000, 0xffffff, 3f));
    }
}
