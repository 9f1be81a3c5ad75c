package com.solsaren.spell;

import com.solsaren.SolsaRen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The ledger that lets the world be put back together again.
 *
 * <p>Every block changed through {@link #set} or {@link #remove}, and every block an explosion is
 * about to destroy, is recorded here with what it replaced. A rewind reverses the recorded changes
 * near a point over a few ticks, and afterwards takes back from the ground as many drops as it put
 * blocks back.</p>
 *
 * <p>Blocks can also be lent for a while with {@link #lend}; they are given back when their time
 * runs out, or when the server stops.</p>
 */
public final class TerrainJournal {

    /** One recorded change. */
    private record Entry(ResourceKey<Level> dimension, BlockPos pos, BlockState before, BlockState after, long tick) {
    }

    /** The whole ledger-entry cap, so a long fight cannot grow it without bound. */
    public static final int CAPACITY = 150_000;

    /** How old an entry may be, in ticks, before it is forgotten (ten minutes). */
    public static final long MAX_AGE = 12_000L;

    /** Blocks per tick the rewind is spread by, so it reads as falling over seconds. */
    static final int REWIND_PER_TICK = 400;

    /**
     * Oldest change at the head, newest at the tail, because entries are only ever appended. The
     * age trim in record and the early stop in rewind both rely on that order.
     */
    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();

    private TerrainJournal() {
    }

    // -------------------------------------------------------------------------
    // Recording.
    // -------------------------------------------------------------------------

    /**
     * Writes {@code state} at {@code pos} and records what was there.
     *
     * <p>Blocks with a block entity and cells outside the build height are left alone.</p>
     */
    public static boolean set(ServerLevel level, BlockPos pos, BlockState state) {
        // Block states compared by identity. Nothing is written or recorded when the state is
        // already there, when the cell holds a block entity, or when the cell is outside the build
        // height.
        final BlockState before = level.getBlockState(pos);
        if (before == state || before.hasBlockEntity() || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        // A write the level refuses changed nothing, so there is nothing to record.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return false;
        }
        // Records the state read back after the write, which is what actually stands there, rather
        // than the state that was asked for.
        record(level, pos, before, level.getBlockState(pos));
        return true;
    }

    /** Removes the block at {@code pos}, remembering it. */
    public static boolean remove(ServerLevel level, BlockPos pos) {
        // Leaves the block form of the cell's fluid, so a waterlogged block turns into water and a
        // dry one into air.
        return set(level, pos, level.getBlockState(pos).getFluidState().createLegacyBlock());
    }

    /**
     * Places {@code state} for {@code ticks}, then takes it back and returns the original.
     *
     * <p>Lending again over a block that is still lent keeps the original of the first loan, so
     * the cell returns to what was really there and not to the earlier lent block.</p>
     */
    public static boolean lend(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
        // Read before set overwrites the cell. If a loan is already open here, its original wins
        // over what is currently standing.
        final BlockState before = level.getBlockState(pos);
        final Lent existing = lentAt(level, pos);
        final BlockState original = existing != null ? existing.before() : before;
        // If set refuses (same state, block entity, outside the build height), no loan is opened.
        if (!set(level, pos, state)) {
            return false;
        }
        // Copied because the caller's position may be mutable, and it is used as a map key and
        // kept in the loan.
        final BlockPos fixed = pos.immutable();
        final Lent lent = new Lent(level.dimension(), fixed, state, original);
        // Replaces any earlier loan on this cell in this dimension. The earlier loan's scheduled
        // repay then finds a different instance and does nothing.
        LENT.computeIfAbsent(fixed, p -> new HashMap<>()).put(level.dimension(), lent);
        // A zero or negative duration still waits one tick.
        DelayedTasks.later(Math.max(1, ticks), () -> repay(level, lent));
        return true;
    }

    /**
     * A block placed temporarily, waiting to be taken back.
     *
     * <p>Keyed by the exact cell and by dimension, so casting in the Nether can never put a block
     * back in another dimension. Loans still open when the server stops are given back then.</p>
     */
    private record Lent(ResourceKey<Level> dimension, BlockPos pos, BlockState lent, BlockState before) {
    }

    /** Every temporary block the mod put down, by cell and dimension. */
    private static final Map<BlockPos, Map<ResourceKey<Level>, Lent>> LENT = new HashMap<>();

    /** The block in {@code level} at {@code pos} that this mod put there, if there is one. */
    private static Lent lentAt(ServerLevel level, BlockPos pos) {
        final Map<ResourceKey<Level>, Lent> here = LENT.get(pos);
        return here == null ? null : here.get(level.dimension());
    }

    private static void repay(ServerLevel level, Lent lent) {
        final Map<ResourceKey<Level>, Lent> here = LENT.get(lent.pos);
        // Identity check: only the loan still registered here repays. A loan that was superseded,
        // or cleared, returns without touching the world.
        if (here == null || here.get(lent.dimension) != lent) {
            return;
        }
        here.remove(lent.dimension);
        // The empty inner map is dropped so LENT never holds cells with no loans.
        if (here.isEmpty()) {
            LENT.remove(lent.pos);
        }
        // Compared by block, not by state, so a lent block whose properties changed still counts
        // as ours.
        final BlockState present = level.getBlockState(lent.pos);
        // Only put the original back over our own block or air: a player who replaced the bridge keeps it.
        if (present.getBlock() == lent.lent.getBlock() || present.isAir()) {
            level.setBlock(lent.pos, lent.before, Block.UPDATE_ALL);
            level.sendParticles(ParticleTypes.POOF, lent.pos.getX() + 0.5, lent.pos.getY() + 0.5,
                    lent.pos.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.01);
        }
    }

    /** The number of cells the mod is currently lending out. */
    public static int loans() {
        int count = 0;
        // One cell can be lent in several dimensions at once and is counted once for each.
        for (Map<ResourceKey<Level>, Lent> here : LENT.values()) {
            count += here.size();
        }
        return count;
    }

    /** The number of lend-outs in {@code level} whose cell centre lies inside {@code area}. */
    public static int loansIn(net.minecraft.world.level.Level level, AABB area) {
        int count = 0;
        for (Map.Entry<BlockPos, Map<ResourceKey<Level>, Lent>> e : LENT.entrySet()) {
            // The test is done against the cell centre, so a box that only clips a block's edge
            // does not count it.
            if (e.getValue().containsKey(level.dimension())
                    && area.contains(e.getKey().getX() + 0.5, e.getKey().getY() + 0.5,
                    e.getKey().getZ() + 0.5)) {
                count++;
            }
        }
        return count;
    }

    /** Notes that the block in {@code level} at {@code pos} went from {@code before} to {@code after}. */
    public static void record(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (before == after || before.hasBlockEntity() || after.hasBlockEntity()) {
            return; // nothing to restore, or a chest we must not pretend to rebuild
        }
        final long now = level.getGameTime();
        ENTRIES.addLast(new Entry(level.dimension(), pos.immutable(), before, after, now));
        // Reads as size over CAPACITY, or (non-empty and head too old). At tick 20_000, entries
        // from before tick 8_000 are dropped. Ageing only happens here, so stale entries can stay
        // until the next record.
        while (ENTRIES.size() > CAPACITY || !ENTRIES.isEmpty()
                && now - ENTRIES.peekFirst().tick() > MAX_AGE) {
            ENTRIES.removeFirst();
        }
    }

    /** The number of changes currently on record. */
    public static int size() {
        return ENTRIES.size();
    }

    /** Empties the journal and forgets every loan. */
    public static void clear() {
        ENTRIES.clear();
        LENT.clear();
    }

    // -------------------------------------------------------------------------
    // Recording things we did not do ourselves.
    // -------------------------------------------------------------------------

    /**
     * Records what an explosion will destroy, before it destroys it, so a rewind can give back
     * ground it did not break itself.
     */
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Explosions on the client side are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (BlockPos pos : event.getAffectedBlocks()) {
            final BlockState before = level.getBlockState(pos);
            // Air has nothing to give back. Block entities are skipped just as record skips them.
            if (before.isAir() || before.hasBlockEntity()) {
                continue;
            }
            // The blocks are still standing, so each is recorded as going to the fluid (or air)
            // it will leave behind.
            record(level, pos, before, before.getFluidState().createLegacyBlock());
        }
    }

    // -------------------------------------------------------------------------
    // Spending the journal.
    // -------------------------------------------------------------------------

    /**
     * Restores the changes within {@code radius} of {@code center} made in the last
     * {@code seconds}.
     *
     * <p>The work is spread across ticks so undoing a battle cannot cause a lag spike in the
     * middle of combat.</p>
     *
     * @return how many changes were picked for restoring
     */
    public static int rewind(ServerLevel level, Vec3 center, double radius, double seconds) {
        final long now = level.getGameTime();
        // The window is seconds times 20 ticks, at least one second and at most MAX_AGE. So 5 s
        // gives 100 ticks, 0.2 s gives 20, and 1000 s gives 12_000.
        final long window = (long) Math.min(MAX_AGE, Math.max(20.0, seconds * 20.0));
        // Squared, to compare against distanceToSqr without a square root.
        final double reachSq = radius * radius;

        List<Entry> picked = new ArrayList<>();
        for (Iterator<Entry> it = ENTRIES.descendingIterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (now - entry.tick() > window) {
                break; // the deque is in tick order, so everything older is older still
            }
            if (entry.dimension() == level.dimension() && entry.pos().getCenter().distanceToSqr(center) <= reachSq) {
                picked.add(entry);
            }
        }
        if (picked.isEmpty()) {
            return 0;
        }

        // Farthest from the caster first, so the work visibly draws closer to them; at equal
        // distance the newer change stays first.
        List<Entry> work = new ArrayList<>(picked); // descendingIterator ran newest -> oldest

        // List.sort is stable, so the negated key sorts farthest first while ties keep the
        // newest-first order of picked.
        work.sort(Comparator.comparingDouble(e -> -e.pos().getCenter().distanceToSqr(center)));
        // Identity-based, so exactly the picked instances leave the journal. They leave now,
        // before they are restored, so a second rewind cannot pick them again.
        Set<Entry> taken = Collections.newSetFromMap(new IdentityHashMap<>());
        taken.addAll(picked);
        ENTRIES.removeIf(taken::contains);

        final int total = work.size();
        // A few ticks more for every REWIND_PER_TICK blocks, but never more than 24 batches.
        final int batches = Math.max(1, Math.min(24, (total + REWIND_PER_TICK - 1) / REWIND_PER_TICK + 8));
        final int perBatch = (total + batches - 1) / batches;
        // Every block put back is counted by item, and that many drops are taken from the ground
        // a few ticks later.
        Map<Item, Integer> owed = new HashMap<>();
        for (int b = 0; b < batches; b++) {
            // Both ends are clamped to total. Once the start reaches total the slice is empty and
            // the remaining batches are skipped.
            final List<Entry> batch = work.subList(Math.min(total, b * perBatch), Math.min(total, (b + 1) * perBatch));
            if (batch.isEmpty()) {
                break;
            }
            // subList is a view of work, and restore sorts its list, so each task gets its own
            // copy.
            final List<Entry> copy = new ArrayList<>(batch);
            // The first batch starts next tick; the last runs at tick delay batches, two before
            // takeBack.
            DelayedTasks.later(b + 1, () -> restore(level, copy, owed));
        }
        // Let the items land first, then take back what the rebuild needed.
        DelayedTasks.later(batches + 2, () -> takeBack(level, center, radius, owed));
        return total;
    }

    /**
     * Takes from the ground the drops of the blocks the rewind put back.
     *
     * <p>Only what is actually lying on the ground near the rewind can be taken: if the stone is
     * in a chest or has been used up, it is not, and the player simply keeps it - which is the
     * right way to be wrong, never to take from them.</p>
     */
    private static void takeBack(ServerLevel level, Vec3 center, double radius, Map<Item, Integer> owed) {
        if (owed.isEmpty()) {
            return;
        }
        // A cube reaching four blocks past the radius on every side, so drops that rolled or were
        // thrown a little way are still found.
        final AABB box = new AABB(center, center).inflate(radius + 4.0);
        for (net.minecraft.world.entity.item.ItemEntity drop
                : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
            ItemStack stack = drop.getItem();
            final Item item = stack.getItem();
            final Integer need = owed.get(item);
            // A need of zero means that item has already been fully repaid.
            if (need == null || need <= 0) {
                continue;
            }
            // Partial takes shrink the stack. With 5 stone owed and a stack of 3, all 3 are taken,
            // 2 stay owed, and the empty drop is discarded.
            final int taken = Math.min(need, stack.getCount());
            stack.shrink(taken);
            owed.put(item, need - taken);
            if (stack.isEmpty()) {
                drop.discard();
            }
        }
    }

    /** Puts this group of changes back, one at a time and with a little light. */
    private static void restore(ServerLevel level, List<Entry> batch, Map<Item, Integer> owed) {
        // Counts blocks actually put back; particles go on the 1st, 7th, 13th and so on.
        int shown = 0;
        // Newest first inside the batch, so the oldest change of a block is undone last and its
        // earlier state is the one that stays.
        batch.sort(Comparator.comparingLong(Entry::tick).reversed());
        for (Entry entry : batch) {
            final BlockPos pos = entry.pos();
            final BlockState now = level.getBlockState(pos);
            // If something has been built or broken there since (and so no longer matches what we
            // left), the ground has a newer story than ours and we leave it alone.
            final boolean unchanged = now.getBlock() == entry.after().getBlock()
                    || now.isAir() || now.canBeReplaced() || now.getBlock() == net.minecraft.world.level.block.Blocks.FIRE;
            // A block entity standing there now is never overwritten, and a cell already at its
            // earlier state is not counted again.
            if (!unchanged || now.hasBlockEntity() || now == entry.before()) {
                continue;
            }
            level.setBlock(pos, entry.before(), Block.UPDATE_ALL);
            if (!entry.before().isAir()) {
                // One item owed per non-air block put back, keyed by the block's item.
                owed.merge(entry.before().getBlock().asItem(), 1, Integer::sum);
            }
            if (shown++ % 6 == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.getX() + 0.5,
                        pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.05);
            }
        }
        if (shown > 0) {
            // The sound plays at the newest entry of the batch, whether or not that particular one
            // was restored.
            final BlockPos anchor = batch.get(0).pos();
            SpellSounds.play(level, anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5,
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 0.6F);
        }
    }

    // -------------------------------------------------------------------------
    // Giving back the temporary.
    // -------------------------------------------------------------------------

    /**
     * Takes back every block the mod is still lending when the server stops, putting what was
     * there before back. A block placed by a player over a lent one is left alone.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Copy first; the map is emptied only once the loans have been given back.
        List<Lent> open = new ArrayList<>();
        for (Map<ResourceKey<Level>, Lent> here : LENT.values()) {
            open.addAll(here.values());
        }
        for (Lent lent : open) {
            final ServerLevel home = server.getLevel(lent.dimension);
            // Loans in a dimension that is not loaded are not given back, and clear() then forgets
            // them.
            if (home == null) {
                continue;
            }
            // A permanent block a player put there while it was lent is theirs now. The mod does
            // not take back something it does not still own.
            try {
                final BlockState present = home.getBlockState(lent.pos);
                // Unlike repay, air does not count here: only the lent block itself is replaced.
                if (present.getBlock() == lent.lent.getBlock()) {
                    // No neighbour updates on the way out.
                    home.setBlock(lent.pos, lent.before, Block.UPDATE_CLIENTS);
                }
            } catch (RuntimeException e) {
                // One failed cell is logged, and the remaining loans are still given back.
                com.solsaren.SolsaRen.LOGGER.warn("Could not give back a lent block at {}.", lent.pos, e);
            }
        }
        // Empties the journal as well as the loans.
        clear();
    }
}
