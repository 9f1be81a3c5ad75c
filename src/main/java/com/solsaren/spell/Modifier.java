package com.solsaren.spell;

import com.solsaren.core.CircleTier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The spell modifiers, each with its id, the lowest circle that may carry it, and its mana cost per level.
 * POWER and RANGE cap at {@link #MAX_LEVEL}; every other modifier caps at the circle.
 */
public enum Modifier {
    /**
     * Arguments are id, lowest circle, and mana cost per level.
     */
    POWER("power", 1, 0.35),
    RANGE("range", 1, 0.08),
    MULTI("multi", 2, 0.75),
    PIERCE("pierce", 2, 0.25),
    CHAIN("chain", 3, 0.5),
    RADIUS("radius", 2, 0.25),
    QUICKEN("quicken", 2, 0.2),
    /**
     * EFFICIENCY adds no mana cost per level.
     */
    EFFICIENCY("efficiency", 1, 0.0),
    LINGER("linger", 3, 0.1),
    ECHO("echo", 4, 0.6),
    LEECH("leech", 3, 0.15),
    KNOCKBACK("knockback", 1, 0.05),
    IGNITE("ignite", 2, 0.1),
    FROSTBITE("frostbite", 2, 0.1),
    DEVASTATION("devastation", 3, 0.3);

    /** Cached copy of {@code values()}. */
    public static final Modifier[] VALUES = values();

    public static final int MAX_LEVEL = 99;

    public static final int BASIC_CAP = 99;

    private final String id;
    private final int minCircle;
    private final double costPerLevel;

    Modifier(String id, int minCircle, double costPerLevel) {
        this.id = id;
        this.minCircle = minCircle;
        this.costPerLevel = costPerLevel;
    }

    /** POWER and RANGE cap at {@link #MAX_LEVEL}; the rest cap at the circle, clamped to 1..10. */
    public int cap(int circle) {
        // Tier 0 gives 1, tier 5 gives 5 and tier 12 gives 10.
        return this == POWER || this == RANGE ? MAX_LEVEL : Math.max(1, Math.min(CircleTier.MAX_CIRCLE, circle));
    }

    public String id() {
        return id;
    }

    /** The lowest circle that may carry this modifier. */
    public int minCircle() {
        return minCircle;
    }

    /** Mana cost per level. */
    public double costPerLevel() {
        return costPerLevel;
    }

    public MutableComponent displayName() {
        // The translation key is built from the id, so renaming an id changes both keys.
        return Component.translatable("modifier.mana_awakened." + id);
    }

    public MutableComponent description() {
        return Component.translatable("modifier.mana_awakened." + id + ".desc");
    }

    /** Null for unknown ids. */
    @Nullable
    public static Modifier byId(String id) {
        // Matching is case-sensitive and linear. A null id matches nothing and returns null.
        for (var m : VALUES) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Null for out-of-range ordinals. */
    @Nullable
    public static Modifier byOrdinal(int ordinal) {
        // Ordinals follow declaration order, so reordering the constants changes what a stored
        // ordinal decodes to.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }
}
