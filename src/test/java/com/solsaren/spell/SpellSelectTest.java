/*
 * Gives three sigils, then presses next_spell and previous_spell through the client and checks
 * that the server's SpellBook moves its selection through the spell list in order, wrapping at the
 * ends, and that the client's copy shows the same selection.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import org.junit.jupiter.api.Test;

/** Choosing the spell to cast with the next/previous keys. */
class SpellSelectTest {
    private static final Play PLAY = new Play();

    @Test
    void nextAndPreviousKeysSelectOnTheServerAndWrap() {
        PLAY.run("/mana set circle @s 1", "/mana sigil give @s mana_bolt", "/mana sigil give @s ember",
                "/mana sigil give @s spark", "tick 1");
        SpellBook server = PLAY.host.player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellBook client = PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK);
        var spells = server.spellList();
        assertEquals(3, spells.size());
        assertEquals(spells.get(0).id(), server.selected());

        // From the first spell, one press of next selects the second, which is Ember in the order
        // the sigils were given.
        PLAY.run("key next_spell", "tick 2");
        assertEquals(Sigil.EMBER, server.selectedSpell().sigil());
        assertEquals(server.selected(), client.selected());

        // Two presses of previous from Ember go back to Mana Bolt, then wrap past index 0 to
        // Spark, the last spell.
        PLAY.run("key previous_spell", "tick 2", "key previous_spell", "tick 2");
        assertEquals(Sigil.SPARK, server.selectedSpell().sigil(), "previous from the first wraps to the last");
        assertEquals(server.selected(), client.selected());
    }
}
