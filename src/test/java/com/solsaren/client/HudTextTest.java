/*
 * Calls the HUD's text helpers directly on hand-built ManaData values, with no commands or ticks:
 * the core and pool number lines, the ambient and formation-tier lines with their colour, and the
 * calm hue's time folding. Each helper returns a Component, or null when its line should not be
 * drawn, and the checks compare its plain string.
 */
package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solsaren.Play;
import com.solsaren.client.hud.AmbientText;
import com.solsaren.client.hud.CalmHue;
import com.solsaren.client.hud.HudNumbers;
import com.solsaren.core.ManaData;

import org.junit.jupiter.api.Test;

/** The HUD's number and ambient lines: rounding toward honesty, baseline hiding, the hue cycle. */
class HudTextTest {
    private static final Play PLAY = new Play(); // configs and the language

    @Test
    void coreLineNeverClaimsTheThresholdEarly() {
        ManaData data = new ManaData();
        data.setThreshold(500.9);
        data.setCoreCapacity(500.2);
        // The cap figure is cut out of the helper's own output, so the assertions below check
        // every part of the line except the cap value.
        String cap = HudNumbers.core(data).getString().replaceAll(".*\\(cap (.*)\\)", "$1");
        // Core floored, threshold rounded up: 500.2 of 500.9 shows as 500 of 501, not ready.
        assertEquals("Core 500 / 501 (cap " + cap + ")", HudNumbers.core(data).getString());
        assertEquals("Core 500 / 501", HudNumbers.coreShort(data).getString());
        // At 500.9 the raw capacity meets the raw threshold, so the fraction turns into "ready"
        // while the shown core stays floored at 500.
        data.setCoreCapacity(500.9);
        assertEquals("Core 500 · ready (cap " + cap + ")", HudNumbers.core(data).getString());
        assertEquals("Core 500 · ready", HudNumbers.coreShort(data).getString());

        data.setMana(12.7);
        assertEquals("12 / 500", HudNumbers.amount(data).getString());
        data.setCircle(10);
        assertEquals("\u221E", HudNumbers.amount(data).getString(), "a transcendent pool shows no maximum");
    }

    @Test
    void ambientAndTierLinesHideAtBaseline() {
        ManaData data = new ManaData();
        // Tier 0 with a ×1.02 multiplier still counts as baseline, so both helpers return null and
        // nothing is drawn.
        data.setSurroundings(0, 1.02);
        assertNull(AmbientText.ambient(data));
        assertNull(AmbientText.tier(data));
        data.setSurroundings(2, 1.5);
        assertEquals("Ambient mana ×1.5", AmbientText.ambient(data).getString());
        assertEquals(0xFF7CFF8F, AmbientText.ambientColor(data));
        assertEquals("Formation tier 2", AmbientText.tier(data).getString());
        // Same tier, higher multiplier: the ambient colour changes with the multiplier alone.
        data.setSurroundings(2, 3.0);
        assertEquals(0xFFFFD866, AmbientText.ambientColor(data));
    }

    @Test
    void hueCycleFoldsNegativeTimes() {
        // Both times fold into one 1800-unit cycle: -450 + 1800 = 1350 gives 0.75, and 2250 - 1800
        // = 450 gives 0.25.
        assertEquals(0.75f, CalmHue.fraction(-450));
        assertEquals(0.25f, CalmHue.fraction(1800 + 450));
        assertEquals(0xFF000000, CalmHue.rgb(100, 0.5f, -1f) & 0xFFFFFFFF, "value clamps to 0: black");
    }
}
