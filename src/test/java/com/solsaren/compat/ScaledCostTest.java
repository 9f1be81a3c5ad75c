package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import com.hollingsworth.arsnouveau.api.event.SpellCostCalcEvent;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.dataattachments.DataAttachments;
import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

/** Above the reference pool other mods' spells cost more, each mod by its own exponent. */
class ScaledCostTest {
    private static final Play PLAY = new Play("ars_nouveau", "mahoutsukai");

    private static double mana() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA).mana();
    }

    @Test
    void costLineAndSpendsUseTheScaledCostOnce() {
        // Circle V: 625,000 max mana. Defaults: reference pool 100, scale 0.1, Ars exponent 0.9, Mahou 0.85.
        String status = PLAY.run("/mana set circle @s 5", "/mana fill @s", "tick 2", "/mana");
        assertTrue(status.contains("Mana: 625,000 / 625,000"), status);
        double arsCost = 0.1 * Math.pow(6250, 0.9);
        double mahouCost = 0.1 * Math.pow(6250, 0.85);
        assertTrue(status.contains("Other mods' spell costs: ars_nouveau ×" + Math.round(arsCost)
                + ", mahoutsukai ×" + Math.round(mahouCost)), status);

        // Mahou's stored mana counts casts the pool can pay; each unit it spends costs the scaled figure.
        IMahou mahou = PLAY.host.player.getData(DataAttachments.PLAYER_ATTACHMENTS);
        double full = mana();
        assertEquals((long) Math.floor(full / mahouCost), mahou.getStoredMana());
        mahou.setStoredMana(mahou.getStoredMana() - 10);
        PLAY.run("tick 1");
        assertEquals(full - 10 * mahouCost, mana(), 1e-6);
        assertEquals((long) Math.floor(mana() / mahouCost), mahou.getStoredMana());

        // An Ars spell's cost is scaled once by the cost event; what Ars then deducts is charged as it is.
        SpellCostCalcEvent.Pre cost = NeoForge.EVENT_BUS.post(new SpellCostCalcEvent.Pre(new SpellContext(PLAY.host.player), 20));
        assertEquals(Math.ceil(20 * arsCost), cost.currentCost, 1.0);
        double before = mana();
        CapabilityRegistry.getMana(PLAY.host.player).removeMana(cost.currentCost);
        PLAY.run("tick 1");
        // Some mana flows back during the tick; charging it twice would cost far more than the pool.
        assertEquals(before - cost.currentCost, mana(), cost.currentCost * 0.05);
    }
}
