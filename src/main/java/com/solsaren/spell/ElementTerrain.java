package com.solsaren.spell;

import com.solsaren.config.ManaConfig;
import com.solsaren.core.CircleTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Each Element rewrites the floor. A spell carries a radius (capped at 16
 * blocks) and this class walks that disc column by column, out from the
 * centre, each column changed by the element at the caster's tier of force.
 *
 * <p>Every edit is spent against the caster's {@link SpellTerrain.Budget}.
 */
final class ElementTerrain {

    /** Largest radius a spell may change, in blocks. */
    static final double MAX_RADIUS = 16.0;

    private static final double CASTER_SAFE = 1.6;
    /** How late the outer rings land behind the centre, in ticks. */
    private static final int MAX_SPREAD_TICKS = 16;

    private ElementTerrain() {}

    /** A column to change: its first free block and its distance out, 0 to 1. */
    private record Column(BlockPos air, double edge) {}

    /** Everything one resolution of one column needs, bundled once. */
    private record Context(ServerPlayer caster, ServerLevel level, SpellStats stats,
                           SpellTerrain.Budget budget, int tier, double radius, Vec3 center) {

        BlockPos ground(Column column) {
            return column.air().below();
        }

        /** Force for this column: full for the centre, less at the rim. */
        double force(Column column) {
            // Example: tier 5 gives 8 at the centre, 6.5 at edge 0.5 and 5 on the rim. Every
            // threshold below is compared against this value, not the bare tier.
            return tier + (1.0 - column.edge()) * 3.0;
        }

        boolean chance(double probability) {
            return level.random.nextDouble() < probability;
        }

        /** May the spell change this block at all? Protection first, then the caster's own spot. */
        boolean mayChange(BlockPos pos) {
            // The 0.8 test keeps any block whose centre lies within 0.8 of the caster's feet from
            // being changed, so the caster is not walled in or dug out from under.
            return level.mayInteract(caster, pos)
                    && pos.getCenter().distanceToSqr(caster.position()) >= 0.8 * 0.8;
        }

        /** Replace a block outright. Returns true if it was spent. */
        boolean put(BlockPos pos, BlockState state) {
            // This is an early exit only. take() below is what actually spends, and it may still
            // refuse.
            if (budget.left() <= 0 || !mayChange(pos)) return false;
            BlockState before = level.getBlockState(pos);
            // Block states are shared instances, so identity is enough to see that nothing would
            // change. An unchanged block costs no budget.
            if (before == state || before.hasBlockEntity()) return false;
            // Unbreakable blocks (negative hardness) are left alone.
            if (before.getDestroySpeed(level, pos) < 0f) return false;
            if (!budget.take()) return false;
            return TerrainJournal.set(level, pos, state);
        }

        /** Lay a block that gives itself back after the given ticks. */
        boolean lend(BlockPos pos, BlockState state, int ticks) {
            if (budget.left() <= 0 || !mayChange(pos)) return false;
            BlockState before = level.getBlockState(pos);
            if (before.hasBlockEntity() || before.getDestroySpeed(level, pos) < 0f) return false;
            if (!budget.take()) return false;
            return TerrainJournal.lend(level, pos, state, ticks);
        }

        /** Knock a block out of the world. */
        boolean smash(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            // The break event is posted before take(), so a break that another mod cancels spends
            // nothing.
            if (state.isAir() || budget.left() <= 0 || !mayChange(pos)) return false;
            if (state.hasBlockEntity()) return false;
            // As in `put`: unbreakable blocks stay.
            if (state.getDestroySpeed(level, pos) < 0f) return false;
            // Other mods may cancel this too; honour them.
            if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                    level, pos, state, caster)).isCanceled()) return false;
            if (!budget.take()) return false;
            return TerrainJournal.remove(level, pos);
        }
    }

    /**
     * Change the floor of a spell's disc. Yields the number of columns where
     * force will be applied.
     */
    static int apply(ServerPlayer caster, ServerLevel level, SpellStats stats,
                     Element element, Vec3 center, double radius, SpellTerrain.Budget budget) {
        // Radii below 1 are raised to 1 and above MAX_RADIUS cut to 16, so the scan below covers
        // at most a 33 by 33 square.
        double r = Mth.clamp(radius, 1.0, MAX_RADIUS);
        int reach = (int) Math.ceil(r);
        BlockPos middle = BlockPos.containing(center);

        List<Column> columns = new ArrayList<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Only columns within r of the centre, measured flat in x and z, are kept. The
                // square's corners fall outside the disc.
                double d2 = dx * dx + dz * dz;
                if (d2 > r * r) continue;
                // A column with no surface is dropped and never counts toward the returned total.
                BlockPos surface = SpellTerrain.surface(level, middle.getX() + dx, middle.getY(), middle.getZ() + dz);
                if (surface == null) continue;
                // edge is 0 at the centre and 1 on the rim. For r = 10, a column 5 blocks out has
                // edge 0.5.
                columns.add(new Column(surface, Math.sqrt(d2) / r));
            }
        }

        // The tier is held to 1..10, so force in a column runs from 1 (tier 1 on the rim) to 13
        // (tier 10 at the centre).
        Context ctx = new Context(caster, level, stats, budget,
                Mth.clamp(stats.tier(), 1, CircleTier.MAX_CIRCLE), r, center);

        // Lightning strikes land before the columns change.
        if (element == Element.STORM) storm(ctx, columns);

        // Changing the sky needs the environment flag.
        if (stats.environment()) weather(ctx, element);

        // Storm strikes and weather above still happen when the disc had no surface at all.
        if (columns.isEmpty()) return 0;

        // Columns change in rings from the centre outward, one batch per delay.
        columns.sort(Comparator.comparingDouble(Column::edge));
        // This is the delay in ticks between centre and rim. r = 10 gives round(11) = 11; r = 16
        // gives round(17.6) = 18, which is cut to 16.
        int spread = (int) Mth.clamp(Math.round(r * 1.1), 1, MAX_SPREAD_TICKS);

        int from = 0;
        while (from < columns.size()) {
            // Centre columns land after 1 tick and rim columns after 1 + spread. With spread 11, a
            // column at edge 0.5 lands after 1 + round(5.5) = 7 ticks.
            int delay = 1 + (int) Math.round(columns.get(from).edge() * spread);
            int to = from;
            while (to < columns.size() && 1 + (int) Math.round(columns.get(to).edge() * spread) == delay) to++;
            // subList is a view onto columns. The copy gives the task its own list.
            List<Column> batch = new ArrayList<>(columns.subList(from, to));
            DelayedTasks.later(delay, () -> {
                for (Column column : batch) {
                    // Once the budget is spent, the rest of this batch is dropped. Later batches
                    // stop the same way when they run.
                    if (ctx.budget().left() <= 0) return;
                    // The caster or the chunk may be gone by the time the batch runs. Such a
                    // column is skipped, not retried.
                    if (ctx.caster().isRemoved() || !ctx.level().isLoaded(column.air())) continue;
                    column(ctx, element, column);
                }
            });
            from = to;
        }
        // This counts the columns scheduled, not the edits that were made.
        return columns.size();
    }

    /** Dispatch one column to the element that answers for it. */
    private static void column(Context ctx, Element element, Column column) {
        switch (element) {
            case FIRE -> fire(ctx, column);
            case FROST -> frost(ctx, column);
            case EARTH -> earth(ctx, column);
            case WIND -> wind(ctx, column);
            case WATER -> water(ctx, column);
            case NATURE -> nature(ctx, column);
            case STORM -> charge(ctx, column);
        }
    }

    /**
     * What an element does to the sky, if the config allows it, the budget
     * still has its sky claim and the dimension has an open sky.
     */
    private static void weather(Context ctx, Element element) {
        if (!ManaConfig.SERVER.spellsMayChangeSky.get()) return;
        if (!ctx.budget().claimSky()) return;
        if (!skyApplies(ctx.level())) return;
        int tier = ctx.tier();
        switch (element) {
            // Durations are in ticks: water at tier 4 rains for 1500 + 1200 = 2700, and storm at
            // tier 5 thunders for 1800 + 3000 = 4800. Thunder starts at tier 5.
            case WATER -> { if (tier >= 4)  setWeather(ctx.level(), true, false, 1500 + 300 * tier); }
            case STORM -> { if (tier >= 3)  setWeather(ctx.level(), true, tier >= 5, 1800 + 600 * tier); }
            case FROST -> { if (tier >= 6)  setWeather(ctx.level(), true, false, 1500 + 300 * tier); }
            // What the fire does to the weather here is drive the rain away.
            case FIRE -> { if (tier >= 7 && ctx.level().getLevelData().isRaining()) setWeather(ctx.level(), false, false, 3000); }
            case WIND -> { if (tier >= 6 && ctx.level().getLevelData().isThundering()) setWeather(ctx.level(), ctx.level().getLevelData().isRaining(), false, 3000); }
            default -> {}
        }
    }

    /** Weather belongs to an open sky: sky light and no ceiling. */
    static boolean skyApplies(ServerLevel level) {
        return level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
    }

    /** Ask the weather for a shape, and leave it be if it already has it. */
    static void setWeather(ServerLevel level, boolean raining, boolean thundering, int ticks) {
        if (!skyApplies(level)) return;
        // Calling the weather you already have is not changing the sky.
        if (raining && level.getLevelData().isRaining()
                && level.getLevelData().isThundering() == thundering) return;
        // A clear sky takes ticks as its clear time; rain or thunder takes them as its weather
        // time.
        level.setWeatherParameters(raining || thundering ? 0 : ticks,
                raining || thundering ? ticks : 0, raining, thundering);
    }

    // --- Fire ----------------------------------------------------------

    private static void fire(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState here = level.getBlockState(air);
        BlockState below = level.getBlockState(ground);
        double heat = ctx.force(column);

        // Snow on and under the surface melts away; ice turns to water.
        if (here.is(Blocks.SNOW) || here.is(Blocks.POWDER_SNOW)) {
            if (ctx.smash(air)) {
                level.sendParticles(ParticleTypes.CLOUD, air.getX() + 0.5, air.getY() + 0.3,
                        air.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.01);
            }
            here = level.getBlockState(air);
        }
        // Uses `below` as it was read before the snow above was removed.
        if (below.is(Blocks.SNOW_BLOCK) || below.is(Blocks.POWDER_SNOW)) {
            ctx.put(ground, Blocks.AIR.defaultBlockState());
        } else if (below.is(Blocks.ICE) || below.is(Blocks.FROSTED_ICE)
                || (heat >= 6 && (below.is(Blocks.PACKED_ICE) || below.is(Blocks.BLUE_ICE)))) {
            ctx.put(ground, Blocks.WATER.defaultBlockState());
            level.sendParticles(ParticleTypes.CLOUD, air.getX() + 0.5, air.getY() + 0.4,
                    air.getZ() + 0.5, 4, 0.3, 0.1, 0.3, 0.02);
        }

        // The ground itself melts under strong heat, or scorches under weaker heat.
        boolean heart = column.edge() < 0.45 && heat >= 8;
        BlockState melted = null;
        // Melting wins over scorching. If the melt roll passes but the ground has no molten form,
        // nothing is scorched.
        if (heat >= 5 && ctx.chance(heart ? 0.85 : 0.6)) {
            melted = meltedGround(below, heat, heart, ctx);
        } else if (heat >= 2 && ctx.chance(0.35)) {
            melted = scorched(below);
        }
        if (melted != null && ctx.put(ground, melted)) {
            ElementFx.chips(level, ElementFx.chipOf(melted), air.getX() + 0.5,
                    air.getY() + 0.3, air.getZ() + 0.5, 4);
        }

        // At the very centre of a hot enough spell the ground turns to lava for a while.
        if (heat >= 9 && column.edge() < 0.16 && ctx.chance(0.55)
                && !level.getBlockState(ground).hasBlockEntity()
                && level.getBlockState(ground).getDestroySpeed(level, ground) >= 0f
                && ctx.lend(ground, Blocks.LAVA.defaultBlockState(), 500)) {
            level.sendParticles(ParticleTypes.LAVA, air.getX() + 0.5, air.getY() + 0.5,
                    air.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0);
        }

        // Flame catches more often the hotter the column, and only where fire may stand.
        double chance = Mth.clamp(0.16 + 0.03 * heat, 0, 0.65);
        if (ctx.chance(chance) && level.getBlockState(air).canBeReplaced()
                && BaseFireBlock.canBePlacedAt(level, air, Direction.UP)) {
            ctx.put(air, BaseFireBlock.getState(level, air));
        }
    }

    /** What light heat does to living ground, or null. */
    private static BlockState scorched(BlockState ground) {
        if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.PODZOL) || ground.is(Blocks.MYCELIUM)) {
            return Blocks.COARSE_DIRT.defaultBlockState();
        }
        if (ground.is(Blocks.FARMLAND)) return Blocks.DIRT.defaultBlockState();
        return null;
    }

    /** What enough fire turns the ground into, by what it was, or null. */
    private static BlockState meltedGround(BlockState ground, double heat, boolean heart,
                                           Context ctx) {
        if (ground.is(BlockTags.SAND)) return Blocks.GLASS.defaultBlockState();
        if (ground.is(Blocks.GRAVEL) && heat >= 7) return Blocks.STONE.defaultBlockState();
        if (isStone(ground)) {
            if (heart) {
                // At the heart stone turns to magma, blackstone or obsidian.
                double roll = ctx.level().random.nextDouble();
                // Shares: 45% magma, 30% blackstone, 25% obsidian.
                return roll < 0.45 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : roll < 0.75 ? Blocks.BLACKSTONE.defaultBlockState()
                        : Blocks.OBSIDIAN.defaultBlockState();
            }
            if (heat >= 7 && ctx.chance(0.55)) return Blocks.GLASS.defaultBlockState();
            return ctx.chance(0.35) ? Blocks.MAGMA_BLOCK.defaultBlockState() : null;
        }
        if (ground.is(BlockTags.DIRT) || ground.is(Blocks.CLAY)) {
            // Netherrack needs both the heart and heat 9; any other dirt or clay only coarsens.
            return heart && heat >= 9 ? Blocks.NETHERRACK.defaultBlockState()
                    : Blocks.COARSE_DIRT.defaultBlockState();
        }
        return null;
    }

    // --- Frost ---------------------------------------------------------

    private static void frost(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState here = level.getBlockState(air);
        BlockState below = level.getBlockState(ground);
        double cold = ctx.force(column);

        // Flame goes out first.
        if (here.is(BlockTags.FIRE)) {
            ctx.smash(air);
            here = level.getBlockState(air);
        }

        // FluidState.is matches one exact fluid, so source and flowing lava are tested separately.
        // The same holds for water below.
        if (below.getFluidState().is(Fluids.LAVA) || below.getFluidState().is(Fluids.FLOWING_LAVA)) {
            // Cooled lava sets into stone: obsidian from a source, cobblestone otherwise.
            boolean source = below.getFluidState().isSource();
            if (ctx.put(ground, source ? Blocks.OBSIDIAN.defaultBlockState()
                    : Blocks.COBBLESTONE.defaultBlockState())) {
                ElementFx.chips(level, ElementFx.obsidian(), air.getX() + 0.5,
                        air.getY() + 0.4, air.getZ() + 0.5, 6);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, air.getX() + 0.5,
                        air.getY() + 0.6, air.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
            }
            // Lava and water each end the column, so ground ice, plant removal and snow happen
            // only on dry ground.
            return;
        }
        if (below.getFluidState().is(Fluids.WATER) || below.getFluidState().is(Fluids.FLOWING_WATER)) {
            freezeWater(ctx, ground, cold);
            return;
        }
        if (here.getFluidState().is(Fluids.WATER) && here.getFluidState().isSource()) {
            freezeWater(ctx, air, cold);
            return;
        }

        // Strong cold away from the rim turns the ground itself to ice.
        if (cold >= 7 && column.edge() < 0.8 && ctx.chance(0.92)) {
            BlockState ice = iceFor(below, cold, column.edge());
            if (ice != null && ctx.put(ground, ice)) {
                ElementFx.chips(level, ElementFx.ice(), air.getX() + 0.5,
                        air.getY() + 0.3, air.getZ() + 0.5, 3);
                here = level.getBlockState(air);
            }
        }

        // Plants are the first casualty of a cold this deep.
        if (here.getBlock() instanceof BushBlock && cold >= 3 && !here.is(Blocks.SNOW)) {
            ctx.smash(air);
            here = level.getBlockState(air);
        }

        // Snow settles over open ground, more likely and deeper nearer the centre.
        if (here.isAir() && ctx.chance(Mth.clamp(0.8 - 0.3 * column.edge(), 0.2, 0.9))) {
            // Cold 3 gives 1 layer, cold 7 gives 2 and cold 12 gives 4.
            int layers = Mth.clamp(1 + (int) (cold / 4), 1, 4);
            BlockState snow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
            if (snow.canSurvive(level, air)) ctx.put(air, snow);
        }
    }

    /** Freeze water at pos: weak cold makes frosted ice, stronger cold ice that may reach deeper. */
    private static void freezeWater(Context ctx, BlockPos pos, double cold) {
        ServerLevel level = ctx.level();
        BlockState state = level.getBlockState(pos);
        // Cold below 3 only happens at tier 1 beyond edge 1/3 or tier 2 beyond edge 2/3.
        if (cold < 3) {
            // A weak cold only catches source water with open air above it.
            if (state.getFluidState().isSource() && level.getBlockState(pos.above()).isAir()
                    && ctx.put(pos, Blocks.FROSTED_ICE.defaultBlockState())) {
                // Let the frosted ice start ageing and melting on its own.
                level.scheduleTick(pos, Blocks.FROSTED_ICE, 40 + level.random.nextInt(40));
            }
            return;
        }
        if (ctx.put(pos, Blocks.ICE.defaultBlockState())) {
            ElementFx.chips(level, ElementFx.ice(), pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 3);
            // Very strong cold also freezes up to two blocks of water below.
            if (cold >= 8) {
                // The two blocks below are tested separately, so water two down freezes even if
                // the block between is not water.
                for (int depth = 1; depth <= 2; depth++) {
                    BlockPos deeper = pos.below(depth);
                    BlockState deep = level.getBlockState(deeper);
                    if (deep.getFluidState().is(Fluids.WATER)
                            || deep.getFluidState().is(Fluids.FLOWING_WATER)) {
                        ctx.put(deeper, Blocks.ICE.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * The ice this much cold makes of this ground, or {@code null} if cold has
     * nothing to say to it: packed ice, or blue ice for the strongest cold
     * near the centre.
     */
    private static BlockState iceFor(BlockState ground, double cold, double edge) {
        // && binds tighter than ||, so a snow block is skipped only below cold 9. At 9 or more it
        // falls through to the list below and becomes packed or blue ice.
        if (ground.is(Blocks.ICE) || ground.is(Blocks.PACKED_ICE) || ground.is(Blocks.BLUE_ICE)
                || ground.is(Blocks.SNOW_BLOCK) && cold < 9) {
            return null; // already as frozen as this cold can make it
        }
        boolean freezable = isStone(ground) || ground.is(BlockTags.DIRT) || ground.is(BlockTags.SAND)
                || ground.is(Blocks.GRAVEL) || ground.is(Blocks.CLAY) || ground.is(Blocks.SNOW_BLOCK)
                || ground.is(BlockTags.TERRACOTTA) || ground.is(Blocks.FARMLAND);
        if (!freezable) return null;
        // Blue ice needs cold 11 inside edge 0.35, which means tier 8 at the centre and tier 10
        // near edge 0.34.
        if (cold >= 11 && edge < 0.35) return Blocks.BLUE_ICE.defaultBlockState();
        return Blocks.PACKED_ICE.defaultBlockState();
    }

    // --- Storm ---------------------------------------------------------

    /**
     * Storm calls lightning onto random columns, away from the caster and from
     * anyone but hostile monsters. From tier 3 on, each strike fuses the sand
     * around it into glass.
     */
    private static void storm(Context ctx, List<Column> columns) {
        if (!ctx.stats().environment() || columns.isEmpty()) return;
        // Tiers 1 to 3 give 1 strike, 4 to 7 give 2, and 8 to 10 give 3. Columns are drawn with
        // repeats allowed.
        int strikes = 1 + ctx.tier() / 4;
        for (int i = 0; i < strikes; i++) {
            Column pick = columns.get(ctx.level().random.nextInt(columns.size()));
            Vec3 at = Vec3.atBottomCenterOf(pick.air());
            // Safety is checked before takeBolt, so a refused spot costs no bolt.
            if (!safeForLightning(ctx, at) || !ctx.budget().takeBolt()) continue;
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level());
            // If the bolt cannot be created, the strikes still left are all abandoned.
            if (bolt == null) return;
            bolt.moveTo(at.x, at.y, at.z);
            // The caster is credited with the strike.
            bolt.setCause(ctx.caster());
            ctx.level().addFreshEntity(bolt);
            if (ctx.tier() >= 3) fuseSand(ctx, pick.air());
        }
    }

    /** A bolt may not land near the caster, nor near anything living but hostile monsters. */
    private static boolean safeForLightning(Context ctx, Vec3 at) {
        if (at.distanceToSqr(ctx.caster().position()) < 4.5 * 4.5) return false;
        AABB box = new AABB(at, at).inflate(3.5, 4.0, 3.5);
        for (LivingEntity entity : ctx.level().getEntitiesOfClass(LivingEntity.class, box)) {
            // A monster allied to the caster blocks the strike just like any other living thing.
            if (entity instanceof Monster && !ctx.caster().isAlliedTo(entity)) continue;
            return false;
        }
        return true;
    }

    /** The bolt that hit turns the sand in its 3x3 footprint to glass. */
    private static void fuseSand(Context ctx, BlockPos air) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The layer one below the strike's air block, which is the ground it hit.
                BlockPos pos = air.offset(dx, -1, dz);
                if (ctx.level().getBlockState(pos).is(BlockTags.SAND)) {
                    ctx.put(pos, Blocks.GLASS.defaultBlockState());
                }
            }
        }
    }

    /** Static clings, and a high enough tier puts fire in its grip. */
    private static void charge(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        if (ctx.chance(0.35)) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, air.getX() + 0.5, air.getY() + 0.2,
                    air.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.15);
        }
        if (ctx.tier() >= 3 && ctx.chance(0.05)
                && level.getBlockState(air).canBeReplaced()
                && BaseFireBlock.canBePlacedAt(level, air, Direction.UP)) {
            ctx.put(air, BaseFireBlock.getState(level, air));
        }
    }

    // --- Earth ---------------------------------------------------------

    /**
     * Earth cracks the ground and, with enough force, raises dripstone spikes
     * or mounds where no one stands.
     */
    private static void earth(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState below = level.getBlockState(ground);
        double force = ctx.force(column);

        // Shake the floor: crack solid ground, never fluids or block entities.
        if (below.getFluidState().isEmpty() && !below.hasBlockEntity()) {
            BlockState cracked = null;
            // Cobblestone is tested before other stone, so each pass moves ground at most one
            // step: stone to cobblestone, cobblestone to gravel.
            if (force >= 6 && below.is(Blocks.COBBLESTONE) && ctx.chance(0.3)) {
                cracked = Blocks.GRAVEL.defaultBlockState();
            } else if (force >= 3 && isStone(below) && !below.is(Blocks.COBBLESTONE) && ctx.chance(0.3)) {
                cracked = Blocks.COBBLESTONE.defaultBlockState();
            } else if (below.is(BlockTags.DIRT) && !below.is(Blocks.COARSE_DIRT) && ctx.chance(0.4)) {
                cracked = Blocks.COARSE_DIRT.defaultBlockState();
            }
            if (cracked != null && ctx.put(ground, cracked)) {
                ElementFx.chips(level, ElementFx.chipOf(below),
                        air.getX() + 0.5, air.getY() + 0.3, air.getZ() + 0.5, 4);
            }
        }

        // Fracture: a dripstone spike rises where no one stands.
        if (force >= 3 && ctx.chance(0.07 + 0.012 * force)
                && level.getBlockState(air).isAir() && noOneStands(level, air)) {
            // Force 3 gives a height of 1 to 3, force 13 a height of 1 to 6. Height 1 is the tip
            // alone.
            spike(ctx, air, 1 + ctx.level().random.nextInt(2 + (int) (force / 3)));
        }
        // Tremor: otherwise a mound of the ground's own block may rise.
        else if (force >= 5 && column.edge() < 0.85 && ctx.chance(0.1)
                && level.getBlockState(air).isAir() && noOneStands(level, air)
                && (below.is(BlockTags.DIRT) || isStone(below) || below.is(BlockTags.SAND))) {
            // Other ground copies its own state, properties included.
            BlockState mound = below.is(Blocks.GRASS_BLOCK) ? Blocks.DIRT.defaultBlockState() : below;
            if (ctx.put(air, mound)) {
                level.sendParticles(ElementFx.chipOf(mound), air.getX() + 0.5, air.getY() + 1.0,
                        air.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.1);
            }
        }

    }

    private static boolean noOneStands(ServerLevel level, BlockPos pos) {
        // The box is the block grown to 1.8 by 3 by 1.8, so a creature beside or just above the
        // spot also counts.
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(0.4, 1.0, 0.4)).isEmpty();
    }

    /** Raise a temporary dripstone spike out of the ground. */
    private static void spike(Context ctx, BlockPos base, int height) {
        ServerLevel level = ctx.level();
        // Spikes last longer at higher tiers.
        int ticks = 20 * (8 + 2 * ctx.tier());
        // The shaft is built from the base upward and stops at the first occupied or refused
        // block. In that case no tip is set.
        for (int i = 0; i < height - 1; i++) {
            if (!level.getBlockState(base.above(i)).isAir()
                    || !ctx.lend(base.above(i), Blocks.DRIPSTONE_BLOCK.defaultBlockState(), ticks)) {
                return;
            }
        }
        BlockPos tip = base.above(height - 1);
        BlockState point = Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                .setValue(PointedDripstoneBlock.THICKNESS, DripstoneThickness.TIP);
        if (level.getBlockState(tip).isAir() && ctx.lend(tip, point, ticks)) {
            level.sendParticles(ElementFx.chipOf(Blocks.DRIPSTONE_BLOCK.defaultBlockState()),
                    tip.getX() + 0.5, tip.getY() + 0.5, tip.getZ() + 0.5, 8, 0.3, 0.4, 0.3, 0.12);
        }
    }

    // --- Wind ----------------------------------------------------------

    /** The wind owns the space above ground. */
    private static void wind(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockState here = level.getBlockState(air);
        double force = ctx.force(column);

        // Sweep flame, snow, replaceable blocks and small plants out of the ring.
        boolean sweepable = here.is(BlockTags.FIRE) || here.is(Blocks.SNOW)
                || !here.isAir() && (here.is(BlockTags.REPLACEABLE)
                || here.getBlock() instanceof BushBlock);
        if (sweepable && ctx.smash(air)) {
            level.sendParticles(ParticleTypes.CLOUD, air.getX() + 0.5, air.getY() + 0.3,
                    air.getZ() + 0.5, 2, 0.2, 0.1, 0.2, 0.02);
        }

        // Leaves come off overhead at real force.
        if (force >= 5) {
            for (int up = 1; up <= 8; up++) {
                BlockPos leaf = air.above(up);
                if (level.getBlockState(leaf).is(BlockTags.LEAVES) && ctx.chance(0.35)) {
                    if (ctx.smash(leaf)) {
                        level.sendParticles(ElementFx.chipOf(Blocks.OAK_LEAVES.defaultBlockState()),
                                leaf.getX() + 0.5, leaf.getY() + 0.5, leaf.getZ() + 0.5,
                                4, 0.3, 0.3, 0.3, 0.2);
                    }
                }
            }
        }

        if (force >= 3 && ctx.chance(0.2)) {
            level.sendParticles(ParticleTypes.CLOUD, air.getX() + 0.5, air.getY() + 0.5,
                    air.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.12);
        }
    }

    // --- Water ---------------------------------------------------------

    /**
     * Water puts out fire, cools lava into stone, moistens farmland and, at
     * real force, lays short-lived water on open ground.
     */
    private static void water(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState here = level.getBlockState(air);
        BlockState below = level.getBlockState(ground);
        double force = ctx.force(column);

        if (here.is(BlockTags.FIRE) && ctx.smash(air)) {
            level.sendParticles(ParticleTypes.CLOUD, air.getX() + 0.5, air.getY() + 0.3,
                    air.getZ() + 0.5, 4, 0.2, 0.1, 0.2, 0.01);
            return;
        }

        // Lava sets into obsidian from a source, cobblestone otherwise.
        if (below.getFluidState().is(Fluids.LAVA) || below.getFluidState().is(Fluids.FLOWING_LAVA)) {
            if (ctx.put(ground, below.getFluidState().isSource()
                    ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState())) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, air.getX() + 0.5, air.getY() + 0.6,
                        air.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
            }
            return;
        }

        if (below.is(Blocks.FARMLAND) && below.getValue(FarmBlock.MOISTURE) < FarmBlock.MAX_MOISTURE
                && ctx.put(ground, below.setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE))) {
            level.sendParticles(ParticleTypes.SPLASH, air.getX() + 0.5, air.getY() + 0.2,
                    air.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0);
            return;
        }

        // At real force every other column away from the rim gets lent water for a while.
        if (force >= 5 && column.edge() < 0.9 && (air.getX() + air.getZ()) % 2 == 0
                && ctx.chance(0.9) && here.isAir() && below.getFluidState().isEmpty()
                && ctx.lend(air, Blocks.WATER.defaultBlockState(), 40 + 22 * ctx.tier())) {
            level.sendParticles(ParticleTypes.SPLASH, air.getX() + 0.5, air.getY() + 0.8,
                    air.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.1);
        }
    }

    // --- Nature --------------------------------------------------------

    /** Growth, or {@link #blight} for Curse, its opposite. */
    private static void nature(Context ctx, Column column) {
        if (ctx.stats().kind() == Sigil.Kind.CURSE) {
            blight(ctx, column);
            return;
        }
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState here = level.getBlockState(air);
        BlockState below = level.getBlockState(ground);
        double force = ctx.force(column);

        // Bone meal goes down first; any bonemealable plant gets it, not only grass.
        if (ctx.chance(0.35)) {
            // Bone meal goes to the plant standing in the air block if there is one, else to the
            // ground.
            BlockPos target = here.isAir() ? ground : air;
            BlockState state = level.getBlockState(target);
            if (state.is(Blocks.GRASS_BLOCK)
                    || state.getBlock() instanceof BonemealableBlock) {
                // Each bone meal is spent against the budget.
                if (ctx.mayChange(target) && ctx.budget().take()
                        && BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), level, target, ctx.caster())) {
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX() + 0.5,
                            target.getY() + 1.0, target.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0);
                    // Growth may have changed both blocks, so they are read again before the steps
                    // that follow.
                    here = level.getBlockState(air);
                    below = level.getBlockState(ground);
                }
            }
        }

        if (below.is(Blocks.DIRT) || below.is(Blocks.COARSE_DIRT) || below.is(Blocks.PODZOL)) {
            if (ctx.chance(0.5) && level.getBlockState(air).isAir()) {
                ctx.put(ground, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        } else if (force >= 3 && isStone(below) && !below.is(Blocks.MOSSY_COBBLESTONE)
                && ctx.chance(0.3)) {
            ctx.put(ground, below.is(Blocks.COBBLESTONE)
                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.MOSS_BLOCK.defaultBlockState());
        }

        if (force >= 6 && column.edge() < 0.9 && ctx.chance(0.012)
                && level.getBlockState(air).isAir() && level.getBlockState(ground).is(BlockTags.DIRT)) {
            grow(ctx, air);
        } else if (force >= 2 && level.getBlockState(air).isAir()
                && level.getBlockState(ground).is(Blocks.GRASS_BLOCK) && ctx.chance(0.18)) {
            ctx.put(air, ctx.chance(0.2) ? flower(level) : Blocks.SHORT_GRASS.defaultBlockState());
        }
    }

    private static BlockState flower(ServerLevel level) {
        Block[] flowers = {Blocks.DANDELION, Blocks.POPPY, Blocks.AZURE_BLUET,
                Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.ALLIUM};
        return flowers[level.random.nextInt(flowers.length)].defaultBlockState();
    }

    /** Put an oak sapling here, if there is room overhead, and bone meal it up to four times. */
    private static void grow(Context ctx, BlockPos air) {
        ServerLevel level = ctx.level();
        for (int up = 0; up < 7; up++) {
            // up = 0 is the sapling's own spot and is not tested. The six blocks above it must be
            // air.
            if (!level.getBlockState(air.above(up)).isAir() && up > 0) return;
        }
        if (!ctx.put(air, Blocks.OAK_SAPLING.defaultBlockState())) return;
        // The loop stops once the sapling has become something else, such as a grown tree.
        for (int attempt = 0; attempt < 4
                && level.getBlockState(air).is(Blocks.OAK_SAPLING); attempt++) {
            BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), level, air, ctx.caster());
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, air.getX() + 0.5, air.getY() + 1.5,
                air.getZ() + 0.5, 14, 0.5, 1.0, 0.5, 0);
    }

    /** Blight: Nature's opposite, under the Curse sigil. */
    private static void blight(Context ctx, Column column) {
        ServerLevel level = ctx.level();
        BlockPos air = column.air();
        BlockPos ground = ctx.ground(column);
        BlockState here = level.getBlockState(air);
        BlockState below = level.getBlockState(ground);

        // && binds tighter than ||: any crop, or any bush other than a dead bush.
        if (here.getBlock() instanceof CropBlock
                || here.getBlock() instanceof BushBlock
                && !here.is(Blocks.DEAD_BUSH)) {
            // A dead bush is only placed where the plant was actually removed. The spores show
            // either way.
            if (ctx.smash(air) && ctx.chance(0.4)) {
                ctx.put(air, Blocks.DEAD_BUSH.defaultBlockState());
            }
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, air.getX() + 0.5,
                    air.getY() + 0.4, air.getZ() + 0.5, 3, 0.3, 0.2, 0.3, 0);
        }

        if (below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.FARMLAND) || below.is(Blocks.PODZOL)) {
            ctx.put(ground, ctx.chance(0.5) ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.DIRT.defaultBlockState());
        }

        // Leaves overhead wither away, each with even odds.
        for (int up = 1; up <= 7; up++) {
            BlockPos leaf = air.above(up);
            if (level.getBlockState(leaf).is(BlockTags.LEAVES) && ctx.chance(0.5)) {
                if (ctx.smash(leaf)) {
                    level.sendParticles(ElementFx.chipOf(Blocks.OAK_LEAVES.defaultBlockState()),
                            leaf.getX() + 0.5, leaf.getY() + 0.5, leaf.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.05);
                }
            }
        }
    }

    // --- Shared --------------------------------------------------------

    /** Stone, for every purpose the elements have of that word. */
    static boolean isStone(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.MOSSY_COBBLESTONE)
                || state.is(BlockTags.STONE_BRICKS)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE);
    }

    /** The element's sound over its ring. */
    static void sound(ServerLevel level, Element element, Vec3 at) {
        SoundEvent sound = switch (element) {
            case FIRE -> SoundEvents.FIRECHARGE_USE;
            case FROST -> SoundEvents.GLASS_BREAK;
            case WATER -> SoundEvents.PLAYER_SPLASH;
            case EARTH -> SoundEvents.STONE_BREAK;
            case WIND -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value();
            case NATURE -> SoundEvents.AZALEA_LEAVES_BREAK;
            case STORM -> SoundEvents.LIGHTNING_BOLT_IMPACT;
            default -> SoundEvents.AMETHYST_BLOCK_CHIME;
        };
        SpellSounds.play(level, at.x, at.y, at.z,
                sound, SoundSource.PLAYERS, 0.8f, 0.9f);
    }

}
