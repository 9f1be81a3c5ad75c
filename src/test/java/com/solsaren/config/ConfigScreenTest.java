/*
 * Drives the config screen through Play commands (click, type, press) and judges each edit by
 * where the HUD then draws its Circle line. A value outside the allowed range must be refused and
 * the earlier value kept. The last step quits the host and builds a new Play, so the edited offset
 * has to be written out and read back on the next start.
 */
package com.solsaren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import org.junit.jupiter.api.Test;

/** The mod's config screen, opened as the mods list's Config button does: entries, edits, the file. */
class ConfigScreenTest {
    private static final Play PLAY = new Play();

    /** The x where the HUD draws its Circle line. */
    private static int circleX(Play play) {
        String line = play.run("hud").lines().filter(l -> l.endsWith(": Circle 0 · Mortal")).findFirst().orElseThrow();
        // HUD lines read "x,y: text"; the x is everything before the first comma.
        return Integer.parseInt(line.substring(0, line.indexOf(',')));
    }

    @Test
    void editsAHudSettingAndKeepsItAfterARestart() {
        int x = circleX(PLAY);
        String screen = PLAY.run("config", "screen");
        assertTrue(screen.contains("Client settings") && screen.contains("30,84: Horizontal offset: 0")
                && screen.contains("HUD corner: Top left"), screen);

        // The click at 40,86 falls on the offset row drawn at 30,84; 257 is the GLFW Enter key
        // code and 256 is Escape.
        PLAY.run("click 40 86", "type 40", "press 257");
        assertEquals(x + 40, circleX(PLAY));
        // 999 lies outside -400..400, so the screen answers with this message and the offset stays
        // at 40.
        assertEquals("Horizontal offset: 999 is not allowed (Range: -400 ~ 400)",
                PLAY.run("click 40 86", "type 999", "press 257"));
        assertTrue(PLAY.run("screen").contains("Horizontal offset: 40"));
        // Escape closes the screen, so the screen command that follows prints nothing.
        assertEquals("", PLAY.run("press 256", "screen"));

        PLAY.host.quit();
        assertEquals(x + 40, circleX(new Play()));
    }
}
