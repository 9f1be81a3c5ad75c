package com.solsaren.world;

import com.solsaren.block.MeditationCoreBlock;
import com.solsaren.block.RunePlateBlock;
import com.solsaren.config.ManaConfig;
import com.solsaren.network.CircleRevealPayload;
import com.solsaren.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A Meditation Core surrounded by Rune Plates forms a circle of tier {@code n} (1..{@value #MAX_TIER})
 * when every square ring at Chebyshev distance 1..{@code n} around the Core, on the Core's layer,
 * is made of Rune Plates. No complete ring means no circle.
 *
 * <p>Training inside a circle is multiplied by the configured tier growth once per tier
 * ({@link #trainingMultiplier}).
 */
public final class MeditationCircle {

    public static final int MAX_TIER = 5;

    private MeditationCircle() {}

    /** The training multiplier a circle of {@code tier} grants — 1.0 at tier 0. */
    public static double trainingMultiplier(int tier) {
        // Clamps the tier to 0..MAX_TIER before raising the growth to it, so out-of-range tiers
        // never compound further. With growth 1.5, tier 2 gives 2.25.
        return Math.pow(ManaConfig.SERVER.circleTierGrowth.get(), Math.max(0, Math.min(MAX_TIER, tier)));
    }

    /** Computes the tier by reading the ring pattern around a Core. */
    public static int tierOfCore(Level level, BlockPos core) {
        if (!level.getBlockState(core).is(ModRegistries.MEDITATION_CORE.get())) return 0;
        int tier = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= MAX_TIER; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Skips the interior cells, which inner rings already checked.
                    if (Math.max(Math.abs(x), Math.abs(z)) != r) continue; // this ring's border only
                    BlockState plate = level.getBlockState(pos.set(core.getX() + x, core.getY(), core.getZ() + z));
                    // The first gap ends the scan. A broken ring r leaves tier r-1 even when outer
                    // rings are whole. Ring r holds 8r plates, so tier 5 needs 120.
                    if (!plate.is(ModRegistries.RUNE_PLATE.get())) return tier;
                }
            }
            tier = r;
        }
        return tier;
    }

    /** Schedules a re-read of every Core within {@value #MAX_TIER} blocks on the plate's layer. */
    public static void plateChanged(Level level, BlockPos plate) {
        if (!(level instanceof ServerLevel)) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Covers every Core whose outermost ring could contain this plate.
        for (int x = -MAX_TIER; x <= MAX_TIER; x++) {
            for (int z = -MAX_TIER; z <= MAX_TIER; z++) {
                pos.set(plate.getX() + x, plate.getY(), plate.getZ() + z);
                if (level.getBlockState(pos).is(ModRegistries.MEDITATION_CORE.get())) {
                    ((ServerLevel) level).scheduleTick(pos.immutable(), ModRegistries.MEDITATION_CORE.get(), 1);
                }
            }
        }
    }

    /** A Core's tick: store the current tier, sync the formation on the plates and react to changes. */
    public static void refresh(ServerLevel level, BlockPos core) {
        BlockState state = level.getBlockState(core);
        if (!state.is(ModRegistries.MEDITATION_CORE.get())) return;
        int tier = tierOfCore(level, core);
        int stored = state.getValue(MeditationCoreBlock.TIER);
        // Flag 3 notifies neighbours and sends the change to clients.
        if (stored != tier) level.setBlock(core, state.setValue(MeditationCoreBlock.TIER, tier), 3);
        // Runs even when the tier is unchanged, so plates added or removed beyond the tier are
        // still resynced.
        setFormed(level, core, tier);
        if (stored != tier) {
            if (tier > stored) {
                // Pitch rises with tier: 0.8 at tier 0, 1.4 at tier 5. The particle count goes the
                // same way, 50 at tier 3.
                level.playSound(null, core, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 0.8f + 0.12f * tier);
                level.sendParticles(ParticleTypes.END_ROD, core.getX() + 0.5, core.getY() + 1.2, core.getZ() + 0.5,
                        20 + 10 * tier, 0.5 * tier, 0.2, 0.5 * tier, 0.02);
            } else {
                level.playSound(null, core, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.7f, 1.0f);
            }
            // Tell clients tracking this chunk about the new tier.
            PacketDistributor.sendToPlayersTrackingChunk(level,
                    new ChunkPos(core),
                    new CircleRevealPayload(core.immutable(), tier));
        }
    }

    /** Called when the Core itself is broken: every plate around it is unformed. */
    public static void dissolve(Level level, BlockPos core) {
        if (!(level instanceof ServerLevel server)) return;
        // Tier 0 unforms every plate in range not covered by another Core's formed rings. This does
        // not require a Core to still be at the position.
        setFormed(server, core, 0);
    }

    /** Marks plates within the formed rings as formed and all other plates in range as unformed,
     *  unless another Core's formed rings cover them. */
    private static void setFormed(ServerLevel level, BlockPos core, int tier) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -MAX_TIER; x <= MAX_TIER; x++) {
            for (int z = -MAX_TIER; z <= MAX_TIER; z++) {
                int r = Math.max(Math.abs(x), Math.abs(z));
                if (r == 0) continue;
                pos.set(core.getX() + x, core.getY(), core.getZ() + z);
                BlockState plate = level.getBlockState(pos);
                if (!plate.is(ModRegistries.RUNE_PLATE.get())) continue;
                boolean inRing = tier > 0 && r <= tier;
                if (!inRing && plate.getValue(RunePlateBlock.FORMED)) inRing = formedByOtherCore(level, pos, core);
                if (plate.getValue(RunePlateBlock.FORMED) != inRing) {
                    // Flag 2 updates clients without neighbour notifications.
                    level.setBlock(pos, plate.setValue(RunePlateBlock.FORMED, inRing), 2);
                }
            }
        }
    }

    /** Whether a Core other than {@code core} has a stored tier whose rings cover {@code plate}. */
    private static boolean formedByOtherCore(ServerLevel level, BlockPos plate, BlockPos core) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -MAX_TIER; x <= MAX_TIER; x++) {
            for (int z = -MAX_TIER; z <= MAX_TIER; z++) {
                int r = Math.max(Math.abs(x), Math.abs(z));
                if (r == 0) continue;
                pos.set(plate.getX() + x, plate.getY(), plate.getZ() + z);
                if (pos.equals(core)) continue;
                BlockState other = level.getBlockState(pos);
                if (other.is(ModRegistries.MEDITATION_CORE.get()) && r <= other.getValue(MeditationCoreBlock.TIER)) return true;
            }
        }
        return false;
    }

    /** The circle tier training at this position gets — 0 if no formed circle covers it. */
    public static int tierAt(Level level, BlockPos feet) {
        int best = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Cores are looked for one block below the feet, on the plate layer.
        int floorY = feet.getY() - 1; // the plate layer a player stands on
        for (int x = -MAX_TIER; x <= MAX_TIER; x++) {
            for (int z = -MAX_TIER; z <= MAX_TIER; z++) {
                // Only read the rings around actual Cores.
                pos.set(feet.getX() + x, floorY, feet.getZ() + z);
                if (!level.getBlockState(pos).is(ModRegistries.MEDITATION_CORE.get())) continue;
                // Reads the rings live rather than the Core's stored TIER.
                int tier = tierOfCore(level, pos);
                // The player must stand within the Core's formed radius. Where circles overlap,
                // the highest tier wins.
                if (tier > 0 && Math.max(Math.abs(x), Math.abs(z)) <= tier) best = Math.max(best, tier);
            }
        }
        return best;
    }
}
