/*
 * Builds ManaData objects directly and drives their setters, snapshot methods and serializer,
 * checking that every stored number ends up in its range. The tests cover mana against the cap,
 * body heat and fracture mending, client-side tick prediction between snapshots, clamping of a
 * full server snapshot, and a save round trip along with older and damaged saves.
 */
package com.solsaren.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

/** The rules ManaData keeps on its own numbers (no config loaded: the stock curve). */
class ManaDataTest {

    @Test
    void manaStaysBetweenZeroAndTheCap() {
        ManaData data = new ManaData();
        // With no config the cap is 100, so 150 is cut to 100 and NaN becomes 0.
        data.setMana(150);
        assertEquals(100, data.mana());
        data.setMana(Double.NaN);
        assertEquals(0, data.mana());
        // addMana returns what was actually added: all 30 the first time, then only 70 of 100
        // before the cap. Negative or NaN spending takes nothing.
        assertEquals(30, data.addMana(30));
        assertEquals(70, data.addMana(100));
        assertEquals(0, data.spendMana(-5));
        assertEquals(0, data.spendMana(Double.NaN));
        assertEquals(100, data.mana());
        // Lowering the core capacity lowers maxMana and pulls mana down with it; a NaN capacity is
        // ignored and 40 stays.
        data.setCoreCapacity(40);
        assertEquals(40, data.maxMana());
        assertEquals(40, data.mana(), "a lower cap pulls mana down");
        data.setCoreCapacity(Double.NaN);
        assertEquals(40, data.maxMana());
        // spendMana returns what it took, limited to what is held: 40 of the 500 asked.
        assertEquals(40, data.spendMana(500));
        assertEquals(0, data.mana());

        // Full within 0.1% of the cap (at most 1).
        data.setCoreCapacity(500);
        // For a cap of 500, 0.1% is 0.5, so 499.5 counts as full and 499.4 does not.
        data.setMana(499.5);
        assertTrue(data.isManaFull());
        data.setMana(499.4);
        assertFalse(data.isManaFull());

        // A transcendent core is kept full and spends nothing.
        data.setCircle(CircleTier.MAX_CIRCLE);
        // At the top circle, setting the maximum also fills the pool, and spendMana returns 0 with
        // the pool left at 800.
        data.setMaxMana(800);
        assertEquals(800, data.mana());
        assertEquals(0, data.spendMana(100));
        assertEquals(800, data.mana());
    }

    @Test
    void heatIsAPercentAndFractureMendsOnce() {
        ManaData data = new ManaData();
        // Heat stays within 0..100, but infinity is reset to 0 rather than clamped to 100.
        data.setBodyHeat(150);
        assertEquals(100, data.bodyHeat());
        data.addBodyHeat(-250);
        assertEquals(0, data.bodyHeat());
        data.addBodyHeat(30.5);
        assertEquals(30.5, data.bodyHeat());
        data.setBodyHeat(Double.POSITIVE_INFINITY);
        assertEquals(0, data.bodyHeat());

        // Negative ticks count as whole. mendFracture subtracts its argument and returns true only
        // on the call that reaches 0: 10 − 4 leaves 6, and then 6 − 10 clears it.
        data.setFractureTicks(-3);
        assertFalse(data.isFractured());
        assertFalse(data.mendFracture(5), "a whole core does not mend");
        data.setFractureTicks(10);
        assertFalse(data.mendFracture(4));
        assertFalse(data.mendFracture(0));
        assertEquals(6, data.fractureTicks());
        assertTrue(data.mendFracture(10), "the call that clears it says so");
        assertEquals(0, data.fractureTicks());
        assertFalse(data.mendFracture(1));
    }

    @Test
    void clientPredictionStopsAtTheGoals() {
        ManaData data = new ManaData();
        // Five predicted ticks bring meditation and charge to 5, where charge meets its goal; the
        // ritual has no progress yet and stays at 0.
        data.applyAuraSnapshot(2, 0, true, false, true, 3, 5, 0, 40);
        for (int i = 0; i < 5; i++) data.predictClientTick();
        assertEquals(5, data.meditationTicks());
        assertEquals(5, data.chargeTicks(), "charge stops at its goal");
        assertEquals(0, data.ritualTicks(), "a ritual the server has not started does not advance");

        // This snapshot ends meditation and gives the ritual 38 of 40, so prediction moves it on
        // to 40 and stops there.
        data.applyAuraSnapshot(2, 0, false, false, false, 0, 0, 38, 40);
        assertEquals(0, data.meditationTicks(), "leaving meditation resets its ticks");
        for (int i = 0; i < 5; i++) data.predictClientTick();
        assertEquals(0, data.meditationTicks());
        assertEquals(40, data.ritualTicks(), "a started ritual stops at its goal");
    }

