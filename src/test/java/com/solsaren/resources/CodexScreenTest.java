/*
 * Drives the client through Play text commands to give and use the codex item, then clicks each
 * chapter button in turn and reads the screen dump as text lines.
 */
package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The codex opens and each chapter shows its heading and its text. */
class CodexScreenTest {
    private static final Play PLAY = new Play();

    @Test
    void codexShowsEveryChapter() {
        // The harness returns the screen as text, which the assertions search line by line.
        String first = PLAY.run("give mana_awakened:codex", "use", "screen");
        List<String> chapters = List.of("Cultivation", "Meditation", "Ambient Mana", "Refinements",
                "Sigil Trials", "Spells", "Passives", "Blocks");
        assertTrue(first.contains("Cultivator's Codex"), first);
        for (int i = 0; i < chapters.size(); i++) {
            String chapter = chapters.get(i);
            // The navigation buttons are 23 pixels apart, the first at y 32.
            String page = PLAY.run("click 20 " + (40 + 23 * i), "screen");
            // The page must show no raw translation key and no unfilled %s placeholder.
            assertFalse(page.contains("mana_awakened.") || page.contains("%s"), page);
            long headings = page.lines().filter(line -> line.endsWith(": " + chapter)).count();
            // The chapter name must end exactly two lines, one for its button and one for the page
            // heading.
            assertEquals(2, headings, "button and heading of " + chapter + ":\n" + page);
            // More lines than the chapter count plus four shows the page has body text beyond its
            // buttons and heading.
            assertTrue(page.lines().count() > chapters.size() + 4, "chapter text of " + chapter + ":\n" + page);
        }
    }
}
