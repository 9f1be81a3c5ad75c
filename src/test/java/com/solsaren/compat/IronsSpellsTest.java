package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import org.junit.jupiter.api.Test;

/** Iron's Spells alone: its adapter attaches and mana it spends comes out of the pool. */
class IronsSpellsTest {
    private static final Play PLAY = new Play("irons_spellbooks");

    private static double mana() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).mana();
    }

    @Test
    void ironsSpendingDrainsThePool() {
        assertTrue(PLAY.all().contains("Mana Awakened now owns the mana of 'irons_spellbooks'."), PLAY.all());

        String status = PLAY.run("/mana set capacity @s 1000", "/mana fill @s", "tick 2", "/mana");
        assertTrue(status.contains("Mana shared with: irons_spellbooks"), status);
        assertTrue(status.contains("Other mods' spell costs: irons_spellbooks ×1.00"), status);

        // Iron's spends by setting its mana, which posts ChangeManaEvent; the pool pays at once.
        MagicData magic = MagicData.getPlayerMagicData(PLAY.host.player);
        double full = mana();
        assertEquals(Math.floor(full), magic.getMana(), 1e-3);
        magic.setMana(magic.getMana() - 100);
        assertEquals(full - 100, mana(), 1e-6);
        assertEquals(Math.floor(mana()), magic.getMana(), 1e-3);
    }
}
