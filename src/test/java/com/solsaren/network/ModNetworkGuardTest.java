/*
 * Sends server-bound payloads from the test client through PacketDistributor, advances the Play
 * harness one tick so the server handles them, then reads the player's attachments to see whether
 * each request took effect. One test sends the same cast request twice, first with the player at
 * zero health and then at full health. The other walks passive-pick payloads through a circle not
 * yet reached, an unknown slot, a valid pick and an unknown passive index.
 */
package com.solsaren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solsaren.Play;
import com.solsaren.passive.Passive;
import com.solsaren.passive.PassiveData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The server-bound handlers act only for a living player and within the player's own limits. */
class ModNetworkGuardTest {
    /**
     * Both tests drive this one harness and read the same host player, so each sets up the circle,
     * sigils and picks it relies on with commands before acting.
     */
    private static final Play PLAY = new Play();

    @Test
    void aDeadPlayersCastIsIgnored() {
        // Circle 1, the mana bolt sigil and a full mana pool give the player a castable spell; the
        // tick lets the commands land before the book is read.
        PLAY.run("/mana set circle @s 1", "/mana sigil give @s mana_bolt", "/mana fill @s", "tick 1");
        var player = PLAY.host.player;
        SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
        int bolt = book.selected();
        // The cooldown starts at zero, so any cast shows up as a nonzero cooldown after the tick.
        book.setCooldown(bolt, 0);
        player.setHealth(0);
        // The finally block restores full health even when the assertion fails, so the
        // living-player half of this test and later tests on the shared player do not start dead.
        try {
            PacketDistributor.sendToServer(new SpellSelectPayload(bolt, true));
            PLAY.run("tick 1");
            assertEquals(0, book.cooldown(bolt));
        } finally {
            player.setHealth(player.getMaxHealth());
        }
        PacketDistributor.sendToServer(new SpellSelectPayload(bolt, true));
        PLAY.run("tick 1");
        // Handled at the start of the tick, which then cools it by one.
        assertEquals(9, book.cooldown(bolt), "the same request from a living player casts");
    }

    @Test
    void passivePicksStayWithinTheReachedCircles() {
        PLAY.run("/mana set circle @s 2", "/mana cheat unlock @s", "tick 1");
        PassiveData passives = PLAY.host.player.getData(AttachmentRegistries.PASSIVES);
        // Takes the first passive listed for circles 2 and 3 in VALUES order: one inside the
        // reached circle and one just above it.
        Passive second = null;
        Passive third = null;
        for (Passive p : Passive.VALUES) {
            if (p.circle() == 2 && second == null) second = p;
            if (p.circle() == 3 && third == null) third = p;
        }
        // Both slots are emptied first, so each null assertion below shows the payload was refused
        // rather than a leftover pick.
        passives.choose(2, null);
        passives.choose(3, null);
        PacketDistributor.sendToServer(new SelectPassivePayload(3, third.ordinal(), SelectPassivePayload.FIRST));
        PLAY.run("tick 1");
        assertNull(passives.chosen(3), "circle 3 is not reached yet");
        // Slot 7 is neither FIRST nor SECOND, so the request is dropped even though the circle and
        // passive are valid.
        PacketDistributor.sendToServer(new SelectPassivePayload(2, second.ordinal(), 7));
        PLAY.run("tick 1");
        assertNull(passives.chosen(2), "an unknown slot changes nothing");
        PacketDistributor.sendToServer(new SelectPassivePayload(2, second.ordinal(), SelectPassivePayload.FIRST));
        PLAY.run("tick 1");
        assertEquals(second, passives.chosen(2));
        // Reads the client player's copy, so this checks that the server pushed the new pick back
        // after handling it.
        assertEquals(second, PLAY.host.mc.player.getData(AttachmentRegistries.PASSIVES).chosen(2), "synced back");
        // Index 999 names no passive; unlike the unknown slot, this clears the existing pick
        // instead of leaving it.
        PacketDistributor.sendToServer(new SelectPassivePayload(2, 999, SelectPassivePayload.FIRST));
        PLAY.run("tick 1");
        assertNull(passives.chosen(2), "an unknown passive clears the pick");
    }
}
