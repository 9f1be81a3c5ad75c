package com.solsaren.client.screen;

import com.solsaren.client.ModKeyMappings;
import com.solsaren.network.FieldTargetsPayload;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Rite;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The "quick targets" popup: retargets one spell's rite through a {@link TargetPicker},
 * sending the picked targets to the server. It does not pause the game and closes on
 * Escape or on the quick-targets key.
 */
public final class QuickTargetScreen extends MagicScreen {
    private static final int WIDTH = 260;

    /** Height for rites whose targets are not fixed. */
    private static final int REGISTRY_HEIGHT = 236;

    /** Height for rites with fixed targets. */
    private static final int FIXED_HEIGHT = 92;

    private final int spellId;

    private final TargetPicker picker;

    /** One reusable method reference for the close button. */
    private final Runnable close = this::onClose;

    /** Language the cached heading was built in. */
    private @Nullable Language titleLanguage;

    /** Spell name the cached heading was built from. */
    private @Nullable String titleName;

    /** The heading before fitting. */
    private String titleText = "";

    /** The heading after fitting, reused while its inputs stand still. */
    private String fittedTitle = "";

    /** The space it was fitted to; -1 forces the next fit. */
    private int fittedRoom = -1;

    /**
     * The panel height depends only on whether the rite's targets are fixed when the screen is
     * created.
     */
    private QuickTargetScreen(int spellId, boolean fixed) {
        super(
                Component.translatable("mana_awakened.quick.title"),
                WIDTH,
                fixed ? FIXED_HEIGHT : REGISTRY_HEIGHT);

        this.spellId = spellId;

        this.picker = new TargetPicker(
                this,
                (spell, targets) -> PacketDistributor.sendToServer(new FieldTargetsPayload(
                        spell.id(),
                        targets)),
                true);
    }

    public static QuickTargetScreen of(SpellRecipe spell) {
        return new QuickTargetScreen(
                spell.id(),
                spell.sigil().rite().targetKind() == Rite.TargetKind.FIXED);
    }

    public int spellId() {
        return this.spellId;
    }

    @Override
    protected void init() {
        super.init();

        // init runs again on every resize, so the picker is reopened each time.
        this.picker.open(this.spellId);
    }

    /** Clears the picker's notice when the pick was applied, otherwise shows the message. */
    public void onResult(boolean applied, Component message) {
        if (applied) {
            this.picker.clearNotice();
        } else {
            this.picker.notice(message);
        }
    }

    /** The spell this popup retargets, or null if there is none. */
    private @Nullable SpellRecipe spell() {
        return minecraft != null && minecraft.player != null
                ? minecraft.player.getData(AttachmentRegistries.SPELL_BOOK).get(this.spellId)
                : null;
    }

    @Override
    public void renderBackground(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Nothing: the world stays visible behind the popup.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SpellRecipe spell = spell();

        // This closes the popup if the spell has left the book or its rite no longer offers a
        // choice.
        if (spell == null || !spell.sigil().rite().hasChoice()) {
            // Nothing left to pick for: close.
            onClose();

            return;
        }

        beginFrame(graphics);
        this.picker.beginFrame();

        Rite rite = spell.sigil().rite();
        int x = left + 6;
        int w = panelWidth - 12;

        // 60px is held back from the heading for the counter and the close button on the right.
        graphics.drawString(font, title(spell, rite, w - 60), x, this.top + 8, GOLD);

        String counter = this.picker.counter(spell, rite);

        if (!counter.isEmpty()) {
            graphics.drawString(
                    font,
                    counter,
                    this.left + this.panelWidth - 24 - this.picker.counterWidth(rite),
                    this.top + 8,
                    spell.targets().size() >= rite.maxTargets() ? BAD : MUTED);
        }

        smallButton(
                graphics,
                mouseX,
                mouseY,
                this.left + this.panelWidth - 19,
                this.top + 5,
                "✕",
                true,
                this.close);

        this.picker.renderQuick(
                graphics,
                mouseX,
                mouseY,
                x,
                this.top + 24,
                w,
                this.panelHeight - 28,
                spell,
                rite);

        endFrame(graphics, mouseX, mouseY);
    }

    /**
     * The heading built from the spell's name and the rite's choice title, fitted to
     * {@code room}. Rebuilt only when the language or the name changes, refitted only
     * when the room changes.
     */
    private String title(SpellRecipe spell, Rite rite, int room) {
        Language language = Language.getInstance();

        // The language is compared by reference, so any new Language instance rebuilds the
        // heading.
        if (language != this.titleLanguage || !spell.name().equals(this.titleName)) {
            this.titleLanguage = language;
            this.titleName = spell.name();
            this.titleText = Component.translatable(
                    "mana_awakened.quick.heading",
                    spell.name(),
                    rite.choiceTitle()).getString();
            // The text changed, so it must be refitted even when the room is unchanged.
            this.fittedRoom = -1;
        }

        if (room != this.fittedRoom) {
            this.fittedRoom = room;
            this.fittedTitle = LabelFit.fit(
                    this.titleText,
                    room,
                    font::width,
                    font::plainSubstrByWidth);
        }

        return this.fittedTitle;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The picker gets first refusal.
        return this.picker.mouseClicked(mouseX, mouseY, button)
                || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If the picker consumes Escape the popup stays open; otherwise Escape reaches
        // super.keyPressed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.picker.escape()) {
            return true;
        }

        if (this.picker.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        // The quick-targets key also closes the popup.
        if (ModKeyMappings.QUICK_TARGETS.matches(keyCode, scanCode)) {
            onClose();

            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.picker.charTyped(codePoint, modifiers)
                || super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive scrollY) moves the picker by -1. The event is always consumed,
        // even when nothing scrolls.
        if (scrollY != 0) {
            this.picker.scroll(scrollY > 0 ? -1 : 1);
        }

        return true;
    }
}
