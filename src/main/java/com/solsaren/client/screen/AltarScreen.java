/*
 * Runs a two-page altar screen: the trials page lists the sigils of one circle, and the workshop
 * page lets the player inspect unlocked sigils and edit carried spells. On the trials page,
 * clicking a reachable locked sigil sends a request. The puzzle exists only after the server
 * answers through onTrial, which builds a RingPuzzle from the ring size and seed. The player fills
 * arrangement by moving glyph indices between palette and slots, and seal submits it. Every frame
 * redraws the page and passes click callbacks to hit or button, so what can be clicked is whatever
 * the last frame drew. Workshop edits change the local SpellRecipe first and then send a
 * SpellEditPayload whose first argument picks the edit: 0 create, 1 delete, 2 rename, 3 modifier
 * level, 4 environment, 5 destruction.
 */
package com.solsaren.client.screen;

import com.solsaren.client.hud.HudGeometry;
import com.solsaren.core.CompactNumber;
import com.solsaren.core.ManaData;
import com.solsaren.network.AltarRequestPayload;
import com.solsaren.network.AltarSolvePayload;
import com.solsaren.network.AltarTrialPayload;
import com.solsaren.network.SpellEditPayload;
import com.solsaren.network.SpellTargetsPayload;
import com.solsaren.puzzle.RingPuzzle;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Element;
import com.solsaren.spell.Modifier;
import com.solsaren.spell.Rite;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SigilPreview;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellCaster;
import com.solsaren.spell.SpellRecipe;
import com.solsaren.spell.SpellStats;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * 祭坛界面，分两页：「试炼」按圈列出印，选中后在右侧解环谜；
 * 「修习」列出已解锁的印与随身法术，并编辑选中法术的名称、修饰与开关。
 */
public final class AltarScreen extends MagicScreen {
    /**
     * Page ids stored in tab; render picks renderTrials or renderWorkshop by comparing against
     * these.
     */
    private static final int TAB_TRIALS = 0, TAB_WORKSHOP = 1;

    /**
     * The left column starts 8 px inside the panel and is 140 px wide; the right-hand work area
     * starts AREA_X px from the panel's left edge.
     */
    private static final int LIST_X = 8, LIST_W = 140;
    private static final int AREA_X = 156;
    /** 环谜槽位边长。 */
    private static final int SLOT = 22;
    /** 试炼列表行距。 */
    private static final int ROW = 19;

    /**
     * Current page, either TAB_TRIALS or TAB_WORKSHOP; commitName only acts while this is the
     * workshop.
     */
    private int tab;
    private EditBox nameBox;
    /**
     * Id of the spell whose name is loaded into nameBox. -2 never equals a shown spell's id, so
     * the editor reloads the box on its next frame, and commitName ignores any negative value.
     */
    private int shownSpell = -2;

    /**
     * Sigil of the running trial; onTrial sets and clears it together with puzzle, and the trials
     * page shows the puzzle only when both are non-null.
     */
    @Nullable
    private Sigil trialSigil;
    @Nullable
    private RingPuzzle puzzle;
    /**
     * Glyph index placed in each ring slot, or -1 for empty; onTrial sizes it to the puzzle and
     * fills it with -1.
     */
    private int[] arrangement = new int[0];
    /**
     * Glyph index carried by the cursor, or -1 when the hand is empty; render draws it over
     * everything while on the trials page.
     */
    private int held = -1;
    /**
     * Pixel offset into the clue list, kept between 0 and maxClueScroll by mouseScrolled.
     */
    private int clueScroll;
    /**
     * Status message shown under the intro text or the seal button; it is drawn only when its text
     * is not empty.
     */
    private Component notice = Component.empty();
    private int noticeColor = 0xFF8C93B0;

    /**
     * Spell open in the editor, which can differ from book.selected(), the spell marked as the one
     * being cast; -1 means none.
     */
    private int selectedSpell = -1;
    /**
     * Scroll position of the sigil grid in whole rows; mouseScrolled only keeps it at or above 0
     * and renderWorkshop clamps the top end.
     */
    private int listScroll;
    /**
     * Whether the drop-down list of a single-choice rite is showing; mouseClicked closes it after
     * a click that leaves it open.
     */
    private boolean choiceOpen;
    /**
     * Target picker for rites whose targets come from a registry; any targets chosen in it go
     * through sendTargets.
     */
    private final TargetPicker picker = new TargetPicker(this, this::sendTargets, false);

    /**
     * Sigil whose card replaces the spell editor on the workshop page; selectSpell clears it.
     */
    @Nullable
    private Sigil inspected;
    /**
     * Cached card content for inspected; renderWorkshop rebuilds it when the sigil, the player's
     * circle or the room for a new spell changes, and init clears it.
     */
    @Nullable private SigilCard card;
    /**
     * The same Runnable is handed to the create button every frame instead of a fresh method
     * reference.
     */
    private final Runnable createInspected = this::createInspected;
    private final Component createLabel = Component.translatable("mana_awakened.altar.workshop.card.create");
    /**
     * Circle whose sigils the trials list shows, always in 1..10.
     */
    private int trialCircle = 1;
    private int trialScroll;
    /** 各圈的印数（下标为圈，1..10）。 */
    private static final int[] CIRCLE_SIZE = new int[11];
    static {
        // A minCircle below 1 is counted under circle 1, and one above 10 under circle 10.
        for (Sigil s : Sigil.VALUES) CIRCLE_SIZE[Mth.clamp(s.minCircle(), 1, 10)]++;
    }
    /**
     * Active workshop filter: FILTER_ALL, an element ordinal, or FILTER_WORKING.
     */
    private int listFilter = FILTER_ALL;
    /**
     * Largest clue scroll, worked out after the clues are drawn, so mouseScrolled clamps against
     * the height measured in the last frame.
     */
    private int maxClueScroll;

    public AltarScreen() {
        // Panel is 470 by 252 px; the layout numbers in the comments below assume this size.
        super(Component.translatable("mana_awakened.altar.title"), 470, 252);
    }

    @Override
    protected void init() {
        // The base setup runs first, so font and minecraft are ready for the widgets built next.
        super.init();
        // Position is a placeholder; renderWorkshop moves and resizes the box every frame it is
        // shown.
        nameBox = new EditBox(font, 0, 0, 150, 14,
                Component.translatable("mana_awakened.altar.name"));
        nameBox.setMaxLength(24);
        // Hidden until the spell editor shows it, so it neither draws nor takes keys on other
        // views.
        nameBox.setVisible(false);
        // Any open picker and the cached card are dropped, so the next frame rebuilds them for the
        // current state.
        picker.close();
        card = null;
        SpellBook book = minecraft.player.getData(AttachmentRegistries.SPELL_BOOK);
        // With no unlocked sigils the workshop has nothing to show, so the screen opens on the
        // trials page.
        tab = book.unlocked().isEmpty() ? TAB_TRIALS : TAB_WORKSHOP;
        // May be -1 or an id with no spell; renderWorkshop replaces such a value before using it.
        selectedSpell = book.selected();
        // Opens the trials list on the player's own circle, clamped into the 1..10 range of the
        // chips.
        trialCircle = Mth.clamp(minecraft.player
                .getData(AttachmentRegistries.MANA_DATA).circle(), 1, 10);
    }

    /** 服务端回包：0 开始、2 答错重来、1 已解开，其余为拒绝。 */
    public void onTrial(AltarTrialPayload p) {
        // An ordinal with no sigil leaves every field unchanged.
        Sigil sigil = Sigil.byOrdinal(p.sigil());
        if (sigil == null) return;
        switch (p.status()) {
            // Both a fresh start and a wrong answer rebuild the board from the server's seed.
            // Every slot is emptied, the hand is cleared and the clue list scrolls back to the
            // top.
            case 0, 2 -> {
                boolean wrong = p.status() == 2;
                trialSigil = sigil;
                puzzle = RingPuzzle.generate(sigil.ringSize(), p.seed());
                arrangement = new int[puzzle.size()];
                Arrays.fill(arrangement, -1);
                held = -1;
                clueScroll = 0;
                notice = wrong ? Component.translatable("mana_awakened.altar.wrong") : Component.empty();
                // Red is set even for status 0, but the notice is empty then, so nothing is drawn.
                noticeColor = 0xFFFF6B6B;
            }
            // Clearing puzzle sends the right side back to the intro text, with the green success
            // notice below it.
            case 1 -> {
                trialSigil = null;
                puzzle = null;
                notice = Component.translatable("mana_awakened.altar.solved", sigil.displayName());
                noticeColor = 0xFF7CFF8F;
            }
            // Any status other than 0, 1 or 2 ends the trial and shows the refusal in red.
            default -> {
                trialSigil = null;
                puzzle = null;
                notice = Component.translatable("mana_awakened.altar.refused");
                noticeColor = 0xFFFF6B6B;
            }
        }
    }

    // 绘制

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background, then beginFrame, then the page, then endFrame; every hit and button call in
        // between happens inside this frame.
        renderBackground(g, mouseX, mouseY, partialTick);
        beginFrame(g);
        // Both attachments are read again each frame, so server updates show up without extra
        // bookkeeping.
        ManaData mana = minecraft.player.getData(AttachmentRegistries.MANA_DATA);
        SpellBook book = minecraft.player.getData(AttachmentRegistries.SPELL_BOOK);

