/*
 * Exercises TerrainJournal's static record of block changes. set places a block and records the
 * change only when the state actually differs. rewind takes nearby, unaltered records out of the
 * journal at once and restores them over the following ticks. lend places a block that reverts
 * after a number of ticks. The journal is shared, so the first test clears it before counting
 * records.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What the terrain journal records, what a rewind puts back, and how lent blocks come back. */
class TerrainJournalTest {
    private static final Play PLAY = new Play();
    private static final ServerLevel LEVEL = PLAY.host.server.overworld();

    @Test
    void rewindRestoresOnlyNearbyUntouchedChanges() {
        TerrainJournal.clear();
        BlockPos a = new BlockPos(10, 80, 10);
        BlockPos b = new BlockPos(11, 80, 10);
        BlockPos far = new BlockPos(10, 80, -10);
        // Two real changes at a give two records, and the repeated stone write adds none; with b
        // and far that makes 4.
        assertTrue(TerrainJournal.set(LEVEL, a, Blocks.DIRT.defaultBlockState()));
        assertTrue(TerrainJournal.set(LEVEL, a, Blocks.STONE.defaultBlockState()));
        assertFalse(TerrainJournal.set(LEVEL, a, Blocks.STONE.defaultBlockState()), "no change, no record");
        assertTrue(TerrainJournal.set(LEVEL, b, Blocks.DIRT.defaultBlockState()));
        assertTrue(TerrainJournal.set(LEVEL, far, Blocks.DIRT.defaultBlockState()));
        assertEquals(4, TerrainJournal.size());
        // A player builds over b afterwards: the ground has a newer story.
        LEVEL.setBlockAndUpdate(b, Blocks.OBSIDIAN.defaultBlockState());

        // Radius 4 around a takes both of a's records and b's one block away; far, 20 blocks off,
        // stays. That makes 3 picked, even though b is then left alone because its block no longer
        // matches.
        assertEquals(3, TerrainJournal.rewind(LEVEL, Vec3.atCenterOf(a), 4, 30));
        assertEquals(1, TerrainJournal.size(), "picked changes leave the journal at once");
        PLAY.run("tick 30");
        assertTrue(LEVEL.getBlockState(a).isAir(), "both changes undone, back to the oldest state");
        assertTrue(LEVEL.getBlockState(b).is(Blocks.OBSIDIAN));
        assertTrue(LEVEL.getBlockState(far).is(Blocks.DIRT), "outside the radius");
        // Nothing near a is left in the journal, so a second rewind picks 0.
        assertEquals(0, TerrainJournal.rewind(LEVEL, Vec3.atCenterOf(a), 4, 30));
        // The overworld is shared with the other tests, so the leftover blocks are cleared.
        LEVEL.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
        LEVEL.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
    }

    @Test
    void lentBlocksComeBackUnlessAPlayerReplacedThem() {
        BlockPos cell = new BlockPos(-10, 90, 10);
        BlockPos taken = new BlockPos(-11, 90, 10);
        LEVEL.setBlockAndUpdate(cell, Blocks.STONE.defaultBlockState());
        // Lent for 5 ticks, then lent again for 10 before it returned.
        assertTrue(TerrainJournal.lend(LEVEL, cell, Blocks.ICE.defaultBlockState(), 5));
        // Lent again before it came back: the stone, not the ice, is what returns.
        assertTrue(TerrainJournal.lend(LEVEL, cell, Blocks.PACKED_ICE.defaultBlockState(), 10));
        assertTrue(TerrainJournal.lend(LEVEL, taken, Blocks.ICE.defaultBlockState(), 5));
        LEVEL.setBlockAndUpdate(taken, Blocks.OBSIDIAN.defaultBlockState());

        // After 6 ticks the first loan's time has passed, but a later loan covers the cell, so the
        // packed ice stays; after 11 ticks the stone returns.
        PLAY.run("tick 6");
        assertTrue(LEVEL.getBlockState(cell).is(Blocks.PACKED_ICE), "the superseded loan does not repay");
        PLAY.run("tick 5");
        assertTrue(LEVEL.getBlockState(cell).is(Blocks.STONE));
        assertTrue(LEVEL.getBlockState(taken).is(Blocks.OBSIDIAN), "the player's block stays");
        // Every loan has now either returned its block or been dropped.
        assertEquals(0, TerrainJournal.loans());
    }
}
