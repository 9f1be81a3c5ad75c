/*
 * Draws the mana widget on the in-game HUD and shows hover tooltips for it while a screen is open.
 * render runs each frame. It measures the text column at every detail level, lets HudLayout pick
 * the level that fits and where to put it, then draws the heart geometry and the text rows under
 * one translate and scale. The chosen width, the placement and the purity label bounds are kept in
 * static fields, and onScreenRender reads them back to hit-test the mouse, so tooltips follow the
 * last drawn frame. Row layout lives in shared static arrays, so drawing depends on the single
 * render thread.
 */
package com.solsaren.client.hud;

import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.CircleTier;
import com.solsaren.core.ManaData;
import com.solsaren.core.Refinement;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;

/**
 * The Mana Heart HUD: one ring per circle, a body-heat arc, the charge / ritual arc, the mana gauge
 * and a beating core, with a text column beside it. Hovering the purity label or the widget shows a
 * tooltip.
 */
public final class ManaHeartLayer {
    /**
     * Key under which the layer is registered with the GUI layer stack.
     */
    public static final ResourceLocation ID = SolsaRen.id("mana_core");

    // Geometry in local units (origin at the widget's top-left, heart centered at CENTER).
    private static final float CORE_RADIUS = 8.5F;
    /**
     * Radii nest from the inside out: gauge 12–18, charge 18.8–20.2, heat 21–24, then the access
     * rings from 26.5, so the bands never overlap.
     */
    private static final float GAUGE_INNER = 12.0F;
    private static final float GAUGE_OUTER = 18.0F;
    private static final float CHARGE_INNER = 18.8F;
    private static final float CHARGE_OUTER = 20.2F;
    private static final float HEAT_INNER = 21.0F;
    private static final float HEAT_OUTER = 24.0F;
    /**
     * The heat arc starts at 135 degrees and spans at most 270, leaving a 90-degree gap in the
     * ring.
     */
    private static final float HEAT_START = 135.0F;
    private static final float HEAT_SWEEP = 270.0F;
    // The access rings' base radius; every ring past the first steps out by this much.
    private static final float RING_BASE = 26.5F;
    private static final float RING_STEP = 1.9F;
    /**
     * The heart is 2 × 49 = 98 units square, which also sets HEIGHT and TEXT_LEFT (98 + 4 = 102).
     */
    private static final float CENTER = 49.0F;
    /**
     * Cap on Calm ring spin, which grows by 0.06 per ring from 0.6, so ring 9 reaches 0.6 + 9 ×
     * 0.06 = 1.14.
     */
    private static final float RING_SPEED_CAP = 1.1400001F;
    /**
     * Alpha range for Calm rings below the two outermost, rising with the ring index.
     */
    private static final float INNER_RING_ALPHA_MIN = 0.25F;
    private static final float INNER_RING_ALPHA_MAX = 0.45F;
    /**
     * Width in degrees of the rotating sheen on the Calm Transcendent gauge.
     */
    private static final float SHEEN_SWEEP = 36.0F;

    private static final int CORE_CENTER = 0xFFFFFFFF;
    private static final int CORE_EDGE = 0xFF3C7CFF;
    private static final int CORE_HOT = 0xFFFF8A3C;
    private static final int TRACK = 0xB0101428;
    private static final int TRACK_EDGE = 0xFF05070F;
    private static final int MANA_INNER = 0xFF2F5FE0;
    private static final int MANA_OUTER = 0xFF8FDBFF;
    private static final int CHARGE = 0xFFFFC94A;
    private static final int HEAT_COOL = 0xFFFFD27F;
    private static final int HEAT_HOT = 0xFFFF2A14;
    private static final int FLAME_BASE = 0xE0FF6A1A;
    private static final int FLAME_TIP = 0xFFE08A;
    private static final int RITUAL = 0xFFB5102A;
    private static final int TEXT_DIM = 0xFFB8BCD0;
    private static final int TEXT_MANA = 0xFFA9D8FF;
    private static final int FRACTURE = 0xFFFF5A5A;
    private static final int MEDITATE = 0xFF7FE9FF;
    private static final int TRAINING = 0xFF7DFFB0;
    private static final int GROWTH = 0xFFFFD98A;

