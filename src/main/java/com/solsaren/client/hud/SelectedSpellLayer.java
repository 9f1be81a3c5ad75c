package com.solsaren.client.hud;

import com.solsaren.SolsaRen;
import com.solsaren.client.ModKeyMappings;
import com.solsaren.core.CompactNumber;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellCaster;
import com.solsaren.spell.SpellRecipe;
import com.solsaren.spell.SpellStats;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The selected spell's slot in the bottom-right corner — rune, name, cost,
 * cast key and cooldown. Hidden with the GUI, for spectators, and when no
 * spell is selected.
 */
public final class SelectedSpellLayer {

    public static final ResourceLocation ID = SolsaRen.id("selected_spell");

    private SelectedSpellLayer() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Drawn below the chat so messages stay on top.
        event.registerBelow(VanillaGuiLayers.CHAT, ID, SelectedSpellLayer::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.options.hideGui || player.isSpectator()) {
            return;
        }
        SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe spell = book.selectedSpell();
        if (spell == null) {
            return;
        }
        ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
        SpellStats stats = SpellStats.of(spell, data.circle());
        int cooldown = book.cooldown(spell.id());
        // The fraction of the cooldown left, capped at 1. The divisor is at least 1, so a zero
        // stat cooldown cannot divide by zero. Example: 30 ticks left of 60 gives 0.5.
        float remaining = cooldown > 0
                ? Math.min(1f, (float) cooldown / Math.max(1, stats.cooldownTicks())) : 0f;
        double cost = SpellCaster.costFor(player, data, spell);
        // Transcendent players pay nothing.
        boolean affordable = data.isTranscendent() || data.mana() >= cost;

        // Anchored to the bottom-right corner, 8px off the right edge and
        // 18px off the bottom; name and cost are right-aligned to the
        // slot's left.
        int x = graphics.guiWidth() - SpellSlotRenderer.SIZE - HudTextLayout.SLOT_RIGHT;
        int y = graphics.guiHeight() - SpellSlotRenderer.SIZE - HudTextLayout.SLOT_BOTTOM;
        SpellSlotRenderer.draw(graphics, x, y, spell.sigil(), true, false, remaining, affordable);
        Font font = minecraft.font;
        if (cooldown > 0) {
            // Remaining seconds with one decimal, drawn over the slot. Example: 30 ticks shows
            // "1.5".
            graphics.drawCenteredString(font,
                    String.format(Locale.ROOT, "%.1f", cooldown / 20.0),
                    x + SpellSlotRenderer.SIZE / 2, y + 8, -1);
        }
        // Shows the key currently bound to casting.
        graphics.drawCenteredString(font, ModKeyMappings.CAST.getTranslatedKeyMessage(),
                x + SpellSlotRenderer.SIZE / 2, y + SpellSlotRenderer.SIZE + 3, 0xFFB8BCD0);

        String name = spell.name();
        // Right-aligned so the text ends 4px left of the slot, whatever its width.
        graphics.drawString(font, name, x - 4 - font.width(name), y + 2,
                affordable ? 0xFFFFFFFF : 0xFF9AA0B8);
        // A transcendent player sees "0" whatever the computed cost.
        String costText = data.isTranscendent() ? "0" : CompactNumber.ceil(cost).getString();
        graphics.drawString(font, costText, x - 4 - font.width(costText), y + 13,
                affordable ? 0xFF7FD0FF : 0xFFFF7F7F);
    }
}