    @Test
    void serverSnapshotIsClamped() {
        ManaData data = new ManaData();
        // Twelve fullness entries of 2.0, each out of range, which must come back capped at 1.
        List<Float> fullness = Collections.nCopies(12, 2.0f);
        // Almost every argument is out of range or NaN. Circle 15 becomes 10, mana is held to the
        // 200 cap, heat to 100, the vessel becomes the top tier, negative fracture becomes 0, and
        // both masks are filled to their widths.
        data.applyServerSnapshot(15, 500, 200, 999, 10, 120, 9, -4, false, 0, false, false, 0, 0, 0, 0,
                Double.NaN, -1, false, 3, 0, 0.5, Double.NaN, 1, 1, 1, 1, 1, 1, fullness, -1, 0);
        assertEquals(10, data.circle());
        assertEquals(200, data.mana(), "mana is clamped to the new cap");
        assertEquals(150, data.purity());
        assertEquals(100, data.bodyHeat());
        assertEquals(VesselTier.ANCIENT_DRAGON_GOD, data.vessel());
        assertEquals(0, data.fractureTicks());
        assertEquals(200, data.threshold(), "a missing threshold falls back to the cap");
        assertEquals(200, data.ceilingCapacity(), "a missing ceiling falls back to the threshold");
        assertEquals(1.0, data.ambient());
        // One bit per entry in Refinement.VALUES, all set.
        assertEquals((1 << Refinement.VALUES.length) - 1, data.refinementMask());
        assertEquals(0b1111111111, data.perfectClears());
        assertEquals(0, data.ritualSubject(), "no subject without ritual progress");
        assertEquals(1.0, data.fullness(9));
    }

    @Test
    void savedDataComesBackAndDamagedDataLoadsSafely() {
        ManaData saved = new ManaData();
        // Of these two records, the first is the one counted as a perfect clear in the loaded
        // purity of 11.
        saved.recordLeaving(0, 1.0, true);
        saved.recordLeaving(1, 0.5, false);
        saved.setCircle(2);
        saved.grant(Refinement.GOLDEN_MARROW);
        saved.setBodyHeat(42);
        // Both write and read are given null for their other arguments; circle, threshold,
        // refinements, purity, heat and history must all survive.
        Tag tag = ManaData.SERIALIZER.write(saved, null);
        ManaData loaded = ManaData.SERIALIZER.read(null, tag, null);
        assertEquals(2, loaded.circle());
        assertEquals(saved.threshold(), loaded.threshold());
        assertEquals(List.of("golden_marrow"), loaded.refinementIds());
        assertEquals(saved.purity(), loaded.purity());
        assertEquals(11, loaded.purity(), "6 from golden marrow and 5 for the perfect clear");
        assertEquals(42, loaded.bodyHeat());
        assertArrayEquals(saved.fullnessHistory(), loaded.fullnessHistory());

        // A version 1 save: one foundation fraction for every circle below, and odd values.
        CompoundTag legacy = new CompoundTag();
        // In the older layout a single foundation value of 0.4 fills every history slot below
        // circle 3, so slot 2 holds 0.4 and slot 3 holds 0.
        legacy.putInt("circle", 3);
        legacy.putDouble("foundation", 0.4);
        // 1e12 mana is cut to the loaded capacity, vessel 7 becomes the top tier, and -4 fracture
        // ticks become 0.
        legacy.putDouble("mana", 1e12);
        legacy.putInt("vessel_tier", 7);
        legacy.putInt("fracture_ticks", -4);
        ListTag refinements = new ListTag();
        // The unknown id is dropped and star_core is kept.
        refinements.add(StringTag.valueOf("bogus"));
        refinements.add(StringTag.valueOf("star_core"));
        legacy.put("refinements", refinements);
        ManaData old = ManaData.SERIALIZER.read(null, legacy, null);
        assertEquals(0.4f, old.fullnessHistory()[2]);
        assertEquals(0f, old.fullnessHistory()[3]);
        assertEquals(old.coreCapacity(), old.mana(), "mana is clamped to the loaded capacity");
        assertEquals(List.of("star_core"), old.refinementIds());
        assertEquals(VesselTier.ANCIENT_DRAGON_GOD, old.vessel());
        assertEquals(0, old.fractureTicks());

        // A tag of the wrong kind loads as fresh data: circle 0 and a cap of 100.
        ManaData garbage = ManaData.SERIALIZER.read(null, StringTag.valueOf("not mana"), null);
        assertEquals(0, garbage.circle());
        assertEquals(100, garbage.maxMana());
    }
}
