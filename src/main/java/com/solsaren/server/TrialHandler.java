package com.solsaren.server;

import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.CircleTier;
import com.solsaren.core.ManaData;
import com.solsaren.network.ModNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The trial a cultivator must survive to break into their next Circle.
 *
 * <p>Guardians tuned to the target Circle are summoned around the cultivator, a boss bar counts
 * both them and the time left, and only when the last one falls is the new Circle granted and the
 * mana pool refilled. Running out of time, or leaving the arena, fractures the vessel and empties
 * it.</p>
 *
 * <p>State lives in memory and is not persisted; a death ends the trial.</p>
 */
public final class TrialHandler {

    /** Tagged onto every guardian this mod summons, and the hook that detects them on reload. */
    public static final String GUARDIAN_TAG = "mana_awakened_trial_guardian";

    private static final ResourceLocation HEALTH_BOOST_ID = SolsaRen.id("trial_health");
    private static final ResourceLocation DAMAGE_BOOST_ID = SolsaRen.id("trial_damage");
    private static final ResourceLocation RANGE_BOOST_ID = SolsaRen.id("trial_range");

    /** How often the guardians are counted and the bar is refreshed (half a second). */
    private static final int POLL_TICKS = 10;
    /** How often guardians without a target are pointed back at the cultivator. */
    private static final int RETARGET_TICKS = 40;
    /** Consecutive polls that find guardians unloaded before the trial is voided. */
    private static final int LOST_POLLS = 6;

    private static final double SPAWN_MIN_DISTANCE = 5.0;
    private static final double SPAWN_MAX_DISTANCE = 9.0;
    private static final int SPAWN_ATTEMPTS = 16;
    /** How far above or below the cultivator a guardian may be dropped to find standing room. */
    private static final int SPAWN_SEARCH_HEIGHT = 3;
    private static final double EYE_HEIGHT = 1.6;

    /** Extra strength per Circle the target stands above the sixth. */
    private static final double STRENGTH_PER_CIRCLE = 0.1;
    /** Added follow range so a guardian keeps track of its prey. */
    private static final double FOLLOW_RANGE_BONUS = 32.0;

    private TrialHandler() {
    }

    // ---- eligibility ----

    /**
     * Whether the cultivator must face a trial for a breakthrough. Creative and spectator modes
     * are exempt.
     */
    public static boolean isRequired(ServerPlayer player, ManaData data) {
        if (!ManaConfig.SERVER.trialsEnabled.get()) {
            return false;
        }
        if (data.isTranscendent()) {
            return false;
        }
        if (data.circle() < ManaConfig.SERVER.trialFromCircle.get()) {
            return false;
        }
        if (player.isCreative() || player.isSpectator()) {
            return false;
        }
        // Guardians are hostile mobs and cannot stand in a Peaceful world.
        return player.serverLevel().getDifficulty() != Difficulty.PEACEFUL;
    }

    public static boolean isActive(ServerPlayer player) {
        return TRIALS.containsKey(player.getUUID());
    }

    /** Guardians still standing in a cultivator's trial. */
    public static int guardiansLeft(ServerPlayer player) {
        Trial trial = TRIALS.get(player.getUUID());
        // This counts against the player's current level, while the guardians live in the trial's
        // dimension.
        return trial == null ? 0 : trial.remaining(player.serverLevel());
    }

    /** A snapshot of the guardians bound to a cultivator's trial. */
    public static Set<UUID> guardianIds(ServerPlayer player) {
        Trial trial = TRIALS.get(player.getUUID());
        // The copy keeps callers from changing the live roster.
        return trial == null ? Set.of() : Set.copyOf(trial.guardians);
    }

