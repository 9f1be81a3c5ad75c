/*
 * Tests the dragon-heart vessel on one shared player. Meditating with a primordial dragon heart in
 * either hand eats one heart and raises the vessel tier, and each further tier waits for its
 * circle. Any tier above zero puts out fire and raises max health. Reset restores the 30-second
 * ritual, ends meditation, empties both hands, clears fire and zeroes mana and vessel tier.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.registry.ModRegistries;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The dragon-heart vessel: the meditation ritual that tempers the body, its circle gate, and fire immunity. */
class VesselRulesTest {
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    private static ManaData data() {
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    @AfterEach
    void reset() {
        ManaConfig.SERVER.ritualSeconds.set(30);
        MeditationHandler.end(PLAYER, data());
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PLAYER.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        PLAYER.clearFire();
        PLAY.run("/mana reset @s", "/mana set vessel @s 0", "tick 15");
    }

    @Test
    void meditatingWithAHeartTempersTheBodyThenTheNextTierWaitsForItsCircle() {
        // A one-second ritual is 20 ticks, so the 21 ticks after starting meditation cover it with
        // one to spare.
        ManaConfig.SERVER.ritualSeconds.set(1);
        // The off hand counts too.
        PLAYER.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModRegistries.PRIMORDIAL_DRAGON_HEART.get(), 2));
        PLAYER.setHealth(10f);
        String out = PLAY.run("key meditate", "tick 21");
        assertTrue(out.contains("[actionbar] The dragon heart begins to dissolve into you…"), out);
        assertTrue(out.contains("[title] Dragon Veins"), out);
        assertTrue(out.contains("[chat] Your body is tempered: Dragon Veins!"), out);
        assertEquals(1, data().vesselTier());
        assertEquals(1, PLAYER.getOffhandItem().getCount());
        // Tier 1 takes max health from 20 to 40, and health is filled to the new maximum from the
        // 10 set above.
        assertEquals(40f, PLAYER.getMaxHealth(), 1e-4);
        assertEquals(40f, PLAYER.getHealth(), 1e-4);
        assertEquals(Set.of("reached"), PLAYER.getAdvancements().getAwarded(SolsaRen.id("dragon_veins")));

        // Ancient Dragon God waits for Circle IX: the second heart stays.
        out = PLAY.run("tick 80");
        // Eighty more ticks of meditation at the current circle leave the second heart in hand,
        // because the tier 2 gate is not met.
        assertTrue(out.contains("[actionbar] You must reach Circle 9 to absorb another heart."), out);
        assertEquals(1, data().vesselTier());
        assertEquals(1, PLAYER.getOffhandItem().getCount());

        MeditationHandler.end(PLAYER, data());
        // Meditation is ended and started again after the circle is raised to 9, with 15 ticks in
        // between.
        out = PLAY.run("/mana set circle @s 9", "tick 15", "key meditate", "tick 21");
        assertTrue(out.contains("[title] Ancient Dragon God"), out);
        assertEquals(2, data().vesselTier());
        assertTrue(PLAYER.getOffhandItem().isEmpty());
        // The higher bonus replaces the lower one.
        assertEquals(60f, PLAYER.getMaxHealth(), 1e-4);
    }

    @Test
    void onlyATemperedBodyPutsFireOut() {
        PLAYER.igniteForTicks(100);
        PLAY.run("tick 1");
        assertTrue(PLAYER.isOnFire());

        // A tier set by command acts within one tick, and setting it back to 0 removes the 20
        // extra max health at once.
        PLAY.run("/mana set vessel @s 1", "tick 1");
        assertFalse(PLAYER.isOnFire());
        assertEquals(40f, PLAYER.getMaxHealth(), 1e-4);
        PLAY.run("/mana set vessel @s 0");
        assertEquals(20f, PLAYER.getMaxHealth(), 1e-4);
    }
}
