/*
 * Checks the condenser block entity's rules directly: static clamps on rate and radius, the field
 * peak a setting gives, the energy buffer's per-call and capacity limits, running only while a
 * full tick's energy is stored, re-registering its mana well on a retune, taking player settings
 * only in reach, and bounding saved values on load. Each block is placed through a typed line,
 * then its block entity is fetched from the level and driven through storage, apply,
 * handleSettings and loadAdditional. Tests place at separate positions, and several break their
 * block at the end so its well leaves the shared field.
 */
package com.solsaren.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.network.CondenserSettingsPayload;
import com.solsaren.world.ManaField;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** The condenser's rules: clamps, its receive-only buffer, when it runs, retuning and removal. */
class ManaCondenserRulesTest {
    /**
     * One Play for the class; the world and its mana field carry over between tests.
     */
    private static final Play PLAY = new Play();

    private static ServerLevel level() {
        return PLAY.host.server.overworld();
    }

    private static ManaCondenserBlockEntity place(int x, int z) {
        PLAY.run("place mana_awakened:mana_condenser " + x + " 64 " + z);
        // The cast holds only because a condenser was just placed at that position.
        return (ManaCondenserBlockEntity) level().getBlockEntity(new BlockPos(x, 64, z));
    }

    private static boolean lit(ManaCondenserBlockEntity be) {
        return level().getBlockState(be.getBlockPos()).getValue(ManaCondenserBlock.LIT);
    }

    @Test
    void rateAndRadiusAreRoundedAndBounded() {
        // Rates round to the nearest ten, halves upward: 1234 becomes 1230 and 1235 becomes 1240.
        assertEquals(1230, ManaCondenserBlockEntity.clampRate(1234));
        assertEquals(1240, ManaCondenserBlockEntity.clampRate(1235));
        // The rate is kept within 0 to 10,000 and the radius within 4 to 32.
        assertEquals(0, ManaCondenserBlockEntity.clampRate(-50));
        assertEquals(10_000, ManaCondenserBlockEntity.clampRate(999_999));
        assertEquals(4, ManaCondenserBlockEntity.clampRadius(1));
        assertEquals(32, ManaCondenserBlockEntity.clampRadius(100));
        // Default 200 FE/t at radius 12 adds 1; a small, hot field is capped at maxAmbient - 1.
        assertEquals(1.0, ManaCondenserBlockEntity.peakFor(200, 12), 1e-9);
        assertFalse(ManaCondenserBlockEntity.isCapped(200, 12));
        // 10,000 FE/t packed into radius 4 reaches the cap of 5.0.
        assertEquals(5.0, ManaCondenserBlockEntity.peakFor(10_000, 4), 1e-9);
        assertTrue(ManaCondenserBlockEntity.isCapped(10_000, 4));
        // A zero rate gives no peak at all.
        assertEquals(0.0, ManaCondenserBlockEntity.peakFor(0, 12));
    }

    @Test
    void theBufferOnlyReceivesAtMostTwentyThousandACallUpToItsCapacity() {
        IEnergyStorage storage = place(-12, 12).storage;
        // One call takes at most 20,000; a negative amount takes nothing.
        assertEquals(20_000, storage.receiveEnergy(50_000, false));
        assertEquals(0, storage.receiveEnergy(-5, false));
        // A simulated receive reports the amount but stores nothing, as the stored total below
        // shows.
        assertEquals(20_000, storage.receiveEnergy(20_000, true));
        assertEquals(20_000, storage.getEnergyStored());
        // The buffer gives nothing back when extracted from.
        assertEquals(0, storage.extractEnergy(1_000, false));
        ((ManaCondenserBlockEntity) level().getBlockEntity(new BlockPos(-12, 64, 12))).setEnergy(395_000);
        // With 395,000 stored, only 5,000 fit before the 400,000 capacity.
        assertEquals(5_000, storage.receiveEnergy(20_000, false));
        assertEquals(400_000, storage.getEnergyStored());
        PLAY.run("place air -12 64 12");
    }

