package com.solsaren.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Shared frame for the mod's panels: backdrop, border, drawn buttons and
 * a {@link #hits hit list} with hover tooltips.
 */
abstract class MagicScreen extends Screen {
    /** Panel fill. */
    static final int PANEL = 0xF0101426;
    /** Panel frame and drawn-widget borders. */
    static final int FRAME = 0xFF5C6FB0;
    /** Titles. */
    static final int GOLD = 0xFFFFD866;
    /** Body text. */
    static final int TEXT = 0xFFE8EAF6;
    /** Hint, secondary and disabled text. */
    static final int MUTED = 0xFF8C93B0;
    /** Positive state. */
    static final int GOOD = 0xFF7CFF8F;
    /** Negative state. */
    static final int BAD = 0xFFFF6B6B;
    /** Drawn-button fill. */
    static final int BUTTON = 0xFF1C2244;
    /** Drawn-button hover fill. */
    static final int BUTTON_HOT = 0xFF2E3A78;

    /**
     * A clickable area with an optional tooltip. Instances are pooled and reused
     * across frames rather than allocated per frame.
     */
    private static final class Hit implements HitStack.Area<List<Component>> {
        private int x;
        private int y;
        private int w;
        private int h;
        private @Nullable IntConsumer action;
        private @Nullable Runnable run;
        private @Nullable List<Component> tooltip;

        @Override
        public int x() {
            return x;
        }

        @Override
        public int y() {
            return y;
        }

        @Override
        public int w() {
            return w;
        }

        @Override
        public int h() {
            return h;
        }

        @Override
        public @Nullable List<Component> tooltip() {
            return tooltip;
        }

        /**
         * A pooled Hit carries only the payload its registering call set, because nextHit clears
         * both. If both were ever set, the Runnable would win.
         */
        private void click(int button) {
            if (run != null) {
                run.run();
            } else if (action != null) {
                action.accept(button);
            }
        }
    }

    /** Reused across frames — cleared in {@link #beginFrame}, not allocated per frame. */
    private final List<Hit> hits = new ArrayList<>();

    /** Owns every Hit that may ever land in {@link #hits}. */
    private final List<Hit> pool = new ArrayList<>();

    /** Top-left of the panel. */
    protected int left;
    protected int top;
    protected int panelWidth;
    protected int panelHeight;

    private final int wantedWidth;
    private final int wantedHeight;

    protected MagicScreen(Component title, int wantedWidth, int wantedHeight) {
        super(title);
        this.wantedWidth = wantedWidth;
        this.wantedHeight = wantedHeight;
    }

    @Override
    protected void init() {
        // The panel shrinks to leave 4px on each side. For example, a wanted width of 440 on a
        // 400-wide screen gives 392, and left becomes (400 - 392) / 2 = 4.
        panelWidth = Math.min(wantedWidth, width - 8);
        panelHeight = Math.min(wantedHeight, height - 8);
        this.left = (this.width - panelWidth) / 2;
        this.top = (this.height - panelHeight) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Fill, frame and inner highlight line — call first thing in {@code render}. */
    protected final void beginFrame(GuiGraphics graphics) {
        // Clicks only reach areas registered during the latest render. A control that is not drawn
        // again this frame stops responding.
        hits.clear();
        graphics.fill(
                left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2,
                FRAME);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, PANEL);
        graphics.fill(
                left + 3,
                top + 3,
                left + panelWidth - 3,
                top + 4,
                0x30FFFFFF);
    }

    /**
     * Takes the next pooled Hit (or creates one), sets its area and tooltip, resets its
     * payload and adds it to this frame's {@link #hits}.
     */
    private Hit nextHit(int x, int y, int w, int h, @Nullable List<Component> tooltip) {
        Hit hit;

        // hits is emptied every frame and filled in order, so its size is the next free pool
        // index. The pool only grows, up to the busiest frame's count.
        if (hits.size() < pool.size()) {
            hit = pool.get(hits.size());
        } else {
            hit = new Hit();

            pool.add(hit);
        }

        hit.x = x;
        hit.y = y;
        hit.w = w;
        hit.h = h;
        hit.tooltip = tooltip;
        // A reused Hit may still hold last frame's callback, so both callbacks are cleared before
        // the caller sets one.
        hit.action = null;
        hit.run = null;

        hits.add(hit);

        return hit;
    }

    /** Registers a clickable area. {@code action} receives the button (0 = left). */
    protected final void hit(int x, int y, int w, int h, IntConsumer action) {
        nextHit(x, y, w, h, null).action = action;
    }

    protected final void hit(
            int x,
            int y,
            int w,
            int h,
            List<Component> tooltip,
            IntConsumer action) {
        nextHit(x, y, w, h, tooltip).action = action;
    }

    protected final void hitRun(
            int x,
            int y,
            int w,
            int h,
            @Nullable List<Component> tooltip,
            Runnable run) {
        nextHit(x, y, w, h, tooltip).run = run;
    }

    /** Drawn button. */
    protected final void button(
            GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            Component label,
            boolean enabled,
            int mouseX,
            int mouseY,
            Runnable action) {
        // The right and bottom edges are exclusive, and a disabled button never shows the hover
        // fill.
        boolean hot = enabled
                && mouseX >= x
                && mouseX < x + w
                && mouseY >= y
                && mouseY < y + h;

        graphics.fill(
                x, y, x + w, y + h,
                enabled ? FRAME : 0xFF30344A);
        graphics.fill(
                x + 1, y + 1, x + w - 1, y + h - 1,
                hot ? BUTTON_HOT : BUTTON);
        // Center by the real width so localized labels stay centered on their frame.
        graphics.drawCenteredString(
                font, label, x + w / 2,
                y + (h - 8) / 2,
                enabled ? TEXT : MUTED);

        // A disabled button registers no area, so a click on it falls through to hits below or to
        // the parent screen.
        if (enabled) {
            hitRun(x, y, w, h, null, action);
        }
    }

    /** Button with a plain text label. Equivalent to the Component overload. */
    protected final void button(
            GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            String label,
            boolean enabled,
            int mouseX,
            int mouseY,
            Runnable action) {
        boolean hot = enabled
                && mouseX >= x
                && mouseX < x + w
                && mouseY >= y
                && mouseY < y + h;

        graphics.fill(x, y, x + w, y + h, enabled ? FRAME : 0xFF30344A);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, hot ? BUTTON_HOT : BUTTON);
        graphics.drawCenteredString(
                font, label, x + w / 2,
                y + (h - 8) / 2,
                enabled ? TEXT : MUTED);

        if (enabled) {
            hitRun(x, y, w, h, null, action);
        }
    }

    /** 14px square variant. */
    protected final void smallButton(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            String label,
            boolean enabled,
            Runnable action) {
        boolean hot = enabled
                && mouseX >= x
                && mouseX < x + 14
                && mouseY >= y
                && mouseY < y + 14;

        graphics.fill(
                x, y, x + 14, y + 14,
                enabled ? FRAME : 0xFF30344A);
        graphics.fill(
                x + 1, y + 1, x + 13, y + 13,
                hot ? BUTTON_HOT : BUTTON);
        // x + 7 is the middle of the 14px square, and y + 3 is (14 - 8) / 2 for 8px text.
        graphics.drawCenteredString(
                font, label, x + 7, y + 3,
                enabled ? TEXT : MUTED);

        if (enabled) {
            hitRun(x, y, 14, 14, null, action);
        }
    }

    /** Draws the hovered hit's tooltip — call last thing in {@code render}. */
    protected final void endFrame(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only areas registered earlier in this frame can show a tooltip, so this must run after
        // every hit call.
        List<Component> tooltip = HitStack.tooltip(this.hits, mouseX, mouseY);

        if (tooltip != null) {
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Last registered first, so a control drawn over an earlier one receives the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);

            if (hit.contains(mouseX, mouseY)) {
                hit.click(button);

                return true;
            }
        }

        // This is reached only when no registered area contains the point.
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
