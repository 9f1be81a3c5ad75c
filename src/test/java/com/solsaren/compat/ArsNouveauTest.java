package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import org.junit.jupiter.api.Test;

/** Ars Nouveau alone: its adapter attaches and mana it spends comes out of the pool. */
class ArsNouveauTest {
    private static final Play PLAY = new Play("ars_nouveau");

    private static double mana() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).mana();
    }

    @Test
    void arsSpendingDrainsThePool() {
        assertTrue(PLAY.all().contains("Mana Awakened now owns the mana of 'ars_nouveau'."), PLAY.all());
        assertFalse(PLAY.all().contains("No supported magic mods found"));

        String status = PLAY.run("/mana set capacity @s 1000", "/mana fill @s", "tick 2", "/mana");
        assertTrue(status.contains("Mana shared with: ars_nouveau"), status);
        assertTrue(status.contains("Other mods' spell costs: ars_nouveau ×1.00"), status);

        // Ars's bar mirrors the pool; a spell takes mana from the bar, and the next tick settles it.
        ManaCap cap = CapabilityRegistry.getMana(PLAY.host.player);
        double full = mana();
        assertEquals(full, cap.getCurrentMana(), 1e-3);
        cap.removeMana(100);
        PLAY.run("tick 1");
        assertEquals(full - 100, mana(), 1e-6);
        assertEquals(mana(), cap.getCurrentMana(), 1e-3);
    }
}
