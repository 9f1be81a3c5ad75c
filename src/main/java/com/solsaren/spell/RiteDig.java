/*
 * Implements eight block- and item-handling spells as static methods that each take a Rites.Cast
 * and return a failure key such as "no_target", or null once their work has been scheduled. Most
 * of them scan the world up front, build an ordered list of positions, and split it into batches
 * passed to DelayedTasks.later with rising delays, so the effect spreads visibly. Block breaking
 * goes through one Miner per cast. The Miner re-checks each block when its task runs, posts a
 * break event, draws from the cast's dig budget and gives drops and experience straight to the
 * caster. Sapling, crop and ground placements go through TerrainJournal.set.
 */
package com.solsaren.spell;

import com.solsaren.config.ManaConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Spells that dig, peel, smelt and place blocks: Earthbreaker, Tunnel Bore, Vein Reaver, Lumberjack, Harvest, Magnet, Forge's Touch, Terraformer. */
final class RiteDig {
    /**
     * Holds only static spell entry points and helpers, so it is never instantiated.
     */
    private RiteDig() {}

    /** Logs felled per tick by Lumberjack. */
    private static final int BLOCKS_PER_TICK = 6;

    /** The gate every block break passes through: air, block entities, liquids, the configured hardness cap and interaction rights. */
    static final class Miner {
        private final com.solsaren.spell.Rites.Cast cast;
        private final ItemStack tool;
        /**
         * When false, the block is removed and yields no items.
         */
        private final boolean drops;
        private final boolean xp;
        /**
         * Read from the server config once, when the Miner is built, so every block in one cast is
         * judged against the same cap.
         */
        private final float hardnessCap;
        /**
         * Counts successful breaks only; Tunnel Bore compares it before and after a slice to tell
         * whether that slice broke anything.
         */
        int broken;

        Miner(com.solsaren.spell.Rites.Cast cast, ItemStack tool, boolean drops, boolean xp) {
            this.cast = cast;
            this.tool = tool;
            this.drops = drops;
            this.xp = xp;
            this.hardnessCap = ManaConfig.SERVER.spellDestructionHardness.get().floatValue();
        }

        /**
         * Pure check with no side effects. The spells use it while scanning, and mine() repeats it
         * later because the block may have changed between scan and task.
         */
        boolean canMine(BlockPos pos) {
            var state = cast.level().getBlockState(pos);
            if (state.isAir() || state.hasBlockEntity() || state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) {
                return false;
            }
            // A negative destroy speed marks an unbreakable block, so the first test rejects those
            // as well as anything harder than the cap.
            var hardness = state.getDestroySpeed(cast.level(), pos);
            return hardness >= 0 && hardness <= hardnessCap && cast.level().mayInteract(cast.caster(), pos);
        }

        /** Mines at most one block of the caster's remaining budget and reports whether it actually broke. */
        boolean mine(BlockPos pos) {
            var level = cast.level();
            var caster = cast.caster();
            // Re-checking here lets a queued position that became air or unbreakable since the
            // scan fail quietly, without spending budget.
            if (!canMine(pos)) {
                return false;
            }
            var state = level.getBlockState(pos);
            var event = new BlockEvent.BreakEvent(level, pos, state, caster);
            // The event is posted before the budget is charged, so a cancelled break costs
            // nothing. takeDig returning false also stops the break, which leaves the block in
            // place.
            if (NeoForge.EVENT_BUS.post(event).isCanceled() || !cast.budget().takeDig()) {
                return false;
            }
            // Drops are computed from the state captured before removal; the block-entity argument
            // is null because canMine already rejects blocks that have one.
            var loot = drops
                ? net.minecraft.world.level.block.Block.getDrops(state, level, pos, null, caster, tool)
                : List.<ItemStack>of();
            var exp = xp ? state.getExpDrop(level, pos, null, caster, tool) : 0;
            // Removal goes through TerrainJournal rather than the level directly; the items above
            // are handed to the caster instead of being spawned in the world.
            TerrainJournal.remove(level, pos);
            for (var stack : loot) {
                Rites.give(caster, stack);
            }
            if (exp > 0) {
                caster.giveExperiencePoints(exp);
            }
            broken++;
            level.sendParticles(ElementFx.chipOf(state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.1);
            SpellSounds.play(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                state.getSoundType(level, pos, caster).getBreakSound(), SoundSource.BLOCKS, 0.7f, 0.9f);
            return true;
        }
    }

