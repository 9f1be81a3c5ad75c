/*
 * Casts Terraform at circle 10, after /mana fill, while standing on a stone block at y 63 beside a
 * column whose top is a diamond block at y 61, then waits 30 ticks. The column is raised to the
 * caster's floor with dirt at y 62 and grass at y 63, and the diamond block stays where it is
 * rather than being copied on top.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Terraform fills a sunken column up to the caster's floor, topped the way its ground is. */
class TerraformTest {
    private static final Play PLAY = new Play();

    @Test
    void aValuableBlockUnderTheFillIsNotCopiedOnTop() {
        // Forgetting every sigil first leaves Terraform as the only spell in the book for the cast
        // key to fire.
        PLAY.run("/mana set circle @s 10", "/mana sigil forget @s", "/mana sigil give @s terraform", "/mana fill @s",
                "place stone 100 63 100", "place diamond_block 102 61 100", "tp 100.5 64 100.5", "key cast", "tick 30");
        ServerLevel level = PLAY.host.player.serverLevel();
        assertTrue(level.getBlockState(new BlockPos(102, 62, 100)).is(Blocks.DIRT), "the column was filled");
        assertTrue(level.getBlockState(new BlockPos(102, 63, 100)).is(Blocks.GRASS_BLOCK), "grass tops the fill");
        assertTrue(level.getBlockState(new BlockPos(102, 61, 100)).is(Blocks.DIAMOND_BLOCK));
    }
}
