/*
 * Exercises PassiveData directly, with no running game. It covers learning passives, the dirty
 * flag set by changes and cleared by markSynced, a chosen passive and a second pick per circle,
 * and which passives are active at a given circle. It also round-trips the data through its
 * SERIALIZER, feeds the reader a hand-built tag with odd ids, and applies a client snapshot,
 * checking that each path drops entries that break the slot rules.
 */
package com.solsaren.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

/** Learning, choosing and the two slots per circle. */
class PassiveDataTest {

    @Test
    void firstLearnedFillsTheSlotAndChoicesNeedALearnedPassiveOfThatCircle() {
        PassiveData data = new PassiveData();
        // Clears the dirty flag first, so the next assertion shows that learn set it.
        data.markSynced();
        assertTrue(data.learn(Passive.HEARTH));
        assertTrue(data.isDirty());
        data.markSynced();
        assertFalse(data.learn(Passive.HEARTH));
        assertFalse(data.isDirty(), "learning twice changes nothing");
        assertTrue(data.learn(Passive.SIPHON));
        // Hearth was learned before Siphon, another circle 1 passive, so Hearth keeps the slot.
        assertEquals(Passive.HEARTH, data.chosen(1), "the first of a circle is chosen");

        assertFalse(data.choose(1, Passive.LIGHT_STEP), "not learned");
        assertFalse(data.choose(2, Passive.SIPHON), "other circle");
        assertFalse(data.choose(0, null));
        // The third argument unlocks the second slot; with false the pick is refused.
        assertFalse(data.chooseSecond(1, Passive.SIPHON, false), "locked");
        assertFalse(data.chooseSecond(1, Passive.HEARTH, true), "same as the chosen one");
        assertTrue(data.chooseSecond(1, Passive.SIPHON, true));
        // Moving Siphon from second to first leaves the second slot empty instead of moving Hearth
        // into it.
        assertTrue(data.choose(1, Passive.SIPHON));
        assertNull(data.second(1), "promoting the second passive empties its slot");
        assertTrue(data.chooseSecond(1, Passive.HEARTH, true));
        // Clearing with null is accepted even with the slot locked.
        assertTrue(data.chooseSecond(1, null, false), "clearing works while locked");
        assertNull(data.second(1));
    }

    @Test
    void activePassivesFollowTheCircleAndTheKeptSecondPicks() {
        PassiveData data = new PassiveData();
        List.of(Passive.HEARTH, Passive.SIPHON, Passive.TIDAL_LUNG, Passive.EMBER_WARD, Passive.SKYBOUND,
                Passive.OMNISCIENCE).forEach(data::learn);
        data.chooseSecond(1, Passive.SIPHON, true);
        data.chooseSecond(2, Passive.EMBER_WARD, true);
        // At circle 2 the list holds each chosen passive and second pick of circles 1 and 2 in
        // circle order; at circle 0 nothing is active, and circle 99 yields all six learned
        // passives.
        assertEquals(List.of(), data.active(0));
        assertEquals(List.of(Passive.HEARTH, Passive.SIPHON, Passive.TIDAL_LUNG, Passive.EMBER_WARD), data.active(2));
        assertEquals(6, data.active(99).size());

        // The argument is a bit mask of circles whose second pick is kept: 1 << 2 keeps circle 2
        // and clears circle 1.
        data.keepSecondPicks(1 << 2);
        assertNull(data.second(1));
        assertEquals(Passive.EMBER_WARD, data.second(2));
    }

    @Test
    void savedLoadoutComesBackFiltered() {
        PassiveData data = new PassiveData();
        List.of(Passive.HEARTH, Passive.SIPHON, Passive.SKYBOUND).forEach(data::learn);
        data.chooseSecond(1, Passive.SIPHON, true);
        data.setFlightGranted(true);
        // The serializer gets null for its other arguments; the write-then-read keeps the learned
        // set, the second pick and the flight flag, and the freshly read data is not dirty.
        PassiveData back = PassiveData.SERIALIZER.read(null, PassiveData.SERIALIZER.write(data, null), null);
        assertEquals(data.learned(), back.learned());
        assertEquals(Passive.SIPHON, back.second(1));
        assertTrue(back.flightGranted());
        assertFalse(back.isDirty());

        CompoundTag tag = new CompoundTag();
        // The upper-case HEARTH is still read as Hearth, while no_such_passive is dropped.
        tag.put("learned", list("HEARTH", "siphon", "no_such_passive"));
        tag.put("chosen", list("siphon", "skybound"));
        tag.put("second", list("siphon", "hearth"));
        // In circle 1 the second list names Siphon and then Hearth; Siphon is already chosen, so
        // Hearth becomes the second pick.
        PassiveData odd = PassiveData.SERIALIZER.read(null, tag, null);
        assertEquals(Set.of(Passive.HEARTH, Passive.SIPHON), odd.learned());
        assertEquals(Passive.SIPHON, odd.chosen(1));
        assertNull(odd.chosen(3), "a chosen passive that is not learned is ignored");
        assertEquals(Passive.HEARTH, odd.second(1), "the second slot never repeats the chosen one");

        PassiveData client = new PassiveData();
        // Skybound is not in the snapshot's learned set, so it is dropped from the chosen list,
        // and the second pick equal to the chosen Hearth is dropped too.
        client.applySnapshot(Set.of(Passive.HEARTH), List.of(Passive.HEARTH, Passive.SKYBOUND), List.of(Passive.HEARTH));
        assertEquals(List.of(Passive.HEARTH), client.chosenList());
        assertEquals(List.of(), client.secondList());
    }

    private static ListTag list(String... ids) {
        ListTag list = new ListTag();
        for (String id : ids) list.add(StringTag.valueOf(id));
        return list;
    }
}
