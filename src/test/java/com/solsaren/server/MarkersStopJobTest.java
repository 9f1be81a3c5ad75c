package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.spell.DelayedTasks;
import com.solsaren.spell.RiteEvents;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The job: stopping the server leaves no ore markers behind, shown or still to come. */
class MarkersStopJobTest {
    private static final Play PLAY = new Play();
    private static final AABB AREA = new AABB(-16, 50, -16, 17, 70, 17);

    @Test
    void stoppingTheServerLeavesNoMarkers() {
        Level level = PLAY.host.player.level();
        // Near and far ores: the near one is marked at once, the far one is still on its way.
        PLAY.run("/mana set circle @s 3", "/mana sigil give @s ore_sense", "/mana fill @s",
                "place diamond_ore 1 62 0", "place gold_ore 12 62 12", "key cast", "tick 3");
        assertEquals(1, RiteEvents.markersIn(level, AREA));
        assertTrue(DelayedTasks.pending() > 0);

        PLAY.host.loader.stopServer(PLAY.host.server);
        assertEquals(0, RiteEvents.markersIn(level, AREA));
        assertEquals(0, OreSenseMarkersJobTest.displays(level));
        assertEquals(0, DelayedTasks.pending());
    }
}