        g.drawString(font, title, left + 8, top + 8, 0xFFFFD866);
        Component circleTag = Component.translatable("mana_awakened.altar.circle", mana.circle());
        // The circle tag starts 8 px after the title's measured width, so it follows the title at
        // any length.
        g.drawString(font, circleTag, left + 8 + 8 + font.width(title), top + 8, 0xFF8C93B0);

        int tabW = 112, gap = 4;
        // Right-aligns the two 112 px tabs and their 4 px gap; at a width of 470 the first starts
        // 234 px in and the second ends 462 px in.
        int tabX = left + panelWidth - 2 * tabW - 12;
        tabButton(g, tabX, "mana_awakened.altar.tab.trials", TAB_TRIALS, mouseX, mouseY);
        tabButton(g, tabX + tabW + gap, "mana_awakened.altar.tab.workshop", TAB_WORKSHOP, mouseX, mouseY);
        g.fill(left + 6, top + 26, left + panelWidth - 6, top + 27, 0x405C6FB0);

        // Hidden at the start of every frame and shown again only by the spell editor, so any
        // other view leaves it hidden.
        nameBox.setVisible(false);
        picker.beginFrame();
        if (tab == TAB_TRIALS) renderTrials(g, mouseX, mouseY, partialTick, mana, book);
        else renderWorkshop(g, mouseX, mouseY, mana, book);
        // Drawn after the page so the editor's background does not cover it.
        if (nameBox.visible) nameBox.render(g, mouseX, mouseY, partialTick);

