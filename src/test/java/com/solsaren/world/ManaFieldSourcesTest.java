/*
 * Places wells with ManaField.setSource in the nether and uses the added helper to measure what
 * they contribute at chosen blocks. It checks how far a well reaches sideways and its fading edge,
 * that it reaches less far down than up, that a second well at the same position replaces the
 * first, that removal matches by coordinates, and that the summed density is capped. Each test
 * removes its wells afterwards.
 */
package com.solsaren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Player-made wells: their reach, soft edge, vertical shape, replacement, removal and the cap. */
class ManaFieldSourcesTest {
    private static final Play PLAY = new Play();

    private static ServerLevel nether() {
        return PLAY.host.server.getLevel(Level.NETHER);
    }

    /** What the wells add at a position, above the baseline and the world's own mana. */
    private static double added(Level level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // With the baseline and natural mana removed, assertions compare the wells alone wherever
        // the world's own mana varies.
        return ManaField.density(level, pos) - 1.0 - ManaField.natural(level, pos);
    }

    @Test
    void aWellFadesOverItsOuterFifteenPercentAndReachesLessFarDown() {
        ManaField.setSource(nether(), new BlockPos(1000, 64, 0), 20, 2.0);
        // A radius of 20 gives full strength out to 17 blocks; at 18 and 19 the two values add up
        // to the full 2.0, averaging 1.0, and at 20 it is gone.
        assertEquals(2.0, added(nether(), 1017, 64, 0), 1e-9);
        assertEquals(1.0, added(nether(), 1018, 64, 0) / 2 + added(nether(), 1019, 64, 0) / 2, 1e-9);
        assertEquals(0.0, added(nether(), 1020, 64, 0), 1e-9);
        assertEquals(0.0, added(nether(), 1030, 64, 0), 1e-9);
        // Up 20 (its radius) is the edge; down only a third of that.
        assertEquals(2.0, added(nether(), 1000, 80, 0), 1e-9);
        assertEquals(0.0, added(nether(), 1000, 84, 0), 1e-9);
        // Down, full strength holds 5 blocks below, two-thirds of it 6 below, and none 7 below;
        // up, it stays full at 16 above.
        assertEquals(2.0, added(nether(), 1000, 59, 0), 1e-9);
        assertEquals(2.0 * 2 / 3, added(nether(), 1000, 58, 0), 1e-9);
        assertEquals(0.0, added(nether(), 1000, 57, 0), 1e-9);
        ManaField.removeSource(nether(), new BlockPos(1000, 64, 0));
    }

    @Test
    void oneWellPerPositionPerLevelRemovedByCoordinatesAndTheSumIsCapped() {
        ServerLevel overworld = PLAY.host.server.overworld();
        ManaField.setSource(nether(), new BlockPos(2000, 64, 0), 10, 1.0);
        // The same position replaced: still one source, now adding 3.0, and nothing in the
        // overworld at the same coordinates.
        ManaField.setSource(nether(), new BlockPos(2000, 64, 0), 10, 3.0);
        assertEquals(1, ManaField.sourceCount(nether()));
        assertEquals(3.0, added(nether(), 2000, 64, 0), 1e-9);
        assertEquals(0.0, added(overworld, 2000, 64, 0), 1e-9);
        ManaField.setSource(nether(), new BlockPos(2001, 64, 0), 10, 50.0);
        // A 50-strength neighbour would push the sum far past the cap; the total density, baseline
        // included, stops at 6.0.
        assertEquals(6.0, ManaField.density(nether(), new BlockPos(2000, 64, 0)), 1e-9);
        // A mutable position with the same coordinates removes the well, so removal matches by
        // coordinates, not by the object.
        ManaField.removeSource(nether(), new BlockPos.MutableBlockPos(2001, 64, 0));
        ManaField.removeSource(nether(), new BlockPos(2000, 64, 0));
        assertEquals(0, ManaField.sourceCount(nether()));
        // A radius-0 well adds nothing, even on its own block.
        ManaField.setSource(nether(), new BlockPos(2000, 64, 0), 0, 5.0);
        assertEquals(0.0, added(nether(), 2000, 64, 0), 1e-9);
        ManaField.removeSource(nether(), new BlockPos(2000, 64, 0));
    }
}