    // Text layout: the text column starts just right of the heart.
    private static final int TEXT_LEFT = Math.round(CENTER * 2.0F) + 2 + 2;
    /**
     * Widget height in local units, used by the layout fit and by the hover bounds check.
     */
    private static final int HEIGHT = Math.round(CENTER * 2.0F);

    // Row kinds, in display order.
    private static final int IDENTITY = 0;
    private static final int AMOUNT = 1;
    private static final int CORE = 2;
    private static final int STATE = 3;
    private static final int STANCE = 4;
    private static final int HINT = 5;

    // Per-frame layout scratch (single-threaded render).
    private static final int[] ROW_KIND = new int[6];
    private static final int[] ROW_GROUP = new int[6];
    private static final int[] ROW_HEIGHT = new int[6];
    private static final int[] ROW_TOP = new int[6];
    /**
     * One candidate widget width per detail level, filled in render and indexed by the level
     * HudLayout.fit returns.
     */
    private static final int[] WIDTHS = new int[4];
    private static final int[] SLOT = new int[4];

    // Purity label bounds from the last frame, in local units, for the hover tooltip.
    private static int purityLeft;
    private static int purityTop;
    private static int purityRight;
    private static int purityBottom;
    /**
     * Written by HudLayout.fit each frame and read by onScreenRender to map mouse positions into
     * local units.
     */
    private static final HudPlacement PLACEMENT = new HudPlacement();
    /**
     * Starts at the bare heart-plus-gap width of 102 until render stores the fitted width.
     */
    private static int width = TEXT_LEFT;

    private ManaHeartLayer() {
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Registered below the debug overlay, so the debug text draws over the widget.
        event.registerBelow(VanillaGuiLayers.DEBUG_OVERLAY, ID, ManaHeartLayer::render);
    }

    private static void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // onScreenRender applies the same gate, so tooltips never appear for a widget that is not
        // drawn.
        if (player == null || mc.options.hideGui || player.isSpectator()
                || ManaConfig.CLIENT.hudStyle.get() != ManaConfig.HudStyle.HEART) {
            return;
        }

        ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
        Font font = mc.font;
        // Sub-frame ticks so the spinning rings and flickering flames stay smooth, not stepped.
        float time = player.tickCount + deltaTracker.getGameTimeDeltaPartialTick(false);
        // Wall-clock milliseconds drive the spend feedback number, drain text and ghost arc,
        // separately from tick-based time.
        long now = Util.getMillis();

        // Refinement tint for the ritual arc and the stance line (null when not in a ritual).
        Refinement refinement = data.isInRitual() ? data.ritualRefinement() : null;
        SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe spell = book.selectedSpell();

        // Measure every detail level, then let the layout pick the one that fits the screen,
        // keeping clear of the selected spell's label slot.
        ManaHudText.update(data, player, spell, font);
        // Each width is the text offset plus the widest row plus a 2-unit right margin, e.g. a
        // widest row of 80 gives 102 + 80 + 2 = 184.
        for (int level = 0; level < ManaHudText.VARIANTS; level++) {
            WIDTHS[level] = TEXT_LEFT + textWidth(data, level) + 2;
        }

        // Null tells the fit there is no spell label area to keep clear of.
        int[] avoid = null;

        if (ManaHudText.hasSpell) {
            HudTextLayout.slotRect(
                    gui.guiWidth(), gui.guiHeight(), SpellSlotRenderer.SIZE,
                    ManaHudText.SPELL_LABEL.width, SLOT);
            avoid = SLOT;
        }

