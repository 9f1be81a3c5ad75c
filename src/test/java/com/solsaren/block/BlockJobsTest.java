/*
 * Drives the mod's four blocks through typed lines on a shared example host: placing blocks, using
 * them, clicking on the printed screen, advancing ticks and counting rendered vertices. A printed
 * screen gives each drawn text as a line that starts with its x,y position, which at reads back so
 * clicks can aim at labels rather than fixed places. The altar tests rebuild the expected solution
 * from the player's pending seed, and the condenser tests charge energy through the block
 * capability before ticking. All tests share one player and world, so each uses its own block
 * positions.
 */
package com.solsaren.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.fx.CoreCircleRenderer;
import com.solsaren.puzzle.RingPuzzle;
import com.solsaren.spell.AltarService;
import com.solsaren.spell.Sigil;
import com.solsaren.world.ManaField;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** The four blocks doing their jobs in the running example, through typed lines. */
class BlockJobsTest {
    /**
     * One Play for the class; each test keeps to its own coordinates so blocks placed by one do
     * not disturb another.
     */
    private static final Play PLAY = new Play();

    private static ServerLevel level() {
        return PLAY.host.server.overworld();
    }

    @Test
    void usingAnAltarOpensItsScreenAndATrialRequestIsAnswered() {
        // The printed screen holds every drawn text, so the check searches it for the altar's
        // title and a sigil name.
        String opened = PLAY.run("/mana set circle @s 1", "tick 1", "place mana_awakened:inscription_altar 2 64 -3",
                "use 2 64 -3", "screen");
        assertTrue(opened.contains("Inscription Altar") && opened.contains("Mana Bolt"), opened);
        // A click on a reachable sigil sends AltarRequestPayload; the server's AltarTrialPayload draws the ring.
        String trial = PLAY.run("click 34 61", "tick 1", "screen");
        // After one tick the trial's ring, with its glyph palette, seal button and clues, is on
        // the screen.
        assertTrue(trial.contains("Glyphs") && trial.contains("Seal") && trial.contains("Clues"), trial);
    }

