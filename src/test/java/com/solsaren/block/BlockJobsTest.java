package com.solsaren.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.fx.CoreCircleRenderer;
import com.solsaren.world.ManaField;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** The four blocks doing their jobs in the running example, through typed lines. */
class BlockJobsTest {
    private static final Play PLAY = new Play();

    private static ServerLevel level() {
        return PLAY.host.server.overworld();
    }

    @Test
    void usingAnAltarOpensItsScreenAndATrialRequestIsAnswered() {
        String opened = PLAY.run("/mana set circle @s 1", "place mana_awakened:inscription_altar 2 64 -3",
                "use 2 64 -3", "screen");
        assertTrue(opened.contains("Inscription Altar") && opened.contains("Mana Bolt"), opened);
        // A click on a reachable sigil sends AltarRequestPayload; the server's AltarTrialPayload draws the ring.
        String trial = PLAY.run("click 34 61", "screen");
        assertTrue(trial.contains("Glyphs") && trial.contains("Seal") && trial.contains("Clues"), trial);
    }

    @Test
    void aCoreRingedByPlatesRisesInTierFormsItsPlatesAndRevealsToTheClient() {
        for (int x = 7; x <= 9; x++)
            for (int z = 7; z <= 9; z++)
                if (x != 8 || z != 8) PLAY.run("place mana_awakened:rune_plate " + x + " 64 " + z);
        String before = PLAY.run("tick 2", "render");
        assertFalse(level().getBlockState(new BlockPos(9, 64, 9)).getValue(RunePlateBlock.FORMED));
        PLAY.run("place mana_awakened:meditation_core 8 64 8");
        String after = PLAY.run("tick 2", "render");
        assertEquals(1, level().getBlockState(new BlockPos(8, 64, 8)).getValue(MeditationCoreBlock.TIER));
        assertTrue(level().getBlockState(new BlockPos(9, 64, 9)).getValue(RunePlateBlock.FORMED));
        // The client's animate tick showed the core to its circle renderer.
        assertEquals(1, CoreCircleRenderer.tracked());
        assertEquals("vertices: 0", before);
        assertTrue(!after.equals("vertices: 0") && after.startsWith("vertices: "), after);
    }

    @Test
    void aCondenserFedThroughItsEnergyCapabilityRunsLightsAddsAWellAndShowsItsState() {
        BlockPos pos = new BlockPos(-4, 64, -4);
        PLAY.run("place mana_awakened:mana_condenser -4 64 -4");
        double before = ManaField.density(level(), pos);
        IEnergyStorage cable = level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        assertEquals(20_000, cable.receiveEnergy(20_000, false));
        PLAY.run("tick 1");
        BlockState state = level().getBlockState(pos);
        assertTrue(state.getValue(ManaCondenserBlock.LIT));
        assertEquals(19_800, cable.getEnergyStored());
        // Defaults: 200 FE/t at radius 12 adds 1.0 ambient at the centre.
        assertEquals(before + 1.0, ManaField.density(level(), pos), 1e-9);
        String screen = PLAY.run("use -4 64 -4", "screen");
        assertTrue(screen.contains("Running") && screen.contains("Energy 19,800 / 400,000 FE"), screen);
    }
}
