package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.client.hud.HudPlacement;
import com.solsaren.client.hud.HudTextLayout;
import com.solsaren.config.ManaConfig.HudAnchor;

import org.junit.jupiter.api.Test;

/** Where a HUD column lands, and how it dodges the selected-spell slot. */
class HudPlacementTest {

    private static HudPlacement place(HudAnchor anchor, int ox, int oy, double scale, int w, int h) {
        return new HudPlacement().place(anchor, ox, oy, scale, w, h, 400, 300);
    }

    @Test
    void anchorsOffsetsAndScaleClamps() {
        HudPlacement p = place(HudAnchor.TOP_LEFT, 3, 5, 1.0, 100, 50);
        assertEquals(7, p.x());
        assertEquals(9, p.y());
        // Right and bottom anchors measure from the far edge, offsets pushing inward.
        p = place(HudAnchor.BOTTOM_RIGHT, 3, 5, 2.0, 100, 50);
        assertEquals(193, p.x());
        assertEquals(191, p.y());
        assertEquals(5f, p.localX(203));
        // Requests clamp to [0.5, 2]; non-finite ones fall back to 1.
        assertEquals(2f, place(HudAnchor.TOP_LEFT, 0, 0, 5, 10, 10).scale());
        assertEquals(0.5f, place(HudAnchor.TOP_LEFT, 0, 0, 0.1, 10, 10).scale());
        assertEquals(1f, place(HudAnchor.TOP_LEFT, 0, 0, Double.NaN, 10, 10).scale());
        assertEquals(0.75f, new HudPlacement().place(HudAnchor.TOP_LEFT, 0, 0, 2, 10, 10, 400, 300, 0.75).scale());
        // Fractional right-anchored origins are floored to whole pixels.
        assertEquals(346, place(HudAnchor.BOTTOM_RIGHT, 0, 0, 1.5, 33, 10).x());
    }

    @Test
    void oversizedOrPushedColumnsStayOnScreen() {
        // A column wider than the screen is shrunk to fit, even below the minimum scale, and starts at 0.
        HudPlacement p = place(HudAnchor.TOP_RIGHT, 0, 0, 1.0, 1000, 50);
        assertEquals(0.4f, p.scale());
        assertEquals(0, p.x());
        // A huge offset is clamped at the far edge.
        p = place(HudAnchor.TOP_LEFT, 1000, 1000, 1.0, 100, 50);
        assertEquals(300, p.x());
        assertEquals(250, p.y());
    }

    @Test
    void textColumnLayoutAndSlotBox() {
        int[] tops = new int[3];
        assertEquals(38, HudTextLayout.layout(new int[] {9, 9, 9}, new int[] {0, 0, 1}, 3, tops));
        assertArrayEquals(new int[] {0, 13, 29}, tops);
        assertEquals(0, HudTextLayout.layout(new int[0], new int[0], 0, new int[0]));

        int[] rect = new int[4];
        HudTextLayout.slotRect(480, 270, 24, 30, rect);
        assertArrayEquals(new int[] {414, 228, 472, 267}, rect);
        HudTextLayout.slotRect(480, 270, 24, -7, rect);
        assertEquals(444, rect[0]);
    }

    @Test
    void touchingEdgesDoNotOverlap() {
        int[] slot = {100, 100, 150, 150};
        HudPlacement p = new HudPlacement().place(HudAnchor.TOP_LEFT, 46, 96, 1.0, 50, 50, 400, 300);
        assertFalse(HudTextLayout.touches(p, 50, 50, slot)); // right edge == slot left
        p.place(HudAnchor.TOP_LEFT, 47, 96, 1.0, 50, 50, 400, 300);
        assertTrue(HudTextLayout.touches(p, 50, 50, slot));
    }

    @Test
    void fitPicksNarrowerVariantThenShrinks() {
        int[] slot = new int[4];
        HudTextLayout.slotRect(480, 270, 24, 30, slot);
        HudPlacement p = new HudPlacement();
        // Bottom-right columns keep the widest variant even over the slot.
        assertEquals(0, HudTextLayout.fit(p, HudAnchor.BOTTOM_RIGHT, 0, 0, 1, new int[] {200, 100}, 2, 60, 480, 270, slot));
        // The widest overlaps, the next one clears the slot.
        assertEquals(1, HudTextLayout.fit(p, HudAnchor.TOP_LEFT, 300, 200, 1, new int[] {200, 100, 50}, 3, 60, 480, 270, slot));
        assertEquals(1f, p.scale());
        // Every variant overlaps: the narrowest shrinks by 10% steps until it clears.
        assertEquals(1, HudTextLayout.fit(p, HudAnchor.TOP_LEFT, 380, 200, 1, new int[] {100, 60}, 2, 60, 480, 270, slot));
        assertEquals((float) Math.pow(0.9, 7), p.scale(), 1e-6);
        assertFalse(HudTextLayout.touches(p, 60, 60, slot));
        // A single variant that never clears stops at a quarter scale.
        assertEquals(0, HudTextLayout.fit(p, HudAnchor.TOP_LEFT, 420, 240, 1, new int[] {60}, 1, 60, 480, 270, slot));
        assertEquals(0.25f, p.scale());
        assertTrue(HudTextLayout.touches(p, 60, 60, slot));
    }
}
