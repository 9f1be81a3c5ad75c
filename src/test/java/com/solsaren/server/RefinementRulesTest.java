/*
 * Runs the refinement ritual on one shared player. Holding a material while crouching in
 * meditation builds ritual ticks, then eats one item and grants the refinement. Too low a circle
 * holds it back, and standing up resets the progress. Refine commands add and remove attribute
 * bonuses. State carries between tests, so reset stops the crouch, ends meditation, empties the
 * hand, strips refinements and mana data, then ticks.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.core.ManaData;
import com.solsaren.core.Refinement;
import com.solsaren.registry.AttachmentRegistries;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Refinements: the crouching ritual, what holds it back, and the attributes they grant and take away. */
class RefinementRulesTest {
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    /**
     * Read anew on each call, so every assertion sees the attachment as it stands after the latest
     * commands and ticks.
     */
    private static ManaData data() {
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    /**
     * The item is looked up by the mod's own id in the item registry, and the count goes straight
     * into the stack.
     */
    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(SolsaRen.id(id)), count);
    }

    @AfterEach
    void reset() {
        PLAYER.setShiftKeyDown(false);
        MeditationHandler.end(PLAYER, data());
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The 15 ticks after the commands let their effects run before the next test starts.
        PLAY.run("/mana refine remove @s all", "/mana reset @s", "tick 15");
    }

    @Test
    void crouchingInMeditationWithTheMaterialAbsorbsIt() {
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack("warden_meridian", 2));
        PLAYER.setHealth(15f);
        PLAY.run("/mana set circle @s 3", "key meditate", "tick 1");
        PLAYER.setShiftKeyDown(true);
        // Crouching starts on the second tick, so 299 ticks stop one short: progress shows and the
        // hand still holds 2. The 300th tick completes the ritual.
        String out = PLAY.run("tick 299");
        assertTrue(out.contains("[actionbar] Refining Warden Meridians…"), out);
        assertFalse(data().has(Refinement.WARDEN_MERIDIANS));
        assertEquals(2, PLAYER.getMainHandItem().getCount());

        out = PLAY.run("tick 1");
        assertTrue(out.contains("[title] Warden Meridians"), out);
        assertTrue(out.contains("[chat] Refinement complete: Warden Meridians."), out);
        assertTrue(data().has(Refinement.WARDEN_MERIDIANS));
        assertEquals(1, PLAYER.getMainHandItem().getCount());
        // Max health of 26 against the base 20, seen after all refinements are removed below,
        // means Warden Meridians adds 6.
        assertEquals(26f, PLAYER.getMaxHealth(), 1e-4);
        // Healed by the max health gained.
        assertTrue(PLAYER.getHealth() >= 21f, "health " + PLAYER.getHealth());
        assertEquals(Set.of("reached"), PLAYER.getAdvancements().getAwarded(SolsaRen.id("first_refinement")));

        // A second time it is refused and nothing more is eaten.
        out = PLAY.run("tick 40");
        assertTrue(out.contains("[actionbar] You have already absorbed Warden Meridians."), out);
        assertEquals(1, PLAYER.getMainHandItem().getCount());
    }

    @Test
    void tooLowACircleHoldsTheRitualBackAndLettingGoResetsIt() {
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack("warden_meridian", 1));
        PLAY.run("/mana set circle @s 2", "key meditate", "tick 1");
        PLAYER.setShiftKeyDown(true);
        // At Circle II, 400 crouching ticks, more than the 300 needed above, still complete
        // nothing and the item is kept.
        String out = PLAY.run("tick 400");
        assertTrue(out.contains("[actionbar] Warden Meridians needs Circle III."), out);
        assertFalse(data().has(Refinement.WARDEN_MERIDIANS));
        assertEquals(1, PLAYER.getMainHandItem().getCount());

        // Abyssal Eye needs only Circle II; standing up from the crouch starts it over.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack("abyssal_eye", 1));
        // The new item builds progress over 100 crouching ticks, and one tick without crouching
        // sets it back to 0 without granting anything.
        PLAY.run("tick 100");
        assertTrue(data().ritualTicks() > 0);
        PLAYER.setShiftKeyDown(false);
        PLAY.run("tick 1");
        assertEquals(0, data().ritualTicks());
        assertFalse(data().has(Refinement.ABYSSAL_EYE));
        assertEquals(1, PLAYER.getMainHandItem().getCount());
    }

    @Test
    void grantedAttributesFollowTheHeldRefinements() {
        PLAY.run("/mana refine give @s netherite_skin", "/mana refine give @s undying_will");
        // Both held give armor 6 and toughness 2. Removing netherite_skin leaves armor 2 and
        // toughness 0, so the skin gave 4 armor and 2 toughness. Undying_will gave 2 armor and the
        // 4 extra max health.
        assertEquals(6.0, PLAYER.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(2.0, PLAYER.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 1e-9);
        assertEquals(24.0, PLAYER.getMaxHealth(), 1e-4);

        PLAY.run("/mana refine remove @s netherite_skin");
        assertEquals(2.0, PLAYER.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(0.0, PLAYER.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 1e-9);
        PLAY.run("/mana refine remove @s all");
        assertEquals(0.0, PLAYER.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(20.0, PLAYER.getMaxHealth(), 1e-4);
    }
}
