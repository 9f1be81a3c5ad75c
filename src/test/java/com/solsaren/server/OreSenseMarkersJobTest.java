/*
 * Drives one scripted session through Play. A Circle III player casts the ore-sense rite near a
 * diamond ore, an iron ore and a stone. The test checks the summary line and that only the two
 * ores carry a marker, on both server and client. It then ticks one step at a time until the
 * markers are gone and checks both worlds emptied after more than 200 ticks.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.spell.Markers;
import com.solsaren.spell.RiteEvents;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The job: the ore-sense rite marks nearby ores, and the markers go away after their time. */
class OreSenseMarkersJobTest {
    private static final Play PLAY = new Play();
    /**
     * The box spans x and z from -16 to 17 and y from 50 to 70, so it holds both ores at y 62 and
     * every whole-area count uses it.
     */
    private static final AABB AREA = new AABB(-16, 50, -16, 17, 70, 17);

    /**
     * Only server-side block displays with the marker tag are counted, so untagged displays inside
     * the box do not change the result.
     */
    static int displays(Level level) {
        return level.getEntitiesOfClass(Display.BlockDisplay.class, AREA,
                d -> d.getTags().contains(Markers.MARKER_TAG)).size();
    }

    @Test
    void oreSenseMarksOresThenTheyFade() {
        Level level = PLAY.host.player.level();
        String out = PLAY.run("/mana set circle @s 3", "/mana sigil give @s ore_sense", "/mana fill @s",
                "place diamond_ore 3 62 2", "place iron_ore -4 62 -3", "place stone 1 62 1", "key cast", "tick 12");
        assertTrue(out.contains("[actionbar] Sensed 2 ore blocks; the nearest is 4 blocks away."), out);
        // Each one-block box covers a single placed block: 3..4, 62..63, 2..3 holds the diamond
        // ore at 3 62 2.
        assertEquals(1, RiteEvents.markersIn(level, new AABB(3, 62, 2, 4, 63, 3)));
        assertEquals(1, RiteEvents.markersIn(level, new AABB(-4, 62, -3, -3, 63, -2)));
        assertEquals(0, RiteEvents.markersIn(level, new AABB(1, 62, 1, 2, 63, 2)));
        assertEquals(2, displays(level));
        assertEquals(2, PLAY.host.mc.level.getEntitiesOfClass(Display.BlockDisplay.class, AREA).size(), "the client has them");

        int ticks = 12;
        // The counter starts at 12 to include the ticks already run, and the 3000 cap ends the
        // loop even if markers never expire.
        while (RiteEvents.markersIn(level, AREA) > 0 && ticks < 3000) {
            PLAY.run("tick 1");
            ticks++;
        }
        assertEquals(0, RiteEvents.markersIn(level, AREA));
        assertEquals(0, displays(level));
        assertEquals(0, PLAY.host.mc.level.getEntitiesOfClass(Display.BlockDisplay.class, AREA).size());
        // They held for their time (15 s at the rite's duration), not just a moment.
        assertTrue(ticks > 200 && ticks < 3000, "markers lasted " + ticks + " ticks");
    }
}
