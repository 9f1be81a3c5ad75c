/*
 * Calls the static rule classes directly, with CoreModel.DEFAULTS as parameters and no config
 * loaded, and checks their results at and beyond the ends of each range. The tests cover circle
 * and vessel tiers, compact number text, meditation easing, the core model's thresholds, rates,
 * taper and perfect clears, and the sums for refinements and purity. The expected numbers are
 * worked out from the built-in defaults, so changing a default changes these assertions.
 */
package com.solsaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The pure rules under cultivation (no config loaded: built-in defaults). */
class CoreRulesTest {
    private static final CoreModel.Params P = CoreModel.DEFAULTS;
    private static final double E = 1e-9;

    @Test
    void circlesAndVesselsClampAndColor() {
        // Circles clamp into 0..10, and roman and titleKey clamp the same way: 14 gives X, 12
        // gives circle.10 and -1 gives 0.
        assertEquals(0, CircleTier.clamp(-3));
        assertEquals(10, CircleTier.clamp(14));
        assertEquals("X", CircleTier.roman(14));
        assertEquals("0", CircleTier.roman(-1));
        assertEquals("VII", CircleTier.roman(7));
        assertEquals("mana_awakened.circle.10", CircleTier.titleKey(12));
        assertFalse(CircleTier.isTranscendent(9));
        assertTrue(CircleTier.isTranscendent(10));
        // The samples sit on the edges of the colour bands: up to 0 gray, 1-3 aqua, 4-6 light
        // purple, 7-9 gold and 10 yellow.
        assertEquals(List.of(ChatFormatting.GRAY, ChatFormatting.GRAY, ChatFormatting.AQUA, ChatFormatting.AQUA,
                        ChatFormatting.LIGHT_PURPLE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD, ChatFormatting.GOLD,
                        ChatFormatting.YELLOW),
                List.of(-1, 0, 1, 3, 4, 6, 7, 9, 10).stream().map(CircleTier::color).toList());
        // A negative vessel id still yields a tier, the lowest one, rather than failing.
        assertEquals(VesselTier.MORTAL_FLESH, VesselTier.byId(-1));
        assertEquals(VesselTier.ANCIENT_DRAGON_GOD, VesselTier.byId(7));
        assertEquals(6, VesselTier.byId(0).maxSafeCircle());
    }

    @Test
    void compactNumbersTruncateAndPickTheirUnit() {
        // Below a million the number is written whole, with grouping and unit -1. From a million
        // up, three significant digits are truncated, not rounded, with unit 0 for millions up to
        // 3 for quadrillions. So 1,999,999,999 gives -1.99 billions, and Long.MIN_VALUE, about
        // 9,223 quadrillions, keeps all four digits.
        assertEquals(new CompactNumber.Parts("999,999", -1), CompactNumber.parts(999_999));
        assertEquals(new CompactNumber.Parts("1.00", 0), CompactNumber.parts(1_000_000));
        assertEquals(new CompactNumber.Parts("1.05", 0), CompactNumber.parts(1_050_000));
        assertEquals(new CompactNumber.Parts("1.23", 0), CompactNumber.parts(1_234_567));
        assertEquals(new CompactNumber.Parts("12.3", 0), CompactNumber.parts(12_345_678));
        assertEquals(new CompactNumber.Parts("598", 2), CompactNumber.parts(598_300_000_000_000L));
        assertEquals(new CompactNumber.Parts("-1.99", 1), CompactNumber.parts(-1_999_999_999L));
        assertEquals(new CompactNumber.Parts("-9,223", 3), CompactNumber.parts(Long.MIN_VALUE));
        // format picks the pattern by unit index, so 2.5 billion, unit 1, fills "%sB".
        assertEquals("2.50B", CompactNumber.format(2_500_000_000L, new String[] {"%sM", "%sB", "%sT", "%sQ"}));
        // NaN floors to 0, and round(-2.5) gives -2, so halves go toward positive infinity.
        assertEquals("0", CompactNumber.floor(Double.NaN).getString());
        assertEquals("2", CompactNumber.ceil(1.2).getString());
        assertEquals("-2", CompactNumber.round(-2.5).getString());
        assertEquals("1.23 million", CompactNumber.of(1_234_567).getString());
    }

