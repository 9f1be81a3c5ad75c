package com.solsaren.spell;

import com.solsaren.core.CircleTier;

import net.minecraft.util.Mth;

/**
 * The heat-to-tint mapping: per-element gradient stops that a spell's color follows as its tier rises.
 */
public final class Heat {
    private Heat() {
    }

    /** Normalized heat: 0 at tier 1 and below, 1 at tier 10 and above. */
    public static float of(int tier) {
        // Tier 5 gives 4/9, about 0.444. Tiers 0 and 1 both give 0.
        return Mth.clamp((Math.max(1, tier) - 1) / 9f, 0f, 1f);
    }

    /**
     * Size scale by tier, clamped to tiers 1..10: 0.8 at tier 1, rising 0.28 per tier to 3.32 at tier 10.
     */
    public static float scale(int tier) {
        // Tier 4 gives 0.8 + 0.28 × 3 = 1.64.
        return 0.8f + 0.28f * (Math.max(1, Math.min(CircleTier.MAX_CIRCLE, tier)) - 1);
    }

    // Stops ordered from coolest to hottest, per element.
    private static final int[] FIRE = {0xd41b04, 0xff5a14, 0xffb02e, 0x3d8bff, 0x9fd8ff, 0xffffff};
    private static final int[] ARCANE = {0x6c9cff, 0x4fc8ff, 0x9af0ff, 0xf2ffff};
    private static final int[] FROST = {0x7fd6ff, 0xb5f0ff, 0xffffff};
    private static final int[] STORM = {0xffe45c, 0xfff7b0, 0x9cc4ff, 0xffffff};
    private static final int[] EARTH = {0xb07a3a, 0xff7a1e, 0xffc04a, 0xfff0b0};
    private static final int[] WIND = {0x9ff0d0, 0xd8fff0, 0xffffff};
    private static final int[] LIGHT = {0xffd870, 0xfff0b0, 0xffffff};
    private static final int[] NATURE = {0x4fd060, 0x9cff5a, 0xe8ffb0};
    private static final int[] WATER = {0x3c86ff, 0x5cd0ff, 0xe0ffff};
    private static final int[] SHADOW = {0x7a3cc0, 0xb04bff, 0xf0c8ff};

    private static int[] stops(Element element) {
        return switch (element) {
            case FIRE -> FIRE;
            case ARCANE -> ARCANE;
            case FROST -> FROST;
            case STORM -> STORM;
            case EARTH -> EARTH;
            case WIND -> WIND;
            case LIGHT -> LIGHT;
            case NATURE -> NATURE;
            case WATER -> WATER;
            case SHADOW -> SHADOW;
        };
    }

    /**
     * Outer color at a heat: the element's gradient, mixed with up to 12% of the sigil color, fading to none
     * at full heat.
     */
    public static int outer(Element element, int sigilColor, float heat) {
        int graded = gradient(stops(element), heat);
        // The sigil weight is 0.12 at heat 0, 0.06 at heat 0.5 and 0 at heat 1.
        return mix(graded, sigilColor, 0.12f * (1f - heat));
    }

    /** The core: the outer color pushed toward white, more so at higher heat. */
    public static int core(int outer, float heat) {
        // The white share runs from 0.55 at heat 0 to 0.95 at heat 1.
        return mix(outer, 0xffffff, 0.55f + 0.4f * heat);
    }

    static int gradient(int[] stops, float heat) {
        float position = Mth.clamp(heat, 0f, 1f) * (stops.length - 1);
        // The clamp keeps heat 1 on the last pair with t = 1, so it never reads past the end. With
        // 4 stops, heat 0.5 gives position 1.5, which mixes stops 1 and 2 halfway.
        int index = Math.min(stops.length - 2, (int) position);
        return mix(stops[index], stops[index + 1], position - index);
    }

    /** Straight integer-space lerp between two RGB ints. */
    static int mix(int a, int b, float t) {
        final float f = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(f, (a >> 16) & 0xff, (b >> 16) & 0xff));
        int g = Math.round(Mth.lerp(f, (a >> 8) & 0xff, (b >> 8) & 0xff));
        int blue = Math.round(Mth.lerp(f, a & 0xff, b & 0xff));
        // Both inputs are split into 0..255 channels and t is clamped, so each result channel
        // stays in range. Any alpha byte is dropped.
        return (r << 16) | (g << 8) | blue;
    }
}
