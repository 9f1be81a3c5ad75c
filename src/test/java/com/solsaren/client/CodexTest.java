package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.screen.CodexScreen;
import com.solsaren.registry.ModRegistries;

import org.junit.jupiter.api.Test;

/** A new player joins holding the codex; using it opens the codex screen with its chapters. */
class CodexTest {
    private static final Play PLAY = new Play();

    @Test
    void newPlayerHoldsTheCodexAndUsingItOpensTheChapters() {
        assertEquals(ModRegistries.CODEX.get(), PLAY.host.player.getMainHandItem().getItem());
        assertNull(PLAY.host.mc.screen);

        String shown = PLAY.run("use", "screen");
        assertInstanceOf(CodexScreen.class, PLAY.host.mc.screen);
        for (String chapter : new String[] {"Cultivator's Codex", "Cultivation", "Meditation", "Ambient Mana",
                "Refinements", "Sigil Trials", "Spells", "Passives", "Blocks"}) {
            assertTrue(shown.contains(": " + chapter + "\n"), chapter + " missing from:\n" + shown);
        }

        // One wheel notch scrolls a long chapter 24 px whatever its size, and never above the top.
        String intro = ": Your core is your own pool of mana. It starts at 100 and";
        assertTrue(shown.contains("132,47" + intro), shown);
        assertTrue(PLAY.run("scroll 300 100 -5", "screen").contains("132,23" + intro));
        assertTrue(PLAY.run("scroll 300 100 3", "scroll 300 100 1", "screen").contains("132,47" + intro));

        // Clicking the "Blocks" tab (drawn at its label's row) opens that chapter's entries.
        String blocks = shown.lines().filter(l -> l.endsWith(": Blocks")).findFirst().orElseThrow();
        String[] at = blocks.substring(0, blocks.indexOf(':')).split(",");
        String opened = PLAY.run("click " + at[0] + " " + at[1], "screen");
        assertTrue(opened.contains("Mana Condenser") && opened.contains("Inscription Altar"), opened);

        PLAY.run("press 256");
        assertNull(PLAY.host.mc.screen, "Escape closes the codex");
    }
}