    @Test
    void meditationEasesFromWhereItIs() {
        // smooth clamps its input to 0..1; 0.25 gives 0.15625, which matches 3t² − 2t³ = 0.1875 −
        // 0.03125.
        assertEquals(0f, MeditationEase.smooth(-1f));
        assertEquals(1f, MeditationEase.smooth(2f));
        assertEquals(0.15625f, MeditationEase.smooth(0.25f));
        // seated eases from the current value: seated at tick 15 from 0 reaches 0.5, while
        // standing from 0.8 holds 0.8 at tick 0 and falls to 0 by tick 30.
        assertEquals(0.5f, MeditationEase.seated(true, 15, 0f), 1e-6);
        assertEquals(0.8f, MeditationEase.seated(false, 0, 0.8f), 1e-6);
        assertEquals(0f, MeditationEase.seated(false, 30, 0.8f), 1e-6);
        assertEquals(0.6f, MeditationEase.heightScale(2f), 1e-6);
        assertEquals(0.8f, MeditationEase.heightScale(0.5f), 1e-6);
        assertEquals(1f, MeditationEase.heightScale(-1f), 1e-6);
        // At POSE_TICKS the circles have not begun, and by SETTLED_TICKS they are full. After
        // rising they fall from 1 to 0.5 in 10 ticks and reach 0 by 20.
        assertEquals(0f, MeditationEase.circles(true, MeditationEase.POSE_TICKS, 0f), "circles wait for the pose");
        assertEquals(1f, MeditationEase.circles(true, MeditationEase.SETTLED_TICKS, 0f), 1e-6);
        assertEquals(0.5f, MeditationEase.circles(false, 10, 1f), 1e-6);
        assertEquals(0f, MeditationEase.circles(false, 20, 1f), 1e-6);
    }

    @Test
    void coreModelThresholdsRatesAndTaper() {
        // The reference threshold is 500 at circle 0, and negative circles clamp to it. Circle 3
        // gives 62,500 = 500 × 5³, and circles past 10 equal circle 10.
        assertEquals(500, CoreModel.referenceThreshold(P, -5), E);
        assertEquals(62_500, CoreModel.referenceThreshold(P, 3), E);
        assertEquals(CoreModel.referenceThreshold(P, 10), CoreModel.referenceThreshold(P, 15), E);
        // The history threshold is the reference times the training bonus: 12,500 × 3 = 37,500. A
        // NaN history leaves the bare 12,500.
        assertEquals(37_500, CoreModel.thresholdFromHistory(P, new float[] {1f, 0.5f}, 2), E);
        assertEquals(12_500, CoreModel.thresholdFromHistory(P, new float[] {Float.NaN}, 2), E);
        // Circle 0 starts at 100 whatever threshold is passed; circle 1 with a threshold of 2,500
        // starts at 1,000.
        assertEquals(100, CoreModel.startCore(P, 0, 99_999), E);
        assertEquals(1000, CoreModel.startCore(P, 1, 2500), E);
        // fullnessAt measures progress between its first two values: (750 − 500) / (1000 − 500) =
        // 0.5. fullness stops at 1, and an empty range gives 0 instead of dividing by zero.
        assertEquals(0.5, CoreModel.fullnessAt(500, 1000, 750), E);
        assertEquals(1.0, CoreModel.fullness(500, 5000), E);
        assertEquals(0.0, CoreModel.fullnessAt(500, 500, 750), E);
        // The normal rate is 0.1 at circles 0 and 1 and then doubles with each circle.
        assertEquals(List.of(0.1, 0.1, 0.2, 0.4), List.of(CoreModel.normalRate(P, 0), CoreModel.normalRate(P, 1),
                CoreModel.normalRate(P, 2), CoreModel.normalRate(P, 3)));
        assertEquals(3.0, CoreModel.trainingBonus(P, new float[] {1f, 0.5f}, 2), E);

        // Below the threshold there is no taper. Above it the factor drops to 0.535 at 750 and
        // bottoms out at 0.07 by 5,000.
        assertEquals(1.0, CoreModel.taper(P, 1, 500, 400), E);
        assertEquals(0.535, CoreModel.taper(P, 1, 500, 750), E);
        assertEquals(0.07, CoreModel.taper(P, 1, 500, 5000), E);
        // A steeper parameter set whose taper floor at circle 9 comes to 0.001.
        CoreModel.Params steep = new CoreModel.Params(100, 500, 5, 2, 0.1, 0.1, 2, 2, 0.1, 0.1, 0.995);
        assertEquals(0.001, CoreModel.taperFloor(steep, 9), E);
        // Circle 1 with a last argument of 2 gives 0.1 × 2 = 0.2. A negative last argument gives
        // 0, and circle 10 gains nothing.
        assertEquals(0.0, CoreModel.ratePerSecond(P, new float[0], 10, 500, 0, 1), E);
        assertEquals(0.0, CoreModel.ratePerSecond(P, new float[0], 1, 2500, 0, -3), E);
        assertEquals(0.2, CoreModel.ratePerSecond(P, new float[0], 1, 2500, 0, 2), E);

        // For a threshold of 500 the cut-off lies between 997.4 and 997.5; circles -1 and 10 never
        // count.
        assertTrue(CoreModel.perfectClear(P, 0, 500, 997.5));
        assertFalse(CoreModel.perfectClear(P, 0, 500, 997.4));
        assertFalse(CoreModel.perfectClear(P, -1, 500, 5000));
        assertFalse(CoreModel.perfectClear(P, 10, 500, 5000));

        // The result always has CIRCLES entries, however short the input is.
        float[] converted = CoreModel.fromThresholdFullness(P, new float[] {0.5f, 0.4f});
        assertEquals(CoreModel.CIRCLES, converted.length);
        assertEquals(0.5f, converted[0]);
        assertEquals(1.0f, converted[1], "0.4 / 0.5² clamps to 1");
        assertEquals(0.0f, CoreModel.fromThresholdFullness(P, new float[] {0f, 0.3f})[1], "a zero mean gives 0");
    }

