/*
 * Uses the host's world commands (tab, place, block, energy, biome, give, use, screen) as a player
 * would, and checks the text they print. Ambient mana is read from the HUD's "Ambient mana ×"
 * line, and 1.0 is taken when that line is missing. All four tests share one PLAY, so the biome
 * test moves the player and the biome back when it ends.
 */
package com.solsaren.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The host's lines for the creative tab, block states, FE, biomes and vanilla items, as a player uses them. */
class WorldLinesTest {
    private static final Play PLAY = new Play();

    private static double ambient(String hud) {
        Matcher m = Pattern.compile("Ambient mana ×([0-9.]+)").matcher(hud);
        // A missing line is read as the neutral factor 1.0.
        return m.find() ? Double.parseDouble(m.group(1)) : 1.0;
    }

    @Test
    void aScrollTakenFromTheCreativeTabTeachesItsPassive() {
        String tab = PLAY.run("tab");
        assertTrue(tab.startsWith("1. Primordial Dragon Heart\n") && tab.contains("\n9. Scroll of Hearth\n"), tab);
        // The circle is set to 1 first, and tab 9 picks the Scroll of Hearth, which the tab lists
        // ninth.
        String learned = PLAY.run("/mana set circle @s 1", "tab 9", "use", "tick 2");
        assertTrue(learned.contains("[chat] You learned Hearth."), learned);
        assertEquals("no tab entry 99", PLAY.run("tab 99"));
    }

    @Test
    void energyLightsACondenserRaisesTheAmbientManaAndGrowsWheatNearby() {
        String before = PLAY.run("place mana_awakened:mana_condenser 2 64 -2", "block 2 64 -2", "tick 2", "hud");
        assertTrue(before.startsWith("mana_awakened:mana_condenser\nlit: false\n"), before);
        // A 5 × 3 patch of wheat on z = 2..4, near the condenser at 2,64,-2.
        for (int x = -2; x <= 2; x++)
            for (int z = 2; z <= 4; z++) PLAY.run("place wheat " + x + " 64 " + z);
        // Of the 50,000 FE offered, only 20,000 is taken in one call.
        assertEquals("energy taken: 20000 FE", PLAY.run("energy 2 64 -2 50000"));
        String after = PLAY.run("energy 2 64 -2 20000", "energy 2 64 -2 20000", "tick 20", "block 2 64 -2", "hud");
        assertTrue(after.contains("mana_awakened:mana_condenser\nlit: true\n"), after);
        assertTrue(ambient(after) > ambient(before), before + "\n" + after);
        // After 200 more ticks, the age values of the 15 plants must add up to at least 5.
        PLAY.run("tick 200");
        int stages = 0;
        for (int x = -2; x <= 2; x++)
            for (int z = 2; z <= 4; z++) stages += Integer.parseInt(PLAY.run("block " + x + " 64 " + z).split("age: ")[1]);
        assertTrue(stages >= 5, "stages grown: " + stages);
        assertEquals("no energy storage at 0 63 0", PLAY.run("energy 0 63 0 10"));
    }

    @Test
    void aManaRichBiomeRaisesTheAmbientMana() {
        PLAY.run("tp -10 64 10");
        double plains = ambient(PLAY.run("tick 40", "hud"));
        // An unknown biome id is refused with a message.
        assertEquals("unknown id: nowhere", PLAY.run("biome nowhere"));
        double rich = ambient(PLAY.run("biome flower_forest", "tick 40", "hud"));
        PLAY.run("biome plains", "tp 0.5 64 0.5");
        assertTrue(rich > plains, rich + " after " + plains);
    }

    @Test
    void vanillaItemsAreGivenAndNamedOnScreens() {
        assertEquals("", PLAY.run("give netherite_ingot 2"));
        assertTrue(PLAY.host.player.getInventory().items.stream().anyMatch(stack -> stack.is(Items.NETHERITE_INGOT)));
        // The codex from the tab: its refinement and passive chapters name the vanilla items.
        String codex = PLAY.run("tab 4", "use", "screen", "click 20 109", "screen", "click 20 178", "screen", "press 256");
        assertTrue(codex.contains("Needs Netherite Ingot ×2") && codex.contains("Paper + Bread + Amethyst Shard"), codex);
        // Placing and using a condenser opens its screen, which must then show the field toggle
        // off and a shift step of 4.
        String condenser = PLAY.run("place mana_awakened:mana_condenser -4 64 5", "use -4 64 5", "tick 2",
                "scroll 180 138 0", "screen", "press 256");
        assertTrue(condenser.contains("Show field: OFF") && condenser.contains("Shift: ±4"), condenser);
    }
}
