/*
 * Calls SpellCaster.cast directly on the host's server player and checks which casts it refuses,
 * that a refusal or a fizzled rite leaves mana, body heat and cooldown untouched, and what a
 * successful cast charges. Each test starts from freshCaster, which resets mana, forgets all
 * sigils, sets circle 1, clears pending wind-ups and then reads the ManaData and SpellBook
 * attachments. The cast helper checks the boolean result and returns only the chat text written
 * during that one call.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SpellCaster's refusals, refunds and what it charges. */
class SpellCasterRulesTest {
    private static final Play PLAY = new Play();
    /**
     * data and book are read in freshCaster rather than here, so each test sees the attachments as
     * they stand after the reset commands.
     */
    private final ServerPlayer player = PLAY.host.player;
    private ManaData data;
    private SpellBook book;

    @BeforeEach
    void freshCaster() {
        PLAY.run("/mana reset @s", "/mana sigil forget @s", "/mana set circle @s 1");
        // Wind-ups are cleared by a static call, apart from the /mana reset, so one left pending
        // by an earlier test cannot make a cast here refuse with "Still winding up".
        SpellCaster.clearWindUps();
        data = player.getData(AttachmentRegistries.MANA_DATA);
        book = player.getData(AttachmentRegistries.SPELL_BOOK);
        // 500 covers the bolt's cost of 6 at circle 1 many times over, so only the rule under test
        // can refuse a cast.
        data.setMana(500);
    }

    /**
     * The text is taken from the output's length before the call, so older messages are excluded:
     * if the log held 120 characters, substring(120) is exactly what this cast printed.
     */
    private String cast(int spell, boolean expected) {
        int from = PLAY.all().length();
        assertEquals(expected, SpellCaster.cast(player, spell));
        return PLAY.all().substring(from);
    }

    @Test
    void refusalsSpendNothing() {
        assertTrue(cast(SpellBook.NO_SELECTION, false).contains("No spell selected."));
        book.unlock(Sigil.MANA_BOLT);
        // Unlocking a sigil into the empty book also selects it, so selected() here is the bolt's
        // id.
        int bolt = book.selected();

        assertFalse(SpellCaster.cast(player, 777), "an unknown id");
        assertEquals(bolt, book.selected(), "an unknown id leaves the selection");

        // 5.9 is just under the bolt's cost of 6.
        data.setMana(5.9);
        assertTrue(cast(bolt, false).contains("Not enough mana for Mana Bolt."));
        data.setMana(500);
        data.setFractureTicks(100);
        assertTrue(cast(bolt, false).contains("Your fractured core cannot cast."));
        data.setFractureTicks(0);
        PLAY.run("/mana set circle @s 0");
        data.setMana(50);
        assertTrue(cast(bolt, false).contains("higher Circle"));
        PLAY.run("/mana set circle @s 1");
        data.setMana(500);
        // A cooldown of 5 refuses the cast, and the refusal neither charges mana nor resets or
        // ticks the cooldown.
        book.setCooldown(bolt, 5);
        cast(bolt, false);
        assertEquals(500, data.mana(), 1e-9);
        assertEquals(5, book.cooldown(bolt));

        book.setCooldown(bolt, 0);
        // Short of 6 by only floating-point noise: the cast goes through and mana ends at zero
        // within 1e-6.
        data.setMana(6.0 - 1e-7);
        cast(bolt, true);
        assertEquals(0, data.mana(), 1e-6, "rounding short of the cost still casts");
    }

    @Test
    void aSecondSummoningWaitsForTheFirstWindUp() {
        book.unlock(Sigil.MANA_BOLT);
        book.unlock(Sigil.EMBER);
        int bolt = book.spellList().get(0).id();
        int ember = book.spellList().get(1).id();
        cast(bolt, true);
        double left = data.mana();
        // The bolt's wind-up is still pending, so a different spell is refused with no charge and
        // no cooldown, though it still becomes the selection.
        assertTrue(cast(ember, false).contains("Still winding up"));
        assertEquals(left, data.mana(), 1e-9);
        assertEquals(ember, book.selected(), "the explicit pick sticks even when refused");
        assertEquals(0, book.cooldown(ember));
        PLAY.run("tick 5");
        cast(ember, true);
    }

    @Test
    void aRiteThatFindsNothingIsRefundedSilently() {
        book.unlock(Sigil.WAYFINDER);
        SpellRecipe wayfinder = book.selectedSpell();
        // A "death" target has nothing to find, so the rite returns false, and mana, body heat and
        // cooldown all stay as they were, with no fizzle message shown.
        wayfinder.setTargets(List.of("death"));
        data.setBodyHeat(10);
        String out = cast(wayfinder.id(), false);
        assertEquals(500, data.mana(), 1e-9);
        assertEquals(10, data.bodyHeat(), 1e-9);
        assertEquals(0, book.cooldown(wayfinder.id()), "a fizzle sets no cooldown");
        assertFalse(out.contains("fizzles"), out);

        wayfinder.setTargets(List.of("spawn"));
        cast(wayfinder.id(), true);
        assertTrue(data.mana() < 500);
        assertTrue(book.cooldown(wayfinder.id()) > 0);
    }

    @Test
    void aTranscendentCasterPaysNothingAndCoolsFaster() {
        PLAY.run("/mana set circle @s 10");
        book.unlock(Sigil.MANA_BOLT);
        double before = data.mana();
        cast(book.selected(), true);
        assertEquals(before, data.mana(), 1e-9);
        assertEquals(0.0, SpellCaster.costFor(player, data, book.selectedSpell()));
        // Circle 10 makes the cost zero and cuts the 10-tick base cooldown to a quarter: 2.5, kept
        // as 2.
        assertEquals(2, book.cooldown(book.selected()), "a quarter of 10 ticks, truncated");
    }
}
