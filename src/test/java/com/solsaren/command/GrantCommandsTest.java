/*
 * Runs the grant subcommands of /mana through one shared Play as the player and reads the
 * server-side MANA_DATA, SPELL_BOOK and PASSIVES attachments to check each effect, plus the client
 * copy after a tick where syncing matters. fresh() runs before every test and resets mana data,
 * sigils and passives, so the tests do not depend on their order. Feedback text is matched exactly
 * for single ids, "all", unknown ids and the already-known and remade-spell cases.
 */
package com.solsaren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.core.Refinement;
import com.solsaren.core.VesselTier;
import com.solsaren.passive.Passive;
import com.solsaren.passive.PassiveData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Modifier;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /mana refine, sigil, passive and cheat: what they hand out and take away. */
class GrantCommandsTest {
    private static final Play PLAY = new Play();

    /**
     * Each accessor reads the attachment again on every call rather than holding one copy.
     */
    private static ManaData data() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA);
    }

    private static SpellBook book() {
        return PLAY.host.player.getData(AttachmentRegistries.SPELL_BOOK);
    }

    private static PassiveData passives() {
        return PLAY.host.player.getData(AttachmentRegistries.PASSIVES);
    }

    /**
     * Finds the first spell built from the sigil and throws if there is none, so a missing spell
     * fails the test at that point.
     */
    private static SpellRecipe spellOf(Sigil sigil) {
        return book().spells().stream().filter(s -> s.sigil() == sigil).findFirst().orElseThrow();
    }

    @BeforeEach
    void fresh() {
        // All tests share the static PLAY, so each starts from a reset core, an empty spell book
        // and no passives.
        PLAY.run("/mana reset @s", "/mana sigil forget @s", "/mana passive forget @s");
    }

    @Test
    void refineGivesAndRemovesOneOrAll() {
        // Max health is read first, so the +10 of Golden Marrow is checked relative to whatever it
        // was.
        float health = PLAY.host.player.getMaxHealth();
        String out = PLAY.run("/mana refine give @s golden_marrow");
        assertTrue(out.contains("[command] Granted Golden Marrow to 1 player(s)."), out);
        assertTrue(data().has(Refinement.GOLDEN_MARROW));
        assertEquals(health + 10, PLAY.host.player.getMaxHealth());
        // The status line lists granted refinements by name.
        assertTrue(PLAY.run("/mana").contains("Refinements 1/9: Golden Marrow"));

        // Ids are matched whatever their case; removing takes the tempering off the body again.
        assertTrue(PLAY.run("/mana refine remove @s GOLDEN_MARROW").contains("Removed Golden Marrow from 1 player(s)."));
        assertFalse(data().has(Refinement.GOLDEN_MARROW));
        assertEquals(health, PLAY.host.player.getMaxHealth());

        // An unknown id is refused and grants nothing, so the refinement mask stays 0.
        assertEquals("[command error] Unknown refinement: nonsense", PLAY.run("/mana refine give @s nonsense"));
        assertEquals(0, data().refinementMask());

        assertTrue(PLAY.run("/mana refine give @s all").contains("Granted every refinement to 1 player(s)."));
        // The refinement's id is the failure message, naming any one that was left out.
        for (Refinement r : Refinement.VALUES) assertTrue(data().has(r), r.id());
        assertTrue(PLAY.run("/mana refine remove @s all").contains("Removed every refinement from 1 player(s)."));
        assertEquals(0, data().refinementMask());
    }

    @Test
    void sigilGiveReportsEachOutcomeAndForgetWipesBothSides() {
        assertEquals("[command] Gave Mana Bolt to 1 player(s).", PLAY.run("/mana sigil give @s mana_bolt"));
        assertTrue(book().isUnlocked(Sigil.MANA_BOLT) && book().hasSpellOf(Sigil.MANA_BOLT));
        assertEquals("[command] Mana Bolt was already known to 1 player(s).", PLAY.run("/mana sigil give @s mana_bolt"));
        // Deleting only the spell leaves the sigil unlocked, so the next give reports that it made
        // a spell rather than gave the sigil.
        book().delete(spellOf(Sigil.MANA_BOLT).id());
        assertEquals("[command] Made a spell of Mana Bolt for 1 player(s).", PLAY.run("/mana sigil give @s mana_bolt"));
        assertTrue(book().hasSpellOf(Sigil.MANA_BOLT));

        assertEquals("[command error] Unknown sigil: nonsense", PLAY.run("/mana sigil give @s nonsense"));

        assertEquals("[command] Gave every sigil to 1 player(s).", PLAY.run("/mana sigil give @s all"));
        assertEquals(Sigil.VALUES.length, book().unlocked().size());
        // After every sigil is given, the book holds exactly MAX_SPELLS spells.
        assertEquals(SpellBook.MAX_SPELLS, book().spells().size());
        // A tick lets the server book reach the client before the client copy is counted.
        PLAY.run("tick 1");
        assertEquals(SpellBook.MAX_SPELLS, PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK).spells().size());

        assertEquals("[command] Wiped the spell book of 1 player(s).", PLAY.run("/mana sigil forget @s"));
        assertTrue(book().unlocked().isEmpty() && book().spells().isEmpty());
        // The wipe must reach the client as well, so another tick runs before the client book is
        // checked.
        PLAY.run("tick 1");
        assertTrue(PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK).spells().isEmpty());
    }

    @Test
    void passiveGiveAndForget() {
        assertEquals("[command] Taught Light Step to 1 player(s).", PLAY.run("/mana passive give @s light_step"));
        // Set.of compares exactly: Light Step and nothing else has been learned.
        assertEquals(java.util.Set.of(Passive.LIGHT_STEP), passives().learned());
        assertEquals("[command error] Unknown passive: nonsense", PLAY.run("/mana passive give @s nonsense"));
        // The unknown passive is refused without touching the one already learned.
        assertEquals(1, passives().learned().size());

        assertEquals("[command] Taught every passive to 1 player(s).", PLAY.run("/mana passive give @s all"));
        assertEquals(Passive.VALUES.length, passives().learned().size());
        assertEquals("[command] Wiped the passives of 1 player(s).", PLAY.run("/mana passive forget @s"));
        assertTrue(passives().learned().isEmpty());
    }

    @Test
    void cheatAllTranscendsAndUnlockLeavesTheCircle() {
        // Unlock grants every sigil, passive and refinement while the Circle stays at 0 from the
        // reset in fresh().
        String out = PLAY.run("/mana cheat unlock @s");
        assertTrue(out.contains("Unlocked every sigil, passive and refinement for 1 player(s)."), out);
        assertEquals(0, data().circle());
        assertEquals(Sigil.VALUES.length, book().unlocked().size());
        assertEquals(Passive.VALUES.length, passives().learned().size());
        for (Refinement r : Refinement.VALUES) assertTrue(data().has(r), r.id());

        // Reset and a sigil wipe again, so cheat all is seen to grant everything from a bare
        // state; passives are not wiped here.
        PLAY.run("/mana reset @s", "/mana sigil forget @s");
        out = PLAY.run("/mana cheat all @s");
        assertTrue(out.contains("Made 1 player(s) transcendent with everything unlocked."), out);
        assertTrue(data().isTranscendent());
        assertEquals(10, data().circle());
        assertEquals(VesselTier.maxId(), data().vesselTier());
        // A transcendent pool is filled to its maximum, and the status line then shows ∞ instead
        // of a number.
        assertEquals(data().maxMana(), data().mana());
        assertEquals(Sigil.VALUES.length, book().unlocked().size());
        assertTrue(PLAY.run("/mana").contains("Mana: ∞"));
    }

    @Test
    void cheatSpellsCooldownsAndModifiers() {
        // Giving the sigil and deleting its spell leaves a sigil with no spell, which cheat spells
        // must rebuild.
        PLAY.run("/mana sigil give @s mana_bolt");
        book().delete(spellOf(Sigil.MANA_BOLT).id());
        assertTrue(PLAY.run("/mana cheat spells @s").contains("Made spells from the unlocked sigils of 1 player(s)."));
        SpellRecipe bolt = spellOf(Sigil.MANA_BOLT);

        // A nonzero cooldown is set first, so the 0 afterwards shows the cheat cleared it.
        book().setCooldown(bolt.id(), 200);
        assertTrue(PLAY.run("/mana cheat cooldowns @s").contains("Cleared the spell cooldowns of 1 player(s)."));
        assertEquals(0, book().cooldown(bolt.id()));

        // At Circle 2: power caps at 99, the rest at the Circle; modifiers above Circle 2 and range are left alone.
        PLAY.run("/mana set circle @s 2");
        // Range is set by hand before the cheat, so its kept 3 shows the cheat leaves range alone.
        bolt.setLevel(Modifier.RANGE, 3);
        assertTrue(PLAY.run("/mana cheat modifiers @s 7").contains("Set the modifiers on the spells of 1 player(s)."));
        for (Modifier m : Modifier.VALUES) {
            // With Circle 2 and a request of 7: a modifier Mana Bolt refuses gets 0, range keeps
            // 3, one needing above Circle 2 gets 0, power gets 7 (under its cap of 99), and any
            // other accepted one gets 2, the Circle.
            int expected = !Sigil.MANA_BOLT.accepts(m) ? 0 : m == Modifier.RANGE ? 3
                    : m.minCircle() > 2 ? 0 : m == Modifier.POWER ? 7 : 2;
            assertEquals(expected, bolt.level(m), m.id());
        }
        // A request of 0 clears every modifier but range, so the total left is range's 3.
        PLAY.run("/mana cheat modifiers @s 0");
        assertEquals(3, bolt.totalLevels());
    }
}
