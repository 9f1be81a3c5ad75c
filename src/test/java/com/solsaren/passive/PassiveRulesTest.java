/*
 * Checks the static passive catalogue against itself and against the recipe JSON files on the test
 * classpath. One test fixes the catalyst item for circles 0 through 11. Another checks the count
 * of passives per circle, id lookup, and that effect passives carry an effect. The last parses
 * each passive's scroll recipe with Gson and compares its items and result with the catalogue.
 */
package com.solsaren.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The passive catalogue: catalysts, circles, effects and each passive's scroll recipe. */
class PassiveRulesTest {

    @Test
    void catalystsEscalateEveryTwoCircles() {
        // Circles 0 to 2 use amethyst, then diamond, ender eye and diamond block each cover two
        // circles, and circles 9 to 11 use dragon breath.
        assertEquals(List.of("minecraft:amethyst_shard", "minecraft:amethyst_shard", "minecraft:amethyst_shard",
                        "minecraft:diamond", "minecraft:diamond", "minecraft:ender_eye", "minecraft:ender_eye",
                        "minecraft:diamond_block", "minecraft:diamond_block", "minecraft:dragon_breath",
                        "minecraft:dragon_breath", "minecraft:dragon_breath"),
                IntStream.rangeClosed(0, 11).mapToObj(Passive::catalyst).toList());
    }

    @Test
    void fivePerCircleAndEveryEffectPassiveHasItsEffect() {
        for (int circle = 1; circle <= PassiveData.CIRCLES; circle++) {
            assertEquals(Passive.PER_CIRCLE, Passive.ofCircle(circle).size(), "circle " + circle);
        }
        // Circles 0 and 11 have no passives at all.
        assertTrue(Passive.ofCircle(0).isEmpty() && Passive.ofCircle(11).isEmpty());
        assertEquals(Passive.HEARTH, Passive.byId("hearth"));
        // byId is case-sensitive: the upper-case id finds nothing.
        assertNull(Passive.byId("HEARTH"));
        for (Passive passive : Passive.VALUES) {
            // Checks both directions: an EFFECT passive must have an effect, and a passive of any
            // other kind must have none.
            assertEquals(passive.kind() == Passive.Kind.EFFECT, passive.effectOf() != null, passive.id());
        }
    }

    @Test
    void everyPassiveHasAScrollRecipeFromItsCatalystAndIngredient() throws Exception {
        for (Passive passive : Passive.VALUES) {
            String path = "/data/mana_awakened/recipe/passive_scroll/" + passive.id() + ".json";
            // A missing recipe file gives a null stream, which fails with its path as the message.
            InputStream in = PassiveRulesTest.class.getResourceAsStream(path);
            assertNotNull(in, path);
            JsonObject recipe;
            // try (in) closes the stream once parsing is done.
            try (in) {
                recipe = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // Collecting the item ids into a set ignores their order and any repeats in the
            // recipe.
            Set<String> items = recipe.getAsJsonArray("ingredients").asList().stream()
                    .map(JsonElement::getAsJsonObject).map(o -> o.get("item").getAsString()).collect(Collectors.toSet());
            // Each recipe must use exactly paper, the passive's own ingredient and the catalyst of
            // its circle.
            assertEquals(Set.of("minecraft:paper", passive.ingredient(), Passive.catalyst(passive.circle())), items, path);
            JsonObject result = recipe.getAsJsonObject("result");
            assertEquals("mana_awakened:passive_scroll", result.get("id").getAsString(), path);
            // The result must be a passive scroll whose component names this passive's id.
            assertEquals(passive.id(), result.getAsJsonObject("components").get("mana_awakened:passive").getAsString(), path);
        }
    }
}