    @Test
    void refinementsAndPuritySum() {
        // The growth sum is the vessel's own share, 2.0 for DRAGON_VEINS and 0 for MORTAL_FLESH,
        // plus each granted refinement's share.
        ManaData data = new ManaData();
        data.setVesselTier(VesselTier.DRAGON_VEINS.id());
        data.grant(Refinement.WARDEN_MERIDIANS);
        data.grant(Refinement.NETHERITE_SKIN);
        data.grant(Refinement.SHULKER_CARAPACE);
        assertEquals(2.0 + 0.6 + 0.1 + 0.05, Refinements.growthBonus(data), E);
        assertEquals(7, Refinements.armor(data), E);
        assertEquals(3, Refinements.toughness(data), E);
        assertEquals(6, Refinements.health(data), E);
        assertEquals(3, Refinements.count(data));
        assertEquals(0, Refinements.vesselGrowth(VesselTier.MORTAL_FLESH), E);

        // Purity is capped at 150. perfectClearPoints gives 5 per set bit in range: bits 0 and 2
        // make 10, and bit 11 adds nothing.
        assertEquals(100, Refinements.purityPoints(-1, 1.0), E);
        assertEquals(150, PurityBuffs.purity(-1, -1, 2.0), E);
        assertEquals(10, PurityBuffs.perfectClearPoints(0b101 | 1 << 11), E);
        // Buffs rise with purity: 75 gives ×1.15 damage and 150 gives ×1.5 growth. NaN or negative
        // purity gives ×1.0.
        assertEquals(1.15, PurityBuffs.damageAt(75), E);
        assertEquals(1.0, PurityBuffs.damageAt(Double.NaN), E);
        assertEquals(0.5, PurityBuffs.successAt(300), E);
        assertEquals(1.0, PurityBuffs.regenAt(-5), E);
        assertEquals(1.5, PurityBuffs.growthAt(150), E);

        // With a scale of 0 there are no lines. At 1.25 the numbers are printed without trailing
        // zeros, as 2.5 and 5.
        assertTrue(Refinement.NETHERITE_SKIN.effectLines(0).isEmpty());
        List<String> lines = Refinement.NETHERITE_SKIN.effectLines(1.25).stream().map(Component::getString).toList();
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(2).contains("2.5") && !lines.get(2).contains("2.50"), lines.toString());
        assertTrue(lines.get(1).contains("5") && !lines.get(1).contains("5.0"), lines.toString());
        // A null id and an empty stack both give null rather than throwing.
        assertNull(Refinement.byId(null));
        assertNull(Refinement.forStack(ItemStack.EMPTY));
    }
}