    /** A netherite tool of the right kind carrying the mode's enchantment. */
    static ItemStack tool(ServerLevel level, boolean axe, boolean silk, int fortune) {
        var stack = new ItemStack(axe ? Items.NETHERITE_AXE : Items.NETHERITE_PICKAXE);
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Silk Touch takes precedence, so a silk tool never also carries Fortune; a fortune of
        // zero yields a plain tool.
        if (silk) {
            stack.enchant(enchantments.getOrThrow(Enchantments.SILK_TOUCH), 1);
        } else if (fortune > 0) {
            stack.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), fortune);
        }
        return stack;
    }

    /**
     * Power is rounded, raised by one and kept within 2 to 8: power 1.0 gives 2, power 3.4 gives
     * 4, and power 10 gives 8.
     */
    private static int fortune(com.solsaren.spell.Rites.Cast cast) {
        return Mth.clamp((int) Math.round(cast.stats().power()) + 1, 2, 8);
    }

    /**
     * Draws a portal-particle stream from a broken block to one block above the caster's feet, so
     * the loot seems to fly to them.
     */
    private static void pull(ServerLevel level, Vec3 from, net.minecraft.server.level.ServerPlayer caster) {
        ElementFx.stream(level, ParticleTypes.PORTAL, from, caster.position().add(0, 1.0, 0), 2);
    }

    /* =========================  Earthbreaker - shatter the earth around the struck block  ========================= */

    static String earthbreaker(com.solsaren.spell.Rites.Cast cast) {
        // Returns a failure key before anything is changed, or null once the mining batches are
        // queued; all blocks are mined later by the scheduled tasks.
        var level = cast.level();
        var caster = cast.caster();
        var hit = com.solsaren.spell.Rites.lookBlock(cast, cast.stats().range());
        if (hit == null) {
            return "no_target";
        }
        // "silk" mines with drops but no experience, "shatter" removes blocks with neither,
        // "fortune" mines with a Fortune tool, and any other choice mines plainly with both.
        var mode = cast.choiceId();
        boolean silk = "silk".equals(mode);
        boolean shatter = "shatter".equals(mode);
        var pick = tool(level, false, silk, "fortune".equals(mode) ? fortune(cast) : 0);
        var miner = new Miner(cast, pick, !shatter, !shatter && !silk);
        var middle = hit.getBlockPos();
        // The struck block must itself be breakable; otherwise nothing at all happens and the cast
        // reports "blocked".
        if (!miner.canMine(middle)) {
            return "blocked";
        }

        // The radius is at least 1, and reach rounds it up to a whole number of blocks for the
        // cube that is scanned.
        double radius = Math.max(1.0, cast.stats().radius());
        int reach = (int) Math.ceil(radius);
        var flat = new ArrayList<BlockPos>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    var pos = middle.offset(dx, dy, dz);
                    // The extra 0.25 rounds the sphere outward. With radius 1 it admits offsets
                    // whose squares sum to at most 1.25: the centre and its six face neighbours,
                    // seven blocks in all.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius + 0.25 && !underFeet(caster, pos) && miner.canMine(pos)) {
                        flat.add(pos);
                    }
                }
            }
        }
        // Sorting by distance from the struck block makes the batches below eat outward from the
        // centre.
        flat.sort(Comparator.comparingDouble(pos -> pos.distSqr(middle)));

        var ground = Vec3.atCenterOf(middle);
        var style = cast.style();
        var eye = caster.getEyePosition();
        // The beam starts just ahead of and slightly below the eye, roughly where the casting hand
        // would be.
        var muzzle = eye.add(cast.look().scale(0.9)).add(0, -0.3, 0);
        SpellFx.beam(level, style, SpellEffects.pastCircle(eye, muzzle, cast.look(), ground), ground, 0.16f * style.scale(), 8, 0);
        SpellFx.blast(level, style, ground, radius + 0.6, 10, 0);
        ElementFx.impact(level, Element.EARTH, ground, radius, cast.stats().tier());
        SpellSounds.play(level, ground.x, ground.y, ground.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS, 0.8f, 1.6f);

        // Twelve blocks per task at delays 1, 2, 3 and so on: 30 blocks become batches of 12, 12
        // and 6 at delays 1 to 3. Each batch is copied out of the list so that the lambda holds
        // its own slice.
        int step = 12;
        for (int i = 0, tick = 1; i < flat.size(); i += step, tick++) {
            var batch = new ArrayList<>(flat.subList(i, Math.min(flat.size(), i + step)));
            DelayedTasks.later(tick, () -> {
                for (var pos : batch) {
                    if (miner.mine(pos)) {
                        pull(level, Vec3.atCenterOf(pos), caster);
                    }
                }
            });
        }
        return null;
    }

    /** Blocks directly under the caster's feet are kept. */
    private static boolean underFeet(net.minecraft.server.level.ServerPlayer caster, BlockPos pos) {
        // The block centre must lie within one block of the caster's position on both X and Z, so
        // up to a two-by-two set of columns below them is spared. A caster at x 10.3 spares column
        // 9 (centre 9.5, 0.8 away) but not column 11 (1.2 away).
        return pos.getY() < caster.getBlockY()
            && Math.abs(pos.getX() + 0.5 - caster.getX()) < 1.0
            && Math.abs(pos.getZ() + 0.5 - caster.getZ()) < 1.0;
    }

    /* =========================  Tunnel Bore - advance a visibly sinking shaft  ========================= */

    static String tunnelBore(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        // The look vector is snapped to the nearest of the six axis directions, so the shaft
        // always runs straight along one axis.
        var dir = Direction.getNearest(cast.look().x, cast.look().y, cast.look().z);
        boolean wide = "wide".equals(cast.choiceId());
        // half is the number of extra columns on each side: 0 for the narrow bore, and at least 1
        // for "wide".
        int half = wide ? Math.max(1, (int) Math.round(cast.stats().radius())) : 0;
        // The shaft is 4 to 64 slices long, one slice per scheduled task.
        int length = Mth.clamp((int) Math.round(cast.stats().range()), 4, 64);
        var miner = new Miner(cast, tool(level, false, false, 0), true, true);

        // Slices are counted from the caster's feet block, so slice 1 is the block directly ahead
        // of or below them.
        var start = caster.blockPosition();
        // Two axes spanning the face the shaft points through.
        var up = dir.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
        // For a vertical shaft, north and east span a horizontal face; for a horizontal one, up
        // and the clockwise side span the upright face.
        var right = dir.getAxis() == Direction.Axis.Y ? Direction.EAST : dir.getClockWise();
        // A narrow horizontal bore is one column wide and two rows high, from foot level to head
        // level; a wide one is 2h+1 square, starting at the floor. A vertical bore is a
        // (2h+1)-square centred on the shaft, a single block when narrow.
        int rows = dir.getAxis() == Direction.Axis.Y ? half * 2 + 1 : (wide ? half * 2 + 1 : 2);
        int yStart = dir.getAxis() == Direction.Axis.Y ? -half : 0;
        var mouth = Vec3.atCenterOf(start.relative(dir, 1));

        // Reports "nothing_found" only when the first block ahead is air and every block along the
        // full length is air too.
        if (!miner.canMine(start.relative(dir, 1)) && level.getBlockState(start.relative(dir, 1)).isAir()
            && !tunnelAhead(level, start, dir, length)) {
            return "nothing_found";
        }
        SpellSounds.play(level, mouth.x, mouth.y, mouth.z, SoundEvents.PISTON_EXTEND,
            SoundSource.PLAYERS, 1.0f, 0.6f);

        // A one-element array so that the scheduled lambdas can share and set one flag; once any
        // slice sets it, every later slice returns at once.
        final boolean[] stopped = {false};
        for (int slice = 1; slice <= length; slice++) {
            int depth = slice;
            // Slice n runs at delay n, so the shaft grows one slice per step and stops when the
            // caster leaves or dies.
            DelayedTasks.later(slice, () -> {
                if (stopped[0] || caster.isRemoved() || !caster.isAlive()) {
                    return;
                }
                var center = start.relative(dir, depth);
                var cells = new ArrayList<BlockPos>();
                for (int row = yStart; row < yStart + rows; row++) {
                    for (int col = -half; col <= half; col++) {
                        cells.add(center.relative(up, row).relative(right, col));
                    }
                }
                // Stop the bore at liquid in or beside the shaft.
                for (var cell : cells) {
                    // One liquid anywhere in or around the slice stops the whole bore before that
                    // slice is touched.
                    if (liquidNear(level, cell, dir)) {
                        stopped[0] = true;
                        caster.displayClientMessage(Component.translatable("mana_awakened.rite.tunnel_stopped")
                            .withStyle(ChatFormatting.GRAY), true);
                        return;
                    }
                }
                // Snapshot of the break count so that the sound below plays only for slices where
                // at least one block really broke.
                int before = miner.broken;
                boolean found = false;
                for (var cell : cells) {
                    var state = level.getBlockState(cell);
                    if (!state.isAir()) {
                        found = true;
                        // Any non-air block in the slice that cannot be mined stops the bore after
                        // this slice; this includes hard blocks, block entities, cancelled events
                        // and an empty budget.
                        if (!miner.mine(cell)) {
                            stopped[0] = true;
                        }
                    }
                }
                var core = Vec3.atCenterOf(center);
                ElementFx.swirl(level, ParticleTypes.CRIT, core.add(0, -0.5, 0), 0.8 + half, 1.0 + half, 10, 0.3);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 4,
                    0.4 + half * 0.5, 0.4 + half * 0.5, 0.4 + half * 0.5, 0.2);
                // The heavier sound and dust plume fire at most on every third slice.
                if (found && miner.broken > before && depth % 3 == 0) {
                    SpellSounds.play(level, core.x, core.y, core.z, SoundEvents.DEEPSLATE_BRICKS_BREAK,
                        SoundSource.PLAYERS, 0.8f, 0.7f);
                    level.sendParticles(ParticleTypes.DUST_PLUME, core.x, core.y, core.z, 6, 0.4, 0.4, 0.4, 0.05);
                }
            });
        }
        return null;
    }

    private static boolean tunnelAhead(ServerLevel level, BlockPos start, Direction dir, int length) {
        // True as soon as any of the next length blocks along dir is not air.
        for (int i = 1; i <= length; i++) {
            if (!level.getBlockState(start.relative(dir, i)).isAir()) {
                return true;
            }
        }
        return false;
    }

    /** Liquid in the way, or anywhere bordering the shaft we would otherwise open up into. */
    private static boolean liquidNear(ServerLevel level, BlockPos cell, Direction dir) {
        // Checks the cell and the cell one step further along the shaft.
        if (!level.getFluidState(cell).isEmpty() || !level.getFluidState(cell.relative(dir)).isEmpty()) {
            return true;
        }
        // The four sides across the shaft are checked; the backward side needs no check, and the
        // forward one was covered above.
        for (var side : Direction.values()) {
            if (side == dir || side == dir.getOpposite()) {
                continue;
            }
            if (!level.getFluidState(cell.relative(side)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /* =========================  Vein Reaver - follow a vein through the rock  ========================= */

    private static final String[] KINDS = {"coal", "copper", "iron", "gold", "redstone", "lapis", "diamond", "emerald", "quartz", "debris"};

    /**
     * Ores collapse to a kind name from KINDS, so different blocks of the same ore kind count as
     * one vein when RiteSense.isOre groups them. Any other block falls back to its registry id, so
     * a non-ore target spreads only through that exact block.
     */
    private static String veinOf(BlockState state) {
        for (var kind : KINDS) {
            if (RiteSense.isOre(state, kind)) {
                return kind;
            }
        }
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    static String veinReaver(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        var hit = com.solsaren.spell.Rites.lookBlock(cast, cast.stats().range());
        if (hit == null) {
            return "no_target";
        }
        var mode = cast.choiceId();
        boolean silk = "silk".equals(mode);
        // Silk mode gives drops without experience; the other modes give both.
        var miner = new Miner(cast, tool(level, false, silk, "fortune".equals(mode) ? fortune(cast) : 0), true, !silk);
        var origin = hit.getBlockPos();
        if (!miner.canMine(origin)) {
            return "blocked";
        }
        var vein = veinOf(level.getBlockState(origin));
        // The cap is 18 per unit of power, kept within 12 to 400: power 1 allows 18 blocks and
        // power 0.5 is raised to 12.
        int limit = Mth.clamp((int) Math.round(18 * cast.stats().power()), 12, 400);

        // Walk the connected mass: 26-neighbour so a vein that touches itself diagonally is one body.
        var order = new ArrayList<BlockPos>();
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        queue.add(origin);
        seen.add(origin);
        // Breadth-first search from the struck block, stopping once limit blocks are collected,
        // even if the queue still holds more.
        while (!queue.isEmpty() && order.size() < limit) {
            var pos = queue.poll();
            order.add(pos);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        var next = pos.offset(dx, dy, dz);
                        // seen is updated before any other test, so a neighbour rejected once is
                        // never examined again from another side.
                        if (!seen.add(next) || level.getBlockState(next).isAir()) {
                            continue;
                        }
                        // A neighbour joins only if it has the same vein key and is mineable now;
                        // all mining itself happens later in the batches.
                        if (!vein.equals(veinOf(level.getBlockState(next))) || !miner.canMine(next)) {
                            continue;
                        }
                        queue.add(next);
                    }
                }
            }
        }

        var centre = Vec3.atCenterOf(origin);
        var style = cast.style();
        var eye = caster.getEyePosition();
        SpellFx.beam(level, style, eye.add(cast.look().scale(0.8)).add(0, -0.3, 0), centre, 0.1f, 8, 16);
        SpellSounds.play(level, centre.x, centre.y, centre.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS, 1.0f, 0.7f);

        // Three blocks per task. The chime pitch rises by 0.05 per batch and reaches its ceiling
        // of 2.0 at batch 26.
        int step = 3;
        for (int i = 0, tick = 1; i < order.size(); i += step, tick++) {
            var batch = new ArrayList<>(order.subList(i, Math.min(order.size(), i + step)));
            int batchTick = tick;
            DelayedTasks.later(tick, () -> {
                for (var pos : batch) {
                    var at = Vec3.atCenterOf(pos);
                    if (!miner.mine(pos)) {
                        continue;
                    }
                    pull(level, at, caster);
                    level.sendParticles(ParticleTypes.GLOW, at.x, at.y, at.z, 3, 0.3, 0.3, 0.3, 0);
                }
                SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, Math.min(2.0f, 0.7f + 0.05f * batchTick));
            });
        }
        // Reports the number of blocks queued, not the number that actually broke.
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.vein", order.size())
            .withStyle(ChatFormatting.AQUA), true);
        return null;
    }

    /* =========================  Lumberjack - fell the whole tree at once  ========================= */

    static String lumberjack(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        var hit = com.solsaren.spell.Rites.lookBlock(cast, cast.stats().range());
        // The struck block must carry the logs tag; otherwise the cast ends with "no_tree" before
        // any search.
        if (hit == null || !level.getBlockState(hit.getBlockPos()).is(net.minecraft.tags.BlockTags.LOGS)) {
            return "no_tree";
        }
        // The axe mines with drops but no experience.
        var miner = new Miner(cast, tool(level, true, false, 0), true, false);
        var origin = hit.getBlockPos();
        // 80 logs per unit of power, kept within 40 to 512.
        int limit = Mth.clamp((int) Math.round(80 * cast.stats().power()), 40, 512);

        // 26-connected so slanted acacias, forked oaks and root-bent logs stay one tree.
        var logs = new ArrayList<BlockPos>();
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        queue.add(origin);
        seen.add(origin);
        // Set when a non-persistent leaf touches any collected log; without one, the mass is not
        // treated as a tree.
        boolean leafy = false;
        while (!queue.isEmpty() && logs.size() < limit) {
            var pos = queue.poll();
            logs.add(pos);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        var next = pos.offset(dx, dy, dz);
                        // Every position examined is added to seen, leaves included, so each one
                        // is tested once per search.
                        if (!seen.add(next)) {
                            continue;
                        }
                        var state = level.getBlockState(next);
                        if (state.is(net.minecraft.tags.BlockTags.LOGS)) {
                            queue.add(next);
                        } else if (state.is(net.minecraft.tags.BlockTags.LEAVES) && state.hasProperty(LeavesBlock.PERSISTENT) && !state.getValue(LeavesBlock.PERSISTENT)) {
                            leafy = true;
                        }
                    }
                }
            }
        }
        // Log structures with no natural leaves touching them, such as log buildings, are refused
        // here before anything is broken.
        if (!leafy) {
            return "no_tree";
        }

        // Logs on the lowest layer are the roots where replanting puts saplings.
        int lowest = Integer.MAX_VALUE;
        for (var pos : logs) {
            lowest = Math.min(lowest, pos.getY());
        }
        // Block ids are recorded now because the root logs are gone by the time replanting runs.
        var roots = new HashMap<BlockPos, ResourceLocation>();
        for (var pos : logs) {
            if (pos.getY() == lowest) {
                roots.put(pos, BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
            }
        }
        // Highest logs first, so the tree is taken down from the top.
        logs.sort(Comparator.comparingInt(BlockPos::getY).reversed());

        var base = Vec3.atBottomCenterOf(origin);
        var style = cast.style();
        var eye = caster.getEyePosition();
        SpellFx.beam(level, style, eye.add(cast.look().scale(0.8)).add(0, -0.3, 0), Vec3.atCenterOf(origin), 0.1f, 8, 16);
        SpellSounds.play(level, base.x, base.y, base.z, SoundEvents.AXE_STRIP, SoundSource.PLAYERS, 1.0f, 0.7f);

        boolean replant = "replant".equals(cast.choiceId());
        int total = logs.size();
        // Batches of BLOCKS_PER_TICK at delays 1, 2, 3 and so on; 20 logs give batches of 6, 6, 6
        // and 2 at delays 1 to 4.
        for (int i = 0, step = BLOCKS_PER_TICK, tick = 1; i < total; i += step, tick++) {
            var batch = new ArrayList<>(logs.subList(i, Math.min(total, i + step)));
            // Marks the final batch, whose task also brings down the leaves and replants once its
            // own logs are mined.
            boolean last = i + step >= total;
            DelayedTasks.later(tick, () -> {
                for (var pos : batch) {
                    var at = Vec3.atCenterOf(pos);
                    if (!miner.mine(pos)) {
                        continue;
                    }
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0.3, 0.3, 0.3, 0);
                    level.sendParticles(ElementFx.chipOf(Blocks.OAK_LEAVES.defaultBlockState()),
                        at.x, at.y + 0.5, at.z, 4, 0.5, 0.5, 0.5, 0.15);
                }
                // By now the felled logs are air, so only logs left standing, for example through
                // an exhausted budget, act as anchors in shakeLeaves.
                if (last) {
                    shakeLeaves(level, logs);
                    if (replant) {
                        roots.forEach((root, log) -> replant(level, caster, root, log));
                    }
                }
            });
        }
        return null;
    }

    /** Upper bound on the leaves gathered into one crown. */
    private static final int CROWN_LIMIT = 6000;

    /**
     * Finds natural leaves around the felled logs, keeps those still supported by a standing log,
     * and drops the rest over three scheduled waves.
     */
    private static void shakeLeaves(ServerLevel level, List<BlockPos> felled) {
        // Natural leaves around the felled logs are the candidates; the cluster grows from them through touching leaves.
        var cluster = new HashSet<BlockPos>();
        var frontier = new ArrayDeque<BlockPos>();
        for (var log : felled) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dy = -2; dy <= 4; dy++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        var pos = log.offset(dx, dy, dz);
                        // Seeds come from a box spanning 4 blocks on X and Z and from 2 below to 4
                        // above each felled log; cluster.add skips duplicates from overlapping
                        // boxes.
                        if (isNaturalLeaf(level.getBlockState(pos)) && cluster.add(pos)) {
                            frontier.add(pos);
                        }
                    }
                }
            }
        }
        // Only these first-found leaves can fall; leaves added by the growth step below serve just
        // to link standing logs to them.
        var candidates = new HashSet<>(cluster);

        // Logs still standing next to the cluster are anchors; leaves within 6 steps of one are held up,
        // the other candidates fall.
        var distance = new HashMap<BlockPos, Integer>();
        var anchors = new ArrayDeque<BlockPos>();
        // Growth goes through the six face neighbours and adds no leaves once CROWN_LIMIT is
        // reached, while the leaves already queued are still searched for touching logs.
        while (!frontier.isEmpty()) {
            var pos = frontier.poll();
            for (var dir : Direction.values()) {
                var next = pos.relative(dir);
                var state = level.getBlockState(next);
                if (state.is(net.minecraft.tags.BlockTags.LOGS)) {
                    // A log beside the cluster gets distance 0 and becomes a start point of the
                    // support search, once per log.
                    if (distance.putIfAbsent(next, 0) == null) {
                        anchors.add(next);
                    }
                } else if (cluster.size() < CROWN_LIMIT && isNaturalLeaf(state) && cluster.add(next)) {
                    frontier.add(next);
                }
            }
        }
        // Breadth-first search through face-touching cluster leaves, giving each leaf its step
        // count from the nearest anchor log.
        while (!anchors.isEmpty()) {
            var pos = anchors.poll();
            int fromLog = distance.get(pos) + 1;
            // An anchor at distance d gives its neighbours d+1, and nothing spreads past 6: a leaf
            // 6 steps from a log is held, one 7 steps away is not.
            if (fromLog > 6) {
                continue;
            }
            for (var dir : Direction.values()) {
                var around = pos.relative(dir);
                // putIfAbsent keeps the first, and so the shortest, distance the search assigns.
                if (cluster.contains(around) && distance.putIfAbsent(around, fromLog) == null) {
                    anchors.add(around);
                }
            }
        }

        // Candidates left without a distance have no standing log within 6 steps and will fall.
        var falling = new ArrayList<BlockPos>();
        for (var pos : candidates) {
            if (!distance.containsKey(pos)) {
                falling.add(pos);
            }
        }
        // Top to bottom, then by X and Z, so the order is stable for the interleaved waves.
        falling.sort(Comparator.comparingInt(BlockPos::getY).reversed()
            .thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ));

        // Drop the leaves in three interleaved waves.
        for (int wave = 0; wave < 3; wave++) {
            int offset = wave;
            // Waves run at delays 3, 7 and 11. Wave k takes every third entry starting at k, so
            // entries 0, 3, 6 fall first, then 1, 4, 7, and so on.
            DelayedTasks.later(3 + wave * 4, () -> {
                for (int i = offset; i < falling.size(); i += 3) {
                    var pos = falling.get(i);
                    var state = level.getBlockState(pos);
                    // The state is read again when the wave runs, so a leaf already removed or
                    // changed is skipped.
                    if (!isNaturalLeaf(state)) {
                        continue;
                    }
                    // Leaves drop their items into the world here, unlike Miner, which hands drops
                    // to the caster.
                    net.minecraft.world.level.block.Block.dropResources(state, level, pos);
                    level.removeBlock(pos, false);
                    var at = Vec3.atCenterOf(pos);
                    level.sendParticles(ElementFx.chipOf(state), at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.05);
                }
            });
        }
    }

    /**
     * Natural means tagged as leaves and carrying a persistent property that is false.
     */
    private static boolean isNaturalLeaf(BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.LEAVES)
            && state.hasProperty(LeavesBlock.PERSISTENT)
            && !state.getValue(LeavesBlock.PERSISTENT);
    }

    private static void replant(ServerLevel level, net.minecraft.server.level.ServerPlayer caster, BlockPos root, ResourceLocation logId) {
        // oak_log -> oak_sapling, except the mangroves whose sapling is a propagule.
        var path = logId.getPath();
        // The sapling name is built from the part before "_log": "oak_log" gives "oak", and so
        // "oak_sapling".
        int cut = path.indexOf("_log");
        // The root spot must have been cleared and the caster must be allowed to act there; ids
        // without "_log" are skipped.
        if (cut < 0 || !level.getBlockState(root).isAir() || !level.mayInteract(caster, root)) {
            return;
        }
        var kind = path.substring(0, cut);
        // An id such as "stripped_oak_log" gives "stripped_oak_sapling"; when no block has the
        // built id, getOptional is empty and nothing is planted.
        var saplingId = ResourceLocation.fromNamespaceAndPath(logId.getNamespace(),
            kind + (kind.equals("mangrove") ? "_propagule" : "_sapling"));
        var sapling = BuiltInRegistries.BLOCK.getOptional(saplingId);
        if (sapling.isPresent()) {
            var planted = sapling.get().defaultBlockState();
            // The sapling must be able to survive on the ground below, and the particles play only
            // when TerrainJournal.set reports success.
            if (planted.canSurvive(level, root) && TerrainJournal.set(level, root, planted)) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, root.getX() + 0.5, root.getY() + 0.5, root.getZ() + 0.5, 8, 0.3, 0.4, 0.3, 0);
            }
        }
    }

    /* =========================  Harvest - reap ripe crops in a radius  ========================= */

    private static boolean ripe(BlockState state) {
        // Crops count as ripe at their maximum age, nether wart and sweet berries at age 3 or
        // more, and cocoa at age 2 or more.
        var block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (block instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (block instanceof SweetBerryBushBlock) {
            return state.getValue(SweetBerryBushBlock.AGE) >= 3;
        }
        if (block instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        // Melon and pumpkin blocks are always treated as ripe.
        return state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN);
    }

    /** Cane, cactus and bamboo are cut above their lowest block. */
    private static boolean cutAbove(BlockState state) {
        var block = state.getBlock();
        return block instanceof net.minecraft.world.level.block.SugarCaneBlock
            || block instanceof net.minecraft.world.level.block.CactusBlock
            || block instanceof net.minecraft.world.level.block.BambooStalkBlock;
    }

    /**
     * Gives the state to leave behind after reaping: crops, wart and cocoa reset to age 0, and
     * berry bushes to age 1 so the bush stays. null means the block is removed instead.
     */
    private static BlockState sown(BlockState state) {
        var block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.getStateForAge(0);
        }
        if (block instanceof NetherWartBlock) {
            return state.setValue(NetherWartBlock.AGE, 0);
        }
        if (block instanceof SweetBerryBushBlock) {
            return state.setValue(SweetBerryBushBlock.AGE, 1);
        }
        if (block instanceof CocoaBlock) {
            return state.setValue(CocoaBlock.AGE, 0);
        }
        return null;
    }

    static String harvest(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        // The radius is clamped to 3 through 16 blocks and used as a circle on X and Z around the
        // caster's feet block.
        double radius = Mth.clamp(cast.stats().radius(), 3.0, 16.0);
        int reach = (int) Math.ceil(radius);
        var middle = caster.blockPosition();
        var crops = new ArrayList<BlockPos>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                // Each column in the circle is scanned from 3 below to 3 above the feet level.
                for (int dy = -3; dy <= 3; dy++) {
                    var pos = middle.offset(dx, dy, dz);
                    var state = level.getBlockState(pos);
                    if (ripe(state)) {
                        crops.add(pos);
                    } else if (cutAbove(state) && level.getBlockState(pos.below()).getBlock() == state.getBlock()) {
                        crops.add(pos);
                    }
                }
            }
        }
        if (crops.isEmpty()) {
            return "no_crops";
        }
        // Reap in an outward ring so the scan visibly widens.
        crops.sort(Comparator.comparingDouble(pos -> pos.distSqr(middle)));
        var centre = caster.position();
        int waves = 12;
        for (int wave = 1; wave <= waves; wave++) {
            // Twelve visual rings grow from the centre to the full radius, one per delay from 1 to
            // 12.
            double ring = radius * wave / waves;
            DelayedTasks.later(wave, () -> {
                ElementFx.ring(level, ParticleTypes.SWEEP_ATTACK, centre.add(0, 0.6, 0), ring,
                    Mth.clamp((int) (ring * 5), 8, 48), 0, 0);
                // A faint green band under the sweep.
                ElementFx.ring(level, ParticleTypes.HAPPY_VILLAGER, centre.add(0, 0.3, 0), ring,
                    Mth.clamp((int) (ring * 3), 6, 30), 0, 0);
            });
        }
        SpellSounds.play(level, centre.x, centre.y, centre.z, SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.PLAYERS, 1.0f, 0.8f);
        var hoe = new ItemStack(Items.NETHERITE_HOE);
        final int[] reaped = {0};
        for (var pos : crops) {
            // Each crop is reaped as the ring passes: radius 8 and a crop 4 blocks away give 1 +
            // round(6) = 7. A crop at the rim gets 13, and a crop off the feet level may get more.
            int wave = 1 + (int) Math.round(Math.sqrt(pos.distSqr(middle)) / radius * waves);
            DelayedTasks.later(wave, () -> {
                var plant = level.getBlockState(pos);
                // The state is re-read when the task runs, so a plant that changed since the scan
                // is skipped; an empty budget stops reaping before any event is posted.
                if ((!ripe(plant) && !cutAbove(plant)) || !level.mayInteract(caster, pos) || cast.budget().left() <= 0) {
                    return;
                }
                var event = new BlockEvent.BreakEvent(level, pos, plant, caster);
                // Cancelled events cost no budget; budget.take() is checked only after the event
                // passes.
                if (NeoForge.EVENT_BUS.post(event).isCanceled() || !cast.budget().take()) {
                    return;
                }
                for (var loot : net.minecraft.world.level.block.Block.getDrops(plant, level, pos, null, caster, hoe)) {
                    Rites.give(caster, loot);
                }
                // Drops come from a netherite hoe and go straight to the caster before the plant
                // is reset or removed.
                var again = sown(plant);
                if (again != null) {
                    TerrainJournal.set(level, pos, again);
                } else {
                    TerrainJournal.remove(level, pos);
                }
                reaped[0]++;
                var at = Vec3.atCenterOf(pos);
                level.sendParticles(ParticleTypes.COMPOSTER, at.x, at.y, at.z, 4, 0.3, 0.3, 0.3, 0);
                ElementFx.stream(level, ParticleTypes.PORTAL, at, caster.position().add(0, 1, 0), 1);
                SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.6f, 1.1f);
            });
        }
        // Reports the number of plants found in the scan, sent as soon as the reaping is
        // scheduled.
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.harvest", crops.size())
            .withStyle(ChatFormatting.GREEN), true);
        return null;
    }

    /* =========================  Magnet - drag loot to you over time  ========================= */

    static String magnet(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        double radius = Mth.clamp(cast.stats().radius(), 3.0, 16.0);
        // The duration comes from cast.ticks with 6.0 as its argument; one pulse is queued for
        // every even step up to and including it.
        int ticks = cast.ticks(6.0);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ENDER_EYE_LAUNCH,
            SoundSource.PLAYERS, 0.8f, 1.4f);
        // A pulse every two ticks across the duration; each re-acquires, so loot dropped mid-spell is caught too.
        for (int t = 0; t <= ticks; t += 2) {
            int at = t;
            // Step 0 is delayed to 1 and step 2 runs at 2; at keeps the real step, so the ring and
            // stream cadences below count from 0.
            DelayedTasks.later(Math.max(1, t), () -> magnetPulse(level, caster, radius, at));
        }
        return null;
    }

    private static void magnetPulse(ServerLevel level, net.minecraft.server.level.ServerPlayer caster,
                                    double radius, int at) {
        // A pulse does nothing once the caster is gone, dead or in another level, while the
        // remaining pulses still run and return the same way.
        if (caster.isRemoved() || !caster.isAlive() || caster.level() != level) {
            return;
        }
        var hand = caster.position().add(0, 0.9, 0);
        // Rings appear at steps 0, 10, 20 and so on.
        if (at % 10 == 0) {
            // Three stacked rings around the caster.
            for (int k = 0; k < 3; k++) {
                ElementFx.ring(level, ParticleTypes.ENCHANT, hand.add(0, k * 0.5 - 0.5, 0), radius * 0.5, 28, -0.2, 0);
            }
        }
        // The inflated bounding box is a coarse first filter; the predicate then keeps only
        // entities within a sphere of the radius around the caster's position.
        var reach = caster.getBoundingBox().inflate(radius);
        for (var item : level.getEntitiesOfClass(ItemEntity.class, reach,
            entity -> entity.isAlive() && entity.position().distanceToSqr(caster.position()) <= radius * radius)) {
            var pull = hand.subtract(item.position());
            if (pull.length() < 1.6) {
                // Close enough: hand it straight to the caster, pickup delay cleared.
                item.setPickUpDelay(0);
                item.playerTouch(caster);
            } else {
                // Otherwise pull it toward the caster.
                item.setDeltaMovement(pull.normalize().scale(0.5));
                // hurtMarked tells the server to send the new velocity to clients, so the pull is
                // seen at once.
                item.hurtMarked = true;
            }
            // Pulse steps are even, so streams show at steps 0, 6, 12 and so on.
            if (at % 6 == 0) {
                ElementFx.stream(level, ParticleTypes.PORTAL, item.position(), hand, 1);
            }
        }
        // Experience orbs get the same pull, with the same 1.6-block hand-off distance.
        for (var orb : level.getEntitiesOfClass(ExperienceOrb.class, reach,
            entity -> entity.isAlive() && entity.position().distanceToSqr(caster.position()) <= radius * radius)) {
            var pull = hand.subtract(orb.position());
            if (pull.length() < 1.6) {
                orb.playerTouch(caster);
            } else {
                orb.setDeltaMovement(pull.normalize().scale(0.5));
                orb.hurtMarked = true;
            }
        }
    }

    /* =========================  Forge's Touch - smelt what the caster holds / what lies gathered  ========================= */

    private static java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<SmeltingRecipe>> recipeFor(
        ServerLevel level, ItemStack stack) {
        // An empty stack never matches a recipe; this also covers an empty offhand in held mode.
        if (stack.isEmpty()) {
            return java.util.Optional.empty();
        }
        return level.getRecipeManager()
            .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level);
    }

    /**
     * Turns a fractional total into whole points by chance: 2.35 gives 2 points, raised to 3 with
     * a 35 percent chance. A total of zero or less gives nothing.
     */
    private static void experience(net.minecraft.server.level.ServerPlayer caster, float each) {
        int whole = (int) Math.floor(each);
        if (caster.getRandom().nextFloat() < each - whole) {
            whole++;
        }
        if (whole > 0) {
            caster.giveExperiencePoints(whole);
        }
    }

    static String forgeTouch(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        // The effects are centred on a point just ahead of and below the eye, near where the hand
        // would be.
        var hand = caster.getEyePosition().add(cast.look().scale(0.9)).add(0, -0.4, 0);
        int smelted = 0;

        // "nearby" smelts every item entity within 2 to 12 blocks; any other choice smelts the
        // stack the caster is holding.
        if ("nearby".equals(cast.choiceId())) {
            double radius = Mth.clamp(cast.stats().radius(), 2.0, 12.0);
            for (var item : level.getEntitiesOfClass(ItemEntity.class, caster.getBoundingBox().inflate(radius),
                entity -> entity.isAlive() && entity.position().distanceToSqr(caster.position()) <= radius * radius)) {
                var recipe = recipeFor(level, item.getItem());
                if (recipe.isEmpty()) {
                    continue;
                }
                var input = item.getItem();
                var output = recipe.get().value().getResultItem(level.registryAccess()).copy();
                // The result count is multiplied by the input count and capped at one full stack
                // of the output item.
                output.setCount(Math.min(output.getMaxStackSize(), output.getCount() * input.getCount()));
                // Experience is the recipe's per-item value times the number of items in the input
                // stack.
                experience(caster, recipe.get().value().getExperience() * input.getCount());
                // The smelted stack spawns where the input lay, with a small upward push, and the
                // input entity is discarded.
                var replacement = new ItemEntity(level, item.getX(), item.getY(), item.getZ(), output, 0, 0.2, 0);
                item.discard();
                level.addFreshEntity(replacement);
                level.sendParticles(ParticleTypes.FLAME, item.getX(), item.getY() + 0.3, item.getZ(), 10, 0.2, 0.2, 0.2, 0.04);
                level.sendParticles(ParticleTypes.LAVA, item.getX(), item.getY() + 0.3, item.getZ(), 3, 0.2, 0.2, 0.2, 0);
                level.sendParticles(ParticleTypes.POOF, item.getX(), item.getY() + 0.5, item.getZ(), 4, 0.2, 0.2, 0.2, 0.02);
                smelted++;
            }
        } else {
            // The main hand is used unless it is empty, in which case the offhand is used.
            var held = caster.getMainHandItem().isEmpty() ? caster.getOffhandItem() : caster.getMainHandItem();
            var recipe = recipeFor(level, held);
            if (recipe.isPresent()) {
                int count = held.getCount();
                var output = recipe.get().value().getResultItem(level.registryAccess()).copy();
                int total = output.getCount() * count;
                // The whole held stack is consumed at once.
                held.shrink(count);
                // Output is handed over in stacks of at most the item's maximum: 20 results with a
                // maximum stack size of 16 arrive as 16 and then 4.
                while (total > 0) {
                    var stack = output.copyWithCount(Math.min(output.getMaxStackSize(), total));
                    total -= stack.getCount();
                    Rites.give(caster, stack);
                }
                experience(caster, recipe.get().value().getExperience() * count);
                // Held mode reports the number of input items smelted; nearby mode counts item
                // entities instead.
                smelted = count;
            }
        }
        if (smelted == 0) {
            return "nothing_to_smelt";
        }

        SpellFx.blast(level, cast.style(), hand, 1.0 + 0.1 * cast.stats().tier(), 8, 0);
        ElementFx.swirl(level, ParticleTypes.FLAME, hand.add(0, -0.4, 0), 0.5, 1.0, 14, 0.25);
        level.sendParticles(ParticleTypes.LAVA, hand.x, hand.y, hand.z, 8, 0.25, 0.25, 0.25, 0);
        level.sendParticles(ParticleTypes.SMALL_FLAME, hand.x, hand.y, hand.z, 16, 0.3, 0.3, 0.3, 0.03);
        SpellSounds.play(level, hand.x, hand.y, hand.z, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.PLAYERS, 1, 1);
        SpellSounds.play(level, hand.x, hand.y, hand.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5f, 1.6f);
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.smelted", smelted)
            .withStyle(ChatFormatting.GOLD), true);
        return null;
    }

    /* =========================  Terraformer - reshape the ground around the caster  ========================= */

    /** What counts as natural ground: earth, stone, sand, snow, ice, plants, logs, leaves and ores. */
    static boolean natural(BlockState state) {
        // Air is never natural ground; everything else is checked against the tags and blocks
        // listed, with any ore counting too.
        if (state.isAir()) {
            return false;
        }
        return state.is(net.minecraft.tags.BlockTags.DIRT)
            || state.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)
            || state.is(net.minecraft.tags.BlockTags.BASE_STONE_NETHER)
            || state.is(net.minecraft.tags.BlockTags.SAND)
            || state.is(Blocks.GRAVEL)
            || state.is(Blocks.CLAY)
            || state.is(Blocks.SNOW)
            || state.is(Blocks.SNOW_BLOCK)
            || state.is(Blocks.POWDER_SNOW)
            || state.is(net.minecraft.tags.BlockTags.ICE)
            || state.is(net.minecraft.tags.BlockTags.TERRACOTTA)
            || state.is(net.minecraft.tags.BlockTags.LOGS)
            || state.is(net.minecraft.tags.BlockTags.LEAVES)
            || state.getBlock() instanceof net.minecraft.world.level.block.BushBlock
            || state.is(net.minecraft.tags.BlockTags.REPLACEABLE)
            || state.is(Blocks.MOSS_BLOCK)
            || state.is(Blocks.DRIPSTONE_BLOCK)
            || state.is(Blocks.CALCITE)
            || state.is(Blocks.MUD)
            || state.is(Blocks.SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE)
            || RiteSense.isOre(state, "any");
    }

    /**
     * One ground column. base sits at floor level, cut holds the positions to clear top-down,
     * fillFrom..fillTo is the range to fill, top is the block for the highest fill position and
     * body the block below it.
     */
    private record Column(BlockPos base, List<BlockPos> cut, int fillFrom, int fillTo, BlockState top, BlockState body) {}

    static String terraform(com.solsaren.spell.Rites.Cast cast) {
        var level = cast.level();
        var caster = cast.caster();
        // The radius is kept to 3 through 16 and applied as a circle on X and Z around the
        // caster's feet block.
        double radius = Mth.clamp(cast.stats().radius(), 3.0, 16.0);
        int reach = (int) Math.ceil(radius);
        var middle = caster.blockPosition();
        // level0 is the layer just under the caster's feet, and it becomes the new ground level.
        int level0 = middle.getY() - 1;
        // Ordinary cleared blocks yield nothing, while the second miner, used only for ores, gives
        // drops and experience; both draw from the same cast budget.
        var miner = new Miner(cast, tool(level, false, false, 0), false, false);
        var oreMiner = new Miner(cast, tool(level, false, false, 0), true, true);

        var columns = new ArrayList<Column>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int x = middle.getX() + dx;
                int z = middle.getZ() + dz;
                var cut = new ArrayList<BlockPos>();
                // Up to 24 blocks above the floor are scanned from the top down, so clearing later
                // works downward.
                for (int y = level0 + 24; y > level0; y--) {
                    var pos = new BlockPos(x, y, z);
                    var state = level.getBlockState(pos);
                    if (natural(state) && miner.canMine(pos)) {
                        cut.add(pos);
                    }
                }
                // Find the ground below the floor: the fill copies its top block (dirt and grass become grass)
                // and uses sand under sand, dirt otherwise.
                int surface = level0;
                var top = Blocks.GRASS_BLOCK.defaultBlockState();
                // Searches down from the floor for the first block that occludes, giving up 12
                // blocks below it.
                while (surface > level0 - 12 && !level.getBlockState(new BlockPos(x, surface, z)).canOcclude()) {
                    surface--;
                }
                // A surface below the floor means the floor is open and the ground below decides
                // the top block; a solid floor keeps the grass default, which is unused because no
                // fill follows.
                if (surface < level0) {
                    var under = level.getBlockState(new BlockPos(x, surface, z));
                    // Sand stays as found, grass or dirt gets a grass top, other natural ground
                    // that is not ore repeats itself on top, and anything else gets a grass top.
                    top = under.is(net.minecraft.tags.BlockTags.SAND) ? under
                        : under.is(Blocks.GRASS_BLOCK) || under.is(net.minecraft.tags.BlockTags.DIRT)
                        ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : natural(under) && !RiteSense.isOre(under, "any") ? under
                        : Blocks.GRASS_BLOCK.defaultBlockState();
                }
                // Sand is filled with sand, and everything else with dirt under the chosen top.
                var body = top.is(net.minecraft.tags.BlockTags.SAND) ? top : Blocks.DIRT.defaultBlockState();

                // Filling happens only when solid ground was found strictly within the 12-block
                // search.
                var fill = surface < level0 && surface > level0 - 12 && !level.getBlockState(new BlockPos(x, surface, z)).isAir();
                if (!cut.isEmpty() || fill) {
                    // When there is no fill, fillFrom is set to level0+1, above fillTo, so the
                    // fill loop runs zero times. Floor open with ground at level0-3 gives fillFrom
                    // level0-2, so two body blocks go in and the top lands at level0.
                    columns.add(new Column(new BlockPos(x, level0, z),
                        cut,
                        fill ? surface + 1 : level0 + 1,
                        level0,
                        top, body));
                }
            }
        }
        if (columns.isEmpty()) {
            return "nothing_found";
        }
        // Reshape in an outward ring around the caster.
        columns.sort(Comparator.comparingDouble(col -> col.base().distSqr(middle)));
        var centre = new Vec3(middle.getX() + 0.5, level0 + 1, middle.getZ() + 0.5);
        SpellSounds.play(level, centre.x, centre.y, centre.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS, 0.6f, 0.6f);

        int waves = 16;
        for (int wave = 1; wave <= waves; wave++) {
            double ring = radius * wave / waves;
            int depth = wave;
            DelayedTasks.later(wave, () -> {
                ElementFx.ring(level, ParticleTypes.DUST_PLUME, centre.add(0, 0.05, 0), ring,
                    Mth.clamp((int) (ring * 6), 10, 72), 0, 0);
                ElementFx.ring(level, ElementFx.chipOf(Blocks.DIRT.defaultBlockState()), centre.add(0, 0.2, 0), ring,
                    Mth.clamp((int) (ring * 3), 6, 40), 0.12, 0.12);
                if (depth % 4 == 0) {
                    SpellSounds.play(level, centre.x + ring, centre.y, centre.z, SoundEvents.GRAVEL_BREAK,
                        SoundSource.PLAYERS, 0.8f, 0.7f);
                }
            });
        }
        SpellFx.blast(level, cast.style(), centre, radius * 0.8, 14, 0);

        for (var col : columns) {
            // Each column is reshaped as the ring passes it: radius 8 and a column 4 away give 1 +
            // round(8) = 9, and a column at the rim gives 17.
            int wave = 1 + (int) Math.round(Math.sqrt(col.base().distSqr(middle)) / radius * waves);
            DelayedTasks.later(wave, () -> {
                for (var cutPos : col.cut()) {
                    // Ore along the way is mined with its drops and experience.
                    if (RiteSense.isOre(level.getBlockState(cutPos), "any")) {
                        oreMiner.mine(cutPos);
                    } else {
                        miner.mine(cutPos);
                    }
                }
                // The highest fill position gets the top block and those below it get the body
                // block.
                for (int y = col.fillFrom(); y <= col.fillTo(); y++) {
                    var fillPos = new BlockPos(col.base().getX(), y, col.base().getZ());
                    var state = level.getBlockState(fillPos);
                    // Only air or replaceable blocks are filled; anything solid left in the range
                    // stays.
                    if (!state.isAir() && !state.canBeReplaced()) {
                        continue;
                    }
                    // Each placed block costs one unit of the cast budget, once the caster is
                    // allowed to act there; when either check fails, that position is skipped and
                    // the loop moves on.
                    if (!level.mayInteract(caster, fillPos) || !cast.budget().take()) {
                        continue;
                    }
                    TerrainJournal.set(level, fillPos, y == col.fillTo() ? col.top() : col.body());
                }
            });
        }
        return null;
    }
}
