/*
 * Drives the running game through the Play harness: commands grant passives and set the circle,
 * then each test reads PassiveHandler's multipliers, deals damage, waits ticks for attribute
 * updates or spawns a husk to hit. A BeforeEach resets mana data, forgets passives and refills
 * health on the shared player, so each test starts from the same state. The expected numbers trace
 * how the effects stack, for example two damage reductions multiplying before the mana barrier
 * absorbs part of what is left.
 */
package com.solsaren.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What active passives do to a player in the running game. */
class PassiveHandlerTest {
    /**
     * Every test reuses this one harness and its single server player.
     */
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    @BeforeEach
    void freshPlayer() {
        PLAY.run("/mana reset @s", "/mana passive forget @s");
        PLAYER.setHealth(PLAYER.getMaxHealth());
    }

    private static PassiveData passives() {
        return PLAYER.getData(AttachmentRegistries.PASSIVES);
    }

    /**
     * Refills health before the hit, so the returned loss is the damage left after the passives
     * act.
     */
    private static float hitFor(float amount) {
        PLAYER.setHealth(PLAYER.getMaxHealth());
        PLAYER.hurt(PLAYER.damageSources().magic(), amount);
        return PLAYER.getMaxHealth() - PLAYER.getHealth();
    }

    @Test
    void spellMultipliersCountOnlyPassivesOfReachedCircles() {
        // At circle 4 Spell Echo and Quick Mind count but Spell Tempo does not, because it belongs
        // to circle 6; raising the circle to 6 brings the cooldown multiplier down to 0.75.
        PLAY.run("/mana passive give @s spell_echo", "/mana passive give @s spell_tempo",
                "/mana passive give @s quick_mind", "/mana set circle @s 4");
        assertEquals(0.85, PassiveHandler.spellCostMultiplier(PLAYER), 1e-9);
        assertEquals(1.0, PassiveHandler.cooldownMultiplier(PLAYER), 1e-9, "spell tempo is a circle 6 passive");
        PLAY.run("/mana set circle @s 6");
        assertEquals(0.75, PassiveHandler.cooldownMultiplier(PLAYER), 1e-9);
        // growthFor takes the passive data directly, and gives 1.25 for argument 2 but leaves
        // argument 1 at 1.0.
        assertEquals(1.25, PassiveHandler.growthFor(passives(), 2), 1e-9);
        assertEquals(1.0, PassiveHandler.growthFor(passives(), 1), 1e-9);
    }

    @Test
    void reductionsStackThenTheBarrierPaysWithMana() {
        PLAY.run("/mana set circle @s 8");
        // With no passives the 10-point hit lands in full.
        assertEquals(10f, hitFor(10f), 1e-4);
        PLAY.run("/mana passive give @s wardstone", "/mana passive give @s stasis_skin");
        assertEquals(7.2f, hitFor(10f), 1e-4, "10 x 0.9 x 0.8");
        // After the reductions 7.2 points are left; 6 mana absorbs 2 of them and empties the pool,
        // so 7.2 - 2 = 5.2 is lost.
        PLAY.run("/mana passive give @s mana_barrier", "/mana set mana @s 6");
        // 3 mana per absorbed point: 6 mana absorbs 2.
        assertEquals(5.2f, hitFor(10f), 1e-4);
        assertEquals(0, PLAYER.getData(AttachmentRegistries.MANA_DATA).mana(), 1e-9);
    }

    @Test
    void attributePassivesSumIntoOneModifierAndLeaveWithThePassive() {
        // Stone Skin and Dragon Scales both add armour; after 20 ticks their sum, 9.0, sits in one
        // modifier under a fixed id, with toughness in a second.
        PLAY.run("/mana set circle @s 7", "/mana passive give @s stone_skin", "/mana passive give @s dragon_scales",
                "tick 20");
        AttributeModifier armor = PLAYER.getAttribute(Attributes.ARMOR).getModifier(SolsaRen.id("passive/armor"));
        assertEquals(9.0, armor.amount(), 1e-9);
        assertEquals(2.0, PLAYER.getAttribute(Attributes.ARMOR_TOUGHNESS)
                .getModifier(SolsaRen.id("passive/toughness")).amount(), 1e-9);
        // Forgetting the passives and waiting another 20 ticks removes both modifiers rather than
        // leaving them at zero.
        PLAY.run("/mana passive forget @s", "tick 20");
        assertNull(PLAYER.getAttribute(Attributes.ARMOR).getModifier(SolsaRen.id("passive/armor")));
        assertNull(PLAYER.getAttribute(Attributes.ARMOR_TOUGHNESS).getModifier(SolsaRen.id("passive/toughness")));
    }

    @Test
    void executionerHitsHarderOnWeakTargetsAndLifestealHeals() {
        PLAY.run("/mana set circle @s 7", "/mana passive give @s executioner", "/mana passive give @s vampiric_edge",
                "spawn minecraft:husk 6 64 6");
        // Finds the spawned husk in a small box around the spawn point 6, 64, 6.
        LivingEntity husk = PLAYER.serverLevel().getEntitiesOfClass(Husk.class, new AABB(4, 62, 4, 8, 68, 8), e -> true).get(0);
        // indirectMagic with the player as both direct and causing entity credits the damage to
        // the player, so the attacker passives apply.
        var source = PLAYER.damageSources().indirectMagic(PLAYER, PLAYER);
        // Health 10 is below the maximum, so the heal shows: 10 + 4 × 0.1 = 10.4.
        PLAYER.setHealth(10);
        husk.hurt(source, 4);
        assertEquals(husk.getMaxHealth() - 4, husk.getHealth(), 1e-4, "a healthy target takes the plain hit");
        assertEquals(10.4f, PLAYER.getHealth(), 1e-4, "10% of the dealt damage heals the attacker");
        // At 30% of max health the husk is under the 35% line, so the hit grows to 4 × 1.3 = 5.2.
        husk.setHealth(husk.getMaxHealth() * 0.3f);
        husk.hurt(source, 4);
        assertEquals(husk.getMaxHealth() * 0.3f - 5.2f, husk.getHealth(), 1e-4, "+30% below 35% health");
        // Removes the husk so later tests in the shared level do not find it.
        husk.discard();
    }

    @Test
    void aSecondPickLastsOnlyWithAPerfectClear() {
        PLAY.run("/mana set circle @s 2", "/mana passive give @s hearth", "/mana passive give @s siphon");
        // Without a recorded perfect clear, the next tick clears this second pick.
        passives().chooseSecond(1, Passive.SIPHON, true);
        PLAY.run("tick 1");
        assertNull(passives().second(1));

        ManaData data = PLAYER.getData(AttachmentRegistries.MANA_DATA);
        // Recording circle 1 as left with 1.0 and true counts as a perfect clear, so the same pick
        // now survives the tick.
        data.recordLeaving(1, 1.0, true);
        passives().chooseSecond(1, Passive.SIPHON, true);
        PLAY.run("tick 1");
        assertEquals(Passive.SIPHON, passives().second(1));
    }
}
