/*
 * Unit tests of SpellBook and SpellRecipe with no game running. A full book unlocks a new sigil
 * but holds off its spell until a slot frees. Selection falls back to the oldest spell, ids keep
 * rising, and cooldowns count down and leave the table. Writing and reading NBT keeps the book,
 * drops entries that do not fit and carries older saves forward. Recipes clamp names, targets and
 * modifier levels.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

/** The spell book's rules: room, selection, cooldowns, saving and loading; and the recipe's clamps. */
class SpellBookTest {
    /**
     * The three vanilla dimension ids, passed to every read call.
     */
    private static final List<String> WORLDS = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    @Test
    void aFullBookKeepsTheSigilAndMakesItsSpellOnceThereIsRoom() {
        SpellBook book = new SpellBook();
        // Sigils are taken from VALUES in order, so the first MAX_SPELLS fill the book and the one
        // after is the first with no room.
        for (int i = 0; i < SpellBook.MAX_SPELLS; i++) book.unlock(Sigil.VALUES[i]);
        assertEquals(SpellBook.MAX_SPELLS, book.spells().size());
        Sigil extra = Sigil.VALUES[SpellBook.MAX_SPELLS];

        // A give on a full book still unlocks the sigil. A second give returns ALREADY because
        // nothing new can happen while the book stays full.
        assertEquals(SpellBook.Given.UNLOCKED, book.give(extra));
        assertTrue(book.isUnlocked(extra));
        assertFalse(book.hasSpellOf(extra), "no room for its spell");
        assertEquals(SpellBook.Given.ALREADY, book.give(extra));
        // DIMENSION_GATE is never unlocked in this book, so create refuses it with null.
        assertNull(book.create(Sigil.DIMENSION_GATE, null), "a locked sigil makes no spell");

        book.delete(book.spellList().get(3).id());
        // Deleting one spell frees a slot, so the same give now makes the spell, and the next give
        // returns ALREADY again.
        assertEquals(SpellBook.Given.SPELL_MADE, book.give(extra));
        assertEquals(SpellBook.Given.ALREADY, book.give(extra));
    }

    @Test
    void selectionFallsBackAndIdsAreNeverReused() {
        SpellBook book = new SpellBook();
        book.unlock(Sigil.MANA_BOLT);
        book.unlock(Sigil.EMBER);
        book.unlock(Sigil.SPARK);
        int first = book.spellList().get(0).id();
        int last = book.spellList().get(2).id();
        // Unlock both learns the sigil and makes its spell, which is why spellList holds three
        // entries here.
        assertEquals(first, book.selected(), "the first spell made is selected");

        book.select(last);
        book.delete(last);
        assertEquals(first, book.selected(), "deleting the selection falls back to the oldest spell");
        // Selecting an id no spell has clears the selection instead of keeping the old one.
        book.select(999);
        assertEquals(SpellBook.NO_SELECTION, book.selected());
        assertNull(book.selectedSpell());

        book.forgetAll();
        book.unlock(Sigil.MANA_BOLT);
        // forgetAll empties the book but keeps the id counter, so the next spell's id is above
        // every earlier one.
        assertTrue(book.spellList().get(0).id() > last, "ids keep counting after a wipe");
    }

    @Test
    void cooldownsTickDownAndEnd() {
        SpellBook book = new SpellBook();
        assertFalse(book.tickCooldowns());
        // Spell 3's cooldown of -5 is kept as none and reads back as 0.
        book.setCooldown(1, 2);
        book.setCooldown(2, 1);
        book.setCooldown(3, -5);
        assertEquals(0, book.cooldown(3));
        // On the first tick spell 1 goes from 2 to 1, and spell 2 goes from 1 to 0 and leaves the
        // table. The second tick takes spell 1 to 0, which still counts as a change. The third
        // tick finds nothing to change.
        assertTrue(book.tickCooldowns());
        assertEquals(1, book.cooldown(1));
        assertEquals(0, book.cooldown(2));
        assertEquals(1, book.cooldowns().size(), "finished cooldowns leave the table");
        assertTrue(book.tickCooldowns(), "the tick a cooldown ends counts as a change");
        assertFalse(book.tickCooldowns());
    }

    @Test
    void writeThenReadKeepsTheBook() {
        SpellBook book = new SpellBook();
        book.unlock(Sigil.MANA_BOLT);
        book.unlock(Sigil.HOMEWARD);
        book.unlock(Sigil.ORE_SENSE);
        SpellRecipe bolt = book.spellList().get(0);
        SpellRecipe home = book.spellList().get(1);
        SpellRecipe ores = book.spellList().get(2);
        bolt.rename("Zap");
        bolt.setLevel(Modifier.POWER, 7);
        bolt.setDestruction(true);
        bolt.setEnvironment(false);
        home.setTargets(List.of("death"));
        ores.setTargets(List.of("#c:ores/iron", "minecraft:gold_ore"));
        book.select(home.id());
        book.setCooldown(bolt.id(), 40);
        // Only slot 2 gets an anchor, so slot 1 must read back as null.
        book.setAnchor(2, new SpellBook.Anchor("minecraft:the_nether", 1.5, 70, -3.5, 90f));

        // Each recipe is then compared through its own saved tag, which covers the rename, levels,
        // flags and targets set above.
        SpellBook read = SpellBook.read(book.write(), WORLDS);
        assertEquals(book.unlocked(), read.unlocked());
        assertEquals(home.id(), read.selected());
        assertEquals(0, read.cooldown(bolt.id()), "cooldowns are not saved");
        assertEquals(book.anchor(2), read.anchor(2));
        assertNull(read.anchor(1));
        for (SpellRecipe spell : book.spells()) {
            assertEquals(spell.save(), read.get(spell.id()).save(), spell.name());
        }
        // A freshly read book is not dirty, and its id counter resumes above the highest id it
        // loaded.
        assertFalse(read.isDirty());
        read.unlock(Sigil.EMBER);
        assertTrue(read.spellList().get(3).id() > ores.id(), "new ids start above the loaded ones");
    }

