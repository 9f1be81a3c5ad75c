/*
 * Loads Ars Nouveau, Iron's Spells and Mahou Tsukai together. It checks that each mod's log line
 * announces the takeover and that /mana lists all three. Spending through any one mod's own API
 * must lower the shared pool, and after a tick all three bars must show it. The second test flips
 * the static config switches and restores them in a finally block so later tests see them on.
 */
package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.solsaren.Play;
import com.solsaren.config.ManaConfig;
import com.solsaren.registry.AttachmentRegistries;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.dataattachments.DataAttachments;
import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

/** All three magic mods at once share one pool. */
class AllThreeTest {
    /**
     * The arguments name the mod ids this Play loads, and the instance is shared by both tests.
     */
    private static final Play PLAY = new Play("ars_nouveau", "irons_spellbooks", "mahoutsukai");

    private static double mana() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).mana();
    }

    @Test
    void eachModsSpendingDrainsTheOnePoolAndTheOthersFollow() {
        for (String mod : new String[] {"irons_spellbooks", "ars_nouveau", "mahoutsukai"})
            assertTrue(PLAY.all().contains("Mana Awakened now owns the mana of '" + mod + "'."), PLAY.all());

        // Capacity is set and filled, then two ticks pass so the mods have synced before the
        // status is read.
        String status = PLAY.run("/mana set capacity @s 1000", "/mana fill @s", "tick 2", "/mana");
        assertTrue(status.contains("Mana shared with: irons_spellbooks, ars_nouveau, mahoutsukai"), status);
        assertTrue(status.contains(
                "Other mods' spell costs: irons_spellbooks ×1.00, ars_nouveau ×1.00, mahoutsukai ×1.00"), status);

        ManaCap ars = CapabilityRegistry.getMana(PLAY.host.player);
        IMahou mahou = PLAY.host.player.getData(DataAttachments.PLAYER_ATTACHMENTS);
        MagicData irons = MagicData.getPlayerMagicData(PLAY.host.player);
        double full = mana();
        // Ars and Mahou spends reach the pool only on the next tick: 100 plus 25 leaves it 125
        // below full.
        ars.removeMana(100);
        mahou.setStoredMana(mahou.getStoredMana() - 25);
        PLAY.run("tick 1");
        assertEquals(full - 125, mana(), 1e-6);
        // The Iron's spend is paid without a tick, taking the gap to 125 plus 50, which is 175.
        irons.setMana(irons.getMana() - 50);
        assertEquals(full - 175, mana(), 1e-6);

        // After a tick every mod's bar shows the shared pool.
        PLAY.run("tick 1");
        double now = mana();
        assertEquals(now, ars.getCurrentMana(), 1e-3);
        // Mahou stores whole numbers and Iron's is compared against the floor, while Ars keeps the
        // fraction to within 1e-3.
        assertEquals((int) Math.floor(now), mahou.getStoredMana());
        assertEquals(Math.floor(now), irons.getMana(), 1e-3);
    }

    @Test
    void switchesTakeModsOutOfTheStatusLines() {
        // The switches are static config, so the finally block turns both back on even when an
        // assertion fails.
        try {
            // Turning off the Ars switch removes only ars_nouveau from both status lines.
            ManaConfig.SERVER.unifyArs.set(false);
            String status = PLAY.run("/mana");
            assertTrue(status.contains("Mana shared with: irons_spellbooks, mahoutsukai"), status);
            assertTrue(status.contains("Other mods' spell costs: irons_spellbooks ×"), status);
            assertFalse(status.contains("ars_nouveau"), status);

            ManaConfig.SERVER.unifyArs.set(true);
            // With the master switch off, both lines disappear even though the Ars switch is back
            // on.
            ManaConfig.SERVER.unifyMagicMods.set(false);
            status = PLAY.run("/mana");
            assertFalse(status.contains("Mana shared with"), status);
            assertFalse(status.contains("Other mods' spell costs"), status);
        } finally {
            ManaConfig.SERVER.unifyArs.set(true);
            ManaConfig.SERVER.unifyMagicMods.set(true);
        }
    }
}