        // The returned level indexes WIDTHS, and width is kept for drawText's right edge and for
        // the hover bounds.
        int level = HudLayout.fit(PLACEMENT, WIDTHS, HEIGHT, gui.guiWidth(), gui.guiHeight(), avoid);
        width = WIDTHS[level];

        // Push and pop keep the translate and scale local to this layer, so both draw methods work
        // in the 98-unit local space.
        gui.pose().pushPose();
        gui.pose().translate(PLACEMENT.x(), PLACEMENT.y(), 0.0F);
        gui.pose().scale(PLACEMENT.scale(), PLACEMENT.scale(), 1.0F);

        // The heart is drawn first, so the text and its optional plate land on top of it.
        drawHeart(gui, data, time, refinement, now);
        drawText(gui, font, data, time, level, refinement, now);
        gui.pose().popPose();
    }

    /**
     * The widest text row at the given detail level (0 = full detail, 3 = tersest).
     */
    private static int textWidth(ManaData data, int level) {
        // The 4 matches the gap before the spend number and the drain text drawn after these
        // labels in drawText. The number and drain rooms reserve space for that text.
        int result = Math.max(
                ManaHudText.title(level).width + 4 + SpendFeedbackHud.NUMBER_ROOM,
                ManaHudText.AMOUNT.width + 4 + ManaHudText.DRAIN_ROOM
        );

        // The core row is skipped once Transcendent, matching the rows drawText adds, so the
        // measured width matches what is drawn.
        if (!data.isTranscendent()) {
            result = Math.max(result, ManaHudText.coreWidth(data, level));
        }

        result = Math.max(result, ManaHudText.stateWidth(data, level));

        if (ManaHudText.hasStance) {
            result = Math.max(result, ManaHudText.stanceWidth());
        }

        // The hint is dropped at level 3 here and in drawText alike, and both checks must stay in
        // step.
        if (ManaHudText.hasHint && level < 3) {
            result = Math.max(result, ManaHudText.HINT.width);
        }

        return result;
    }

    private static void drawHeart(GuiGraphics gui, ManaData data, float time, Refinement refinement, long now) {
        // Read after the push in render, so every vertex carries the placement translate and
        // scale.
        Matrix4f pose = gui.pose().last().pose();
        float cx = CENTER;
        float cy = CENTER;

        boolean transcendent = data.isTranscendent();
        // Body heat is read on a 0–100 scale and mapped to a 0–1 fraction, e.g. 42 becomes 0.42.
        float heat = (float) (data.bodyHeat() / 100.0);

        // Everything in one vertex stream, flushed once. Order matters: later calls draw on top.
        BufferBuilder buffer = HudGeometry.begin(gui);
        boolean calm = CalmHue.calm();
        // This color is only used where both transcendent and calm hold, so the 0 fallback is
        // never drawn.
        int transcendenceColor = transcendent && calm ? CalmHue.rgb(time, 0.85F, 1.0F) : 0;

        // --- The access rings: one dashed ring per circle, alternating direction.
        int circle = data.circle();

        // One ring per circle, each 1.9 further out, so ring 0 sits at 26.5 and ring 9 at 26.5 +
        // 17.1 = 43.6.
        for (int i = 0; i < circle; i++) {
            float radius = RING_BASE + i * RING_STEP;
            // Even rings spin forward and odd rings backward. Outside Calm, speed grows by 0.18
            // per ring, e.g. ring 3 gets −(0.6 + 0.54) = −1.14.
            float spin = (calm
                    ? Math.min(RING_SPEED_CAP, 0.6F + i * 0.06F)
                    : 0.6F + i * 0.18F) * (i % 2 == 0 ? 1.0F : -1.0F);
            // Dash count cycles 3, 4, 5, 6, then repeats from the fifth ring on.
            int segments = 3 + i % 4;
            int ringColor = calm ? calmRingColor(i, circle, time) : ringColor(i, circle, time);
            HudGeometry.dashedRing(buffer, pose, cx, cy, radius, 1.1F, segments, 0.28F, time * spin, ringColor);
        }

        if (transcendent) {
            // Placed beyond the outermost ring a tenth circle would reach (43.6).
            float radius = 47.0F;
            HudGeometry.dashedRing(buffer, pose, cx, cy, radius, 1.6F, 12, 0.35F, -time * 0.4F,
                    calm ? HudGeometry.withAlpha(transcendenceColor, 0.8F) : prismatic(time, 0.0F, 0.9F));
        }

        // --- The body-heat arc: cool to hot, with flame tongues near the cap. Hidden after Transcendence.
        HudGeometry.arc(buffer, pose, cx, cy, HEAT_INNER, HEAT_OUTER, HEAT_START, HEAT_SWEEP, TRACK, TRACK_EDGE);

        // The heat track is always drawn, and the fill and flames only appear while heat is above
        // zero and not Transcendent.
        if (heat > 0.0F && !transcendent) {
            // Heat 0 gives the cool color and heat 1 the hot one.
            int heatColor = FastColor.ARGB32.lerp(heat, HEAT_COOL, HEAT_HOT);
            HudGeometry.arc(buffer, pose, cx, cy, HEAT_INNER, HEAT_OUTER, HEAT_START, HEAT_SWEEP * heat, heatColor,
                    HudGeometry.withAlpha(heatColor, 0.75F));

            // Intensity runs from 0 at 0.85 heat to 1 at full heat, and tongues from 5 to 14, e.g.
            // heat 0.925 gives intensity 0.5 and 5 + round(4.5) = 10 tongues.
            if (heat > 0.85F) {
                float intensity = (heat - 0.85F) / 0.15F;
                int tongues = 5 + Math.round(intensity * 9.0F);

                for (int i = 0; i < tongues; i++) {
                    float phase = time * 0.9F + i * 2.1F;
                    float flicker = 0.55F + 0.45F * Mth.sin(phase);
                    // Tongues sit at the midpoints of equal slices of the filled sweep, each
                    // wobbling by up to 4 degrees.
                    float angle = HEAT_START + HEAT_SWEEP * heat * (i + 0.5F) / tongues + Mth.sin(phase * 0.7F) * 4.0F;
                    // Tongue length grows from 3 with flicker and intensity, up to 3 + 5 = 8 at
                    // full flicker and full heat.
                    HudGeometry.spike(buffer, pose, cx, cy, HEAT_OUTER, 3.0F + 5.0F * flicker * intensity, angle, 14.0F,
                            FLAME_BASE, FLAME_TIP);
                }
            }
        }

        // --- The charge / ritual arc.
        if (data.isCharging()) {
            // Charging takes priority over a ritual, and drawStance uses the same order for its
            // color.
            float progress = (float) data.chargeProgress();
            int glow = pulse(CHARGE, 0xFFFFFFFF, time, 1.2F);
            HudGeometry.arc(buffer, pose, cx, cy, CHARGE_INNER, CHARGE_OUTER, 0.0F, 360.0F * progress, glow, glow);
        } else if (data.isInRitual()) {
            float progress = (float) data.ritualProgress();
            // The refinement RGB is forced opaque before pulsing, and the pulse speeds up as the
            // ritual progresses, from 0.8 Hz toward 1.8 Hz.
            int ring = refinement != null
                    ? pulse(0xFF000000 | refinement.kind().rgb(), 0xFFFFFFFF, time, 0.8F + progress)
                    : pulse(RITUAL, 0xFFFF6A5A, time, 0.8F + progress);
            HudGeometry.arc(buffer, pose, cx, cy, CHARGE_INNER, CHARGE_OUTER, 0.0F, 360.0F * progress, ring, ring);
        }

        // --- The mana gauge: a track with the fill on top.
        HudGeometry.arc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, 0.0F, 360.0F, TRACK, TRACK_EDGE);
        // The fill is drawn over a full track, so an empty gauge still shows its ring.
        float manaFraction = (float) data.manaFraction();

        // Calm Transcendence shows a full gradient ring plus a sheen, plain Transcendence a full
        // prismatic ring, and otherwise the fill spans the mana fraction.
        if (transcendent && calm) {
            HudGeometry.arc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, 0.0F, 360.0F,
                    CalmHue.rgb(time, 0.75F, 0.8F), CalmHue.rgb(time, 0.55F, 1.0F));
            int sheen = HudGeometry.withAlpha(CalmHue.rgb(time, 0.15F, 1.0F), 0.35F);
            // The sheen start angle advances 1.5 degrees per tick and wraps at 360.
            HudGeometry.arc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, time * 1.5F % 360.0F, SHEEN_SWEEP,
                    sheen, sheen);
        } else if (transcendent) {
            int steps = 24;

            for (int i = 0; i < steps; i++) {
                int color = prismatic(time, (float) i / steps, 0.6F);
                // Each of the 24 segments spans 15 degrees plus 0.5, so neighbours overlap
                // slightly. Its hue offset i/24 spreads one full rainbow around the ring.
                HudGeometry.arc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, i * 360.0F / steps,
                        360.0F / steps + 0.5F, color, color);
            }
        } else if (manaFraction > 0.0F) {
            // While meditating, the fill's outer tip color pulses toward white.
            int tip = data.isMeditating() ? pulse(MANA_OUTER, 0xFFFFFFFF, time, 0.7F) : MANA_OUTER;
            HudGeometry.arc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, 0.0F, 360.0F * manaFraction,
                    MANA_INNER, tip);
        }

        if (!transcendent) {
            // The ghost arc is drawn even when the mana fraction is zero, letting recent spending
            // show on an empty gauge.
            SpendFeedbackHud.ghostArc(buffer, pose, cx, cy, GAUGE_INNER, GAUGE_OUTER, manaFraction, now);
        }

        // --- The core: beats faster and harder as the body heats up.
        float bpm = 60.0F + 120.0F * heat;
        // Ticks divided by 20 give seconds and bpm/60 gives beats per second, so heat 0 beats once
        // a second and heat 1 at 180 bpm.
        float beat = Mth.sin(time / 20.0F * (bpm / 60.0F) * Mth.TWO_PI);
        // Only the positive half of the beat swells the core: up to +0.6 when cool and up to +1.4
        // at full heat, giving radius 9.9.
        float radius = CORE_RADIUS + (0.6F + 0.8F * heat) * Math.max(0.0F, beat);
        // Above half heat the edge shifts toward hot, e.g. heat 0.75 lerps halfway between the two
        // colors.
        int edge = heat > 0.5F ? FastColor.ARGB32.lerp((heat - 0.5F) * 2.0F, CORE_EDGE, CORE_HOT) : CORE_EDGE;

        if (transcendent) {
            edge = calm ? CalmHue.rgb(time, 0.8F, 1.0F) : prismatic(time, 0.5F, 0.8F);
        }

        // The fracture pulse is applied after the Transcendence override, so a fracture still
        // shows on a Transcendent core.
        if (data.isFractured()) {
            edge = pulse(edge, FRACTURE, time, 0.5F);
        }

        // A halo 1.5 wider that fades to transparent is drawn before the core, which then covers
        // its middle.
        HudGeometry.disc(buffer, pose, cx, cy, radius + 1.5F, HudGeometry.withAlpha(edge, 0.25F),
                HudGeometry.withAlpha(edge, 0.0F));
        HudGeometry.disc(buffer, pose, cx, cy, radius, CORE_CENTER, edge);
        // Flushes every shape queued above in a single draw.
        HudGeometry.end(gui, buffer);
    }

    /**
     * Draws the text column beside the heart, vertically centered on it.
     */
    private static void drawText(
            GuiGraphics gui,
            Font font,
            ManaData data,
            float time,
            int level,
            Refinement refinement,
            long now
    ) {
        // Rows are appended in display order. row returns the next free index, which ends as the
        // row count.
        int rows = 0;
        rows = row(rows, IDENTITY, IDENTITY, font.lineHeight);
        rows = row(rows, AMOUNT, AMOUNT, font.lineHeight);

        if (!data.isTranscendent()) {
            rows = row(rows, CORE, CORE, font.lineHeight);
        }

        rows = row(rows, STATE, STATE, font.lineHeight);

        // The stance and hint rows share the state row's group.
        if (ManaHudText.hasStance) {
            rows = row(rows, STANCE, STATE, font.lineHeight);
        }

        if (ManaHudText.hasHint && level < 3) {
            rows = row(rows, HINT, STATE, font.lineHeight);
        }

        // Fills ROW_TOP with each row's offset and returns the total column height.
        int height = HudTextLayout.layout(ROW_HEIGHT, ROW_GROUP, rows, ROW_TOP);
        // Centers the column on the heart's center at 49 but never starts above 2, e.g. a 36-unit
        // column starts at 31.
        int top = Math.max(2, Math.round(CENTER) - height / 2);
        // Undoes the 2-unit right margin added to each width in render.
        int right = width - 2;

        if (HudLayout.textPlate()) {
            int pad = HudTextLayout.PLATE_PADDING;
            gui.fill(TEXT_LEFT - pad, top - pad, right + pad, top + height + pad, HudTextLayout.PLATE_COLOR);
        }

        int x = TEXT_LEFT;

        for (int i = 0; i < rows; i++) {
            int y = top + ROW_TOP[i];

            switch (ROW_KIND[i]) {
                case IDENTITY -> {
                    // drawString returns the x after the text, and the spend number starts 4
                    // further on, matching the gap reserved in textWidth.
                    int afterTitle = gui.drawString(font, ManaHudText.title(level).text, x, y, circleColor(data.circle(), time), true);

                    if (!data.isTranscendent()) {
                        SpendFeedbackHud.number(gui, font, afterTitle + 4, y, right, y, now);
                    }
                }

                case AMOUNT -> {
                    int afterLabel = gui.drawString(font, ManaHudText.AMOUNT.text, x, y, TEXT_MANA, true);

                    if (!data.isTranscendent()) {
                        SpendFeedbackHud.drain(gui, font, afterLabel + 4, y, now);
                    }
                }

                case CORE -> drawCore(gui, font, data, time, level, x, y);
                case STATE -> drawState(gui, font, data, time, level, x, y);
                case STANCE -> drawStance(gui, font, data, time, refinement, x, y);
                // Only HINT reaches the default branch, since every other kind has its own case.
                default -> gui.drawString(font, ManaHudText.HINT.text, x, y, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Records one row in the scratch arrays and returns the next index. Callers add at most six
     * rows, the array size.
     */
    private static int row(int index, int kind, int group, int height) {
        ROW_KIND[index] = kind;
        ROW_GROUP[index] = group;
        ROW_HEIGHT[index] = height;
        return index + 1;
    }

    private static void drawCore(GuiGraphics gui, Font font, ManaData data, float time, int level, int x, int y) {
        // Levels 2 and 3 use the short core label.
        ManaHudText.Part core = level >= 2 ? ManaHudText.CORE_SHORT : ManaHudText.CORE;
        int coreColor = data.hasRequiredCapacity() ? MEDITATE : TEXT_DIM;
        int end = gui.drawString(font, core.text, x, y, coreColor, true);

        // The training tag is hidden at level 3. The growth tag needs level 0 or 1 and a
        // multiplier above 1 by more than a tiny tolerance, so exactly 1.0 hides it.
        if (data.isTraining() && level <= 2) {
            end = gui.drawString(font, ManaHudText.TRAINING.text, end, y, pulse(TRAINING, 0xFFFFFFFF, time, 0.6F), true);

            if (level <= 1 && data.growthMultiplier() > 1.000000001) {
                gui.drawString(font, ManaHudText.GROWTH.text, end, y, GROWTH, true);
            }
        }
    }

    private static void drawState(GuiGraphics gui, Font font, ManaData data, float time, int level, int x, int y) {
        int end = gui.drawString(font, (level >= 3 ? ManaHudText.PURITY_SHORT : ManaHudText.PURITY).text, x, y, TEXT_DIM, true);
        // Bounds are kept in local units for onScreenRender. The state row is always added, so
        // they refresh every drawn frame.
        purityLeft = x;
        purityTop = y;
        purityRight = end;
        purityBottom = y + font.lineHeight;

        float heat = (float) (data.bodyHeat() / 100.0);
        // Above 85 heat the label pulses, the same point where flames appear on the arc. Below
        // that it follows the arc's cool-to-hot blend.
        int heatColor = data.bodyHeat() > 85.0
                ? pulse(HEAT_HOT, 0xFFFFFFFF, time, 0.8F)
                : FastColor.ARGB32.lerp(heat, HEAT_COOL, HEAT_HOT);
        end = gui.drawString(font, (level >= 3 ? ManaHudText.HEAT_SHORT : ManaHudText.HEAT).text, end + ManaHudText.PART_GAP, y, heatColor, true);

        if (data.isFractured()) {
            end = gui.drawString(font, ManaHudText.FRACTURE.text, end + ManaHudText.PART_GAP, y, FRACTURE, true);
        }

        // The ambient line only shows at full detail.
        if (ManaHudText.hasAmbient && level == 0) {
            gui.drawString(font, ManaHudText.AMBIENT.text, end + ManaHudText.PART_GAP, y, AmbientText.ambientColor(data), true);
        }
    }

    private static void drawStance(GuiGraphics gui, Font font, ManaData data, float time, Refinement refinement, int x, int y) {
        int stanceColor;

        // Charging wins over a ritual, and with neither active the stance line uses the meditation
        // color.
        if (data.isCharging()) {
            stanceColor = pulse(CHARGE, 0xFFFFFFFF, time, 0.6F);
        } else if (data.isInRitual()) {
            stanceColor = refinement != null
                    ? pulse(0xFF000000 | refinement.kind().rgb(), 0xFFFFFFFF, time, 0.9F)
                    : pulse(RITUAL, 0xFFFFB0A0, time, 0.9F);
        } else {
            stanceColor = MEDITATE;
        }

        int end = gui.drawString(font, ManaHudText.STANCE.text, x, y, stanceColor, true);

        if (ManaHudText.hasTier) {
            gui.drawString(font, ManaHudText.TIER.text, end + ManaHudText.PART_GAP, y, 0xFFFFD866, true);
        }
    }

    /**
     * Shows the purity tooltip over the purity label, and the training tooltip anywhere else
     * inside the widget. Local coordinates mirror the draw.
     */
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // Same gate as render, plus HudHover.allowedOver for the open screen.
        if (player == null || mc.options.hideGui || player.isSpectator()
                || ManaConfig.CLIENT.hudStyle.get() != ManaConfig.HudStyle.HEART
                || !HudHover.allowedOver(mc, event.getScreen())) {
            return;
        }

        GuiGraphics gui = event.getGuiGraphics();
        ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        // Mouse coordinates are mapped through the placement the last render fitted, into the same
        // local units as the stored bounds.
        float localX = PLACEMENT.localX(mouseX);
        float localY = PLACEMENT.localY(mouseY);

        // Purity is checked first and returns, so at most one tooltip shows.
        if (localX >= purityLeft && localX < purityRight && localY >= purityTop && localY < purityBottom) {
            gui.renderComponentTooltip(mc.font, HudHover.purity(data), mouseX, mouseY);
            return;
        }

        // Outside the widget's 0..width by 0..98 box, no training tooltip shows.
        if (localX < 0.0F || localX >= width || localY < 0.0F || localY >= HEIGHT) {
            return;
        }

        gui.renderComponentTooltip(mc.font, HudHover.training(data), mouseX, mouseY);
    }

    /**
     * The color of one access ring: the circle tier colors below ten, prismatic from ten on.
     * Inner rings sit dimmer, stepping up to full brightness at the outermost ring.
     */
    private static int ringColor(int index, int circle, float time) {
        // From ten circles on, each ring's hue is offset by index/10.
        if (circle >= 10) {
            return prismatic(time, (float) index / 10, 0.85F);
        }

        // Tiers are counted from 1, so ring index 0 uses tier 1. A tier with no color falls back
        // to white.
        Integer tierRgb = CircleTier.color(index + 1).getColor();
        int rgb = 0xFF000000 | (tierRgb != null ? tierRgb : 0xFFFFFF);
        // Alpha rises from 0.55 on the innermost ring to 1.0 on the outermost, e.g. ring 2 of 5
        // gets 0.55 + 0.45 × 0.5 = 0.775. A lone ring gets 0.55.
        float alpha = 0.55F + 0.45F * ((float) index / Math.max(1, circle - 1));
        return HudGeometry.withAlpha(rgb, alpha);
    }

    /**
     * The Calm variant of {@link #ringColor}: the two outermost rings stay bright, the inner ones
     * stay faint.
     */
    private static int calmRingColor(int index, int circle, float time) {
        int rgb;

        if (circle >= 10) {
            // The last argument rises from 0.55 at ring 0 to 1.0 at ring 9.
            rgb = CalmHue.rgb(time, 0.85F, 0.55F + 0.45F * index / 9.0F);
        } else {
            Integer tierRgb = CircleTier.color(index + 1).getColor();
            rgb = 0xFF000000 | (tierRgb != null ? tierRgb : 0xFFFFFF);
        }

        float alpha;

        // The outermost ring gets 1.0 and the next 0.85. Inner rings ramp toward the max, e.g.
        // with 5 rings, ring 2 gets 0.25 + 0.2 × 2/2 = 0.45.
        if (index >= circle - 2) {
            alpha = index == circle - 1 ? 1.0F : 0.85F;
        } else {
            alpha = INNER_RING_ALPHA_MIN + (INNER_RING_ALPHA_MAX - INNER_RING_ALPHA_MIN) * index / Math.max(1.0F, circle - 3.0F);
        }

        return HudGeometry.withAlpha(rgb, alpha);
    }

    /**
     * The title takes the current circle's tier color below ten, and from ten on a moving hue in
     * either style.
     */
    private static int circleColor(int circle, float time) {
        if (circle >= 10) {
            return CalmHue.calm() ? CalmHue.rgb(time, 0.9F, 1.0F) : prismatic(time, 0.0F, 1.0F);
        }

        Integer tierRgb = CircleTier.color(circle).getColor();
        return 0xFF000000 | (tierRgb != null ? tierRgb : 0xFFFFFF);
    }

    /**
     * A slowly cycling rainbow hue; {@code offset} shifts the hue so parts of the heart differ.
     */
    private static int prismatic(float time, float offset, float saturation) {
        // Hue advances 0.008 per tick, so one full cycle takes 125 ticks.
        return 0xFF000000 | Mth.hsvToRgb((time * 0.008F + offset) % 1.0F, saturation, 1.0F);
    }

    /**
     * Oscillates between two colors; {@code hz} is the number of cycles per second.
     */
    private static int pulse(int from, int to, float time, float hz) {
        // t swings between 0 and 1, e.g. at 1 Hz it completes one cycle every 20 ticks.
        float t = 0.5F + 0.5F * Mth.sin((time / 20.0F) * hz * Mth.TWO_PI);
        return FastColor.ARGB32.lerp(t, from, to);
    }
}
