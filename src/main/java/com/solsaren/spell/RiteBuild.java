package com.solsaren.spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The building and weather rites: a rampart, a walkway of starlight, a frost path,
 *  wisps, an updraft, a spring, a volcano, a hissing charge and a rewind. */
final class RiteBuild {
    private RiteBuild() {
    }

    /** Whether a block may be taken and put back: air, or replaceable without a block entity. */
    static boolean free(BlockState state) {
        // Precedence makes this air, or else a replaceable block with no block entity; air passes
        // even if it had one.
        return state.isAir() || state.canBeReplaced() && !state.hasBlockEntity();
    }

    /** The bounding boxes of the non-spectator living entities in the area right now. */
    private static List<AABB> bodies(ServerLevel level, AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, e -> !e.isSpectator())) {
            boxes.add(entity.getBoundingBox());
        }
        return boxes;
    }

    /** A body inside the cell blocks it, so nobody gets built into. */
    private static boolean occupied(List<AABB> bodies, BlockPos pos) {
        if (bodies.isEmpty()) {
            return false;
        }
        AABB cell = new AABB(pos);
        for (AABB body : bodies) {
            if (body.intersects(cell)) {
                return true;
            }
        }
        return false;
    }

    /** Lend one cell to the world: budget, build height, permission, emptiness. */
    private static boolean lend(Rites.Cast c, BlockPos pos, BlockState state, int ticks) {
        ServerLevel level = c.level();
        // Every cheap refusal comes first, so a cell that cannot be placed never spends budget.
        if (c.budget().left() <= 0 || level.isOutsideBuildHeight(pos)
                || !level.mayInteract(c.caster(), pos) || !free(level.getBlockState(pos))) {
            return false;
        }
        // Budget is taken only after all other checks pass; a take that fails still refuses the
        // cell.
        if (!c.budget().take()) {
            return false;
        }
        // The placement itself is left to the journal, which may still refuse it after the budget
        // was spent.
        return TerrainJournal.lend(level, pos, state, ticks);
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        SpellSounds.play(level, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ───────────────────────── Rampart ─────────────────────────

    /** Stone Rampart: a wall of masonry rises across the way you are facing — lent
     *  like every loan, so it comes down on its own. */
    static String rampart(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        Direction facing = caster.getDirection();
        Direction side = facing.getClockWise();
        // Half-width 2 to 12 gives a wall 5 to 25 columns wide, centred on the block ahead.
        int half = Mth.clamp((int) Math.round(c.stats().radius()), 2, 12);
        // Integer division: tier 8 gives 3 + 2 = 5 courses.
        int height = 3 + c.stats().tier() / 3;
        // The wall stands three blocks ahead of the caster's block, not at the aimed point.
        BlockPos origin = caster.blockPosition().relative(facing, 3);
        int life = c.ticks(40.0);
        boolean deep = c.stats().tier() >= 8;
        // The search box reaches one block past each end and three above the crest, so bodies near
        // the edge cells are seen.
        AABB area = new AABB(origin).inflate(half + 1.0, height + 3.0, half + 1.0);

        // The wall rises course by course, spreading outward from the middle.
        int columns = 0;
        for (int offset = -half; offset <= half; offset++) {
            BlockPos column = origin.relative(side, offset);
            // Each column finds its own ground from the origin's height, so the wall follows
            // uneven terrain.
            BlockPos base = SpellTerrain.surface(level, column.getX(), origin.getY(), column.getZ());
            if (base == null) {
                continue;
            }
            columns++;
            int distance = Math.abs(offset);
            for (int k = 0; k < height; k++) {
                // A castellated top: broken teeth along the crest.
                if (k == height - 1 && distance % 2 == 1) {
                    // Only odd distances lose their top course, so the middle column always keeps
                    // full height.
                    continue;
                }
                BlockPos pos = base.above(k);
                int step = k;
                // Delay is 1 + distance + course: the middle base lands at tick 1, and each course
                // and each column outward adds one tick.
                DelayedTasks.later(1 + distance + k, () -> {
                    // Bodies are looked up again when each cell is placed, because anyone may have
                    // walked in since the cast.
                    if (caster.isRemoved() || occupied(bodies(level, area), pos)) {
                        return;
                    }
                    BlockState state = bricks(level, deep);
                    if (lend(c, pos, state, life)) {
                        ElementFx.chips(level, ElementFx.chipOf(state), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4);
                        if (step == 0) {
                            level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.2,
                                    pos.getZ() + 0.5, 3, 0.35, 0.05, 0.35, 0.02);
                            if (distance % 2 == 0) {
                                SpellSounds.play(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                                        SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.9f, 0.6f);
                            }
                        }
                    }
                });
            }
        }
        // This counts columns with ground, not blocks placed, so a wall whose every cell is later
        // refused still reports success.
        if (columns == 0) {
            return "blocked";
        }
        Vec3 middle = Vec3.atBottomCenterOf(origin);
        play(level, middle, SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.5f);
        play(level, middle, SoundEvents.POINTED_DRIPSTONE_LAND, 1.0f, 0.6f);
        ElementFx.ring(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, middle.add(0, 0.2, 0), 1.5, 14, 0.04, 0.02);
        return null;
    }

    private static BlockState bricks(ServerLevel level, boolean deep) {
        // A roll of 0 to 99: plain masonry gets 12% cracked, 12% mossy, 76% plain; deepslate gets
        // 12% cracked, 88% plain.
        int roll = level.random.nextInt(100);
        if (deep) {
            return (roll < 12 ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS).defaultBlockState();
        }
        if (roll < 12) {
            return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        }
        return (roll < 24 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
    }

    // ───────────────────────── Starlight Bridge ─────────────────────────

    /** Starlight Walk: a road of pale glass laid ahead of the caster one span at a time,
     *  with a slow fall to keep anyone stepping off its edge safe. */
    static String starlightBridge(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        Direction facing = caster.getDirection();
        Direction side = facing.getClockWise();
        // Length 6 to 64 spans.
        int length = Mth.clamp((int) Math.round(c.stats().range()), 6, 64);
        // Truncated, so radius below 3 gives a one-block road and radius 12 or more the widest,
        // nine blocks.
        int half = Mth.clamp((int) (c.stats().radius() / 3.0), 0, 4);
        // The road is laid at the level under the caster's feet.
        BlockPos start = caster.blockPosition().below();
        int life = c.ticks(25.0);
        int last = 0;
        int cells = 0;

        // Headroom is checked only above the middle of each span; a blocked middle ends the road
        // for good.
        for (int i = 1; i <= length; i++) {
            BlockPos center = start.relative(facing, i);
            // The bridge stops where the walkway would have no headroom.
            if (!free(level.getBlockState(center.above())) || !free(level.getBlockState(center.above(2)))) {
                break;
            }
            List<BlockPos> row = new ArrayList<>();
            for (int offset = -half; offset <= half; offset++) {
                BlockPos pos = center.relative(side, offset);
                if (free(level.getBlockState(pos))) {
                    row.add(pos);
                }
            }
            // A span with no free cell is skipped but the road carries on past it.
            if (row.isEmpty()) {
                continue;
            }
            last = i;
            cells += row.size();
            int index = i;
            // The lantern needs the middle cell itself to be free; otherwise that span has glass
            // only.
            boolean lantern = i % 4 == 0;
            // One span per tick, so span i appears i ticks after the cast.
            DelayedTasks.later(i, () -> {
                int placed = 0;
                for (BlockPos pos : row) {
                    // Every fourth span gets a lantern on its spine.
                    boolean glow = lantern && pos.equals(center);
                    BlockState state = (glow ? Blocks.SEA_LANTERN : Blocks.LIGHT_BLUE_STAINED_GLASS).defaultBlockState();
                    if (lend(c, pos, state, life)) {
                        placed++;
                    }
                }
                if (placed > 0) {
                    level.sendParticles(ParticleTypes.END_ROD, center.getX() + 0.5, center.getY() + 1.1,
                            center.getZ() + 0.5, 2, 0.1 + half * 0.4, 0.15, 0.3, 0.01);
                    level.sendParticles(ParticleTypes.GLOW, center.getX() + 0.5, center.getY() + 1.3,
                            center.getZ() + 0.5, 1, 0.3, 0.2, 0.3, 0.0);
                    // Every third span chimes; pitch cycles with index mod 16, so span 12 is 1.28,
                    // span 15 is 1.4 and span 18 drops back to 0.88.
                    if (index % 3 == 0) {
                        SpellSounds.play(level, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 0.8f + 0.04f * (index % 16));
                    }
                }
            });
        }
        if (cells == 0) {
            return "nothing_found";
        }
        // The slow fall outlasts the bridge.
        caster.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, life + last + 40, 0, false, false));
        play(level, caster.position(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.9f);
        ElementFx.ring(level, ParticleTypes.END_ROD, caster.position().add(0, 0.1, 0), 0.8, 16, 0.05, 0.03);
        return null;
    }

    // ───────────────────────── Frost Path ─────────────────────────

    /** The highest water or lava source near the given height in this column with
     *  air or a replaceable, fluid-free block above it; null if there is none. */
    private static BlockPos fluidSurface(ServerLevel level, BlockPos column, int y) {
        // A mutable cursor, so the hit is copied with immutable before it escapes.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan runs from one above the given height down to four below, so the first hit is
        // the highest.
        for (int dy = 1; dy >= -4; dy--) {
            cursor.set(column.getX(), y + dy, column.getZ());
            BlockState state = level.getBlockState(cursor);
            if (!(state.getBlock() instanceof LiquidBlock) || !state.getFluidState().isSource()) {
                continue;
            }
            if (!(state.getFluidState().is(FluidTags.WATER) || state.getFluidState().is(FluidTags.LAVA))) {
                continue;
            }
            BlockState above = level.getBlockState(cursor.above());
            // A source under another fluid fails here, so only the top layer of a pool is taken.
            if (above.isAir() || above.canBeReplaced() && above.getFluidState().isEmpty()) {
                return cursor.immutable();
            }
        }
        return null;
    }

    /** Frost Path turns the water sources ahead to ice — or lava sources to obsidian —
     *  lent for the rite's duration. */
    static String icePath(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        Direction facing = caster.getDirection();
        Direction side = facing.getClockWise();
        int length = Mth.clamp((int) Math.round(c.stats().range()), 6, 48);
        // Half-width 1 to 4, so the path is always at least three blocks wide.
        int half = Mth.clamp((int) (c.stats().radius() / 3.0), 1, 4);
        BlockPos start = caster.blockPosition();
        int life = c.ticks(30.0);
        int found = 0;

        // The delay 1 + i / 2 freezes two spans per tick: span 1 at tick 1, spans 2 and 3 at tick
        // 2.
        for (int i = 1; i <= length; i++) {
            for (int offset = -half; offset <= half; offset++) {
                BlockPos column = start.relative(facing, i).relative(side, offset);
                // The search is centred on the caster's feet height, not a block below.
                BlockPos fluid = fluidSurface(level, column, start.getY());
                if (fluid == null) {
                    continue;
                }
                // Whether it is lava is fixed now; at run time only the source itself is checked
                // again.
                boolean lava = level.getBlockState(fluid).getFluidState().is(FluidTags.LAVA);
                found++;
                // The path freezes outward from the caster.
                DelayedTasks.later(1 + i / 2, () -> {
                    BlockState now = level.getBlockState(fluid);
                    // Only a source still there by now freezes.
                    if (!now.getFluidState().isSource() || caster.isRemoved()) {
                        return;
                    }
                    BlockState cold = (lava ? Blocks.OBSIDIAN : Blocks.ICE).defaultBlockState();
                    if (!lend(c, fluid, cold, life)) {
                        return;
                    }
                    double x = fluid.getX() + 0.5;
                    double y = fluid.getY() + 1.0;
                    double z = fluid.getZ() + 0.5;
                    if (lava) {
                        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 3, 0.25, 0.1, 0.25, 0.02);
                        level.sendParticles(ParticleTypes.CLOUD, x, y, z, 2, 0.3, 0.1, 0.3, 0.02);
                        SpellSounds.play(level, x, y, z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.4f, 1.2f);
                    } else {
                        ElementFx.chips(level, ElementFx.ice(), x, y, z, 3);
                        level.sendParticles(ParticleTypes.SNOWFLAKE, x, y + 0.2, z, 3, 0.3, 0.1, 0.3, 0.02);
                        SpellSounds.play(level, x, y, z, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.4f, 1.6f);
                    }
                });
            }
        }
        if (found == 0) {
            return "nothing_found";
        }
        play(level, caster.position(), SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 1.2f);
        ElementFx.rays(level, ParticleTypes.SNOWFLAKE, caster.position().add(0, 0.4, 0)
                .add(Vec3.atLowerCornerOf(facing.getNormal()).scale(1.2)), 18, 0.25);
        return null;
    }

    // ───────────────────────── Wisp Light ─────────────────────────

    /** A dark tile worth marking: where it is, how dark it is, and how far from the caster. */
    private record Spot(BlockPos pos, int light, double distance) {
    }

    /** Wisp Light sends wisps to the darkest open places around. They throw real
     *  light and are lent like everything else, so they go out when the loan lapses. */
    static String wispLight(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        // The search is a flat disc of radius 5 to 14, six blocks up and down.
        int radius = Mth.clamp((int) Math.round(c.stats().radius()), 5, 14);
        // Count is 3 + power rounded, between 3 and 16.
        int count = Mth.clamp((int) Math.round(3 + c.stats().power()), 3, 16);
        BlockPos center = caster.blockPosition();

        List<Spot> dark = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                for (int dy = -6; dy <= 6; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.isOutsideBuildHeight(cursor) || !level.getBlockState(cursor).isAir()) {
                        continue;
                    }
                    BlockPos below = cursor.below();
                    // A dark spot must be air standing on a sturdy top face.
                    if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                        continue;
                    }
                    int light = level.getMaxLocalRawBrightness(cursor);
                    // Only spots below light level eight count as dark.
                    if (light < 8) {
                        // This field holds the squared distance; ordering by it is the same as by
                        // true distance.
                        dark.add(new Spot(cursor.immutable(), light, cursor.distSqr(center)));
                    }
                }
            }
        }
        if (dark.isEmpty()) {
            return "no_dark";
        }
        // Darkest first, then nearest, so the greedy pick below favours the deepest shadow.
        dark.sort(Comparator.comparingInt(Spot::light).thenComparingDouble(Spot::distance));

        // Chosen spots stay at least five blocks apart.
        List<BlockPos> chosen = new ArrayList<>();
        for (Spot spot : dark) {
            if (chosen.size() >= count) {
                break;
            }
            boolean apart = true;
            for (BlockPos other : chosen) {
                // Squared distance under 25 rejects anything closer than five blocks to an earlier
                // pick.
                if (other.distSqr(spot.pos()) < 5 * 5) {
                    apart = false;
                    break;
                }
            }
            // Permission is tested while picking, so a refused spot does not use up one of the
            // count.
            if (apart && level.mayInteract(caster, spot.pos())) {
                chosen.add(spot.pos());
            }
        }
        if (chosen.isEmpty()) {
            return "blocked";
        }

        int life = c.ticks(90.0);
        Vec3 hand = caster.getEyePosition().add(0, -0.3, 0);
        BlockState lamp = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);

        // Each wisp flies from the caster's hand to its place on a curved path,
        // then lands with a chime and a burst.
        for (BlockPos spot : chosen) {
            // The light goes one block above the floor cell when that is air, else in the cell
            // itself.
            BlockPos at = level.getBlockState(spot.above()).isAir() ? spot.above() : spot;
            Vec3 goal = Vec3.atCenterOf(at);
            // Lift is 0.8 to 2.2 blocks; sway is ±1.5.
            double lift = 0.8 + level.random.nextDouble() * 1.4;
            double sway = (level.random.nextDouble() - 0.5) * 3.0;
            int flight = 8;
            for (int step = 1; step <= flight; step++) {
                double t = step / (double) flight;
                // The sine terms are zero at the end of the flight and peak at its midpoint.
                Vec3 p = hand.lerp(goal, t).add(
                        sway * Math.sin(Math.PI * t) * 0.5,
                        Math.sin(Math.PI * t) * lift,
                        sway * Math.cos(Math.PI * t) * 0.3);
                DelayedTasks.later(step, () -> {
                    level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, 0.04, 0.04, 0.04, 0.0);
                    level.sendParticles(ParticleTypes.GLOW, p.x, p.y, p.z, 1, 0.08, 0.08, 0.08, 0.0);
                });
            }
            // The lamp is placed one tick after the last flight step, at tick 9.
            DelayedTasks.later(flight + 1, () -> {
                if (caster.isRemoved() || !lend(c, at, lamp, life)) {
                    return;
                }
                level.sendParticles(ParticleTypes.END_ROD, goal.x, goal.y, goal.z, 14, 0.25, 0.25, 0.25, 0.04);
                SpellSounds.play(level, goal.x, goal.y, goal.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.BLOCKS, 0.5f, 1.6f);
                hover(level, at, goal);
            });
        }
        // The message reports how many were chosen; placements can still fail when they land.
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.wisps", chosen.size())
                .withStyle(ChatFormatting.YELLOW), true);
        play(level, caster.position(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.8f, 1.5f);
        return null;
    }

    /** Keeps a landed wisp glowing once a second for as long as its light block
     *  remains; when the block goes, the chain ends. */
    private static void hover(ServerLevel level, BlockPos pos, Vec3 goal) {
        // Any light block at this position keeps the chain going, so it only ends once the block
        // there is something else.
        DelayedTasks.later(20, () -> {
            if (!level.getBlockState(pos).is(Blocks.LIGHT)) {
                return;
            }
            level.sendParticles(ParticleTypes.END_ROD, goal.x, goal.y + 0.15, goal.z, 1, 0.12, 0.12, 0.12, 0.0);
            level.sendParticles(ParticleTypes.GLOW, goal.x, goal.y, goal.z, 1, 0.2, 0.2, 0.2, 0.0);
            hover(level, pos, goal);
        });
    }

    // ───────────────────────── Updraft ─────────────────────────

    /** Updraft lifts living things and items in a column at the target point. */
    static String updraft(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        Vec3 target = SpellTerrain.ground(level, SpellEffects.targetPoint(caster, c.stats()));
        double radius = Mth.clamp(c.stats().radius(), 1.5, 8.0);
        // Height is 8 + 4 × power, from 8 to 60.
        double height = Mth.clamp(8.0 + 4.0 * c.stats().power(), 8.0, 60.0);
        int ticks = c.ticks(8.0);
        AABB column = new AABB(target.x - radius, target.y - 1.0, target.z - radius,
                target.x + radius, target.y + height, target.z + radius);
        // A column of wind to stand under and be taken up, for as long as it holds.
        SpellFx.vortex(level, c.style(), target, radius, Math.min(height, 24), Math.min(ticks, 400));
        play(level, target, SoundEvents.WIND_CHARGE_BURST.value(), 1.2f, 0.7f);
        play(level, target, SoundEvents.ELYTRA_FLYING, 0.8f, 0.6f);

        for (int t = 0; t <= ticks; t += 2) {
            final int at = t;
            // Pulses every two ticks; the pulse at 0 is pushed to tick 1.
            DelayedTasks.later(Math.max(1, t), () -> {
                if (caster.isRemoved()) {
                    return;
                }
                for (Entity entity : level.getEntitiesOfClass(Entity.class, column,
                        e -> (e instanceof LivingEntity living && !living.isSpectator()) || e instanceof ItemEntity)) {
                    double dx = target.x - entity.getX();
                    double dz = target.z - entity.getZ();
                    // Only what stands inside the round column, not the box's corners.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    Vec3 motion = entity.getDeltaMovement();
                    // Sideways speed keeps 80% plus 6% of the offset to the centre; upward speed
                    // is current rise plus 0.35, capped at 0.55, so a faller gets 0.35.
                    entity.setDeltaMovement(motion.x * 0.8 + dx * 0.06,
                            Math.min(0.55, Math.max(motion.y, 0) + 0.35), motion.z * 0.8 + dz * 0.06);
                    // Marks the entity so the new velocity is sent to its client.
                    entity.hurtMarked = true;
                    // Fall distance is cleared every pulse, so nothing is stored while inside the
                    // column.
                    entity.fallDistance = 0f;
                    // An existing slow fall is never replaced, so a longer one is not cut short.
                    if (entity instanceof Player player && !player.hasEffect(MobEffects.SLOW_FALLING)) {
                        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false));
                    }
                }
                // Pulses fall on even ticks, so clouds show on every second pulse.
                if (at % 4 == 0) {
                    ElementFx.swirl(level, ParticleTypes.CLOUD, target.add(0, 0.2, 0),
                            radius, Math.min(height, 16), 24, 0.2);
                    ElementFx.ring(level, ParticleTypes.CLOUD, target.add(0, 0.2, 0), radius, 18, 0.12, 0.04);
                }
            });
        }
        DelayedTasks.later(ticks + 2, () -> {
            ElementFx.rays(level, ParticleTypes.CLOUD, target.add(0, 1.0, 0), 24, 0.35);
            play(level, target, SoundEvents.BREEZE_IDLE_AIR, 0.8f, 1.2f);
        });
        return null;
    }

    // ───────────────────────── Spring ─────────────────────────

    /** Spring: water sources are lent at the target, so nothing stays flooded once
     *  the loan lapses. */
    static String spring(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        // In an ultra-warm dimension nothing is placed at all.
        if (level.dimensionType().ultraWarm()) {
            return "too_hot";
        }
        Vec3 at = SpellTerrain.ground(level, SpellEffects.targetPoint(caster, c.stats()));
        BlockPos air = SpellTerrain.surface(level, Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z));
        if (air == null) {
            return "blocked";
        }
        double radius = c.stats().radius();
        // A larger radius adds the four neighbours, then the four diagonals.
        List<BlockPos> sources = new ArrayList<>();
        sources.add(air);
        // Radius 3 or more gives five sources, 5 or more nine.
        if (radius >= 3.0) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                sources.add(SpellTerrain.surfaceOrSame(level, air.relative(d)));
            }
        }
        if (radius >= 5.0) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Each direction plus its clockwise neighbour gives the four diagonals once each.
                sources.add(SpellTerrain.surfaceOrSame(level, air.relative(d).relative(d.getClockWise())));
            }
        }
        // Only one cell must pass now; each is checked again when the water is lent.
        if (sources.stream().noneMatch(pos -> free(level.getBlockState(pos)) && level.mayInteract(caster, pos))) {
            return "blocked";
        }
        int life = c.ticks(45.0);
        Vec3 base = Vec3.atBottomCenterOf(air);

        // A bubbling first, water after.
        play(level, base, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.0f, 0.8f);
        level.sendParticles(ParticleTypes.BUBBLE_POP, base.x, base.y + 0.2, base.z, 24, 0.5, 0.1, 0.5, 0.05);
        // The water breaks through a few ticks later, then the fountain plays on.
        DelayedTasks.later(6, () -> {
            if (caster.isRemoved()) {
                return;
            }
            BlockState water = Blocks.WATER.defaultBlockState();
            for (BlockPos pos : sources) {
                lend(c, pos, water, life);
            }
            SpellFx.column(level, c.style(), base, 0.9, 9.0, 24, 0);
            play(level, base, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.2f, 0.8f);
            play(level, base, SoundEvents.BUCKET_EMPTY, 1.0f, 0.7f);
            blessing(level, caster, base, radius);
            hydrate(level, air, (int) Math.round(3 + radius));
        });
        // The bursts run at ticks 7 to 29, so the trickle's first check at 31 comes just after
        // them.
        for (int n = 0; n < 12; n++) {
            int step = n;
            DelayedTasks.later(7 + n * 2, () -> {
                ElementFx.column(level, ParticleTypes.SPLASH, base, 1.5 + step * 0.5, 4, 6, 0.22);
                level.sendParticles(ParticleTypes.FALLING_WATER, base.x, base.y + 2 + step * 0.4, base.z,
                        10, 0.6, 0.2, 0.6, 0.0);
            });
        }
        // It keeps trickling for as long as the water stays.
        trickle(level, air, base, 31);
        return null;
    }

    /** The water's arrival puts out the fire on everyone close enough; players and
     *  the caster's allies also get a little regeneration. */
    private static void blessing(ServerLevel level, ServerPlayer caster, Vec3 base, double radius) {
        // Reach is 3 + half the radius, with two blocks up and down.
        double reach = 3 + radius * 0.5;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(base, base).inflate(reach, 2, reach), e -> !e.isSpectator())) {
            entity.clearFire();
            if (entity instanceof Player || caster.isAlliedTo(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, true));
            }
        }
    }

    /** Farmland around the spring becomes fully moist. Only farm blocks are touched. */
    private static void hydrate(ServerLevel level, BlockPos center, int reach) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (!(state.getBlock() instanceof FarmBlock)) {
                        continue;
                    }
                    if (state.getValue(FarmBlock.MOISTURE) < FarmBlock.MAX_MOISTURE) {
                        // Only clients are updated, so no neighbour updates follow the moisture
                        // change.
                        level.setBlock(cursor, state.setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** The spring keeps splashing every second for as long as water stands at its heart. */
    private static void trickle(ServerLevel level, BlockPos air, Vec3 base, int delay) {
        DelayedTasks.later(delay, () -> {
            // Once the water is gone, the trickle stops.
            if (level.getBlockState(air).getFluidState().isEmpty()) {
                return;
            }
            level.sendParticles(ParticleTypes.SPLASH, base.x, base.y + 0.5, base.z, 6, 0.3, 0.1, 0.3, 0.1);
            level.sendParticles(ParticleTypes.BUBBLE_POP, base.x, base.y + 0.3, base.z, 2, 0.3, 0.1, 0.3, 0.02);
            if (level.random.nextInt(3) == 0) {
                SpellSounds.play(level, base.x, base.y, base.z, SoundEvents.WATER_AMBIENT,
                        SoundSource.BLOCKS, 0.5f, 1.2f);
            }
            // After the first check, it repeats every 20 ticks; any fluid at the centre keeps it
            // going.
            trickle(level, air, base, 20);
        });
    }

    // ───────────────────────── Volcano ─────────────────────────

    /** One block of the volcano: its position, its height relative to the middle,
     *  whether it tops its column, and whether it lies inside the crater. */
    private record Cell(BlockPos pos, int rel, boolean top, boolean crater) {
    }

    /** The cone's cells, each column filled from the surface up to the cone's slope.
     *  Inside the crater radius the top sits below the rim, so the rim is a ring rather than a plug. */
    private static List<Cell> volcanoShape(ServerLevel level, BlockPos mid, int radius, int height) {
        // radius 3 gives 1.5; radius 6 gives 2.0; radius 11 about 2.83.
        double craterRadius = 1.0 + radius / 6.0;
        // Radius 6, height 6: round(6 × (1 − 2/6)) = 4; crater tops sit at 2.
        int rim = (int) Math.round(height * (1.0 - craterRadius / radius));
        List<Cell> cells = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius) {
                    continue;
                }
                boolean crater = d <= craterRadius;
                // The floor is at least one above the middle, so even a small crater has a floor.
                int topRel = crater
                        ? Math.max(1, rim - 2)
                        : (int) Math.round(height * (1.0 - d / radius));
                BlockPos base = SpellTerrain.surface(level, mid.getX() + dx, mid.getY(), mid.getZ() + dz);
                if (base == null) {
                    continue;
                }
                int topY = mid.getY() + topRel;
                // Where the ground already stands above the slope, this column adds no cells.
                for (int y = base.getY(); y <= topY; y++) {
                    cells.add(new Cell(new BlockPos(mid.getX() + dx, y, mid.getZ() + dz),
                            y - mid.getY(), y == topY, crater));
                }
            }
        }
        return cells;
    }

    /** What stands at its height: magma on the crater's tops and on a random fifth of the
     *  other tops, basalt in the lowest third, blackstone in the middle, smooth basalt above. */
    private static BlockState volcanic(ServerLevel level, Cell cell, int height) {
        if (cell.top() && (cell.crater() || level.random.nextInt(5) == 0)) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        // Height 6: rel up to 2 is basalt, 3 to 4 blackstone, 5 and above smooth basalt; ground
        // below the middle counts as basalt.
        if (cell.rel() * 3 <= height) {
            return Blocks.BASALT.defaultBlockState();
        }
        return (cell.rel() * 3 <= height * 2 ? Blocks.BLACKSTONE : Blocks.SMOOTH_BASALT).defaultBlockState();
    }

    /**
     * Volcano: a cone of basalt and magma rises at the target one layer at a time,
     * bottom up, shrunk to fit the budget. Then it erupts — a column at the crater,
     * a spray of lava, and a volley of lava bombs.
     */
    static String volcano(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        Vec3 target = SpellTerrain.ground(level, SpellEffects.targetPoint(caster, c.stats()));
        BlockPos mid = SpellTerrain.surface(level, Mth.floor(target.x), Mth.floor(target.y), Mth.floor(target.z));
        if (mid == null) {
            return "blocked";
        }
        int radius = Mth.clamp((int) Math.round(c.stats().radius()), 3, 11);
        // Each smaller try scans the terrain again; at radius 3 the cone is kept even if still
        // over budget, and placement stops when the budget runs out.
        List<Cell> cells = volcanoShape(level, mid, radius, Mth.clamp(radius, 4, 10));
        // A cone over budget is cut back until it fits or reaches the smallest radius.
        while (cells.size() > c.budget().left() && radius > 3) {
            radius--;
            cells = volcanoShape(level, mid, radius, Mth.clamp(radius, 4, 10));
        }
        if (cells.isEmpty()) {
            return "blocked";
        }
        // The height matches the radius the shape was last built with.
        int height = Mth.clamp(radius, 4, 10);
        int minRel = Integer.MAX_VALUE;
        int maxRel = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            minRel = Math.min(minRel, cell.rel());
            maxRel = Math.max(maxRel, cell.rel());
        }
        int life = c.ticks(40.0);
        AABB area = new AABB(mid).inflate(radius + 1.0, height + 3.0, radius + 1.0);
        Vec3 middle = Vec3.atBottomCenterOf(mid);
        int lowest = minRel;
        int highest = maxRel;
        // The last layer goes down at 8 + 2 × (highest − lowest); the eruption follows six ticks
        // later.
        int riseEnd = 8 + (highest - lowest) * 2 + 6;

        // The ground cracks before the cone rises.
        play(level, middle, SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.5f, 0.5f);
        play(level, middle, SoundEvents.DEEPSLATE_BREAK, 1.5f, 0.4f);
        ElementFx.ring(level, ParticleTypes.LARGE_SMOKE, middle.add(0, 0.3, 0), radius, 36, 0.05, 0.05);
        SpellFx.shell(level, c.style(), middle, radius, 24, 0);

        for (int rel = lowest; rel <= highest; rel++) {
            final int layerRel = rel;
            List<Cell> layer = new ArrayList<>();
            for (Cell cell : cells) {
                if (cell.rel() == rel) {
                    layer.add(cell);
                }
            }
            // Each layer lands two ticks after the one beneath it.
            DelayedTasks.later(8 + (rel - lowest) * 2, () -> {
                if (caster.isRemoved()) {
                    return;
                }
                // Lower layers are lent longer, so the cone comes down from the top.
                List<AABB> bodies = bodies(level, area);
                // With lowest 0, highest 6 and life 800: layer 0 is lent 818 from tick 8, layer 6
                // is lent 788 from tick 20, so the top goes first; never under 20.
                int ticks = Math.max(20, life + 3 * (highest - layerRel) - 2 * (layerRel - lowest));
                int shown = 0;
                for (Cell cell : layer) {
                    if (occupied(bodies, cell.pos())) {
                        continue;
                    }
                    BlockState state = volcanic(level, cell, height);
                    if (!lend(c, cell.pos(), state, ticks)) {
                        continue;
                    }
                    // Only every ninth placed block throws debris.
                    if (shown++ % 9 == 0) {
                        ElementFx.chips(level, ElementFx.chipOf(state),
                                cell.pos().getX() + 0.5, cell.pos().getY() + 0.8, cell.pos().getZ() + 0.5, 3);
                        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                                cell.pos().getX() + 0.5, cell.pos().getY() + 1.0, cell.pos().getZ() + 0.5,
                                1, 0.2, 0.1, 0.2, 0.02);
                    }
                }
                SpellSounds.play(level, middle.x, middle.y + layerRel, middle.z,
                        SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0f, 0.5f);
            });
        }

        // The eruption point is one below the cone's full height above the middle.
        Vec3 crater = middle.add(0, height - 1.0, 0);
        final int finalRadius = radius;
        DelayedTasks.later(riseEnd, () -> erupt(c, crater, finalRadius));
        return null;
    }

    /** The eruption: a column through the crater, lava spray and smoke every few ticks,
     *  and a lava bomb every ten. */
    private static void erupt(Rites.Cast c, Vec3 crater, int radius) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        int ticks = c.ticks(7.0);
        SpellFx.column(level, c.style(), crater, 1.8, 20.0, 32, 0);
        ElementFx.impact(level, c.stats().element(), crater, radius * 0.6, c.stats().tier());
        play(level, crater, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.5f);
        // A pulse every five ticks; the first is at tick 1.
        for (int t = 0; t <= ticks; t += 5) {
            final int at = t;
            DelayedTasks.later(Math.max(1, t), () -> {
                if (caster.isRemoved()) {
                    return;
                }
                for (int i = 0; i < 6; i++) {
                    double angle = level.random.nextDouble() * Math.PI * 2;
                    double push = 0.1 + level.random.nextDouble() * 0.25;
                    ElementFx.shoot(level, ParticleTypes.LAVA, crater.x, crater.y + 0.5, crater.z,
                            Math.cos(angle) * push, 0.5 + level.random.nextDouble() * 0.5, Math.sin(angle) * push);
                }
                level.sendParticles(ParticleTypes.LARGE_SMOKE, crater.x, crater.y + 1.0, crater.z, 6, 0.6, 1.0, 0.6, 0.06);
                level.sendParticles(ParticleTypes.FLAME, crater.x, crater.y + 0.8, crater.z, 10, 0.4, 0.5, 0.4, 0.12);
                // Pulses fall on multiples of five, so the pop plays every 15 ticks and a bomb
                // flies every 10; both fire at 0 and 30.
                if (at % 15 == 0) {
                    SpellSounds.play(level, crater.x, crater.y, crater.z, SoundEvents.LAVA_POP,
                            SoundSource.BLOCKS, 1.2f, 0.6f);
                }
                if (at % 10 == 0) {
                    bomb(c, crater, radius);
                }
            });
        }
    }

    /** One lava bomb: usually aimed at a random enemy nearby, else at a random bearing,
     *  lobbed in an arc and burst where it lands with an impact and a small blast. */
    private static void bomb(Rites.Cast c, Vec3 crater, int radius) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(crater, crater).inflate(radius * 2.0 + 10.0), e -> SpellEffects.canHarm(caster, e));
        Vec3 aim;
        // With an enemy in reach, 60% of bombs go at one of them.
        if (!enemies.isEmpty() && level.random.nextDouble() < 0.6) {
            LivingEntity victim = enemies.get(level.random.nextInt(enemies.size()));
            aim = victim.position();
        } else {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // A random shot lands 0.8 to 2.2 radii from the crater.
            double distance = radius * (0.8 + level.random.nextDouble() * 1.4);
            aim = new Vec3(crater.x + Math.cos(angle) * distance, crater.y, crater.z + Math.sin(angle) * distance);
        }
        Vec3 land = SpellTerrain.ground(level, aim);
        // The arc's peak is 3 blocks plus a fifth of the distance: 20 blocks out gives 7.
        double arc = 3.0 + crater.distanceTo(land) * 0.2;
        // A bomb flies 14 ticks and bursts on tick 15.
        int flight = 14;
        for (int step = 1; step <= flight; step++) {
            double t = step / (double) flight;
            Vec3 p = crater.lerp(land, t).add(0, Math.sin(Math.PI * t) * arc, 0);
            DelayedTasks.later(step, () -> {
                level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 3, 0.08, 0.08, 0.08, 0.01);
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.0);
                level.sendParticles(ParticleTypes.DRIPPING_LAVA, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0.0);
            });
        }
        DelayedTasks.later(flight + 1, () -> {
            if (caster.isRemoved()) {
                return;
            }
            ElementFx.impact(level, c.stats().element(), land, 2.5, c.stats().tier());
            SpellSounds.play(level, land.x, land.y, land.z, SoundEvents.DRAGON_FIREBALL_EXPLODE,
                    SoundSource.PLAYERS, 0.8f, 1.1f);
            SpellEffects.blast(caster, land, 3.0, c.stats().power(), c.stats(), new HashSet<>());
        });
    }

    // ───────────────────────── Hissing Charge ─────────────────────────

    /**
     * Hissing Charge: a charge flies to the aimed point, hisses and sparks as its fuse
     * burns, then detonates where it settled.
     * <p>
     * The blast goes through {@link SpellEffects#blast}.
     */
    static String hissingCharge(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        SpellStats stats = c.stats();
        Vec3 look = c.look();
        // The charge settles just short of the aimed point.
        Vec3 at = SpellEffects.targetPoint(caster, stats).subtract(look.scale(0.35));
        Vec3 from = caster.getEyePosition().add(look.scale(1.0)).add(0, -0.35, 0);
        // Radius 3 to 16.
        double radius = Mth.clamp(Math.max(3.0, stats.radius()), 3.0, 16.0);

        // Flight time scales with throw distance.
        int flight = SpellFx.flight(from.distanceTo(at), 2.4);
        // The fuse burns 36 ticks after arrival.
        int fuse = 36;
        SpellFx.orb(level, c.style(), from, at, 0.3F, flight, 0.0, 0);
        play(level, from, SoundEvents.FIRECHARGE_USE, 0.9f, 0.8f);

        // The primed hiss starts when the charge arrives.
        DelayedTasks.later(flight, () -> play(level, at, SoundEvents.CREEPER_PRIMED, 1.4f, 1.0f));
        for (int t = 0; t < fuse; t += 2) {
            final int tick = t;
            DelayedTasks.later(flight + t, () -> {
            // Smoke and sparks swell as the fuse burns.
            double swell = 0.15 + 0.5 * tick / fuse;
            // The spread grows from 0.15 to about 0.62; tick 18 gives 0.4. The product is
            // floating-point before the division, so nothing is truncated.
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.25, at.z, 2, swell * 0.4, swell * 0.3, swell * 0.4, 0.01);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.25, at.z, 1, swell * 0.3, swell * 0.2, swell * 0.3, 0.02);
            // Near the end of the fuse it flashes and hisses, rising in pitch.
            int left = fuse - tick;
            // Ticks are even, so only ticks 28 and 32 flash, with pitch 3.0 and 3.2.
            if (left < 10) {
                if (left % 4 == 0) {
                    level.sendParticles(ParticleTypes.FIREWORK, at.x, at.y + 0.3, at.z, 6, 0.3, 0.3, 0.3, 0.05);
                    SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                            0.8f, 1.6f + 0.05f * tick);
                }
                return;
            }
            });
        }
        // Detonation happens at flight + fuse, whether or not the last spark ran.
        DelayedTasks.later(flight + fuse, () -> detonate(c, at, radius));
        return null;
    }

    /** The hit: one blast where the charge settled, a shove outward, and terrain damage if enabled. */
    private static void detonate(Rites.Cast c, Vec3 at, double radius) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        SpellStats stats = c.stats();
        // If the caster is gone, nothing happens.
        if (caster.isRemoved()) {
            return;
        }
        SpellFx.blast(level, c.style(), at, radius, 14, 0);
        ElementFx.impact(level, stats.element(), at, radius, stats.tier());
        SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6f, 0.9f);
        SpellEffects.blast(caster, at, radius, stats.power(), stats, new HashSet<>());
        shove(level, at, caster, radius, stats.knockback());
        if (stats.destruction()) {
            SpellTerrain.destroy(caster, level, at, radius, stats.destroyScale(), c.budget());
        }
    }

    /** Pushes every living thing within reach away from the blast, always at least a little upward. */
    private static void shove(ServerLevel level, Vec3 at, ServerPlayer caster, double radius, double strength) {
        // The shove reaches 20% past the blast radius, then a sphere test trims the box corners.
        double reach = radius * 1.2;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach), e -> !e.isSpectator())) {
            // Measured from mid-body, so something standing at the blast point still gets a
            // direction.
            Vec3 away = entity.position().add(0, entity.getBbHeight() * 0.5, 0).subtract(at);
            double distance = away.length();
            if (distance > reach) {
                continue;
            }
            // Under 0.01 there is no stable direction, so it goes straight up.
            Vec3 direction = distance < 0.01 ? new Vec3(0, 1, 0) : away.scale(1.0 / distance);
            // The push falls off with distance and grows with knockback; the caster
            // gets less of it.
            double shove = (1.0 - distance / reach) * (0.9 + strength) * (entity == caster ? 0.6 : 1.0);
            // Radius 5, entity 3 out, knockback 0.5: (1 − 3/6) × 1.4 = 0.7; rise is never under
            // 0.2. The caster is included at 60%.
            entity.push(direction.x * shove, Math.max(0.2, direction.y * shove), direction.z * shove);
            entity.hurtMarked = true;
        }
    }

    // ───────────────────────── Rewind ─────────────────────────

    /** Rewind turns the terrain journal back over the recent changes around the caster. */
    static String rewind(Rites.Cast c) {
        ServerLevel level = c.level();
        ServerPlayer caster = c.caster();
        // Radius 6 to 16.
        double radius = Mth.clamp(Math.max(6.0, c.stats().radius()), 6.0, 16.0);
        // The window is 45 seconds per unit of duration.
        double seconds = 45.0 * c.stats().duration();
        Vec3 center = caster.position();
        int count = TerrainJournal.rewind(level, center, radius, seconds);
        if (count == 0) {
            return "nothing_to_rewind";
        }
        // Rings of reverse-portal particles close inward, each chime a little lower.
        for (int i = 0; i < 6; i++) {
            // Six rings from the full radius down to one sixth of it, three ticks apart; none
            // reaches zero.
            final double ring = radius * (1.0 - i / 6.0);
            // Pitch falls by 0.2 per ring, 1.9 to 0.9.
            final float pitch = 1.9f - 0.2f * i;
            DelayedTasks.later(1 + i * 3, () -> {
                ElementFx.ring(level, ParticleTypes.REVERSE_PORTAL, center.add(0, 0.2, 0), ring, 40, -0.15, 0.03);
                SpellSounds.play(level, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.8f, pitch);
            });
        }
        SpellFx.shell(level, c.style(), center, radius, 20, 0);
        play(level, center, SoundEvents.BEACON_DEACTIVATE, 1.0f, 1.4f);
        play(level, center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.8f, 1.6f);
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.rewound", count)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return null;
    }
}
