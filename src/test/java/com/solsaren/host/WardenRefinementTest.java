/*
 * Plays the warden refinement from start to finish: raise the player to circle 3, spawn and strike
 * a warden, read the tooltip of the dropped item, then meditate while holding sneak. Purity rising
 * from 0 to 10 out of 150 shows that the refinement was granted.
 */
package com.solsaren.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import org.junit.jupiter.api.Test;

/** The refinement ritual from the start: a warden struck down, its meridians held and absorbed while crouching in meditation. */
class WardenRefinementTest {
    private static final Play PLAY = new Play();

    @Test
    void aSlainWardensMeridiansAreAbsorbedByCrouchingInMeditation() {
        String out = PLAY.run("/mana set circle @s 3", "spawn warden 1 64 0", "/mana");
        assertTrue(out.contains("[command] Purity 0 / 150"), out);
        // After the kill and 20 ticks, hotbar slot 1 is expected to hold the Warden Meridians.
        out = PLAY.run("attack warden 50", "tick 20", "slot 1", "tooltip");
        assertTrue(out.startsWith("Warden Meridians\n"), out);
        assertTrue(out.contains("Crouch while meditating with it in hand"), out);

        // 310 ticks of crouching are enough for the ritual to finish in this run.
        out = PLAY.run("key meditate", "tick 20", "hold sneak", "tick 310", "release sneak", "/mana");
        assertTrue(out.contains("[chat] Refinement complete: Warden Meridians."), out);
        assertTrue(out.contains("[command] Purity 10 / 150"), out);

        // Bad arguments get a message back: slot 9 is refused, and no warden is left after the
        // kill.
        assertTrue(PLAY.run("slot 9").contains("no hotbar slot: 9"));
        assertTrue(PLAY.run("attack warden 5").contains("no warden nearby"));
    }
}
