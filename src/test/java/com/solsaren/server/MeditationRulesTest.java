/*
 * Checks meditation rules through the shared harness. Sitting needs solid ground and no flight; it
 * sets movement and jump to zero and shrinks the hitbox. A push, upward motion, straying, damage
 * or flight ends it. Rising under a block leaves the player seated and short until the space above
 * clears. sit waits out the toggle cooldown before pressing the key. reset stops flight, ends
 * meditation, clears the ceiling block and returns the player to the start spot.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Meditation: where it may start, what lock and hitbox it holds, and what breaks it. */
class MeditationRulesTest {
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    private static ManaData data() {
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    private static String sit() {
        // The leading 15 ticks let any earlier toggle's cooldown lapse, since a press inside it is
        // refused.
        return PLAY.run("tick 15", "key meditate", "tick 2");
    }

    @AfterEach
    void reset() {
        PLAYER.getAbilities().flying = false;
        MeditationHandler.end(PLAYER, data());
        // Removes the block the low-ceiling test placed, and the 15 ticks clear the cooldown
        // before the next test sits.
        PLAY.run("place air 0 65 0", "tp 0.5 64 0.5", "tick 15");
    }

    @Test
    void sittingLocksMovementAndShortensTheBodyUntilRising() {
        String out = sit();
        assertTrue(out.contains("[actionbar] You sit down to meditate."), out);
        assertTrue(data().isMeditating());
        assertEquals(0.0, PLAYER.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(0.0, PLAYER.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        // Seated height is 60% of the standing 1.8.
        assertEquals(1.8f * 0.6f, PLAYER.getBbHeight(), 1e-4);

        out = PLAY.run("key meditate", "tick 2");
        assertTrue(out.contains("[actionbar] You stop meditating."), out);
        assertFalse(data().isMeditating());
        assertFalse(MeditationHandler.isLocked(PLAYER));
        assertEquals(1.8f, PLAYER.getBbHeight(), 1e-4);
        // Sitting again within the toggle cooldown is refused.
        PLAY.run("key meditate", "tick 2");
        assertFalse(data().isMeditating());
    }

    @Test
    void refusedInTheAirOrWhileFlying() {
        // At y 70 the player is in the air above the ground at 64.
        String out = PLAY.run("tp 0.5 70 0.5", "key meditate", "tick 2");
        assertTrue(out.contains("[actionbar] You must stand on solid ground to meditate."), out);
        assertFalse(data().isMeditating());

        // The 15 ticks bring the player back to the ground and clear the cooldown, so only flight
        // can cause the refusal below.
        PLAY.run("tp 0.5 64 0.5", "tick 15");
        PLAYER.getAbilities().flying = true;
        out = PLAY.run("key meditate", "tick 2");
        assertTrue(out.contains("[actionbar] You must stand on solid ground to meditate."), out);
        assertFalse(data().isMeditating());
    }

    @Test
    void pushedLiftedStrayedHurtOrFlyingBreaksIt() {
        sit();
        // A 0.3 sideways shift counts as a push, while the 6-block teleport below counts as
        // straying; each gives its own message.
        PLAYER.setPos(0.8, 64, 0.5);
        assertTrue(PLAY.run("tick 1").contains("[actionbar] You were pushed out of your meditation."));
        assertFalse(data().isMeditating());

        PLAY.run("tp 0.5 64 0.5");
        sit();
        // Upward velocity alone, with no change of position, also breaks it.
        PLAYER.setDeltaMovement(0, 0.3, 0);
        assertTrue(PLAY.run("tick 1").contains("[actionbar] You were pushed out of your meditation."));

        PLAY.run("tp 0.5 64 0.5");
        sit();
        assertTrue(PLAY.run("tp 6.5 64 0.5", "tick 1").contains("[actionbar] You strayed too far and broke your meditation."));

        PLAY.run("tp 0.5 64 0.5");
        sit();
        // Damage breaks meditation inside hurt itself, before any tick, so only output printed
        // after this point is searched.
        int from = PLAY.all().length();
        PLAYER.hurt(PLAYER.damageSources().generic(), 1f);
        assertTrue(PLAY.all().substring(from).contains("[actionbar] Pain broke your meditation."));
        assertFalse(data().isMeditating());

        sit();
        assertTrue(data().isMeditating());
        // Flight switched on after sitting is caught by the next tick.
        PLAYER.getAbilities().flying = true;
        assertTrue(PLAY.run("tick 1").contains("[actionbar] Your meditation was interrupted."));
        assertFalse(data().isMeditating());
    }

    @Test
    void risingUnderALowCeilingStaysSeatedUntilThereIsRoom() {
        sit();
        // The stone fills the space the player needs to stand, so rising is refused.
        String out = PLAY.run("place stone 0 65 0", "key meditate", "tick 2");
        assertTrue(out.contains("[actionbar] There is no room to sit here."), out);
        assertFalse(data().isMeditating());
        // Meditation is already over, but the seated flag keeps the short hitbox.
        assertTrue(data().isSeatedUntilRoom());
        assertEquals(1.8f * 0.6f, PLAYER.getBbHeight(), 1e-4);

        PLAY.run("tick 5");
        assertTrue(data().isSeatedUntilRoom());
        // With the block gone the player stands on the next tick and regains full height.
        PLAY.run("place air 0 65 0", "tick 1");
        assertFalse(data().isSeatedUntilRoom());
        assertEquals(1.8f, PLAYER.getBbHeight(), 1e-4);
    }
}
