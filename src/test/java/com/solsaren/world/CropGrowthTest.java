/*
 * Checks how world mana speeds up crops. A powered condenser makes the wheat around it age as the
 * server ticks. A strong ManaField well forces growth through random ticks and CropGrowEvent.Pre
 * but never overturns DO_NOT_GROW. The randomTickSpeed rule or the config switch turns the boost
 * off. The last test checks the rate and grower functions alone. Wells placed in the nether are
 * removed in finally blocks, so a failed assertion does not leave one behind for later tests.
 */
package com.solsaren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.config.ManaConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

import org.junit.jupiter.api.Test;

/** World mana speeding up crops: extra random ticks near players and forced growth rolls. */
class CropGrowthTest {
    private static final Play PLAY = new Play();
    /**
     * Looked up by id, the default state is wheat at age 0.
     */
    private static final BlockState WHEAT = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("wheat"))
            .defaultBlockState();

    private static ServerLevel nether() {
        return PLAY.host.server.getLevel(Level.NETHER);
    }

    private static int age(Level level, BlockPos pos) {
        return level.getBlockState(pos).getValue(CropBlock.AGE);
    }

    @Test
    void cropsAroundAPlayerInsideACondenserWellGrowAsTheServerTicks() {
        ServerLevel level = PLAY.host.server.overworld();
        PLAY.run("place mana_awakened:mana_condenser 0 64 3");
        // Fills the condenser's energy storage, queried with a null side, with 20,000 so it runs
        // for the whole test.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, new BlockPos(0, 64, 3), null).receiveEnergy(20_000, false);
        // && binds tighter than ||, so this skips only (0, 0) and the condenser's own block at (0,
        // 3); the other 287 cells of the 17 × 17 square get wheat.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                if (x != 0 || z != 0 && z != 3) level.setBlockAndUpdate(new BlockPos(x, 64, z), WHEAT);
        PLAY.run("tick 60");
        int stages = 0;
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                if (level.getBlockState(new BlockPos(x, 64, z)).getBlock() instanceof CropBlock)
                    stages += age(level, new BlockPos(x, 64, z));
        // Ages are summed only over blocks that are still crops; at least 10 stages across the
        // square after 60 ticks.
        assertTrue(stages >= 10, "stages grown: " + stages);
    }

    @Test
    void aWellForcesACropsGrowthRollsButNeverOverridesARefusal() {
        BlockPos pos = new BlockPos(500, 64, 0);
        // The nether keys are at x 500 and x 800, far enough apart that their wells, of radius 10
        // and 30, do not overlap.
        ManaField.setSource(nether(), pos, 10, 5.0); // density 6: forced nine times in ten
        try {
            nether().setBlockAndUpdate(pos, WHEAT);
            RandomSource random = RandomSource.create(7);
            // A seeded random makes the run repeatable; 30 random ticks take the wheat to its top
            // age of 7.
            for (int i = 0; i < 30; i++) nether().getBlockState(pos).randomTick(nether(), pos, random);
            assertEquals(7, age(nether(), pos));
            // The same refused event is posted 20 times; no handler flips it to growing.
            CropGrowEvent.Pre refused = new CropGrowEvent.Pre(nether(), pos, WHEAT);
            refused.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
            for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(refused);
            assertEquals(CropGrowEvent.Pre.Result.DO_NOT_GROW, refused.getResult());
        } finally {
            ManaField.removeSource(nether(), pos);
        }
        // Without a well the nether has baseline mana only: nothing is forced.
        for (int i = 0; i < 50; i++)
            assertEquals(CropGrowEvent.Pre.Result.DEFAULT,
                    NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(nether(), pos, WHEAT)).getResult());
    }

    @Test
    void theBoostIsOffWithTheSwitchOrWithoutRandomTicks() {
        BlockPos centre = new BlockPos(800, 64, 0);
        ManaField.setSource(nether(), centre, 30, 5.0);
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++) nether().setBlockAndUpdate(centre.offset(x, 0, z), WHEAT);
        // The rule is set back to 3 in the finally block, as well as inside the try, so later
        // tests keep normal random ticking.
        GameRules.IntegerValue speed = nether().getGameRules().getRule(GameRules.RULE_RANDOMTICKING);
        try {
            // boostAround gives a positive count with the rule on and 0 once randomTickSpeed is 0,
            // with the same seed both times.
            assertTrue(CropGrowth.boostAround(nether(), centre, 2000, RandomSource.create(1)) > 0);
            speed.set(0, PLAY.host.server);
            assertEquals(0, CropGrowth.boostAround(nether(), centre, 2000, RandomSource.create(1)));
            speed.set(3, PLAY.host.server);
            ManaConfig.SERVER.cropGrowthBoost.set(false);
            for (int i = 0; i < 50; i++)
                assertEquals(CropGrowEvent.Pre.Result.DEFAULT,
                        NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(nether(), centre, WHEAT)).getResult());
        } finally {
            speed.set(3, PLAY.host.server);
            ManaConfig.SERVER.cropGrowthBoost.set(true);
            ManaField.removeSource(nether(), centre);
        }
    }

    @Test
    void ratesAndGrowersFollowTheirRules() {
        // The rate is zero when the first argument is 1.0, the second is 0, or the third is 0; at
        // (2.0, 1.0, 3) it is 31,213 × 3 / 4096 / 96, about 0.238.
        assertEquals(0.0, CropGrowth.extraTicksPerHit(1.0, 4.0, 3));
        assertEquals(0.0, CropGrowth.extraTicksPerHit(3.0, 0.0, 3));
        assertEquals(0.0, CropGrowth.extraTicksPerHit(3.0, 4.0, 0));
        assertEquals(31_213.0 * 3 / 4096 / 96, CropGrowth.extraTicksPerHit(2.0, 1.0, 3), 1e-12);
        // No forced chance at 0.5, 0.25 at 1.5, and 0.9 at 4.0.
        assertEquals(0.0, CropGrowth.forcedChance(0.5));
        assertEquals(0.25, CropGrowth.forcedChance(1.5), 1e-12);
        assertEquals(0.9, CropGrowth.forcedChance(4.0), 1e-12);
        // Only something that can still grow counts: young wheat and a sapling do, fully grown
        // wheat and a grass block do not.
        assertTrue(CropGrowth.isGrower(WHEAT));
        assertFalse(CropGrowth.isGrower(WHEAT.setValue(CropBlock.AGE, 7)));
        assertTrue(CropGrowth.isGrower(Blocks.OAK_SAPLING.defaultBlockState()));
        assertFalse(CropGrowth.isGrower(Blocks.GRASS_BLOCK.defaultBlockState()));
    }
}
