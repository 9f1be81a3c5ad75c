package com.solsaren.core;

import com.solsaren.config.ManaConfig;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Formulas for the interop with other magic mods:
 * <ul>
 *   <li><b>Cost multiplier</b> - external spell costs rise once max mana
 *       exceeds the reference pool ({@link #costMultiplier}).</li>
 *   <li><b>Power multiplier</b> - a circle bonus times the purity factor,
 *       capped ({@link #circleBonus}, {@link #powerMultiplier}).</li>
 * </ul>
 *
 * <p>At or below the reference pool the cost multiplier is exactly 1.
 */
public final class ExternalMagic {

    // Mod ids of the supported magic mods.
    public static final String IRONS = "irons_spellbooks";
    public static final String ARS = "ars_nouveau";
    public static final String MAHOU = "mahoutsukai";

    private ExternalMagic() {}

    // ---- Cost ----

    /** Whether a tank of {@code mana} affords an action priced at {@code cost}, with a small tolerance. */
    public static boolean affords(double mana, double cost) {
        // A NaN, zero or negative cost is always affordable.
        if (!(cost > 0.0)) return true;
        if (!Double.isFinite(mana) || !Double.isFinite(cost)) return false;
        // Tolerance is at least 1e-6 absolute, or 1e-14 of the cost when that is larger. For a
        // cost of 1e12 it is 0.01.
        return mana + Math.max(1e-6, cost * 1e-14) >= cost;
    }

    /**
     * Whole actions the mana can cover at a unit price (at least 1). The
     * division is an estimate; the {@link #affords} loops correct it.
     */
    public static long affordableUnits(double mana, double unitCost) {
        if (!Double.isFinite(mana) || mana <= 0.0) return 0;
        // Unit cost is raised to at least 1, and a non-finite cost counts as 1, so the division
        // stays bounded.
        double safeCost = Double.isFinite(unitCost) ? Math.max(1.0, unitCost) : 1.0;
        long units = (long) Math.floor(mana / safeCost);
        while (units < Long.MAX_VALUE && affords(mana, (units + 1L) * safeCost)) units++;
        while (units > 0 && !affords(mana, units * safeCost)) units--;
        return units;
    }

    /**
     * The cost multiplier for external spells:
     * {@code scale * (maxMana / referencePool)^alpha}, at least 1.
     *
     * @param maxMana           player's current max mana
     * @param referencePool     costs are unchanged at and below this
     * @param alpha             growth exponent, negatives count as 0
     * @param scale scale factor, negatives count as 0
     * @return finite multiplier, at least 1; 1 for non-finite or out-of-range input
     */
    public static double costMultiplier(double maxMana, double referencePool, double alpha, double scale) {
        // Max mana at or below the reference pool, or any non-finite input, leaves costs
        // unchanged.
        if (!Double.isFinite(maxMana) || !Double.isFinite(referencePool)
                || referencePool <= .0 || !Double.isFinite(alpha) || maxMana <= referencePool
                || !Double.isFinite(scale)) return 1.0;
        double scaled = Math.max(.0, scale)
                * Math.pow(maxMana / referencePool, Math.max(.0, alpha));
        if (!Double.isFinite(scaled)) return 1.0;
        // For reference 1,000, max mana 4,000, alpha 0.5 and scale 1, the result is 2.0. A scale
        // of 0 still gives 1.
        return Math.max(1, scaled);
    }

    /**
     * Render a multiplier: two decimals below ~10, one decimal below ~100,
     * then whole numbers in compact {@code M/B/T/Q} units.
     */
    public static String formatMultiplier(double multiplier) {
        // The cut-offs sit at 9.995 and 99.95 so values that would print as "10.00" or "100.0"
        // move to the next form. For example, 9.996 prints "10.0".
        if (multiplier < 9.995) return String.format(Locale.ROOT, "%.2f", multiplier);
        if (multiplier < 99.95) return String.format(Locale.ROOT, "%.1f", multiplier);
        // Below one million CompactNumber returns plain digits, so 1,234 prints "1,234".
        return CompactNumber.format(Math.round(multiplier), MEGA_CLASS_UNITS);
    }

    /**
     * Component sibling of {@link #formatMultiplier}: literal text below one
     * million, translatable {@link CompactNumber#of} units from there.
     */
    public static Component multiplierText(double multiplier) {
        long whole = Math.round(multiplier);
        // This switches to translatable units at the same one-million point as formatMultiplier.
        return multiplier < 99.95 || whole < CompactNumber.COMPACT_FROM
                ? Component.literal(formatMultiplier(multiplier))
                : CompactNumber.of(whole);
    }

    // ---- Power ----

    /** The circle bonus for the player's circle bracket. */
    public static double circleBonus(int circle, double upTo2, double upTo4, double upTo6, double upTo9,
                                     double circle10) {
        // Circles 0-2 and negative circles all get upTo2.
        if (circle >= CircleTier.MAX_CIRCLE) return circle10;
        if (circle >= 7) return upTo9;
        if (circle >= 5) return upTo6;
        return circle >= 3 ? upTo4 : upTo2;
    }

    /** {@code (1 + circleBonus) * purityFactor}, clamped to [1, cap]. */
    public static double powerMultiplier(double circleBonus, double purityFactor, double cap) {
        double total = (1.0 + Math.max(0.0, circleBonus)) * Math.max(1.0, purityFactor);
        // A cap below 1 counts as 1, so the result is never below 1. A purity factor below 1 is
        // raised to 1.
        return Math.max(1.0, Math.min(Math.max(1.0, cap), total));
    }

    // ---- Config wiring ----

    /** The configured cost exponent of a mod; 0 for unknown mods. */
    public static double alpha(String modId) {
        ManaConfig.Server c = ManaConfig.SERVER;
        return switch (modId) {
            case IRONS -> c.ironsCostExponent.get();
            case ARS -> c.arsCostExponent.get();
            case MAHOU -> c.mahouCostExponent.get();
            default -> 0.0;
        };
    }

    /** The cost multiplier of a mod for the player's current max mana. */
    public static double costMultiplier(ManaData data, String modId) {
        return costMultiplier(data.maxMana(), ManaConfig.SERVER.externalReferencePool.get(),
                alpha(modId), ManaConfig.SERVER.externalCostScale.get());
    }

    /** The configured circle bonus for the player's circle. */
    public static double circleBonus(ManaData data) {
        ManaConfig.Server c = ManaConfig.SERVER;
        return circleBonus(data.circle(), c.externalPowerCircles1to2.get(),
                c.externalPowerCircles3to4.get(),
                c.externalPowerCircles5to6.get(),
                c.externalPowerCircles7to9.get(),
                c.externalPowerCircle10.get());
    }

    /** The player's power multiplier with the configured cap. */
    public static double powerMultiplier(ManaData data) {
        return powerMultiplier(circleBonus(data), PurityBuffs.damage(data),
                ManaConfig.SERVER.maxExternalPowerMultiplier.get());
    }

    /** Unit patterns for compact multipliers: M/B/T/Q. */
    private static final String[] MEGA_CLASS_UNITS = {"%sM", "%sB", "%sT", "%sQ"};

}
