/*
 * Builds bare SpellRecipe objects, each holding at most one modifier at a chosen level, and reads
 * SpellStats.of(recipe, circle) to pin down cost, cooldown, how many modifier levels a circle lets
 * count, the cap on each stat, and how the server config switches gate destruction and environment
 * effects. Nothing is cast; Play is needed only so the configs are loaded.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.config.ManaConfig;

import org.junit.jupiter.api.Test;

/** How a recipe and a circle become the numbers of a cast: costs, gates by circle, caps. */
class SpellStatsTest {
    private static final Play PLAY = new Play(); // loads the configs the stats read

    /**
     * A null modifier leaves the sigil's plain recipe, with no level set.
     */
    private static SpellRecipe recipe(Sigil sigil, Modifier modifier, int level) {
        SpellRecipe recipe = new SpellRecipe(1, null, sigil);
        if (modifier != null) recipe.setLevel(modifier, level);
        return recipe;
    }

    @Test
    void modifiersCountOnlyFromTheirCircleAndUpToItsCap() {
        // cap(circle) gives how many levels count: Power counts in full from circle 1, Multi
        // allows 1 at circle 0 and 10 at circle 12.
        assertEquals(Modifier.MAX_LEVEL, Modifier.POWER.cap(1));
        assertEquals(1, Modifier.MULTI.cap(0));
        assertEquals(10, Modifier.MULTI.cap(12));

        // Nine Multi levels: at circle 1 none of them count, so there is one beam at the plain
        // cost, while at circle 3 the count is 4 beams, far short of nine.
        SpellRecipe multi = recipe(Sigil.MANA_BOLT, Modifier.MULTI, 9);
        assertEquals(1, SpellStats.of(multi, 1).beams(), "multi needs circle 2");
        assertEquals(SpellStats.of(recipe(Sigil.MANA_BOLT, null, 0), 1).cost(), SpellStats.of(multi, 1).cost(),
                "an uncounted modifier costs nothing");
        assertEquals(4, SpellStats.of(multi, 3).beams(), "capped at the circle");
        // Innate levels count even below the modifier's circle.
        assertEquals(3, SpellStats.of(recipe(Sigil.STONE_SHARD, null, 0), 1).beams());
        assertEquals(1, SpellStats.of(recipe(Sigil.SPARK, null, 0), 1).chain());
    }

    @Test
    void costCompoundsAndEfficiencyHasAFloor() {
        SpellStats plain = SpellStats.of(recipe(Sigil.MANA_BOLT, null, 0), 1);
        // The plain bolt at circle 1 costs 6 and cools down for 10 ticks.
        assertEquals(6.0, plain.cost(), 1e-9);
        assertEquals(10, plain.cooldownTicks());
        SpellStats power = SpellStats.of(recipe(Sigil.MANA_BOLT, Modifier.POWER, 2), 1);
        // Two Power levels scale the cost by 1.7 and the base power of 8 by 1.6.
        assertEquals(6.0 * 1.7, power.cost(), 1e-9);
        assertEquals(8.0 * 1.6, power.power(), 1e-9);
        assertEquals(6.0 * SpellStats.circleCost(5), SpellStats.of(recipe(Sigil.MANA_BOLT, null, 0), 5).cost(), 1e-9);

        double base10 = SpellStats.of(recipe(Sigil.MANA_BOLT, null, 0), 10).cost();
        // Each Efficiency level multiplies the cost by 0.88, but never below 0.35 of the base:
        // 0.88^9 is about 0.317, so nine levels stop at 0.35, while five give 0.88^5, about 0.528.
        assertEquals(base10 * 0.35, SpellStats.of(recipe(Sigil.MANA_BOLT, Modifier.EFFICIENCY, 9), 10).cost(), 1e-9);
        assertEquals(base10 * Math.pow(0.88, 5), SpellStats.of(recipe(Sigil.MANA_BOLT, Modifier.EFFICIENCY, 5), 10).cost(), 1e-9);
        // Quicken 4 multiplies the cooldown by 0.86^4: 10 × 0.547 = 5.47, rounded to 5 ticks.
        assertEquals(Math.round(10 * Math.pow(0.86, 4)),
                SpellStats.of(recipe(Sigil.MANA_BOLT, Modifier.QUICKEN, 4), 10).cooldownTicks());
    }

    @Test
    void statsStayWithinTheirCaps() {
        assertEquals(SpellStats.MAX_RADIUS, SpellStats.of(recipe(Sigil.METEOR, Modifier.RADIUS, 10), 10).radius());
        assertEquals(0.8, SpellStats.of(recipe(Sigil.VAMPIRIC_BEAM, Modifier.LEECH, 10), 10).leech(), 1e-9);
        assertEquals(6.0, SpellStats.of(recipe(Sigil.MANA_BOLT, Modifier.KNOCKBACK, 20), 10).knockback(), 1e-9);
        assertEquals(4, SpellStats.of(recipe(Sigil.FROST, Modifier.FROSTBITE, 10), 10).frostLevel());
        // Frost sigils chill at level 1 with no modifier; Frostbite 10 stops at 4.
        assertEquals(1, SpellStats.of(recipe(Sigil.FROST, null, 0), 1).frostLevel(), "frost sigils always chill");
        // The tier is raised to at least the sigil's circle, and to at least 1: Dimension Gate
        // cast at circle 3 reports tier 10, and a bolt at circle 0 reports tier 1.
        assertEquals(10, SpellStats.of(recipe(Sigil.DIMENSION_GATE, null, 0), 3).tier(), "raised to the sigil's circle");
        assertEquals(1, SpellStats.of(recipe(Sigil.MANA_BOLT, null, 0), 0).tier());
    }

    @Test
    void destructionAndEnvironmentNeedTheConfigToo() {
        SpellRecipe bolt = recipe(Sigil.EMBER, null, 0);
        bolt.setDestruction(true);
        assertTrue(SpellStats.of(bolt, 1).destruction());
        assertTrue(SpellStats.of(bolt, 1).environment());
        // The config is global to the shared Play, so the finally block sets both switches back
        // even if an assertion fails.
        ManaConfig.SERVER.spellsMayDestroy.set(false);
        ManaConfig.SERVER.spellsAffectEnvironment.set(false);
        try {
            assertFalse(SpellStats.of(bolt, 1).destruction());
            assertFalse(SpellStats.of(bolt, 1).environment());
        } finally {
            ManaConfig.SERVER.spellsMayDestroy.set(true);
            ManaConfig.SERVER.spellsAffectEnvironment.set(true);
        }
        SpellRecipe ward = recipe(Sigil.WARD, null, 0);
        ward.setDestruction(true);
        // For Ward the destruction flag is ignored, even with the config allowing it.
        assertFalse(SpellStats.of(ward, 1).destruction(), "a ward cannot destroy");
    }
}
