/*
 * Uses the client and server of Play together. The target catalogue reaches the client on join,
 * and a fresh dayspring spell aims at sunrise. A FieldTargetsPayload sent from the client changes
 * the targets only to a value the rite offers. The cast then sets the day time near noon.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.TargetPrefs;
import com.solsaren.network.FieldTargetsPayload;
import com.solsaren.registry.AttachmentRegistries;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** A rite with a choice: the catalogue reaches the client, the choice is changed, and the cast follows it. */
class RiteRetargetTest {
    private static final Play PLAY = new Play();

    @Test
    void dayspringRetargetedToNoonBringsNoon() {
        PLAY.run("tick 1");
        assertTrue(TargetPrefs.catalogue().dimensions().contains("minecraft:overworld"),
                "the rite target catalogue is sent to the joining player");

        PLAY.run("/mana set circle @s 10", "/mana sigil forget @s", "/mana sigil give @s dayspring", "tick 1");
        SpellBook book = PLAY.host.player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe spell = book.selectedSpell();
        assertEquals(List.of("sunrise"), spell.targets());

        // A target the rite does not offer is refused and changes nothing.
        PacketDistributor.sendToServer(new FieldTargetsPayload(spell.id(), List.of("midnight")));
        PLAY.run("tick 1");
        assertEquals(List.of("sunrise"), spell.targets());

        // The mixed-case "Noon" is stored lowercased, and the client's copy of the book shows the
        // same change after a tick.
        PacketDistributor.sendToServer(new FieldTargetsPayload(spell.id(), List.of("Noon")));
        PLAY.run("tick 1");
        assertEquals(List.of("noon"), spell.targets());
        assertEquals(List.of("noon"),
                PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK).get(spell.id()).targets());

        PLAY.run("key cast", "tick 200");
        // Taking day time modulo 24000 ignores whole days passed. Noon sits at 6000, and the
        // 300-tick window covers the time elapsed over the 200 ticks after the cast.
        long time = PLAY.host.player.serverLevel().getDayTime() % 24000;
        assertTrue(time >= 6000 && time < 6300, "day time " + time);
    }
}
