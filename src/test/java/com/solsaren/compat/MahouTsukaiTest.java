package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.dataattachments.DataAttachments;
import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

/** Mahou Tsukai alone: its adapter attaches and mana it spends comes out of the pool. */
class MahouTsukaiTest {
    private static final Play PLAY = new Play("mahoutsukai");

    private static double mana() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).mana();
    }

    @Test
    void mahouSpendingDrainsThePool() {
        assertTrue(PLAY.all().contains("Mana Awakened now owns the mana of 'mahoutsukai'."), PLAY.all());

        String status = PLAY.run("/mana set capacity @s 1000", "/mana fill @s", "tick 2", "/mana");
        assertTrue(status.contains("Mana shared with: mahoutsukai"), status);
        assertTrue(status.contains("Other mods' spell costs: mahoutsukai ×1.00"), status);

        // Mahou spends by lowering the stored mana of its attachment; the next tick settles it.
        IMahou mahou = PLAY.host.player.getData(DataAttachments.PLAYER_ATTACHMENTS);
        double full = mana();
        assertEquals((int) full, mahou.getStoredMana());
        assertEquals((int) full, mahou.getMaxMana());
        mahou.setStoredMana(mahou.getStoredMana() - 100);
        PLAY.run("tick 1");
        assertEquals(full - 100, mana(), 1e-6);
        assertEquals((int) Math.floor(mana()), mahou.getStoredMana());
    }
}