    @Test
    void itRunsOnlyWhileAFullTickIsStoredAndThenGoesDark() {
        ManaCondenserBlockEntity be = place(12, 12);
        // 300 FE at the default 200 FE/t covers one tick and leaves 100.
        be.storage.receiveEnergy(300, false);
        PLAY.run("tick 1");
        assertTrue(be.isActive() && lit(be));
        // While running, the well lifts density above the base of 1.0 plus the natural value.
        assertTrue(ManaField.density(level(), be.getBlockPos()) > 1.0 + ManaField.natural(level(), be.getBlockPos()));
        PLAY.run("tick 1");
        // 100 FE left is not a full tick: it is kept, the light goes out and the well is gone.
        assertEquals(100, be.energy());
        assertFalse(be.isActive() || lit(be));
        assertEquals(1.0 + ManaField.natural(level(), be.getBlockPos()), ManaField.density(level(), be.getBlockPos()), 1e-9);
        // A rate of 0 never runs, however much is stored.
        be.apply(0, 12, false);
        be.storage.receiveEnergy(10_000, false);
        PLAY.run("tick 2");
        assertFalse(be.isActive() || lit(be));
        // 100 left over plus 10,000 received, with nothing used.
        assertEquals(10_100, be.energy());
    }

    @Test
    void retuningReRegistersTheWellAndBreakingRemovesIt() {
        ManaCondenserBlockEntity be = place(-12, -12);
        be.storage.receiveEnergy(20_000, false);
        PLAY.run("tick 1");
        BlockPos away = new BlockPos(-12, 64, 3); // 15 blocks off: outside radius 12, inside 20
        double base = 1.0 + ManaField.natural(level(), away);
        assertEquals(base, ManaField.density(level(), away), 1e-9);
        // apply returns whether the clamped settings changed anything.
        assertFalse(be.apply(200, 12, false), "resubmitting the effective settings changes nothing");
        // Radius 20 reaches the point 15 blocks away once the next tick re-registers the well.
        assertTrue(be.apply(200, 20, false));
        PLAY.run("tick 1");
        assertTrue(ManaField.density(level(), away) > base);
        PLAY.run("place air -12 64 -12");
        // Breaking the block removes its well, both at the point outside and at the block itself.
        assertEquals(base, ManaField.density(level(), away), 1e-9);
        assertEquals(1.0 + ManaField.natural(level(), new BlockPos(-12, 64, -12)),
                ManaField.density(level(), new BlockPos(-12, 64, -12)), 1e-9);
    }

    @Test
    void settingsFromThePlayerApplyOnlyWithinReachAndAreClamped() {
        ManaCondenserBlockEntity near = place(3, 5);
        ManaCondenserBlockEntity far = place(3, 9);
        // The near block is in reach, so 1234 clamps to 1230, radius 100 to 32, and the field is
        // shown.
        ManaCondenserBlockEntity.handleSettings(PLAY.host.player, new CondenserSettingsPayload(near.getBlockPos(), 1234, 100, true, true));
        assertEquals(1230, near.rate());
        assertEquals(32, near.radius());
        assertTrue(near.showArea());
        ManaCondenserBlockEntity.handleSettings(PLAY.host.player, new CondenserSettingsPayload(far.getBlockPos(), 1000, 20, true, true));
        // The far block is out of reach and keeps its defaults of 200 and 12.
        assertEquals(200, far.rate());
        assertEquals(12, far.radius());
        // A request that does not apply leaves the settings alone.
        ManaCondenserBlockEntity.handleSettings(PLAY.host.player, new CondenserSettingsPayload(near.getBlockPos(), 50, 5, false, false));
        assertEquals(1230, near.rate());
    }

    @Test
    void loadingBoundsTheSavedValues() {
        ManaCondenserBlockEntity be = place(-3, 10);
        CompoundTag tag = new CompoundTag();
        // A saved energy above capacity, a negative rate and radius 1 are bounded to capacity, 0
        // and 4 on load.
        tag.putInt("energy", 9_999_999);
        tag.putInt("rate", -40);
        tag.putInt("radius", 1);
        be.loadAdditional(tag, null);
        assertEquals(ManaCondenserBlockEntity.CAPACITY, be.energy());
        assertEquals(0, be.rate());
        assertEquals(4, be.radius());
        // An empty tag falls back to the defaults of 200 and 12.
        be.loadAdditional(new CompoundTag(), null);
        assertEquals(200, be.rate());
        assertEquals(12, be.radius());
    }
}
