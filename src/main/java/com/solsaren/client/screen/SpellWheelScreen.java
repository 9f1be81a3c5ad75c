package com.solsaren.client.screen;

import com.solsaren.client.ModKeyMappings;
import com.solsaren.client.hud.SpellSlotRenderer;
import com.solsaren.core.ManaData;
import com.solsaren.network.SpellSelectPayload;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellCaster;
import com.solsaren.spell.SpellRecipe;
import com.solsaren.spell.SpellStats;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The spell wheel: the book's spells in a ring of slots, the selected one framed in gold.
 * Clicking a slot selects that spell the same way cycling does. It does not pause the game
 * and closes on Escape or on the spell-wheel key.
 */
public final class SpellWheelScreen extends MagicScreen {
    private static final int SIZE = 220;

    /** Distance from the wheel's centre to each slot's centre. */
    private static final int RADIUS = 80;

    public SpellWheelScreen() {
        super(Component.translatable("key.mana_awakened.spell_wheel"), SIZE, SIZE);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing: the world stays visible behind the wheel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft == null || minecraft.player == null) return;
        beginFrame(graphics);
        int cx = left + panelWidth / 2;
        int cy = top + panelHeight / 2;
        SpellBook book = minecraft.player.getData(AttachmentRegistries.SPELL_BOOK);
        List<SpellRecipe> spells = book.spellList();
        if (spells.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("mana_awakened.spell.none"), cx, cy - 4, MUTED);
            endFrame(graphics, mouseX, mouseY);
            return;
        }
        ManaData data = minecraft.player.getData(AttachmentRegistries.MANA_DATA);
        int count = Math.min(spells.size(), SpellBook.MAX_SPELLS);
        SpellRecipe hovered = null;
        for (int i = 0; i < count; i++) {
            SpellRecipe spell = spells.get(i);
            // Slots start at the top and go clockwise, evenly spaced.
            double angle = 2 * Math.PI * i / count - Math.PI / 2;
            int x = cx + (int) Math.round(RADIUS * Math.cos(angle)) - SpellSlotRenderer.SIZE / 2;
            int y = cy + (int) Math.round(RADIUS * Math.sin(angle)) - SpellSlotRenderer.SIZE / 2;
            boolean hot = mouseX >= x && mouseX < x + SpellSlotRenderer.SIZE
                    && mouseY >= y && mouseY < y + SpellSlotRenderer.SIZE;
            if (hot) hovered = spell;
            // Cooldown and affordability are worked out as the selected-spell HUD does.
            int cooldown = book.cooldown(spell.id());
            float remaining = cooldown > 0
                    ? Math.min(1f, (float) cooldown / Math.max(1, SpellStats.of(spell, data.circle()).cooldownTicks())) : 0f;
            boolean affordable = data.isTranscendent() || data.mana() >= SpellCaster.costFor(minecraft.player, data, spell);
            SpellSlotRenderer.draw(graphics, x, y, spell.sigil(), spell.id() == book.selected(), hot, remaining, affordable);
            hitRun(x, y, SpellSlotRenderer.SIZE, SpellSlotRenderer.SIZE, null, () -> select(book, spell));
        }
        // The centre names the hovered spell, or the selected one.
        SpellRecipe named = hovered != null ? hovered : book.selectedSpell();
        if (named != null) graphics.drawCenteredString(font, named.name(), cx, cy - 4, GOLD);
        endFrame(graphics, mouseX, mouseY);
    }

    /** Selects locally, then tells the server, exactly as cycling does. */
    private void select(SpellBook book, SpellRecipe spell) {
        book.select(spell.id());
        PacketDistributor.sendToServer(new SpellSelectPayload(spell.id(), false));
        onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The spell-wheel key also closes the wheel.
        if (ModKeyMappings.SPELL_WHEEL.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