    @Test
    void readingDropsWhatDoesNotBelong() {
        SpellBook book = new SpellBook();
        book.unlock(Sigil.MANA_BOLT);
        book.unlock(Sigil.EMBER);
        int bolt = book.spellList().get(0).id();
        int ember = book.spellList().get(1).id();
        book.select(ember);
        // The written tag is then edited by hand into a save with faults the reader must survive.
        CompoundTag tag = book.write();
        // Ember is no longer learned, the bolt appears twice and a spell names an unknown sigil.
        ListTag unlocked = new ListTag();
        unlocked.add(StringTag.valueOf("MANA_BOLT"));
        tag.put("unlocked", unlocked);
        // 10 is the NBT compound type id, so the list is read as compounds.
        ListTag spells = tag.getList("spells", 10);
        // A copy of the first spell keeps its id, making a duplicate entry.
        spells.add(spells.getCompound(0).copy());
        CompoundTag unknown = spells.getCompound(0).copy();
        unknown.putString("sigil", "no_such_sigil");
        unknown.putInt("id", 50);
        spells.add(unknown);

        SpellBook read = SpellBook.read(tag, WORLDS);
        // Only the bolt survives: ember is no longer unlocked, the duplicate is dropped and the
        // unknown sigil is skipped.
        assertEquals(1, read.spells().size());
        assertEquals(bolt, read.selected(), "a lost selection falls back to the oldest spell");
        assertNull(read.get(ember));

        // A retired sigil id still loads as its successor.
        CompoundTag retired = new CompoundTag();
        ListTag old = new ListTag();
        old.add(StringTag.valueOf("chain_lightning"));
        retired.put("unlocked", old);
        // A tag holding nothing but an unlocked list still reads as a book.
        assertTrue(SpellBook.read(retired, WORLDS).isUnlocked(Sigil.SPARK));
    }

    @Test
    void legacyChoiceIndexBecomesTargets() {
        // A save from before versioning: no version, and the choice as an index.
        CompoundTag tag = new CompoundTag();
        ListTag unlocked = new ListTag();
        unlocked.add(StringTag.valueOf("homeward"));
        tag.put("unlocked", unlocked);
        CompoundTag spell = new CompoundTag();
        spell.putInt("id", 4);
        spell.putString("sigil", "homeward");
        // The old choice index 2 reads back for homeward as the death target.
        spell.putInt("choice", 2);
        ListTag spells = new ListTag();
        spells.add(spell);
        tag.put("spells", spells);
        assertEquals(List.of("death"), SpellBook.read(tag, WORLDS).get(4).targets());
    }

    @Test
    void recipeClampsWhatItIsGiven() {
        SpellRecipe ores = new SpellRecipe(1, null, Sigil.ORE_SENSE);
        // A null name counts as blank here.
        assertEquals("Ore Sense", ores.name(), "a blank name falls back to the sigil's");
        List<String> many = new java.util.ArrayList<>(List.of(" #C:Ores/Iron ", "#c:ores/iron", ""));
        for (int i = 0; i < 20; i++) many.add("minecraft:ore_" + i);
        ores.setTargets(many);
        // Trimming, lowercasing and dropping blanks make one entry of the first three, and the 20
        // ids after them are cut at MAX_ORE_TARGETS.
        assertEquals(Rite.MAX_ORE_TARGETS, ores.targets().size());
        assertEquals("#c:ores/iron", ores.targets().get(0));
        assertFalse(ores.targets().subList(1, ores.targets().size()).contains("#c:ores/iron"), "duplicates collapse");

        SpellRecipe home = new SpellRecipe(2, "  Go\thome, go home, go home now  ", Sigil.HOMEWARD);
        // The tab is removed, the ends are trimmed, and the name is cut to the 24 characters seen
        // here.
        assertEquals("Gohome, go home, go home", home.name());
        home.setTargets(List.of(" "));
        assertEquals(List.of("bed"), home.targets(), "too few targets falls back to the default");

        SpellRecipe ward = new SpellRecipe(3, "w", Sigil.WARD);
        ward.setLevel(Modifier.POWER, 150);
        ward.setLevel(Modifier.PIERCE, 5);
        ward.setLevel(Modifier.LINGER, -4);
        // POWER is clamped down to 99 and a negative LINGER up to 0, while PIERCE stays at 0 on a
        // ward.
        assertEquals(99, ward.level(Modifier.POWER));
        assertEquals(0, ward.level(Modifier.PIERCE), "a ward does not take pierce");
        assertEquals(0, ward.level(Modifier.LINGER));
    }
}