        // The carried glyph is drawn only on the trials page, even though held stays set when the
        // player changes page.
        if (tab == TAB_TRIALS && held >= 0) {
            // 拿起的印跟随光标，画在所有内容之上。
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            // The offset of 8 centres the 16 px item on the cursor.
            g.renderItem(Glyphs.stack(held), mouseX - 8, mouseY - 8);
            g.pose().popPose();
        }
        endFrame(g, mouseX, mouseY);
    }

    private void tabButton(GuiGraphics g, int x, String labelKey, int tabId, int mouseX, int mouseY) {
        int y = top + 5;
        boolean selected = tab == tabId;
        // Hover uses the same 112 by 17 px box that is filled and passed to hit.
        boolean hovered = mouseX >= x && mouseX < x + 112 && mouseY >= y && mouseY < y + 17;
        g.fill(x, y, x + 112, y + 17, selected ? 0xFFFFD866 : 0xFF5C6FB0);
        g.fill(x + 1, y + 1, x + 112 - 1, y + 17 - 1,
                selected ? 0xFF2A2F55 : hovered ? 0xFF2E3A78 : 0xFF1C2244);
        g.drawCenteredString(font, Component.translatable(labelKey), x + 56, y + 5,
                selected ? 0xFFFFD866 : 0xFFE8EAF6);
        hit(x, y, 112, 17, b -> setTab(tabId));
    }

    /**
     * A click on the active tab does nothing, which keeps its state as it is.
     */
    private void setTab(int target) {
        if (tab == target) return;
        // Must run before tab changes, because commitName ignores calls made while the page is not
        // the workshop.
        commitName();
        nameBox.setFocused(false);
        picker.close();
        tab = target;
        // Makes the editor reload the name box when the workshop is shown again.
        shownSpell = -2;
    }

    // 试炼

    /** 试炼页：顶部圈号切换，左侧为该圈的印列表，右侧为说明或环谜。 */
    private void renderTrials(GuiGraphics g, int mouseX, int mouseY, float partialTick,
                              ManaData mana, SpellBook book) {
        // Ten 14 px chips in a row from 8 px in; chip 3, for example, starts at left + 36.
        int cy = top + 31, cell = 14;
        for (int c = 1; c <= 10; c++) {
            int cx = left + 8 + (c - 1) * cell;
            // open means the player's circle has reached c; locked chips can still be clicked to
            // browse.
            boolean selected = c == trialCircle, open = mana.circle() >= c;
            boolean hov = mouseX >= cx && mouseX < cx + cell && mouseY >= cy && mouseY < cy + 13;
            g.fill(cx, cy, cx + cell, cy + 13, selected ? 0xFFFFD866 : 0xFF5C6FB0);
            g.fill(cx + 1, cy + 1, cx + cell - 1, cy + 12,
                    selected ? 0xFF2A2F55 : hov ? 0xFF2E3A78 : 0xFF1C2244);
            g.drawCenteredString(font, Integer.toString(c), cx + cell / 2, cy + 3,
                    selected ? 0xFFFFD866 : open ? 0xFFE8EAF6 : 0xFF8C93B0);
            // Counts only sigils whose minCircle equals this circle, and the tooltip shows learned
            // / CIRCLE_SIZE in green once they match.
            int circle = c, learned = 0;
            for (Sigil s : Sigil.VALUES)
                if (s.minCircle() == circle && book.isUnlocked(s)) learned++;
            hit(cx, cy, cell, 13, List.of(
                    Component.translatable("mana_awakened.altar.circle_chip", circle).withStyle(ChatFormatting.WHITE),
                    Component.literal(learned + " / " + CIRCLE_SIZE[circle]).withStyle(
                            learned == CIRCLE_SIZE[circle] ? ChatFormatting.GREEN : ChatFormatting.GRAY)),
                    b -> { trialCircle = circle; trialScroll = 0; });
        }
        int listTop = top + 47;
        // Rows that fit between the list top and the panel bottom, at least one; at a height of
        // 252 this is (252 - 47 - 6) / 19 = 10 rows.
        int listRows = Math.max(1, (panelHeight - (listTop - top) - 6) / ROW);
        List<Sigil> rows = new ArrayList<>();
        for (Sigil s : Sigil.VALUES) if (s.minCircle() == trialCircle) rows.add(s);
        // Clamped here because mouseScrolled only keeps the value at or above 0; with 15 sigils
        // and 10 rows the range is 0..5.
        trialScroll = Mth.clamp(trialScroll, 0,
                Math.max(0, rows.size() - listRows));
        // Draws only rows trialScroll to trialScroll + listRows - 1, moving y down by ROW per row.
        for (int ri = trialScroll, y = listTop; ri < Math.min(rows.size(), trialScroll + listRows); ri++, y += ROW) {
            Sigil sigil = rows.get(ri);
            int x = left + 8;
            boolean unlocked = book.isUnlocked(sigil);
            boolean reached = mana.circle() >= sigil.minCircle();
            boolean current = sigil == trialSigil;
            boolean hovered = mouseX >= x && mouseX < x + LIST_W && mouseY >= y && mouseY < y + 18;
            g.fill(x, y, x + LIST_W, y + 18, current ? 0xFFFFD866 : 0xFF30365C);
            g.fill(x + 1, y + 1, x + LIST_W - 1, y + 17,
                    hovered && !unlocked && reached ? 0xFF2E3A78 : 0xFF1C2244);
            RenderSystem.enableBlend();
            g.blit(sigil.icon(), x + 2, y + 1, 0, 0, 16, 16, 16, 16);
            // Green for learned, white for reachable, grey when the player's circle is too low.
            int text = unlocked ? 0xFF7CFF8F : reached ? 0xFFE8EAF6 : 0xFF8C93B0;
            g.drawString(font, fit(sigil.displayName().getString(), LIST_W - 40), x + 21, y + 5, text);
            // A learned sigil gets a check mark; an unreachable one shows the circle it needs in
            // red.
            if (unlocked) g.drawString(font, "✔", x + LIST_W - 16, y + 5, 0xFF7CFF8F);
            else if (!reached) g.drawString(font,
                    Integer.toString(sigil.minCircle()), x + LIST_W - 16, y + 5, 0xFFFF6B6B);
            List<Component> tip = new ArrayList<>();
            tip.add(sigil.displayName().withStyle(ChatFormatting.WHITE));
            tip.add(sigil.description().withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("mana_awakened.altar.ring", sigil.ringSize())
                    .withStyle(ChatFormatting.DARK_AQUA));
            tip.add(unlocked ? Component.translatable("mana_awakened.altar.sigil.unlocked").withStyle(ChatFormatting.GREEN)
                    : reached ? Component.translatable("mana_awakened.altar.sigil.begin").withStyle(ChatFormatting.YELLOW)
                    : Component.translatable("mana_awakened.altar.sigil.locked", sigil.minCircle())
                    .withStyle(ChatFormatting.RED));
            // Only a locked sigil the player has reached sends a request; the board appears later,
            // when onTrial handles the reply.
            hit(x, y, LIST_W, 18, tip, b -> {
                if (unlocked || !reached) return;
                notice = Component.empty();
                PacketDistributor.sendToServer(new AltarRequestPayload(sigil.ordinal()));
            });
        }
        if (rows.size() > listRows) {
            // The thumb is sized by the share of rows shown, at least 10 px. With 10 of 15 rows,
            // the track is 189 px, the thumb 126 px, and at scroll 2 the thumb sits (189 - 126) *
            // 2 / 5 = 25 px down.
            int trackH = listRows * ROW - 1;
            int thumbH = Math.max(10, trackH * listRows / rows.size());
            int thumbY = listTop + (trackH - thumbH) * trialScroll / Math.max(1, rows.size() - listRows);
            int sx = left + 8 + LIST_W + 1;
            g.fill(sx, listTop, sx + 3, listTop + trackH, 0xFF161A33);
            g.fill(sx, thumbY, sx + 3, thumbY + thumbH, 0xFFFFD866);
        }

        // The right area starts AREA_X in; at a width of 470 it is 470 - 156 - 8 = 306 px wide.
        int rx = left + AREA_X, ry = top + 32;
        int rw = panelWidth - AREA_X - 8;
        // With no running trial the right side shows the wrapped intro, 11 px per line, and the
        // notice 8 px under it.
        if (puzzle == null || trialSigil == null) {
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("mana_awakened.altar.intro"), rw);
            int line = ry + 4;
            for (FormattedCharSequence fc : lines) {
                g.drawString(font, fc, rx, line, 0xFF8C93B0);
                line += 11;
            }
            if (!notice.getString().isEmpty())
                g.drawString(font, notice, rx, line + 8, noticeColor);
            return;
        }
        renderPuzzle(g, mouseX, mouseY, rx, ry, rw, partialTick);
    }

    private void renderPuzzle(GuiGraphics g, int mouseX, int mouseY, int rx, int ry, int rw, float partialTick) {
        // Local copies of the trial fields; the caller only gets here when both are non-null.
        RingPuzzle p = puzzle;
        Sigil sigil = trialSigil;
        int size = p.size();
        // 左半为环形盘面与调色板，右半为线索列表。
        int diagram = 164;
        float cx = rx + 76, cy = ry + 74;
        // Rings with 8 or more slots get the larger radius so neighbouring slots have more room.
        float radius = size >= 8 ? 60 : 54;
        // Animation time in ticks, including the fraction between ticks, so the spin moves
        // smoothly.
        float t = minecraft.player.tickCount + partialTick;
        g.drawString(font, sigil.displayName(), rx, ry - 2, 0xFF000000 | sigil.color());

        Matrix4f m = g.pose().last().pose();
        // All ring shapes are added between begin and end on one buffer, before any slot is drawn.
        BufferBuilder buf = HudGeometry.begin(g);
        HudGeometry.disc(buf, m, cx, cy, radius + 18, 0x402A3C7A, 0x00101426);
        HudGeometry.arc(buf, m, cx, cy, radius - 1, radius + 1, 0, 360, 0x806F8CFF, 0x806F8CFF);
        HudGeometry.arc(buf, m, cx, cy, radius - 17, radius - 16, 0, 360, 0x305C6FB0, 0x305C6FB0);
        // 外圈两段旋转的弧。
        float spin = t * 0.6f;
        HudGeometry.arc(buf, m, cx, cy, radius + 8, radius + 9, spin, spin + 70, 0x70FFD866, 0x00FFD866);
        HudGeometry.arc(buf, m, cx, cy, radius + 8, radius + 9, spin + 180, spin + 250, 0x70FFD866, 0x00FFD866);
        HudGeometry.end(g, buf);

        for (int i = 0; i < size; i++) {
            // Slot 0 sits at -90 degrees, the top. Because screen y grows downward, higher indices
            // run clockwise; with 6 slots, slot 1 is at -30 degrees, up and to the right.
            double angle = Math.toRadians(-90 + i * 360.0 / size);
            // The 11 px shift centres the 22 px slot on its point on the circle.
            int x = Math.round((float) (cx + Math.cos(angle) * radius)) - 11;
            int y = Math.round((float) (cy + Math.sin(angle) * radius)) - 11;
            int placed = arrangement[i];
            boolean hover = mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT;
            // A filled slot takes its glyph's colour as the border; an empty one uses the hover or
            // idle colour.
            int border = placed >= 0 ? 0xFF000000 | Glyphs.color(placed)
                    : hover ? 0xFFE8EAF6 : 0xFF4A5290;
            g.fill(x, y, x + SLOT, y + SLOT, border);
            g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1,
                    hover ? 0xFF2E3A78 : 0xFF0C0F20);
            if (placed >= 0) g.renderItem(Glyphs.stack(placed), x + 3, y + 3);
            else {
                // 空槽显示缩小的序号。
                g.pose().pushPose();
                g.pose().translate(x + 3, y + 3, 0);
                g.pose().scale(0.75f, 0.75f, 1);
                g.drawString(font, Integer.toString(i + 1), 0, 0, 0xFF8C93B0, false);
                g.pose().popPose();
            }
            int slot = i;
            // Copies the loop index, since the lambda needs an effectively final value.
            hit(x, y, SLOT, SLOT, b -> clickSlot(slot, b));
        }

        // 调色板：每个印一格，已放上盘面的变暗。
        int py = ry + 148, sw = Math.min(20, (diagram - 4) / size);
        g.drawString(font, Component.translatable("mana_awakened.altar.palette"), rx, py - 11, 0xFF8C93B0);
        for (int i = 0; i < size; i++) {
            int x = rx + i * sw, y = py;
            // A glyph already on the ring is dimmed but can still be picked up again.
            boolean inUse = contains(i);
            boolean carried = held == i;
            boolean hover = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
            g.fill(x, y, x + 18, y + 18,
                    carried ? 0xFFFFD866 : inUse ? 0xFF30344A : 0xFF000000 | Glyphs.color(i));
            g.fill(x + 1, y + 1, x + 17, y + 17, hover ? 0xFF2E3A78 : 0xFF0C0F20);
            g.renderItem(Glyphs.stack(i), x + 1, y + 1);
            if (inUse) g.fill(x + 1, y + 1, x + 17, y + 17, 0xA0101426);
            int slot = i;
            hit(x, y, 18, 18, List.of(Glyphs.name(i)),
                    b -> held = held == slot ? -1 : slot);
        }

        // complete only when no slot holds -1, and the seal button is enabled only then.
        boolean complete = true;
        for (int v : arrangement) if (v < 0) complete = false;
        button(g, rx, ry + 174, diagram - 6, 18, Component.translatable("mana_awakened.altar.seal"),
                complete, mouseX, mouseY, this::seal);
        if (!notice.getString().isEmpty()) {
            // The notice is cut to the left half's width; when it is cut, hovering shows the full
            // text.
            String full = notice.getString(), msg = fit(full, diagram);
            g.drawString(font, msg, rx, ry + 197, noticeColor);
            if (LabelFit.isCut(msg, full))
                hit(rx, ry + 196, diagram, 10, List.of(notice), b -> {});
        }

        // 线索列表可滚动，违背的线索标红。
        int rcx = rx + diagram, rcw = panelWidth - (rcx - left) - 8;
        g.drawString(font, Component.translatable("mana_awakened.altar.clues"),
                rcx, ry - 2, 0xFFFFD866);
        int cluesTop = ry + 10, cluesBottom = ry + 196;
        // Drawing is clipped to the clue box, and the text is moved up by clueScroll.
        g.enableScissor(rcx - 2, cluesTop, rcx + rcw + 2, cluesBottom);
        int yy = cluesTop - clueScroll, total = 0;
        for (int i = 0; i < p.clues().size(); i++) {
            // Each clue is checked against the current arrangement, so a clue turns red as soon as
            // a placement breaks it.
            boolean broken = p.clueBroken(i, arrangement);
            List<FormattedCharSequence> lines = font.split(
                    FormattedText.composite(Component.literal((i + 1) + ". "), clueText(p.clues().get(i))), rcw);
            for (FormattedCharSequence fc : lines) {
                g.drawString(font, fc, rcx, yy, broken ? 0xFFFF6B6B : 0xFFE8EAF6);
                // Each wrapped line takes 10 px and each clue adds 3 px after it; total adds up
                // the same heights to measure the scroll range.
                yy += 10;
                total += 10;
            }
            yy += 3;
            total += 3;
        }
        g.disableScissor();
        // Content height minus the 186 px visible; 250 px of clues gives a maximum scroll of 64.
        maxClueScroll = Math.max(0, total - (cluesBottom - cluesTop));
        g.drawString(font, Component.translatable("mana_awakened.altar.slots").withStyle(ChatFormatting.DARK_GRAY),
                rcx, ry + 199, 0xFF8C93B0);
    }

    /**
     * True when any slot holds the glyph index; used to dim palette cells.
     */
    private boolean contains(int value) {
        for (int v : arrangement) if (v == value) return true;
        return false;
    }

    /**
     * 槽位点击：右键清空；手上有印则放入（并从其他槽移除）；否则拿起槽里的印。
     */
    private void clickSlot(int slot, int button) {
        // Right click empties the slot and does not put the glyph into the hand.
        if (button == 1) {
            arrangement[slot] = -1;
            return;
        }
        // Removes the carried glyph from every slot first, so each glyph sits in at most one slot.
        // A glyph already in the target slot is overwritten, not picked up.
        if (held >= 0) {
            for (int i = 0; i < arrangement.length; i++) if (arrangement[i] == held) arrangement[i] = -1;
            arrangement[slot] = held;
            held = -1;
        } else if (arrangement[slot] >= 0) {
            held = arrangement[slot];
            arrangement[slot] = -1;
        }
    }

    /** 提交答案，结果由服务端回包决定。 */
    private void seal() {
        // Does nothing without a running trial.
        if (trialSigil == null || puzzle == null) return;
        // Sends a clone, so later board moves do not touch the array given to the payload.
        PacketDistributor.sendToServer(new AltarSolvePayload(trialSigil.ordinal(), arrangement.clone()));
        // The grey notice stays until onTrial replaces it with the server's verdict.
        notice = Component.translatable("mana_awakened.altar.sealing");
        noticeColor = 0xFF8C93B0;
    }

    private static Component clueText(RingPuzzle.Clue clue) {
        // Glyphs are named through Glyphs.name; only AT passes a slot instead, shown 1-based to
        // match the numbers on empty slots.
        return switch (clue.type()) {
            case ADJACENT -> Component.translatable("mana_awakened.clue.adjacent",
                    Glyphs.name(clue.a()), Glyphs.name(clue.b()));
            case APART -> Component.translatable("mana_awakened.clue.apart",
                    Glyphs.name(clue.a()), Glyphs.name(clue.b()));
            case OPPOSITE -> Component.translatable("mana_awakened.clue.opposite",
                    Glyphs.name(clue.a()), Glyphs.name(clue.b()));
            case AT -> Component.translatable("mana_awakened.clue.at",
                    Glyphs.name(clue.a()), clue.b() + 1);
            case BETWEEN -> Component.translatable("mana_awakened.clue.between",
                    Glyphs.name(clue.a()), Glyphs.name(clue.b()), Glyphs.name(clue.c()));
            case NEXT -> Component.translatable("mana_awakened.clue.next",
                    Glyphs.name(clue.a()), Glyphs.name(clue.b()));
        };
    }

    // 修习

    /** 修习页：左侧为已解锁印的网格与随身法术，右侧为印卡或法术编辑区。 */
    private void renderWorkshop(GuiGraphics g, int mouseX, int mouseY, ManaData mana, SpellBook book) {
        // The list sits 8 px in from the left, and its header 32 px below the panel top.
        int lx = left + LIST_X, ly = top + 32;
        List<SpellRecipe> spells = book.spellList();

        List<Sigil> all = new ArrayList<>();
        for (Sigil s : Sigil.VALUES) if (book.isUnlocked(s)) all.add(s);
        // With nothing unlocked only the message is drawn; selectedSpell is left as it is and the
        // name box stays hidden.
        if (all.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("mana_awakened.altar.workshop.empty"), panelWidth - 24);
            int line = ly + 8;
            for (FormattedCharSequence fc : lines) {
                g.drawString(font, fc, lx, line, 0xFF8C93B0);
                line += 11;
            }
            return;
        }
        // A missing selection falls back to the spell being cast, then to the first carried spell,
        // then to -1. If book.selected() also has no spell, the null check below shows the pick
        // hint.
        if (book.get(selectedSpell) == null)
            selectedSpell = !spells.isEmpty() ? (book.selected() != -1 ? book.selected() : spells.get(0).id()) : -1;

        // 140 / 22 gives 6 columns of 22 px cells.
        int cell = 22, cols = LIST_W / cell;
        // 底部留给 24 个随身法术格（4 行）。
        int carriedTop = top + panelHeight - 8 - 88;

        g.drawString(font, Component.translatable("mana_awakened.altar.workshop.sigils"),
                lx, ly - 1, 0xFFFFD866);
        String have = all.size() + "/" + Sigil.VALUES.length;
        g.drawString(font, have, lx + LIST_W - font.width(have), ly - 1, 0xFF8C93B0);
        renderFilterChips(g, mouseX, mouseY, lx, ly + 10, all);
        List<Sigil> rows = new ArrayList<>();
        for (Sigil s : all) if (inFilter(s, listFilter)) rows.add(s);
        int top0 = ly + 24;
        // Rows of sigils between the filter chips and the carried section; at a height of 252 this
        // is (156 - 16 - 56) / 22 = 3.
        int listRows = Math.max(1, (carriedTop - 16 - top0) / cell);
        // Rows needed, rounded up, minus the rows shown; 20 sigils make 4 rows, so the maximum
        // scroll is 1.
        int maxScroll = Math.max(0, ((rows.size() + cols - 1) / cols) - listRows);
        listScroll = Mth.clamp(listScroll, 0, maxScroll);
        // When no new spell fits, every sigil is dimmed and its tooltip says so, but it can still
        // be clicked to inspect.
        boolean workingFull = !book.canCreate();
        for (int i = 0; i < listRows * cols; i++) {
            // Index into the filtered list for the i-th visible cell, counting whole rows skipped
            // by listScroll.
            int idx = listScroll * cols + i;
            if (idx >= rows.size()) break;
            Sigil sigil = rows.get(idx);
            int x = lx + (i % cols) * cell, y = top0 + (i / cols) * cell;
            boolean hover = mouseX >= x && mouseX < x + cell - 1 && mouseY >= y && mouseY < y + cell - 1;
            g.fill(x, y, x + cell - 1, y + cell - 1,
                    sigil == inspected ? 0xFFFFD866 : 0xFF000000 | sigil.color());
            g.fill(x + 1, y + 1, x + cell - 2, y + cell - 2,
                    hover ? 0xFF2E3A78 : sigil == inspected ? 0xFF2A2F55 : 0xFF0C0F20);
            RenderSystem.enableBlend();
            g.blit(sigil.icon(), x + 3, y + 3, 0, 0, 16, 16, 16, 16);
            if (workingFull)
                g.fill(x + 1, y + 1, x + cell - 2, y + cell - 2, 0xA0101426);
            hit(x, y, cell - 1, cell - 1, List.of(
                    sigil.displayName().copy().withStyle(ChatFormatting.WHITE),
                    Component.translatable(workingFull
                            ? "mana_awakened.altar.workshop.full" : "mana_awakened.altar.workshop.inspect")
                            .withStyle(ChatFormatting.GRAY)),
                    b -> inspect(sigil));
        }
        if (rows.isEmpty()) g.drawString(font,
                Component.translatable("mana_awakened.altar.workshop.none"),
                lx + 2, top0 + 4, 0xFF8C93B0);
        // The scrollbar runs in the last 4 px of the list width, over the last column.
        if (maxScroll > 0) {
            int trackH = listRows * cell - 1;
            int thumbH = Math.max(10, trackH * listRows / ((rows.size() + cols - 1) / cols));
            int thumbY = top0 + (trackH - thumbH) * listScroll / Math.max(1, maxScroll);
            g.fill(lx + LIST_W - 4, top0, lx + LIST_W, top0 + trackH, 0xFF161A33);
            g.fill(lx + LIST_W - 4, thumbY, lx + LIST_W, thumbY + thumbH, 0xFFFFD866);
        }

        g.fill(lx, carriedTop - 16, lx + LIST_W, carriedTop - 15, 0x405C6FB0);
        g.drawString(font, Component.translatable("mana_awakened.altar.workshop.carried"),
                lx, carriedTop - 12, 0xFFFFD866);
        String count = spells.size() + "/" + SpellBook.MAX_SPELLS;
        // The counter turns red once the carried list has reached SpellBook.MAX_SPELLS.
        g.drawString(font, count, lx + LIST_W - font.width(count), carriedTop - 12,
                spells.size() >= SpellBook.MAX_SPELLS ? 0xFFFF6B6B : 0xFF8C93B0);

        // Always draws MAX_SPELLS cells, and the ones past the carried spells are empty
        // placeholders.
        for (int i = 0; i < SpellBook.MAX_SPELLS; i++) {
            int x = lx + (i % cols) * cell, y = carriedTop + (i / cols) * cell;
            if (i >= spells.size()) {
                g.fill(x, y, x + cell - 1, y + cell - 1, 0xFF23284A);
                g.fill(x + 1, y + 1, x + cell - 2, y + cell - 2, 0xFF0A0D1C);
                continue;
            }
            SpellRecipe s = spells.get(i);
            // chosen marks the spell in the editor; the dot below marks book.selected().
            boolean chosen = s.id() == selectedSpell;
            boolean hover = mouseX >= x && mouseX < x + cell - 1 && mouseY >= y && mouseY < y + cell - 1;
            g.fill(x, y, x + cell - 1, y + cell - 1,
                    chosen ? 0xFFFFD866 : 0xFF000000 | s.sigil().color());
            g.fill(x + 1, y + 1, x + cell - 2, y + cell - 2,
                    hover ? 0xFF2E3A78 : chosen ? 0xFF2A2F55 : 0xFF0C0F20);
            RenderSystem.enableBlend();
            g.blit(s.sigil().icon(), x + 3, y + 3, 0, 0, 16, 16, 16, 16);
            // 右上角小点标出当前施放的法术。
            if (s.id() == book.selected())
                g.fill(x + cell - 6, y + 2, x + cell - 3, y + 5, 0xFF64E0FF);
            hit(x, y, cell - 1, cell - 1, List.of(
                    Component.literal(s.name()).withStyle(ChatFormatting.WHITE),
                    s.sigil().displayName().copy().withStyle(ChatFormatting.GRAY),
                    Component.translatable("mana_awakened.altar.workshop.edit").withStyle(ChatFormatting.DARK_GRAY)),
                    b -> selectSpell(s.id()));
        }

        // Drops the card if its sigil is no longer unlocked, and the editor shows again.
        if (inspected != null && !book.isUnlocked(inspected)) inspected = null;
        if (inspected != null) {
            // The card replaces the editor, so the name box is hidden and shownSpell reset to make
            // the editor reload it later.
            nameBox.setVisible(false);
            shownSpell = -2;
            int rw = panelWidth - AREA_X - 8;
            boolean canCreate = book.canCreate();
            // The card keeps its wrapped text between frames and is rebuilt only when one of these
            // inputs differs.
            if (card == null || card.sigil() != inspected || card.circle() != mana.circle()
                    || card.room() != canCreate)
                card = buildCard(inspected, mana.circle(), canCreate, rw);
            renderSigilCard(g, mouseX, mouseY, left + AREA_X, top + 32, rw, card);
            return;
        }

        SpellRecipe spell = book.get(selectedSpell);
        // No carried spell to edit, so only the wrapped hint is drawn.
        if (spell == null) {
            nameBox.setVisible(false);
            shownSpell = -2;
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("mana_awakened.altar.workshop.pick"), panelWidth - AREA_X - 16);
            int line = top + 40;
            for (FormattedCharSequence fc : lines) {
                g.drawString(font, fc, left + AREA_X, line, 0xFF8C93B0);
                line += 11;
            }
            return;
        }

        int rx = left + AREA_X, ry = top + 32;
        int rw = panelWidth - AREA_X - 8;
        // Loads the name only when another spell is shown, so typing is not overwritten each
        // frame. Switching also closes the picker.
        if (shownSpell != spell.id()) {
            nameBox.setValue(spell.name());
            shownSpell = spell.id();
            picker.close();
        }
        // A picker left open for another spell is closed.
        if (picker.isOpen() && !picker.isOpenFor(spell.id())) picker.close();
        // The name box is hidden while the picker is open.
        nameBox.setVisible(!picker.isOpen());
        nameBox.setX(rx);
        nameBox.setY(ry);
        // The name box is at most 170 px wide and leaves 80 px for the delete button; at rw 306 it
        // is 170 px.
        nameBox.setWidth(Math.min(170, rw - 80));
        button(g, rx + nameBox.getWidth() + 6, ry - 2, 68, 18,
                Component.translatable("mana_awakened.altar.workshop.delete"), true, mouseX, mouseY, () -> {
                    // Delete sends only the id; the spell disappears when the book is updated, and
                    // the selection repair above then picks another spell.
                    PacketDistributor.sendToServer(new SpellEditPayload(1, spell.id(), 0, 0, ""));
                    shownSpell = -2;
                });
        g.drawString(font, spell.sigil().displayName(), rx, ry + 20, 0xFF000000 | spell.sigil().color());
        g.drawString(font, Component.translatable("mana_awakened.altar.workshop.hint")
                        .withStyle(ChatFormatting.DARK_GRAY), rx + 80, ry + 20, 0xFF8C93B0);

        // 功能类印若有可选目标，则多出一行目标选择。
        Rite rite = spell.sigil().rite();
        // Only utility sigils whose rite offers a choice get the target row.
        boolean choosable = spell.sigil().kind() == Sigil.Kind.UTILITY && rite.hasChoice();
        // Without a choice row, a leftover drop-down or picker from another spell is closed.
        if (!choosable) {
            choiceOpen = false;
            picker.close();
        }
        List<Modifier> visible = new ArrayList<>();
        for (Modifier m : Modifier.VALUES)
            if (spell.sigil().accepts(m)) visible.add(m);
        // Stats are for the player's circle; the cost comes from SpellCaster and is rounded up, so
        // 12.2 shows as 13.
        SpellStats stats = SpellStats.of(spell, mana.circle());
        long cost = (long) Math.ceil(SpellCaster.costFor(minecraft.player, mana, spell));
        List<Component> statLine = new ArrayList<>();
        statLine.add(Component.translatable("mana_awakened.altar.stat.cost", fmt(cost)).withStyle(ChatFormatting.AQUA));
        statLine.add(Component.translatable("mana_awakened.altar.stat.cooldown",
                String.format(Locale.ROOT, "%.1f", stats.cooldownTicks() / 20.0)));
        switch (spell.sigil().kind()) {
            case SANCTUARY -> statLine.add(Component.translatable("mana_awakened.altar.stat.heal_pulse",
                    String.format(Locale.ROOT, "%.0f", stats.power())));
            case WARD -> statLine.add(Component.translatable("mana_awakened.altar.stat.absorb",
                    String.format(Locale.ROOT, "%.0f", stats.power())));
            case BUFF -> statLine.add(Component.translatable("mana_awakened.altar.stat.boon",
                    Mth.clamp((int) (stats.power() / 6), 0, 4) + 1));
            case RESTORE -> statLine.add(Component.translatable("mana_awakened.altar.stat.heal",
                    String.format(Locale.ROOT, "%.0f", stats.power())));
            case RAIN, VORTEX -> statLine.add(Component.translatable("mana_awakened.altar.stat.damage_each",
                    SpellDamageText.of(stats.power(), mana)).withStyle(ChatFormatting.RED));
            case BLINK -> {}
            // A utility rite shows damage if it destroys, otherwise its power only when POWER is
            // among its modifiers.
            case UTILITY -> {
                if (rite.destroys()) statLine.add(Component.translatable("mana_awakened.altar.stat.damage",
                        SpellDamageText.of(stats.power(), mana)).withStyle(ChatFormatting.RED));
                else if (rite.modifiers().contains(Modifier.POWER))
                    statLine.add(Component.translatable("mana_awakened.altar.stat.rite_power",
                            String.format(Locale.ROOT, "%.1f", stats.power())));
            }
            default -> statLine.add(Component.translatable("mana_awakened.altar.stat.damage",
                    SpellDamageText.of(stats.power(), mana)).withStyle(ChatFormatting.RED));
        }
        // Each of these optional entries is added only when its value is above zero, or above one
        // for beams.
        if (stats.range() > 0)
            statLine.add(Component.translatable("mana_awakened.altar.stat.range",
                    String.format(Locale.ROOT, "%.0f", stats.range())));
        if (stats.beams() > 1)
            statLine.add(Component.translatable("mana_awakened.altar.stat.beams", stats.beams()));
        if (stats.pierce() > 0)
            statLine.add(Component.translatable("mana_awakened.altar.stat.pierce", stats.pierce()));
        if (stats.chain() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.chain", stats.chain()));
        if (stats.radius() > 0) statLine.add(Component.translatable(
                spell.sigil().kind() == Sigil.Kind.UTILITY
                        ? "mana_awakened.altar.stat.area" : "mana_awakened.altar.stat.radius",
                String.format(Locale.ROOT, "%.1f", stats.radius())));
        if (stats.echoes() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.echoes", stats.echoes()));
        if (stats.leech() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.leech",
                String.format(Locale.ROOT, "%.0f", stats.leech() * 100)));
        if (stats.burnSeconds() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.burn", stats.burnSeconds()));
        if (stats.frostLevel() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.frost", stats.frostLevel()));
        if (stats.knockback() > 0) statLine.add(Component.translatable("mana_awakened.altar.stat.knockback",
                String.format(Locale.ROOT, "%.1f", stats.knockback())));
        // Entries are joined with a grey dot separator and then wrapped to the area width.
        MutableComponent statStr = Component.empty();
        for (int i = 0; i < statLine.size(); i++) {
            if (i > 0) statStr.append(Component.literal("  ·  ").withStyle(ChatFormatting.DARK_GRAY));
            statStr.append(statLine.get(i));
        }
        List<FormattedCharSequence> statText = font.split(statStr, rw);
        // Utility rites with a gate other than NONE get a wrapped note named after the gate.
        List<FormattedCharSequence> notes = spell.sigil().kind() == Sigil.Kind.UTILITY
                && rite.gate() != Rite.Gate.NONE
                ? font.split(Component.translatable("mana_awakened.altar.stat.rite_gate."
                        + rite.gate().name().toLowerCase(Locale.ROOT)), rw)
                : List.of();
        // 按剩余高度安排修饰行、属性文字与两个开关的位置。
        EditorLayout.Layout lay = EditorLayout.fit(top, panelHeight, choosable, visible.size(),
                statText.size(), notes.size(), spell.sigil().affectsEnvironment()
                        || spell.sigil().kind() != Sigil.Kind.UTILITY,
                spell.sigil().canDestroy());

        if (choosable) {
            // The choice row sits CHOICE_ROW above the first modifier row.
            int rowY = lay.modifierTop() - EditorLayout.CHOICE_ROW;
            if (rite.registryTargets()) renderTargetRow(g, mouseX, mouseY, rx, rowY, rw, spell, rite);
            else renderChoice(g, mouseX, mouseY, rx, rowY, rw, spell, rite);
        }
        int rightW = rw / 2, perCol = lay.modifierRows();
        for (int i = 0; i < visible.size(); i++) {
            Modifier mod = visible.get(i);
            // Modifiers fill down a column of perCol rows, then move right by half the width; with
            // perCol 4, index 5 lands in column 1, row 1.
            int mx = rx + (i / perCol) * rightW, my = lay.modifierTop() + (i % perCol) * lay.pitch();
            renderModifierRow(g, mouseX, mouseY, mx, my, rightW - 6, spell, mod, mana);
        }

        int sy = lay.textTop();
        g.fill(rx, sy - 3, rx + rw, sy - 2, 0x405C6FB0);
        int ty = sy;
        // Only lay.statLines lines are drawn, and the last one gets an ellipsis when more would
        // follow.
        for (int i = 0; i < lay.statLines(); i++) {
            // 放不下的行不画，最后一行补省略号。
            boolean cut = i == lay.statLines() - 1 && lay.statLines() < statText.size();
            g.drawString(font, statText.get(i), rx, ty, 0xFFE8EAF6);
            if (cut) g.drawString(font, "…", rx + Math.min(rw - 6, font.width(statText.get(i)) + 2),
                    ty, 0xFF8C93B0);
            ty += EditorLayout.LINE;
        }
        // When lines were dropped, hovering the text shows the stat entries unwrapped, one per
        // tooltip line.
        if (lay.statLines() < statText.size())
            hit(rx, sy, rw, Math.max(9, ty - sy), statLine, b -> {});
        for (int i = 0; i < lay.noteLines(); i++) {
            g.drawString(font, notes.get(i), rx, ty + 2, 0xFFD9A441);
            ty += EditorLayout.LINE;
        }
        // Side by side, each toggle gets half the width minus the 4 px gap; otherwise each takes
        // the full width.
        int toggleW = lay.sideBySide() ? (rw - 4) / 2 : rw;
        renderEnvironment(g, mouseX, mouseY, rx, lay.environmentY(), toggleW, spell);
        renderDestruction(g, mouseX, mouseY, lay.sideBySide() ? rx + toggleW + 4 : rx,
                lay.destructionY(), toggleW, spell);
        // Drawn after the modifiers and toggles so the open list covers them.
        if (choosable && !rite.registryTargets() && choiceOpen)
            renderChoiceList(g, mouseX, mouseY, rx, lay.modifierTop() - 2, rw, spell, rite);

        // 目标选择器打开时覆盖整个右侧区域。
        int px = left + AREA_X - 4, py = top + 30;
        if (choosable && rite.registryTargets() && picker.isOpenFor(spell.id()))
            picker.renderOverlay(g, mouseX, mouseY, px, py, left + panelWidth - 6 - px,
                    top + panelHeight - 6 - py, spell, rite);
        else if (choosable && rite.registryTargets())
            picker.renderColorAlone(g, mouseX, mouseY, px, py, left + panelWidth - 6 - px);
    }

    /** 印卡的缓存内容，圈、空位或所查看的印变化时重建。 */
    private record SigilCard(Sigil sigil, int circle, boolean room, boolean canPick, boolean enough,
                             Component name, Component elementLine, Component kindLine, Component circleLine,
                             Component plain, List<FormattedCharSequence> stats, List<FormattedCharSequence> desc,
                             List<FormattedCharSequence> lockLines) {
    }

    private SigilCard buildCard(Sigil sigil, int circle, boolean room, int rw) {
        // Reachability and the stats come from SigilPreview at the player's circle.
        SigilPreview pv = SigilPreview.of(sigil, circle);
        SpellStats s = pv.stats();
        boolean canPick = pv.reachable();
        MutableComponent elem = Component.translatable(
                "mana_awakened.element." + sigil.element().name().toLowerCase(Locale.ROOT));
        // The element name takes the sigil's colour only when the sigil is reachable, otherwise
        // grey.
        elem = canPick ? elem.withColor(sigil.color()) : elem.withStyle(ChatFormatting.GRAY);
        String f1 = "%.1f";
        List<Component> line = new ArrayList<>();
        line.add(Component.translatable("mana_awakened.altar.stat.cost", fmt((long) Math.ceil(s.cost())))
                .withStyle(canPick ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        line.add(Component.translatable("mana_awakened.altar.stat.cooldown", String.format(Locale.ROOT, f1, s.cooldownTicks() / 20.0)));
        if (pv.showsRange()) line.add(Component.translatable("mana_awakened.altar.stat.range", String.format(Locale.ROOT, "%.0f", s.range())));
        if (pv.showsRadius()) line.add(Component.translatable(
                sigil.kind() == Sigil.Kind.UTILITY ? "mana_awakened.altar.stat.area" : "mana_awakened.altar.stat.radius", String.format(Locale.ROOT, f1, s.radius())));
        MutableComponent stats = Component.empty();
        for (int i = 0; i < line.size(); i++) {
            if (i > 0) stats.append(Component.literal("  ·  ").withStyle(ChatFormatting.DARK_GRAY));
            stats.append(line.get(i));
        }
        // An unreachable sigil shows the circle it needs; a reachable one with no room says the
        // list is full; otherwise there is no lock text.
        Component lockLine = !canPick
                ? Component.translatable("mana_awakened.altar.workshop.card.locked", sigil.minCircle())
                : !room ? Component.translatable("mana_awakened.altar.workshop.full")
                : Component.empty();
        // Create is enabled only when the sigil is reachable and the carried list has room.
        boolean enough = canPick && room;

        return new SigilCard(sigil, circle, room, canPick, enough,
                sigil.displayName(),
                Component.translatable("mana_awakened.altar.workshop.card.element", elem),
                Component.translatable("mana_awakened.altar.workshop.card.kind",
                        Component.translatable("mana_awakened.kind." + sigil.kind().name().toLowerCase(Locale.ROOT))),
                Component.translatable("mana_awakened.altar.workshop.card.circle", sigil.minCircle()),
                Component.translatable("mana_awakened.altar.workshop.card.plain", circle),
                font.split(stats, rw), font.split(sigil.description(), rw),
                lockLine.getString().isEmpty() ? List.of() : font.split(lockLine, rw));
    }

    private void renderSigilCard(GuiGraphics g, int mouseX, int mouseY, int rx, int ry, int rw, SigilCard card) {
        // Grey text when the sigil cannot be picked, light text otherwise.
        int textColor = card.canPick() ? 0xFFE8EAF6 : 0xFF8C93B0;
        g.fill(rx, ry - 2, rx + 20, ry + 18,
                card.canPick() ? 0xFF000000 | card.sigil().color() : 0xFF30344A);
        g.fill(rx + 1, ry - 1, rx + 19, ry + 17, 0xFF0C0F20);
        RenderSystem.enableBlend();
        g.blit(card.sigil().icon(), rx + 2, ry, 0, 0, 16, 16, 16, 16);
        // The same dark veil the grid uses is laid over the icon of an unreachable sigil.
        if (!card.canPick()) g.fill(rx + 1, ry - 1, rx + 19, ry + 17, 0xA0101426);
        g.drawString(font, card.name(), rx + 26, ry + 4,
                card.canPick() ? 0xFFFFD866 : 0xFF8C93B0);

        g.drawString(font, card.elementLine(), rx, ry + 24, textColor);
        g.drawString(font, card.kindLine(), rx, ry + 35, textColor);
        g.drawString(font, card.circleLine(), rx, ry + 46, card.canPick() ? textColor : 0xFFFF6B6B);
        g.fill(rx, ry + 59, rx + rw, ry + 60, 0x405C6FB0);
        g.drawString(font, card.plain(), rx, ry + 64, 0xFF8C93B0);

        int yy = ry + 76;
        for (FormattedCharSequence fc : card.stats()) {
            g.drawString(font, fc, rx, yy, textColor);
            yy += 11;
        }
        g.fill(rx, yy + 1, rx + rw, yy + 2, 0x405C6FB0);
        yy += 6;
        // The create button sits 8 px above the panel bottom, and the lock lines stack 11 px each
        // above it. With one lock line at a height of 252, the button is 226 px and the lock text
        // 211 px below the panel top.
        int btnY = top + panelHeight - 8 - 18;
        int lockY = btnY - 4 - 11 * card.lockLines().size();
        // 描述只画到锁定说明之上能放下的行数。
        for (FormattedCharSequence fc : card.desc()) {
            // Description lines stop once a 9 px line would come within 2 px of the lock text.
            if (yy + 9 > lockY - 2) break;
            g.drawString(font, fc, rx, yy, textColor);
            yy += 11;
        }
        for (FormattedCharSequence fc : card.lockLines()) {
            g.drawString(font, fc, rx, lockY, 0xFFFF6B6B);
            lockY += 11;
        }

        button(g, rx, btnY, Math.min(rw, 180), 18, createLabel, card.enough(),
                mouseX, mouseY, createInspected);
    }

    private void inspect(Sigil sigil) {
        // Runs while the name box is still visible from the last frame, so the pending name is
        // sent before the card replaces the editor.
        commitName();
        nameBox.setFocused(false);
        choiceOpen = false;
        picker.close();
        inspected = sigil;
    }

    private void createInspected() {
        SpellBook book = minecraft.player.getData(AttachmentRegistries.SPELL_BOOK);
        // Checks room again at click time, since the book may have changed since the card was
        // built.
        if (inspected == null || !book.canCreate()) return;
        // Create sends id -1 with the sigil's ordinal; the new spell appears once the book is
        // updated.
        PacketDistributor.sendToServer(new SpellEditPayload(
                0, -1, inspected.ordinal(), 0, ""));
    }

    /** 单选目标行：左右箭头切换，点中间展开列表。 */
    private void renderChoice(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw,
                              SpellRecipe spell, Rite rite) {
        List<String> choices = rite.choices();
        int n = choices.size();
        // If the current target is not among the choices, index 0 is shown.
        int cur = Math.max(0, choices.indexOf(spell.target()));
        int labelW = font.width(rite.choiceTitle()) + 8;

        g.drawString(font, rite.choiceTitle(), rx, y + 4, 0xFFFFD866);
        // The value box sits between two 16 px arrow buttons, and the whole control is at most 190
        // px wide.
        int btnX = rx + labelW, btnW = Math.min(rw - labelW, 190);
        smallButton(g, mouseX, mouseY, btnX, y, "◂", n > 1,
                () -> chooseOption(spell, choices.get(Math.floorMod(cur - 1, n))));
        int valX = btnX + 16, valW = btnW - 32;
        boolean hover = mouseX >= valX && mouseX < valX + valW && mouseY >= y && mouseY < y + 14;
        g.fill(valX, y, valX + valW, y + 14, choiceOpen ? 0xFFFFD866 : 0xFF5C6FB0);
        g.fill(valX + 1, y + 1, valX + valW - 1, y + 13,
                hover ? 0xFF2E3A78 : 0xFF1C2244);
        Component name = rite.choiceName(choices.get(cur));
        g.drawCenteredString(font, fit(name.getString(), valW - 6), valX + valW / 2, y + 3,
                0xFFE8EAF6);
        hit(valX, y, valW, 14, List.of(
                name.copy().withStyle(ChatFormatting.WHITE),
                rite.choiceTitle().withStyle(ChatFormatting.DARK_GRAY)),
                b -> choiceOpen = !choiceOpen);
        smallButton(g, mouseX, mouseY, valX + valW + 2, y, "▸", n > 1,
                () -> chooseOption(spell, choices.get(Math.floorMod(cur + 1, n))));
    }

    /** 展开的选项列表，超过 6 项分两列，浮在编辑区之上。 */
    private void renderChoiceList(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw,
                                  SpellRecipe spell, Rite rite) {
        List<String> choices = rite.choices();
        int n = choices.size();
        int cur = Math.max(0, choices.indexOf(spell.target()));
        // More than 6 choices use two columns, filled down first; 9 choices give 5 rows, so index
        // 7 lands in column 1, row 2.
        int cols = n > 6 ? 2 : 1, rows = (n + cols - 1) / cols;
        // Cells share at most 330 px; at rw 306 two columns are 153 px each.
        int cellW = Math.min(rw, 330) / cols, cellH = 15;
        g.pose().pushPose();
        // The list is raised on the z axis so it draws over the editor below.
        g.pose().translate(0, 0, 200);
        g.fill(rx - 3, y + 17, rx + cellW * cols + 3, y + 21 + rows * cellH,
                0xF0070A18);
        g.fill(rx - 3, y + 17, rx + cellW * cols + 3, y + 18, 0xFFFFD866);
        // 吞掉背景上的点击，避免落到下层控件。
        hit(rx - 3, y + 17, cellW * cols + 6, 4 + rows * cellH, b -> {});
        for (int i = 0; i < n; i++) {
            int cx = rx + (i / rows) * cellW, cy = y + 20 + (i % rows) * cellH;
            boolean chosen = i == cur;
            boolean hover = mouseX >= cx && mouseX < cx + cellW - 3 && mouseY >= cy && mouseY < cy + cellH - 1;
            g.fill(cx, cy, cx + cellW - 3, cy + cellH - 1,
                    chosen ? 0xFFFFD866 : 0xFF5C6FB0);
            g.fill(cx + 1, cy + 1, cx + cellW - 4, cy + cellH - 2,
                    hover ? 0xFF2E3A78 : chosen ? 0xFF2A2F55 : 0xFF1C2244);
            String full = rite.choiceName(choices.get(i)).getString();
            String shown = fit(full, cellW - 12);
            g.drawString(font, shown, cx + 5, cy + 3,
                    chosen ? 0xFFFFD866 : 0xFFE8EAF6);
            String id = choices.get(i);
            // A tooltip is passed only when the name was cut; choosing also closes the list.
            hitRun(cx, cy, cellW - 3, cellH - 1,
                    LabelFit.isCut(shown, full)
                            ? List.of(Component.literal(full).withStyle(ChatFormatting.WHITE))
                            : null,
                    () -> { chooseOption(spell, id); choiceOpen = false; });
        }
        g.pose().popPose();
    }

    /** 选项未变时不发包。 */
    private void chooseOption(SpellRecipe spell, String id) {
        // Compares with the current target so an unchanged pick sends nothing.
        if (!spell.target().equals(id)) sendTargets(spell, List.of(id));
    }

    /** 先在本地更新目标，再同步给服务端。 */
    private void sendTargets(SpellRecipe spell, List<String> targets) {
        // The recipe is updated first, so the next frame already shows the new targets before the
        // server answers.
        spell.setTargets(targets);
        PacketDistributor.sendToServer(new SpellTargetsPayload(spell.id(), targets));
    }

    /** 注册表目标行：已选目标的标签、计数与打开选择器的按钮。 */
    private void renderTargetRow(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw,
                                 SpellRecipe spell, Rite rite) {
        // The title takes its width plus 6 px. The open button is right-aligned, the count sits 4
        // px left of it, and the chips fill the space between.
        int titleW = font.width(rite.choiceTitle()) + 6;
        g.drawString(font, rite.choiceTitle(), rx, y + 4, 0xFFFFD866);
        Component open = Component.translatable("mana_awakened.target.choose");
        int openW = font.width(open) + 12;
        int openX = rx + rw - openW;
        button(g, openX, y, openW, 14, open, true, mouseX, mouseY, () -> openPicker(spell));
        String count = picker.counter(spell, rite);
        int cntX = openX - 4 - font.width(count);
        g.drawString(font, count, cntX, y + 4, 0xFF8C93B0);
        picker.renderChips(g, mouseX, mouseY, rx + titleW, y, cntX - 6, spell, rite, false);
    }

    /** 打开选择器前先提交正在编辑的名字。 */
    private void openPicker(SpellRecipe spell) {
        // Pending name text is committed before the picker hides the name box.
        commitName();
        nameBox.setFocused(false);
        picker.open(spell.id());
    }

    private String fit(String text, int max) {
        // Cuts text to a pixel width using this screen's font for measuring and cutting.
        return LabelFit.fit(text, max, font::width, font::plainSubstrByWidth);
    }

    // 印列表筛选：-1 全部，0..n-1 对应元素，n 为功能类印。

    private static final int FILTER_ALL = -1, FILTER_WORKING = Element.VALUES.length;

    private static boolean inFilter(Sigil sigil, int filter) {
        if (filter == FILTER_ALL) return true;
        if (filter == FILTER_WORKING) return sigil.kind() == Sigil.Kind.UTILITY;
        // Element filters leave out utility sigils, even ones of the same element.
        return sigil.kind() != Sigil.Kind.UTILITY && sigil.element().ordinal() == filter;
    }

    /** 筛选小方块，颜色取该元素第一个印的颜色；没有已解锁的印时显示为灰色。 */
    private void renderFilterChips(GuiGraphics g, int mouseX, int mouseY, int x, int y, List<Sigil> owned) {
        int cell = 10;
        for (int f = FILTER_ALL; f <= FILTER_WORKING; f++) {
            // Chips step 11 px, with FILTER_ALL at x, element 0 next, and FILTER_WORKING last.
            int cx = x + (f + 1) * (cell + 1);
            // Light swatch for All, green for utility. An element chip takes the colour of the
            // first sigil of that element in Sigil.VALUES.
            int swatch = 0xFFB8C0E0;
            if (f == FILTER_WORKING) swatch = 0xFF8FE3A8;
            else if (f != FILTER_ALL) for (Sigil s : Sigil.VALUES)
                if (s.element().ordinal() == f) { swatch = 0xFF000000 | s.color(); break; }
            int count = 0;
            // Counts owned sigils matching this filter; with none, the swatch turns grey.
            for (Sigil s : owned) if (inFilter(s, f)) count++;
            boolean active = listFilter == f;
            boolean hov = mouseX >= cx && mouseX < cx + cell && mouseY >= y && mouseY < y + cell;
            g.fill(cx, y, cx + cell, y + cell, active ? 0xFFFFD866 : 0xFF30365C);
            g.fill(cx + 1, y + 1, cx + cell - 1, y + cell - 1,
                    hov ? 0xFF2E3A78 : 0xFF1C2244);
            g.fill(cx + 3, y + 3, cx + cell - 3, y + cell - 3, count > 0 ? swatch : 0xFF3A3F5C);
            // 功能类方块挖空，与元素方块区分。
            if (f == FILTER_WORKING) g.fill(cx + 4, y + 4, cx + cell - 4, y + cell - 4, 0xFF0C0F20);
            Component tip = f == FILTER_ALL ? Component.translatable("mana_awakened.altar.workshop.all")
                    : f == FILTER_WORKING ? Component.translatable("mana_awakened.altar.workshop.working")
                    : Component.translatable("mana_awakened.element." + Element.VALUES[f].name().toLowerCase(Locale.ROOT));
            int filter = f;
            hit(cx, y, cell, cell, List.of(
                    tip.copy().withStyle(ChatFormatting.WHITE),
                    Component.translatable("mana_awakened.altar.workshop.owned", count).withStyle(ChatFormatting.GRAY)),
                    b -> { listFilter = filter; listScroll = 0; });
        }
    }

    /**
     * 环境开关；不影响环境的非功能类印只显示一行说明。
     */
    private void renderEnvironment(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw, SpellRecipe spell) {
        // A sigil that does not affect the environment gets a note only if it is not a utility
        // sigil; a utility one gets nothing here.
        if (!spell.sigil().affectsEnvironment()) {
            if (spell.sigil().kind() != Sigil.Kind.UTILITY) {
                Component none = Component.translatable("mana_awakened.altar.env_none");
                String full = none.getString(), shown = fit(full, rw);
                g.drawString(font, shown, rx, y + 3, 0xFF8C93B0);
                if (LabelFit.isCut(shown, full))
                    hit(rx, y, rw, 16, List.of(none.copy().withStyle(ChatFormatting.GRAY)), b -> {});
            }
            return;
        }
        boolean on = spell.environment();
        // The flip sets the opposite value locally and sends it as 1 for on and 0 for off.
        toggle(g, mouseX, mouseY, rx, y, rw, on, 0xFF7CFF8F, 0xFF2E7D4F, 0xFFB9F6CA,
                on ? "mana_awakened.altar.env_on" : "mana_awakened.altar.env_off",
                "mana_awakened.altar.env_tip",
                () -> { spell.setEnvironment(!on);
                    PacketDistributor.sendToServer(new SpellEditPayload(
                            4, spell.id(), 0, on ? 0 : 1, "")); });
    }

    /** 破坏开关，仅对能破坏方块的印显示。 */
    private void renderDestruction(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw, SpellRecipe spell) {
        // Sigils that cannot destroy blocks get no toggle and take no space here.
        if (!spell.sigil().canDestroy()) return;
        boolean on = spell.destruction();
        toggle(g, mouseX, mouseY, rx, y, rw, on, 0xFFE57373, 0xFF8E2F2F, 0xFFFFCDD2,
                on ? "mana_awakened.altar.destroy_on" : "mana_awakened.altar.destroy_off",
                "mana_awakened.altar.destroy_tip",
                () -> { spell.setDestruction(!on);
                    PacketDistributor.sendToServer(new SpellEditPayload(
                            5, spell.id(), 0, on ? 0 : 1, "")); });
    }

    /** 滑块式开关，开启时使用传入的配色。 */
    private void toggle(GuiGraphics g, int mouseX, int mouseY, int rx, int y, int rw, boolean on,
                        int onColor, int trackOn, int knobOn, String label, String tip, Runnable flip) {
        // At most 210 px wide. The knob slides from 5 px in when off to 14 px in when on, inside a
        // 20 px track.
        int w = Math.min(rw, 210);
        boolean hover = mouseX >= rx && mouseX < rx + w && mouseY >= y && mouseY < y + 16;
        g.fill(rx, y, rx + w, y + 16, on ? onColor : 0xFF8C93B0);
        g.fill(rx + 1, y + 1, rx + w - 1, y + 15,
                hover ? 0xFF2E3A78 : 0xFF1C2244);
        g.fill(rx + 4, y + 4, rx + 24, y + 12, on ? trackOn : 0xFF3A3F5C);
        g.fill(rx + (on ? 14 : 5), y + 5, rx + (on ? 23 : 14), y + 11, on ? knobOn : 0xFF9AA3C7);
        Component labelC = Component.translatable(label);
        String full = labelC.getString(), shown = fit(full, w - 32);
        g.drawString(font, shown, rx + 29, y + 4,
                on ? onColor : 0xFFE8EAF6);
        Component tipC = Component.translatable(tip).withStyle(ChatFormatting.GRAY);
        // The label is added to the tooltip only when it was cut; the hint line is always shown.
        hitRun(rx, y, w, 16,
                LabelFit.isCut(shown, full)
                        ? List.of(labelC.copy().withStyle(ChatFormatting.WHITE), tipC) : List.of(tipC),
                flip);
    }

    /**
     * 一行修饰：名称、提示，以及减/加按钮与当前等级。
     */
    private void renderModifierRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                                   SpellRecipe spell, Modifier mod, ManaData mana) {
        // The cap depends on the player's circle, and the level shown is never above it.
        int cap = mod.cap(mana.circle());
        int level = Math.min(spell.level(mod), cap);
        // A modifier above the player's circle is greyed, and its plus button is disabled.
        boolean unlocked = mana.circle() >= mod.minCircle();
        int nameColor = !unlocked ? 0xFF8C93B0 : level > 0 ? 0xFFFFD866 : 0xFFE8EAF6;
        g.drawString(font, fit(mod.displayName().getString(), w - 62), x, y + 3, nameColor);

        List<Component> tip = new ArrayList<>();
        tip.add(mod.displayName().withStyle(ChatFormatting.WHITE));
        tip.add(mod.description().withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("mana_awakened.altar.workshop.price",
                String.format(Locale.ROOT, "%.0f", mod.costPerLevel() * 100)).withStyle(ChatFormatting.AQUA));
        tip.add(Component.translatable("mana_awakened.altar.workshop.cap", cap).withStyle(ChatFormatting.DARK_AQUA));
        if (!unlocked)
            tip.add(Component.translatable("mana_awakened.altar.workshop.locked", mod.minCircle()).withStyle(ChatFormatting.RED));
        // The tooltip area stops before the 56 px of controls on the right.
        hit(x, y, w - 56, 14, tip, b -> {});

        // Minus at bx, the level/cap text centred at bx + 28, plus at bx + 42.
        int bx = x + w - 56;
        // The step is read when the button is clicked, so holding Shift or Ctrl then decides how
        // far it moves.
        smallButton(g, mouseX, mouseY, bx, y, "−", level > 0, () -> setLevel(spell, mod, level - step()));
        g.drawCenteredString(font, level + "/" + cap, bx + 28, y + 3,
                level >= cap ? 0xFF7CFF8F : level > 0 ? 0xFFFFD866 : 0xFF8C93B0);
        smallButton(g, mouseX, mouseY, bx + 42, y, "+", unlocked && level < cap, () -> setLevel(spell, mod, level + step()));
    }

    // 步长：Shift 为 5，Ctrl 为 25，Ctrl+Shift 为 99。
    private int step() {
        // Checks Ctrl+Shift first so it is not read as Ctrl alone.
        return hasControlDown() && hasShiftDown() ? 99 : hasControlDown() ? 25 : hasShiftDown() ? 5 : 1;
    }

    private void setLevel(SpellRecipe spell, Modifier mod, int requested) {
        ManaData mana = minecraft.player.getData(AttachmentRegistries.MANA_DATA);
        // Any step is clamped to 0..cap. From level 3 with cap 10, Ctrl+Shift plus asks for 102
        // and sets 10, and Ctrl minus asks for -22 and sets 0.
        int level = Mth.clamp(requested, 0, mod.cap(mana.circle()));
        spell.setLevel(mod, level); // 本地先更新，再发包给服务端。
        PacketDistributor.sendToServer(new SpellEditPayload(3, spell.id(), mod.ordinal(), level, ""));
    }

    private void selectSpell(int id) {
        // Commits before shownSpell is reset, since commitName looks up the spell by that id.
        commitName();
        choiceOpen = false;
        picker.close();
        inspected = null;
        selectedSpell = id;
        // Makes the editor load the new spell's name on the next frame.
        shownSpell = -2;
        nameBox.setFocused(false);
    }

    /** 名字有改动且非空时提交重命名。 */
    private void commitName() {
        // Acts only while the workshop editor shows the name box for a real spell.
        if (tab != TAB_WORKSHOP || !nameBox.visible || shownSpell < 0) return;
        SpellBook book = minecraft.player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe s = book.get(shownSpell);
        String v = nameBox.getValue().trim();
        // A blank, or a name equal to the current one after trimming, sends nothing.
        if (s == null || v.isEmpty() || v.equals(s.name())) return;
        // Renames locally first, then sends the trimmed name.
        s.rename(v);
        PacketDistributor.sendToServer(new SpellEditPayload(2, s.id(), 0, 0, v));
    }

    private static Component fmt(long mana) {
        // Mana amounts are shown in the compact form CompactNumber gives.
        return CompactNumber.of(mana);
    }

    // 事件

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open picker gets the click first and can consume it.
        if (picker.mouseClicked(mouseX, mouseY, button)) return true;
        // A click on the name box focuses it and is handed to the box.
        if (nameBox.visible && nameBox.isMouseOver(mouseX, mouseY)) {
            nameBox.setFocused(true);
            return nameBox.mouseClicked(mouseX, mouseY, button);
        }
        // A click anywhere else first commits the focused name.
        if (nameBox.isFocused()) {
            commitName();
            nameBox.setFocused(false);
        }
        boolean wasOpen = choiceOpen;
        // choiceOpen is read before and after the base handler, which runs the click callbacks
        // registered by the last frame.
        boolean consumed = super.mouseClicked(mouseX, mouseY, button);
        // 列表已展开时，任何点击都会将其收起。
        if (wasOpen && choiceOpen) choiceOpen = false;
        return consumed;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // 选择器打开时 ESC 先交给它逐级关闭，而不是关掉整个界面。
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && (picker.isOpen() || picker.isColorOpen())) {
            // When the picker has no inner step left to close, the whole picker is closed.
            if (!picker.escape()) picker.close();
            return true;
        }
        // Other keys go to the picker first while it wants them.
        if (picker.keyPressed(key, scan, modifiers)) return true;
        if (nameBox.isFocused() && nameBox.visible) {
            // Enter and keypad Enter commit the name instead of passing the key on.
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                commitName();
                nameBox.setFocused(false);
                return true;
            }
            // Keys the name box handles stop here and do not reach the base screen.
            if (nameBox.keyPressed(key, scan, modifiers)) return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        if (picker.charTyped(ch, modifiers)) return true;
        // Typed characters reach the name box only while it is both focused and visible.
        if (nameBox.isFocused() && nameBox.visible && nameBox.charTyped(ch, modifiers))
            return true;
        return super.charTyped(ch, modifiers);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up gives -1, which moves lists toward the top.
        int step = (int) -Math.signum(scrollY);
        // While the picker is open, the workshop grid does not scroll.
        if (tab == TAB_WORKSHOP && picker.isOpen()) {
            picker.scroll(step);
        } else if (tab == TAB_WORKSHOP) {
            // Only the lower limit is kept here; renderWorkshop clamps the upper one.
            listScroll = Math.max(0, listScroll + step);
        } else if (mouseX < left + AREA_X || puzzle == null) {
            trialScroll = Math.max(0, trialScroll + step);
        } else {
            // Clues move 20 px per notch, clamped to the range measured in the last frame.
            clueScroll = Mth.clamp(clueScroll + step * 20, 0, maxClueScroll);
        }
        // Always returns true, so no scroll passes on to the base screen.
        return true;
    }

    @Override
    public void removed() {
        // Sends any pending name before the screen closes.
        commitName();
        super.removed();
    }
}
