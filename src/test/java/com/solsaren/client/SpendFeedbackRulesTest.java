package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.client.hud.DrainRate;
import com.solsaren.client.hud.SpendPopup;

import org.junit.jupiter.api.Test;

/** The drain-rate estimate and the spend popup the mana HUD draws from. */
class SpendFeedbackRulesTest {

    @Test
    void drainRateRejectsBadAmountsAndNeedsTwoSamples() {
        DrainRate rate = new DrainRate();
        assertFalse(rate.onDrain(0, (byte) 0, 0));
        assertFalse(rate.onDrain(Double.NaN, (byte) 0, 0));
        assertFalse(rate.onDrain(Double.POSITIVE_INFINITY, (byte) 0, 0));
        assertFalse(rate.onDrain(2, (byte) 1, 0), "the first drain only arms the window");
        assertEquals("", rate.text());
        assertTrue(rate.onDrain(2, (byte) 1, 1000));
        rate.onDrain(2, (byte) 1, 2000);
        assertEquals("-2.0", rate.text(), "2 at 0, 1000, 2000 ms is 2.0/s");
        // Hold, then a linear fade.
        assertEquals(1f, rate.alpha(3250));
        assertEquals(0.5f, rate.alpha(3750));
        assertEquals(0f, rate.alpha(4250));
        // After a quiet gap longer than the hold the old burst is dropped.
        assertFalse(rate.onDrain(50, (byte) 1, 3300));
        assertEquals("", rate.text());
        assertEquals(0f, rate.alpha(3300));
    }

    @Test
    void drainTextIsThrottledThenSmoothedWithHysteresis() {
        DrainRate rate = new DrainRate();
        rate.onDrain(1, (byte) 0, 0);
        rate.onDrain(1, (byte) 0, 100);
        assertEquals("-10", rate.text());
        // A new estimate within 250 ms of the last text keeps the old text.
        assertFalse(rate.onDrain(3, (byte) 0, 200));
        assertEquals("-10", rate.text());
        assertTrue(rate.onDrain(0.5, (byte) 0, 350));
        assertEquals("-13", rate.text());

        // Steady 9/s; once the window spans 3 s each drain moves the rate only 20% of the way.
        DrainRate steady = new DrainRate();
        for (int t = 0; t <= 3000; t += 500) steady.onDrain(4.5, (byte) 0, t);
        assertEquals("-9.0", steady.text());
        // Raw estimate 10/s gives 9.2, within 2.5% of the shown 9.0: the text stays.
        assertFalse(steady.onDrain(8, (byte) 0, 3500));
        assertEquals(9.2, steady.rate(), 1e-9);
        assertEquals("-9.0", steady.text());

        assertEquals("-9.9", DrainRate.format(9.94));
        assertEquals("-10", DrainRate.format(9.95));
    }

    @Test
    void spendsMergeFromTheFirstSpendOfAWindow() {
        SpendPopup popup = new SpendPopup();
        assertFalse(popup.onSpent(-1, (byte) 0, 0.5f, 100, 0));
        assertFalse(popup.onSpent(Double.NaN, (byte) 0, 0.5f, 100, 0));
        assertEquals(-1f, popup.numberProgress(0));
        assertTrue(popup.onSpent(5, (byte) 0, 0.5f, 100, 0));
        popup.onSpent(3, (byte) 0, 0.5f, 100, 300);
        assertEquals("-8.0", popup.text());
        popup.onSpent(2, (byte) 0, 0.5f, 100, 500);
        assertEquals("-2.0", popup.text(), "500 ms after the first spend starts a new number");
        assertEquals(0.5f, popup.numberProgress(1250));
        assertEquals(-1f, popup.numberProgress(2000));
        assertEquals("-1,235", SpendPopup.format(1234.6));
    }

    @Test
    void ghostEasesBackAndStacks() {
        SpendPopup popup = new SpendPopup();
        popup.onSpent(25, (byte) 0, 0.5f, 100, 0);
        assertEquals(0.75f, popup.ghostTop(0.5f, 0));
        assertEquals(0.5625f, popup.ghostTop(0.5f, 600), "a quarter of the gap is left halfway");
        assertEquals(0.5f, popup.ghostTop(0.5f, 1200));
        assertEquals(0.8f, popup.ghostTop(0.8f, 100), "a refilled pool passes the ghost");
        assertEquals(0.5f, popup.ghostAlpha(600));
        // A second spend stacks onto where the falling ghost is.
        popup.onSpent(25, (byte) 0, 0.25f, 100, 600);
        assertEquals(0.625f, popup.ghostTop(0.25f, 600));
        // Capped at a full bar; a zero capacity adds nothing.
        popup.onSpent(1000, (byte) 0, 0.25f, 100, 700);
        assertEquals(1f, popup.ghostTop(0.25f, 700));
        SpendPopup none = new SpendPopup();
        none.onSpent(25, (byte) 0, 0.5f, 0, 0);
        assertEquals(0.5f, none.ghostTop(0.5f, 100));
    }
}
