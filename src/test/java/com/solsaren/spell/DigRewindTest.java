/*
 * Casts earthbreaker at the floor, then measures the dig as air blocks on the y 63 floor layer. It
 * checks that the count matches the terrain journal and that the block under the caster is
 * untouched. Then it switches to the rewind spell and checks every hole is refilled and the
 * journal is empty.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A dig rite breaks the floor, and the rewind rite puts it back from the terrain journal. */
class DigRewindTest {
    private static final Play PLAY = new Play();

    /**
     * Scans x from -4 to 4 and z from -2 to 6 at y 63, 81 positions, counting each air block as
     * dug.
     */
    private static int holes() {
        int air = 0;
        for (int x = -4; x <= 4; x++) {
            for (int z = -2; z <= 6; z++) {
                if (PLAY.host.player.serverLevel().getBlockState(new BlockPos(x, 63, z)).isAir()) air++;
            }
        }
        return air;
    }

    @Test
    void earthbreakerDigsAndRewindRestores() {
        PLAY.run("/mana set circle @s 10", "/mana sigil forget @s", "/mana sigil give @s earthbreaker",
                "/mana sigil give @s rewind", "look 0 60", "key cast", "tick 10");
        int dug = holes();
        assertTrue(dug > 0, "the floor in front was dug out");
        assertTrue(PLAY.host.player.serverLevel().getBlockState(new BlockPos(0, 63, 0)).is(Blocks.STONE),
                "never the block under the caster's feet");
        assertEquals(dug, TerrainJournal.size(), "every dug block is on record");

        // The sigils were given earthbreaker first, so next_spell moves the selection to rewind
        // before the cast, and 40 ticks let it finish.
        String out = PLAY.run("key next_spell", "tick 1", "key cast", "tick 40");
        assertTrue(out.contains("Rewound " + dug + " blocks"), out);
        assertEquals(0, holes());
        assertEquals(0, TerrainJournal.size());
    }
}
