package com.solsaren.core;

import com.solsaren.config.ManaConfig;

/**
 * Purity-driven buffs. Each dial scales linearly with purity's share of the
 * 150-point meter; bonus sizes come from server config, with built-in defaults
 * before the config is loaded.
 */
public final class PurityBuffs {

    public static final double POINTS_PER_PERFECT_CLEAR = 5.0;

    private static final double DEFAULT_SUCCESS = 0.5;
    private static final double DEFAULT_DAMAGE = 0.3;
    private static final double DEFAULT_REGEN = 0.3;
    private static final double DEFAULT_GROWTH = 0.5;

    private PurityBuffs() {
    }

    /** Refinement purity plus clean breakthrough history, never beyond the meter ceiling. */
    public static double purity(int refinementMask, int perfectClearMask, double effectScale) {
        // Both parts are clamped together, so a high scale cannot push the result past 150.
        double value = Refinements.purityPoints(refinementMask, effectScale)
                + perfectClearPoints(perfectClearMask);
        return Math.max(0.0, Math.min(ManaData.MAX_PURITY, value));
    }

    /** Five points per perfect clear, counting only the low ten bits of the mask. */
    public static double perfectClearPoints(int perfectClearMask) {
        // Bits above the tenth are ignored, so the most this can add is 50 points. A mask of 0b101
        // gives 10.
        return POINTS_PER_PERFECT_CLEAR * Integer.bitCount(perfectClearMask & 0x3FF);
    }

    /** Where along the meter this soul stands, 0..1 -- the factor every dial scales by. */
    private static double share(double purity) {
        // Non-finite purity counts as 0, so NaN never reaches a multiplier. For example, 75 purity
        // gives a share of 0.5.
        double p = Double.isFinite(purity) ? Math.max(0.0, Math.min(ManaData.MAX_PURITY, purity)) : 0.0;
        return p / ManaData.MAX_PURITY;
    }

    private static boolean loaded() {
        return ManaConfig.SERVER_SPEC.isLoaded();
    }

    /** Additive success bonus. */
    public static double successAt(double purity) {
        // This value is added, not multiplied. At full purity with the default it is +0.5.
        double fraction = loaded() ? ManaConfig.SERVER.puritySuccessBonus.get() : DEFAULT_SUCCESS;
        return fraction * share(purity);
    }

    /** Damage multiplier. */
    public static double damageAt(double purity) {
        double fraction = loaded() ? ManaConfig.SERVER.purityDamageBonus.get() : DEFAULT_DAMAGE;
        // With the default fraction, 75 purity gives 1.0 + 0.3 * 0.5 = 1.15.
        return 1.0 + fraction * share(purity);
    }

    /** Mana regeneration multiplier. */
    public static double regenAt(double purity) {
        double fraction = loaded() ? ManaConfig.SERVER.purityRegenBonus.get() : DEFAULT_REGEN;
        return 1.0 + fraction * share(purity);
    }

    /** Growth multiplier. */
    public static double growthAt(double purity) {
        double fraction = loaded() ? ManaConfig.SERVER.purityGrowthBonus.get() : DEFAULT_GROWTH;
        return 1.0 + fraction * share(purity);
    }

    /* ---- shortcuts reading purity from player data ---------------------- */

    public static double success(ManaData data) {
        return successAt(data.purity());
    }

    public static double damage(ManaData data) {
        return damageAt(data.purity());
    }

    public static double buffedDamage(double base, ManaData data) {
        return base * damage(data);
    }

    public static double regen(ManaData data) {
        return regenAt(data.purity());
    }

    public static double growth(ManaData data) {
        return growthAt(data.purity());
    }
}