    /** Where a printed screen drew the first line holding {@code text}. */
    private static int[] at(String screen, String text) {
        // Takes the first line containing the text, so an earlier line that also contains it wins;
        // with no match the whole screen is the failure message.
        String line = screen.lines().filter(l -> l.contains(text)).findFirst().orElseThrow(() -> new AssertionError(screen));
        // The position is the part before the colon, split at the comma: "12,40: Seal" gives {12,
        // 40}.
        String[] xy = line.substring(0, line.indexOf(':')).split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    // Places the ring glyph by glyph (palette, then slot, at the screen's layout) and seals it.
    private static String seal(int[] ring) {
        int[] glyphs = at(PLAY.run("screen"), "Glyphs");
        // The ring's origin is fixed offsets from the Glyphs label; rings of eight or more slots
        // use radius 60, smaller ones 54.
        int rx = glyphs[0], ry = glyphs[1] + 11 - 148, radius = ring.length >= 8 ? 60 : 54;
        for (int slot = 0; slot < ring.length; slot++) {
            // Slots start at -90 degrees, the top since screen y grows downward, and step 360/n;
            // for four slots, slot 1 sits at angle 0, at (rx + 130, ry + 74) with radius 54.
            double angle = Math.toRadians(-90 + slot * 360.0 / ring.length);
            // The first click picks the glyph from the palette row, spaced min(20, 160/n) apart,
            // so twenty pixels for eight slots and sixteen for ten; the second drops it into the
            // slot.
            PLAY.run("click " + (rx + ring[slot] * Math.min(20, 160 / ring.length) + 9) + " " + (ry + 157),
                    "click " + Math.round(rx + 76 + Math.cos(angle) * radius) + " " + Math.round(ry + 74 + Math.sin(angle) * radius));
        }
        // The screen is printed again, so the button's position is read from the screen as it
        // stands after the glyphs are placed.
        int[] button = at(PLAY.run("screen"), "Seal");
        // The tick lets the server's verdict reach the screen before it is printed.
        return PLAY.run("click " + button[0] + " " + button[1], "tick 1", "screen");
    }

    @Test
    void sealingAtTheAltarShowsTheVerdictOnItsScreen() {
        PLAY.run("/mana set circle @s 1", "tick 1", "place mana_awakened:inscription_altar -2 64 3", "use -2 64 3",
                "screen", "click 34 80", "tick 1");
        // The solution is rebuilt from the same seed the server holds for the player, so it
        // matches the ring on screen.
        int[] ring = RingPuzzle.generate(Sigil.EMBER.ringSize(), AltarService.pendingSeed(PLAY.host.player)).solution();
        // Swapping the first two slots of the solution gives the ring that this test expects to
        // fail.
        int[] wrong = ring.clone();
        wrong[0] = ring[1];
        wrong[1] = ring[0];
        String failed = seal(wrong);
        assertTrue(failed.contains("The seal did not hold."), failed);
        // A wrong seal locks the sigil for 40 ticks and deals a fresh ring.
        PLAY.run("tick 40");
        // The wrong seal dealt a fresh ring, so the solution is rebuilt from the new pending seed
        // after the lockout ticks pass.
        ring = RingPuzzle.generate(Sigil.EMBER.ringSize(), AltarService.pendingSeed(PLAY.host.player)).solution();
        String solved = seal(ring);
        assertTrue(solved.contains("Solved! Ember is now yours."), solved);
    }

    private static int vertices() {
        // The render line prints "vertices: N"; the prefix is stripped and N parsed.
        return Integer.parseInt(PLAY.run("render").replace("vertices: ", ""));
    }

    @Test
    void aPoweredCondenserWithShowFieldOnDrawsItsArea() {
        BlockPos pos = new BlockPos(4, 64, 4);
        PLAY.run("place mana_awakened:mana_condenser 4 64 4");
        // Energy goes in through the block capability, and the tick lets the condenser run and
        // light.
        level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(20_000, false);
        PLAY.run("tick 1");
        // The vertex count before the field is shown is the baseline for both later checks.
        int before = vertices();
        int[] show = at(PLAY.run("use 4 64 4", "tick 1", "screen"), "Show field");
        // Closing the screen sends the change; the block update brings it to the client's block entity.
        PLAY.run("click " + show[0] + " " + show[1], "press 256", "tick 1");
        assertTrue(level().getBlockState(pos).getValue(ManaCondenserBlock.LIT));
        assertTrue(vertices() > before);
        // Replacing the block with air takes its drawn area away, so the count returns to the
        // baseline.
        PLAY.run("place air 4 64 4", "tick 1");
        assertEquals(before, vertices());
    }

    @Test
    void aCoreRingedByPlatesRisesInTierFormsItsPlatesAndRevealsToTheClient() {
        // Eight plates ring the centre 8,64,8, which is left for the core.
        for (int x = 7; x <= 9; x++)
            for (int z = 7; z <= 9; z++)
                if (x != 8 || z != 8) PLAY.run("place mana_awakened:rune_plate " + x + " 64 " + z);
        String before = PLAY.run("tick 2", "render");
        // Without a core, the plates are not formed.
        assertFalse(level().getBlockState(new BlockPos(9, 64, 9)).getValue(RunePlateBlock.FORMED));
        PLAY.run("place mana_awakened:meditation_core 8 64 8");
        String after = PLAY.run("tick 2", "render");
        // Two ticks after the core goes in, it stands at tier 1 and the ringed plates are formed.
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
        // The whole 20,000 is accepted in one call.
        assertEquals(20_000, cable.receiveEnergy(20_000, false));
        PLAY.run("tick 1");
        BlockState state = level().getBlockState(pos);
        assertTrue(state.getValue(ManaCondenserBlock.LIT));
        // One tick at the default rate used 200 FE.
        assertEquals(19_800, cable.getEnergyStored());
        // Defaults: 200 FE/t at radius 12 adds 1.0 ambient at the centre.
        assertEquals(before + 1.0, ManaField.density(level(), pos), 1e-9);
        String screen = PLAY.run("use -4 64 -4", "tick 1", "screen");
        // The screen prints energy with thousands separators.
        assertTrue(screen.contains("Running") && screen.contains("Energy 19,800 / 400,000 FE"), screen);
    }
}
