/*
 * Runs every /mana subcommand through one shared Play harness, including ones naming an unknown
 * refinement, passive or sigil. Each output must be tagged as command output and must carry no raw
 * translation key or unfilled placeholder. Two exact renderings are then pinned.
 */
package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import org.junit.jupiter.api.Test;

/** What the /mana commands print reads as sentences from the language file. */
class CommandTextTest {
    /**
     * One harness for the class, so command effects carry from one run into the next.
     */
    private static final Play PLAY = new Play();

    @Test
    void commandsPrintReadableSentences() {
        String[] typed = {"/mana", "/mana info @s", "/mana set circle @s 4 0.5", "/mana set mana @s 50",
                "/mana set heat @s 30", "/mana set vessel @s 1", "/mana fill @s", "/mana heal @s",
                "/mana refine give @s golden_marrow", "/mana refine give @s nothing", "/mana refine remove @s golden_marrow",
                "/mana passive give @s hearth", "/mana passive give @s nothing", "/mana passive forget @s",
                "/mana sigil give @s all", "/mana sigil give @s nothing", "/mana sigil forget @s",
                "/mana trial start @s", "/mana trial stop @s", "/mana cheat cooldowns @s", "/mana reset @s"};
        for (String line : typed) {
            String out = PLAY.run(line);
            // A key missing from the language file prints as the key itself, so a leftover
            // mana_awakened. prefix or a literal %s or %1$s means a sentence was never filled in.
            assertTrue(out.contains("[command"), line + " printed: " + out);
            assertFalse(out.contains("mana_awakened.") || out.contains("%s") || out.contains("%1$s"),
                    line + " printed: " + out);
        }
        // The loop ended with /mana reset, so the player is back at circle 0 with the mortal
        // vessel.
        String status = PLAY.run("/mana");
        assertTrue(status.contains("Circle: Circle 0 · Mortal · Vessel: Mortal Flesh"), status);
        assertEquals("[command] Taught Hearth to 1 player(s).", PLAY.run("/mana passive give @s hearth"));
    }
}
