/*
 * Exercises the screen helpers with plain numbers and no Play host: LabelFit with a fake 6
 * px-per-character width and cutter, HitStack over a stack of Box records, PopupLayout
 * coordinates, and HudTooltipScope deciding from three flags and a screen class name.
 */
package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.client.hud.HudTooltipScope;
import com.solsaren.client.screen.HitStack;
import com.solsaren.client.screen.LabelFit;
import com.solsaren.client.screen.PopupLayout;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The font-free screen helpers: label fitting, click stacks, popup placement, tooltip scope. */
class ScreenHelpersTest {

    /**
     * Adapts a rectangle and an optional tooltip to HitStack.Area; a null tooltip marks an area
     * that has none.
     */
    private record Box(int x, int y, int w, int h, String tooltip) implements HitStack.Area<String> {}

    @Test
    void labelsAreCutWithAnEllipsis() {
        // 6 px per character; the cutter keeps what fits.
        java.util.function.ToIntFunction<String> width = s -> s.length() * 6;
        LabelFit.Cutter cutter = (s, room) -> s.substring(0, Math.min(s.length(), room / 6));
        // "Hello" is exactly 30 px, so a label as wide as the room is returned whole.
        assertEquals("Hello", LabelFit.fit("Hello", 30, width, cutter));
        String cut = LabelFit.fit("Hello world", 42, width, cutter);
        assertEquals("Hello" + LabelFit.ELLIPSIS, cut, "trailing space before the ellipsis is dropped");
        assertTrue(LabelFit.isCut(cut, "Hello world"));
        // With 5 px of room no character fits, and only the ellipsis is left.
        assertEquals(LabelFit.ELLIPSIS, LabelFit.fit("Hello", 5, width, cutter));
    }

    @Test
    void laterAreasAnswerFirstAndEdgesAreHalfOpen() {
        List<Box> stack = List.of(new Box(0, 0, 10, 10, "under"), new Box(5, 5, 10, 10, null));
        // (6,6) lies in both boxes; the later one in the list, index 1, answers.
        assertEquals(1, HitStack.topmost(stack, 6, 6));
        assertNull(HitStack.tooltip(stack, 6, 6), "a topmost area without tooltip hides the one beneath");
        assertEquals("under", HitStack.tooltip(stack, 2, 2));
        // x = 10 is past box 0's right edge, and y = 2 is above box 1, so neither box is hit.
        assertEquals(-1, HitStack.topmost(stack, 10, 2));
        assertEquals(0, HitStack.topmost(stack, 9.99, 2));
    }

    @Test
    void popupStaysInsideTheScreen() {
        assertEquals(165, PopupLayout.x(100, 300, 480));
        assertEquals(308, PopupLayout.x(400, 300, 480), "clamped against the right edge");
        assertEquals(PopupLayout.MARGIN, PopupLayout.x(0, 10, 100), "too small a screen sticks at the margin");
        assertEquals(176, PopupLayout.y(250, 270));
        // Indices 1 and 5 share a column and index 5 sits one STEP below index 0, as with rows of
        // four swatches.
        assertEquals(PopupLayout.swatchX(0, 1), PopupLayout.swatchX(0, 5));
        assertEquals(PopupLayout.swatchY(0, 0) + PopupLayout.STEP, PopupLayout.swatchY(0, 5));
    }

    @Test
    void hudTooltipsOnlyOverChatContainersAndOwnScreens() {
        // The name is the own-screens prefix plus a class name, so it passes the class-name test
        // that the three flags otherwise decide.
        String own = HudTooltipScope.OWN_SCREENS + "CodexScreen";
        assertTrue(HudTooltipScope.shows(true, false, false, own));
        assertFalse(HudTooltipScope.shows(false, true, true, own), "never outside a world");
        // A mod class outside that prefix is refused, and so is a null name, when neither of the
        // other two flags is set.
        assertFalse(HudTooltipScope.shows(true, false, false, "com.solsaren.client.screenshots.Gallery"));
        assertFalse(HudTooltipScope.shows(true, false, false, null));
        assertTrue(HudTooltipScope.shows(true, true, false, null));
        assertTrue(HudTooltipScope.shows(true, false, true, "net.minecraft.Inventory"));
    }
}