    /** The guardians summoned for each target Circle. */
    private static List<Squad> squads(int circle) {
        return switch (circle) {
            case 1 -> List.of(new Squad(EntityType.HUSK, 3));
            case 2 -> List.of(new Squad(EntityType.HUSK, 4));
            case 3 -> List.of(new Squad(EntityType.HUSK, 5));
            case 4 -> List.of(new Squad(EntityType.VINDICATOR, 2), new Squad(EntityType.HUSK, 2));
            case 5 -> List.of(new Squad(EntityType.VINDICATOR, 3), new Squad(EntityType.HUSK, 2));
            case 6 -> List.of(new Squad(EntityType.VINDICATOR, 3), new Squad(EntityType.PILLAGER, 2));
            case 7 -> List.of(new Squad(EntityType.WITHER_SKELETON, 3), new Squad(EntityType.VINDICATOR, 2));
            case 8 -> List.of(new Squad(EntityType.WITHER_SKELETON, 3), new Squad(EntityType.VINDICATOR, 2),
                    new Squad(EntityType.WITCH, 1));
            case 9 -> List.of(new Squad(EntityType.WITHER_SKELETON, 4), new Squad(EntityType.VINDICATOR, 3),
                    new Squad(EntityType.WITCH, 1));
            default -> List.of(new Squad(EntityType.WITHER_SKELETON, 5), new Squad(EntityType.VINDICATOR, 3),
                    new Squad(EntityType.WITCH, 2));
        };
    }

    // ---- starting and ending ----

    /**
     * Begin the trial for an attempt at {@code target}, or report that no trial was summoned and the
     * breakthrough should complete by the ordinary means instead.
     */
    public static boolean start(ServerPlayer player, ManaData data, int target) {
        if (!isRequired(player, data)) {
            return false;
        }
        return begin(player, target);
    }

    /** Begin a trial, bypassing {@link #isRequired}. */
    public static boolean startForced(ServerPlayer player, int target) {
        return begin(player, target);
    }

