/*
 * Builds square rings of rune plates around meditation cores at y 64 and checks the TIER stored on
 * the core, the FORMED flag on the plates, the tier MeditationCircle.tierAt gives at a standing
 * position, and the values of trainingMultiplier. Each test works at its own coordinates in the
 * shared overworld, so plates from one test do not touch another's circle.
 */
package com.solsaren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.block.MeditationCoreBlock;
import com.solsaren.block.RunePlateBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** How rings around a Core make a tier, where training gets it, and how a circle comes apart. */
class MeditationCircleRulesTest {
    private static final Play PLAY = new Play();

    private static ServerLevel level() {
        return PLAY.host.server.overworld();
    }

    /**
     * Places every plate whose larger offset on x or z equals r: the border of a square 2r + 1
     * wide, so 8 plates for r 1 and 16 for r 2.
     */
    private static void ring(int cx, int cz, int r) {
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                if (Math.max(Math.abs(x), Math.abs(z)) == r)
                    PLAY.run("place mana_awakened:rune_plate " + (cx + x) + " 64 " + (cz + z));
    }

    private static int tier(int x, int z) {
        return level().getBlockState(new BlockPos(x, 64, z)).getValue(MeditationCoreBlock.TIER);
    }

    private static boolean formed(int x, int z) {
        return level().getBlockState(new BlockPos(x, 64, z)).getValue(RunePlateBlock.FORMED);
    }

    @Test
    void aGapInAnInnerRingCapsTheTierWhateverLiesOutside() {
        PLAY.run("place mana_awakened:meditation_core 100 64 100");
        ring(100, 100, 2);
        ring(100, 100, 1);
        // The gap at (101, 100) is in ring 1; with it open the tier is 0 and even the complete
        // ring 2 stays unformed.
        PLAY.run("place air 101 64 100", "tick 2");
        assertEquals(0, tier(100, 100));
        assertFalse(formed(102, 102));
        PLAY.run("place mana_awakened:rune_plate 101 64 100", "tick 2");
        // Refilled, both rings count, giving tier 2 with plates of both rings formed.
        assertEquals(2, tier(100, 100));
        assertTrue(formed(102, 102) && formed(101, 101));
        // Breaking the outer ring drops one tier and unforms only that ring.
        PLAY.run("place air 102 64 100", "tick 2");
        assertEquals(1, tier(100, 100));
        assertFalse(formed(102, 102));
        assertTrue(formed(101, 101));
        // Plates on another layer are no ring.
        assertEquals(0, MeditationCircle.tierOfCore(level(), new BlockPos(100, 63, 100)));
    }

    @Test
    void trainingGetsTheHighestTierWhoseRadiusCoversTheFeetOnThePlateLayer() {
        // Cores 3 apart: core 200 gets ring 1 (x 199 to 201) and core 203 rings 1 and 2 (x 201 to
        // 205), so x 201 holds plates of both circles.
        PLAY.run("place mana_awakened:meditation_core 200 64 200", "place mana_awakened:meditation_core 203 64 200");
        ring(200, 200, 1);
        ring(203, 200, 1);
        ring(203, 200, 2);
        PLAY.run("tick 2");
        // Positions are feet at y 65, one above the plates; y 64 reads 0, as does x 197, outside
        // ring 1; x 201 reads 2, the higher of the two circles covering it.
        assertEquals(1, MeditationCircle.tierAt(level(), new BlockPos(200, 65, 200)));
        assertEquals(1, MeditationCircle.tierAt(level(), new BlockPos(199, 65, 199)));
        assertEquals(0, MeditationCircle.tierAt(level(), new BlockPos(197, 65, 200)));
        assertEquals(2, MeditationCircle.tierAt(level(), new BlockPos(201, 65, 200)));
        assertEquals(0, MeditationCircle.tierAt(level(), new BlockPos(200, 64, 200)));
        // Rings are read live, not from the stored TIER.
        PLAY.run("place air 199 64 200");
        // One plate gone from core 200's ring, with no tick run, and the reading at (199, 199)
        // falls to 0.
        assertEquals(0, MeditationCircle.tierAt(level(), new BlockPos(199, 65, 199)));
    }

    @Test
    void breakingTheCoreUnformsItsPlates() {
        PLAY.run("place mana_awakened:meditation_core 300 64 300");
        ring(300, 300, 1);
        PLAY.run("tick 2");
        assertTrue(formed(301, 300));
        PLAY.run("place air 300 64 300");
        // Breaking the core unforms its plates at once, with no tick run.
        assertFalse(formed(301, 300) || formed(299, 299));
    }

    @Test
    void breakingOneCoreLeavesANeighbouringCoresRingsFormed() {
        PLAY.run("place mana_awakened:meditation_core 400 64 400", "place mana_awakened:meditation_core 403 64 400");
        ring(400, 400, 1);
        ring(403, 400, 1);
        PLAY.run("tick 2");
        assertTrue(formed(401, 400) && formed(402, 400), "side by side, both circles are formed");
        PLAY.run("place air 400 64 400");
        // Only the broken core's plate at 401 unforms; 402 belongs to the core at 403 and stays
        // formed.
        assertFalse(formed(401, 400));
        assertTrue(formed(402, 400));
    }

    @Test
    void theTrainingMultiplierCompoundsPerTierWithinTheTierRange() {
        // A negative tier gives 1.0, tier 2 gives 4.0, and tier 9 gives only 32.0.
        assertEquals(1.0, MeditationCircle.trainingMultiplier(-3));
        assertEquals(4.0, MeditationCircle.trainingMultiplier(2));
        assertEquals(32.0, MeditationCircle.trainingMultiplier(9));
    }
}