    /** Shared summoning logic; callers are responsible for whether a trial is appropriate. */
    private static boolean begin(ServerPlayer player, int target) {
        ServerLevel level = player.serverLevel();
        // Only one trial per player. Peaceful is checked again because startForced skips
        // isRequired.
        if (TRIALS.containsKey(player.getUUID())
                || level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }

        // Targets are clamped into 1..10, so 0 becomes 1 and 12 becomes 10, which the default
        // squad covers.
        target = Math.max(1, Math.min(CircleTier.MAX_CIRCLE, target));
        Trial trial = new Trial(target, level.dimension(), player.position(),
                ManaConfig.SERVER.trialSeconds.get() * 20);
        double strength = trialStrength(target);

        RandomSource random = player.getRandom();
        for (Squad squad : squads(target)) {
            for (int i = 0; i < squad.count(); i++) {
                // A spot without room is simply tried again elsewhere.
                for (int attempt = 0; attempt < SPAWN_RETRIES; attempt++) {
                    // Only NO_ROOM leads to another try, up to SPAWN_RETRIES per guardian. PLACED
                    // and REFUSED both move on to the next guardian.
                    BlockPos spot = findSpot(level, player, random, squad.type());
                    SpawnResult result = spawnGuardian(level, squad.type(), spot, player, trial, strength);
                    if (result == SpawnResult.NO_ROOM) {
                        continue;
                    }
                    break;
                }
            }
        }

        // No trial is registered and no bar is shown when not a single guardian was placed.
        if (trial.guardians.isEmpty()) {
            // Nothing could be staged, so no trial runs.
            return false;
        }

        // The total is fixed once here; the bar's progress is always the remaining count over this
        // figure.
        trial.total = trial.guardians.size();
        trial.show(trial.total);
        trial.bar.addPlayer(player);
        TRIALS.put(player.getUUID(), trial);

        CultivationFx.trialStart(player);
        CultivationFx.title(player,
                Component.translatable("mana_awakened.trial.title").withStyle(ChatFormatting.DARK_PURPLE),
                Component.translatable("mana_awakened.trial.subtitle", CircleTier.roman(target))
                        .withStyle(ChatFormatting.WHITE));
        player.sendSystemMessage(Component.translatable("mana_awakened.trial.start",
                trial.total, clock(trial.ticksLeft)).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * How tough each guardian is, against {@code trialDifficulty} as its baseline. Targets past the
     * sixth Circle climb a further step each.
     */
    private static double trialStrength(int target) {
        int climbs = Math.max(0, target - 6);
        // With trialDifficulty 1.0, target 9 gives 3 climbs and strength 1.0 × 1.3 = 1.3. Any
        // target up to 6 uses trialDifficulty as it stands.
        return ManaConfig.SERVER.trialDifficulty.get() * (1.0 + STRENGTH_PER_CIRCLE * climbs);
    }

    private enum SpawnResult {
        /** A live guardian now stands in the arena. */
        PLACED,
        /** A place was found but the guardian could not hold it; trying again would not help. */
        REFUSED,
        /** The spawn produced nothing; trying again elsewhere is worth it. */
        NO_ROOM
    }

    /**
     * Stand one guardian up. One that the world does not actually hold after spawning is removed
     * from the roster again, so the bar never counts an enemy that does not exist.
     */
    private static <T extends Mob> SpawnResult spawnGuardian(ServerLevel level, EntityType<T> type, BlockPos at,
            ServerPlayer target, Trial trial, double strength) {
        // prepare runs before the mob joins the world, so its UUID is already in the roster by the
        // time spawn returns.
        T mob = type.spawn(level, spawned -> prepare(spawned, target, trial, strength), at, MobSpawnType.EVENT, false, false);
        if (mob == null) {
            return SpawnResult.NO_ROOM;
        }
        // The UUID went into the roster inside prepare, so a mob the world does not hold must be
        // taken out again here, or the bar would wait on it forever.
        if (level.getEntity(mob.getUUID()) != mob) {
            // Placed but not held by the world. Do not count that.
            trial.guardians.remove(mob.getUUID());
            return SpawnResult.REFUSED;
        }
        CultivationFx.guardianArrival(level, mob);
        return SpawnResult.PLACED;
    }

    /** Tag, bind, and strengthen a guardian before it is added to the world. */
    private static void prepare(Mob mob, ServerPlayer target, Trial trial, double strength) {
        mob.addTag(GUARDIAN_TAG);
        // Keeps the guardian from despawning, which poll would otherwise read as an unloaded
        // guardian.
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        mob.setGlowingTag(true);

        // Health and damage scale with strength; range is extended so guardians keep up with their prey.
        boost(mob, Attributes.MAX_HEALTH, HEALTH_BOOST_ID, strength - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Health and damage get strength - 1.0 as a multiplier on the total, so strength 1.3 adds
        // 30%. At strength 1.0 the amount is zero and boost adds nothing.
        boost(mob, Attributes.ATTACK_DAMAGE, DAMAGE_BOOST_ID, strength - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        boost(mob, Attributes.FOLLOW_RANGE, RANGE_BOOST_ID, FOLLOW_RANGE_BONUS,
                AttributeModifier.Operation.ADD_VALUE);
        // Max health has just been raised, so the guardian is topped up to it; otherwise it would
        // start at its base health.
        mob.setHealth(mob.getMaxHealth());
        mob.setTarget(target);
        trial.guardians.add(mob.getUUID());
    }

    /**
     * An already present modifier with the same id is left alone, so the boost is never stacked
     * twice.
     */
    private static void boost(Mob mob, Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null || amount == 0.0 || instance.hasModifier(id)) {
            return;
        }
        instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * A place to stand around the cultivator, preferring one with a line of sight to them. Falls
     * back to the first fitting spot, then to the cultivator's own position.
     */
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, RandomSource random, EntityType<?> type) {
        BlockPos origin = player.blockPosition();
        BlockPos fallback = null;
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = SPAWN_MIN_DISTANCE + random.nextDouble() * (SPAWN_MAX_DISTANCE - SPAWN_MIN_DISTANCE);
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // Each angle checks up to 7 heights in order 0, +1, -1, +2, -2, +3, -3. Sixteen angles
            // give at most 112 checks.
            for (int dy = 0; dy <= SPAWN_SEARCH_HEIGHT; dy++) {
                // Heights closest to the cultivator's are tried first, above before below.
                for (BlockPos candidate : dy == 0
                        ? new BlockPos[]{new BlockPos(x, origin.getY() + dy, z)}
                        : new BlockPos[]{new BlockPos(x, origin.getY() + dy, z),
                        new BlockPos(x, origin.getY() - dy, z)}) {
                    if (!fits(level, candidate, type)) {
                        continue;
                    }
                    // A spot in sight of the cultivator wins at once; otherwise remember the first one.
                    if (canSee(level, candidate, player)) {
                        return candidate;
                    }
                    if (fallback == null) {
                        fallback = candidate;
                    }
                }
            }
        }
        // If nothing fits, the guardian is aimed at the cultivator's own block.
        return fallback != null ? fallback : origin;
    }

    /** Loaded, on a sturdy floor, with room for the body and no liquid in it. */
    private static boolean fits(ServerLevel level, BlockPos feet, EntityType<?> type) {
        // The chunk and its entities are checked first, so the block lookups below stay inside
        // loaded terrain and a spawned guardian can be held at once.
        if (!level.hasChunk(feet.getX() >> 4, feet.getZ() >> 4)
                || !level.areEntitiesLoaded(ChunkPos.asLong(feet))) {
            return false;
        }
        BlockPos floor = feet.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
            return false;
        }
        AABB box = type.getSpawnAABB(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        return level.noCollision(box) && !level.containsAnyLiquid(box);
    }

    /** Whether a guardian standing at the spot would have a clear line to the player's eyes. */
    private static boolean canSee(ServerLevel level, BlockPos spot, ServerPlayer player) {
        // The ray runs from where a guardian's eyes would be, 1.6 blocks above the spot's floor,
        // to the player's eyes. Only block colliders stop it; fluids do not.
        Vec3 from = new Vec3(spot.getX() + 0.5, spot.getY() + EYE_HEIGHT, spot.getZ() + 0.5);
        return level.clip(new ClipContext(from, player.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    // ---- the battle ----

    /** Advance the player's running trial, if any. */
    public static void tick(ServerPlayer player, ManaData data) {
        if (TRIALS.isEmpty()) {
            return;
        }
        Trial trial = TRIALS.get(player.getUUID());
        if (trial == null) {
            return;
        }
        trial.age++;
        trial.ticksLeft--;

        // Leaving the dimension or the arena radius counts as fleeing.
        double radius = ManaConfig.SERVER.trialArenaRadius.get();
        if (player.level().dimension() != trial.dimension
                || player.position().distanceToSqr(trial.origin) > radius * radius) {
            lose(player, data, trial, "fled");
            return;
        }
        // The difficulty can be turned down mid-trial; guardians cannot stand in a peaceful world.
        if (player.serverLevel().getDifficulty() == Difficulty.PEACEFUL) {
            voidTrial(player, data, trial);
            return;
        }

        // Timeout is tested after the flee and Peaceful checks, so leaving on the final tick
        // counts as fleeing.
        if (trial.ticksLeft <= 0) {
            lose(player, data, trial, "timeout");
            return;
        }
        // age is raised before this test, so the first poll falls at age 10. RETARGET_TICKS must
        // stay a multiple of POLL_TICKS, or retargeting only happens on their common multiples.
        if (trial.age % POLL_TICKS != 0) {
            return;
        }

        ServerLevel level = player.serverLevel();
        int remaining = trial.poll(level);
        trial.show(remaining);

        // A win needs the roster empty, and poll keeps unloaded guardians listed. Six polls in a
        // row with any guardian unloaded, three seconds in all, void the trial instead.
        if (remaining == 0) {
            win(player, data, trial);
        } else if (trial.lostPolls >= LOST_POLLS) {
            voidTrial(player, data, trial);
        } else if (trial.age % RETARGET_TICKS == 0) {
            retarget(level, player, trial);
        }
    }

    private static void retarget(ServerLevel level, ServerPlayer player, Trial trial) {
        for (UUID id : trial.guardians) {
            // Only guardians without a target are given the cultivator again.
            if (level.getEntity(id) instanceof Mob mob && mob.getTarget() == null) {
                mob.setTarget(player);
            }
        }
    }

    private static void win(ServerPlayer player, ManaData data, Trial trial) {
        // The trial is ended first, so isActive is already false while the Circle is raised.
        end(player.getServer(), player.getUUID(), trial);
        // Only ascend if the Circle has not already reached the target.
        if (data.circle() < trial.target) {
            BreakthroughHandler.ascend(player, data, trial.target);
        }
        // Survivors come out with a full pool.
        data.setMana(data.maxMana());
        CultivationFx.trialVictory(player);
        player.sendSystemMessage(Component.translatable("mana_awakened.trial.won")
                .withStyle(ChatFormatting.GOLD));
        Milestones.trialPassed(player);
        ModNetwork.syncNow(player, data);
    }

    private static void lose(ServerPlayer player, ManaData data, Trial trial, String reason) {
        end(player.getServer(), player.getUUID(), trial);
        applyFailure(player, data, reason);
    }

    private static void applyFailure(ServerPlayer player, ManaData data, String reason) {
        data.setMana(0.0);

        // A longer fracture already running is kept as it is.
        int seconds = ManaConfig.SERVER.trialFailFractureSeconds.get();
        // 30 configured seconds becomes 600 ticks.
        data.setFractureTicks(Math.max(data.fractureTicks(), seconds * 20));

        CultivationFx.trialFailure(player);
        // reason is the key suffix, "fled" or "timeout".
        player.sendSystemMessage(Component.translatable("mana_awakened.trial.failed." + reason)
                .withStyle(ChatFormatting.RED));
        ModNetwork.syncNow(player, data);
    }

    /** End the trial without a verdict: no reward and no penalty. */
    private static void voidTrial(ServerPlayer player, ManaData data, Trial trial) {
        end(player.getServer(), player.getUUID(), trial);
        player.sendSystemMessage(Component.translatable("mana_awakened.trial.voided")
                .withStyle(ChatFormatting.GRAY));
        ModNetwork.syncNow(player, data);
    }

    /** Discard any running trial without judging it. */
    public static void abort(ServerPlayer player) {
        Trial trial = TRIALS.get(player.getUUID());
        if (trial != null) {
            end(player.getServer(), player.getUUID(), trial);
        }
    }

    /** Drop the trial, its bar, and every guardian still in the world. */
    private static void end(@Nullable MinecraftServer server, UUID playerId, Trial trial) {
        // The map entry goes first, so tick and isActive no longer see the trial while its
        // guardians are removed.
        TRIALS.remove(playerId);
        trial.bar.removeAllPlayers();
        // Guardians are looked up in the trial's dimension, not the player's current one. Without
        // a server nothing is discarded, but the roster is still cleared.
        ServerLevel level = server == null ? null : server.getLevel(trial.dimension);
        if (level != null) {
            for (UUID id : trial.guardians) {
                Entity entity = level.getEntity(id);
                if (entity != null) {
                    CultivationFx.guardianDismissed(level, entity);
                    entity.discard();
                }
            }
        }
        trial.guardians.clear();
    }

    // ---- cleanup ----

    private static boolean isGuardian(Entity entity) {
        return entity.getTags().contains(GUARDIAN_TAG);
    }

    private static boolean isTracked(UUID id) {
        for (Trial trial : TRIALS.values()) {
            if (trial.guardians.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** A tagged guardian loaded from disk that no running trial claims is refused. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only entities read from disk are judged. Freshly summoned guardians never reach the
        // check below.
        if (!event.loadedFromDisk() || event.getLevel().isClientSide() || !isGuardian(event.getEntity())) {
            return;
        }
        // Trials are not persisted, so a guardian saved in a chunk outlives its trial; if no
        // running trial lists its UUID, it is refused on load.
        if (!isTracked(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /** Guardians drop no loot. */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (isGuardian(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Guardians drop no experience. */
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (isGuardian(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            // A cultivator's death aborts the trial with no penalty and removes the guardians.
            abort(player);
        } else if (isGuardian(entity) && !TRIALS.isEmpty()) {
            // The dead guardian's UUID is dropped from every roster, since the guardian does not
            // record which trial owns it.
            for (Trial trial : TRIALS.values()) {
                trial.guardians.remove(entity.getUUID());
            }
        }
    }

    /** Guardians never convert into another mob, which would leave the roster holding a stale UUID. */
    public static void onConversion(LivingConversionEvent.Pre event) {
        if (isGuardian(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Trials are memory-only, so every running one is ended when the server stops. */
    public static void onServerStopping(ServerStoppingEvent event) {
        shutdown(event.getServer());
    }

    public static void shutdown(MinecraftServer server) {
        // end removes entries from TRIALS, so the loop walks a copy to avoid a
        // ConcurrentModificationException.
        for (Map.Entry<UUID, Trial> entry : Map.copyOf(TRIALS).entrySet()) {
            end(server, entry.getKey(), entry.getValue());
        }
        TRIALS.clear();
    }

    /** Remaining time as minutes and seconds, rounded up to the whole second. */
    private static String clock(int ticks) {
        // Ticks round up to whole seconds, so 1201 ticks is 61 s and shows as "1:01". Negative
        // values show as "0:00".
        int seconds = (Math.max(0, ticks) + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static final Map<UUID, Trial> TRIALS = new HashMap<>();

    private record Squad(EntityType<? extends Mob> type, int count) {
    }

    /**
     * Each retry calls findSpot afresh, which itself samples SPAWN_ATTEMPTS angles.
     */
    private static final int SPAWN_RETRIES = 4;

    private static final class Trial {
        final int target;
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final Set<UUID> guardians = new HashSet<>();
        final ServerBossEvent bar;
        int total;
        int ticksLeft;
        int age;
        int lostPolls;

        Trial(int target, ResourceKey<Level> dimension, Vec3 origin, int ticksLeft) {
            this.target = target;
            this.dimension = dimension;
            this.origin = origin;
            this.ticksLeft = ticksLeft;
            this.bar = new ServerBossEvent(Component.empty(),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        }

        /**
         * Drops guardians that are loaded but dead from the roster and returns its size. Unloaded
         * guardians stay listed, but bump the count of consecutive polls that found some missing.
         */
        int poll(ServerLevel level) {
            int missing = 0;
            Iterator<UUID> ids = guardians.iterator();
            while (ids.hasNext()) {
                Entity entity = level.getEntity(ids.next());
                if (entity == null) {
                    missing++;
                } else if (!(entity instanceof LivingEntity living && living.isAlive())) {
                    // Loaded entities that are dead or not living leave the roster. Unloaded ones
                    // only count as missing.
                    ids.remove();
                }
            }
            // Any poll that finds every guardian loaded resets the streak to zero.
            lostPolls = missing > 0 ? lostPolls + 1 : 0;
            return guardians.size();
        }

        /** Guardians that are alive or currently unloaded. */
        int remaining(ServerLevel level) {
            int alive = 0;
            for (UUID id : guardians) {
                Entity entity = level.getEntity(id);
                // Unlike poll, this leaves the roster alone and counts unloaded guardians as still
                // standing.
                if (entity == null || entity instanceof LivingEntity living && living.isAlive()) {
                    alive++;
                }
            }
            return alive;
        }

        void show(int remaining) {
            // A zero total would divide by zero, so it shows an empty bar. The cap keeps progress
            // within the bar's 0..1 range.
            bar.setProgress(total <= 0 ? 0.0f : Math.min(1.0f, remaining / (float) total));
            bar.setName(Component.translatable("mana_awakened.trial.bar",
                    CircleTier.roman(target), remaining, clock(ticksLeft))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
