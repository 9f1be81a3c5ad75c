package com.solsaren.spell;

import com.solsaren.config.ManaConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Runs a cast's {@link Rite} once the synthesized {@link SpellStats} exist.
 *
 * <p>A rite stands apart from the generic element effects: it takes a
 * <em>target</em> the player's words name — an ore, a creature, a home — and
 * acts on that target rather than merely nearby. Everything here therefore
 * resolves what the recipe <em>asked for</em>, validates it, and either
 * delivers the effect or refuses.
 */
final class Rites {

    private Rites() {}

    /** Ticks between channel checkpoints (a fifth of a second). */
    private static final int CHANNEL_STEP = 4;

    /** Active channels, keyed by the channelling player. */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    // ---------------------------------------------------------------------
    // Cast — perform a rite for a player
    // ---------------------------------------------------------------------

    /**
     * Performs a cast's rite.
     *
     * <p>The rite is carried by the caster's sigil, and its <em>target</em> is
     * what the player's words named ({@link RiteTargets#effective}). The
     * colours {@code colors} arrive with the recipe; {@link TargetColors#forCast}
     * is only a fallback when none were given.
     */
    static boolean cast(ServerPlayer caster, SpellRecipe recipe, SpellStats stats,
                        SpellTerrain.Budget budget, int[] colors) {
        Rite rite = recipe.sigil().rite();
        // Only a server level can run a rite; anywhere else the cast fails quietly, with no
        // message to the player.
        if (!(caster.level() instanceof ServerLevel level)) return false;
        List<String> targets = RiteTargets.effective(rite, recipe.targets());
        // Cast.color indexes into this array, so it must never be empty; an empty recipe array is
        // replaced by the fallback here.
        int[] castColors = colors.length > 0 ? colors : TargetColors.forCast(targets, null);
        Cast cast = new Cast(caster, level, recipe, stats, budget, rite, targets, castColors,
                RiteTargets.catalogue(level.getServer()));

        // The config gate is checked before dispatch, so a disabled rite never reaches its
        // implementation.
        String failure = refusal(rite);
        if (failure == null) failure = run(cast);

        if (failure != null) {
            // The refusal key becomes the translation suffix, e.g. "disabled_dig" gives
            // "mana_awakened.rite.fail.disabled_dig"; true sends it to the action bar rather than
            // chat.
            caster.displayClientMessage(Component.translatable("mana_awakened.rite.fail." + failure)
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        return true;
    }

    /** Why the config forbids this rite, or {@code null} when it may proceed. */
    static @Nullable String refusal(Rite rite) {
        // A switch expression over the enum must be exhaustive, so a new gate will not compile
        // until it is handled here.
        return switch (rite.gate()) {
            case NONE   -> null;
            case DIG    -> ManaConfig.SERVER.spellsMayDestroy.get() ? null : "disabled_dig";
            case BUILD  -> ManaConfig.SERVER.spellsAffectEnvironment.get() ? null : "disabled_build";
            case SKY    -> ManaConfig.SERVER.spellsMayChangeSky.get() ? null : "disabled_sky";
            case TRAVEL -> ManaConfig.SERVER.spellsMayTeleport.get() ? null : "disabled_travel";
        };
    }

    /** Dispatches to the rite's implementation. Returns a refusal key, or {@code null}. */
    private static @Nullable String run(Cast c) {
        // Exhaustive like refusal: a new Rite constant must be routed here before the class
        // compiles. NONE always refuses.
        return switch (c.rite()) {
            case NONE               -> "unknown";
            case WAYFINDER          -> RiteTravel.wayfinder(c);
            case HOMEWARD           -> RiteTravel.homeward(c);
            case ANCHOR_SET         -> RiteTravel.anchorSet(c);
            case ANCHOR_RETURN      -> RiteTravel.anchorReturn(c);
            case STRUCTURE_COMPASS  -> RiteTravel.structureCompass(c);
            case RIFT_WALK          -> RiteTravel.riftWalk(c);
            case DIMENSION_GATE     -> RiteTravel.dimensionGate(c);
            case CHRONO_STEP        -> RiteTravel.chronoStep(c);
            case ORE_SENSE          -> RiteSense.oreSense(c);
            case SEER_SIGHT         -> RiteSense.seerSight(c);
            case EARTHBREAKER       -> RiteDig.earthbreaker(c);
            case TUNNEL_BORE        -> RiteDig.tunnelBore(c);
            case VEIN_REAVER        -> RiteDig.veinReaver(c);
            case LUMBERJACK         -> RiteDig.lumberjack(c);
            case HARVEST            -> RiteDig.harvest(c);
            case MAGNET             -> RiteDig.magnet(c);
            case FORGE_TOUCH        -> RiteDig.forgeTouch(c);
            case TERRAFORM          -> RiteDig.terraform(c);
            case RAMPART            -> RiteBuild.rampart(c);
            case STARLIGHT_BRIDGE   -> RiteBuild.starlightBridge(c);
            case ICE_PATH           -> RiteBuild.icePath(c);
            case WISP_LIGHT         -> RiteBuild.wispLight(c);
            case UPDRAFT            -> RiteBuild.updraft(c);
            case SPRING             -> RiteBuild.spring(c);
            case VOLCANO            -> RiteBuild.volcano(c);
            case HISSING_CHARGE     -> RiteBuild.hissingCharge(c);
            case REWIND             -> RiteBuild.rewind(c);
            case DAYSPRING          -> RiteSky.dayspring(c);
            case NIGHTFALL          -> RiteSky.nightfall(c);
            case WEATHER_WEAVE      -> RiteSky.weatherWeave(c);
            case SUMMON_TEMPEST     -> RiteSky.summonTempest(c);
            case ETERNAL_WINTER     -> RiteSky.eternalWinter(c);
            case SHADOW_VEIL        -> RiteSelf.shadowVeil(c);
            case SECOND_LIFE        -> RiteSelf.secondLife(c);
        };
    }

    // ---------------------------------------------------------------------
    // The caster's case — everything a rite needs, gathered once
    // ---------------------------------------------------------------------

    /**
     * Everything a rite needs, gathered once at {@link #cast} time.
     *
     * @param budget   synthesized cost, including terrain reach
     * @param colors   the cast's tints (length ≥ 1)
     */
    record Cast(ServerPlayer caster, ServerLevel level, SpellRecipe recipe,
                SpellStats stats, SpellTerrain.Budget budget, Rite rite,
                List<String> targets, int[] colors, RiteTargets.Catalogue catalogue) {

        /**
         * One of the rite's own answers, or the first the rite accepts when
         * the words named none of them.
         */
        String choiceId() {
            // A rite with no choices passes the first named target through unchecked. Otherwise an
            // unlisted or missing target falls back to the first choice: choices [a, b] with
            // target c gives a.
            String id = targets.isEmpty() ? "" : targets.get(0);
            return rite.choices().contains(id) ? id
                    : rite.choices().isEmpty() ? id : rite.choices().get(0);
        }

        /** The tint at index {@code i}, clamped to the available colours. */
        int color(int i) {
            // Clamped on both ends: -1 reads index 0, and 5 with three colours reads index 2. An
            // empty array would still throw.
            return colors[Math.min(Math.max(0, i), colors.length - 1)];
        }

        /** Whether the catalogue knows this target for the rite. */
        boolean known(String id) {
            return catalogue.known(rite, id);
        }

        /** The visual style for this cast. */
        SpellFx.Style style() {
            return SpellFx.Style.of(caster, recipe.sigil());
        }

        /** Ticks for a duration scaled by the cast's duration stat, at least one. */
        int ticks(double baseSeconds) {
            // 20 ticks per second: 2.5 s at duration 1.5 gives 75 ticks. Tiny products round to 0
            // and are raised to 1.
            return (int) Math.max(1, Math.round(20d * baseSeconds * stats.duration()));
        }

        /** The caster's eye — where sight and probing begin. */
        Vec3 eye() {
            return caster.getEyePosition();
        }

        /** The direction the caster faces. */
        Vec3 look() {
            return caster.getViewVector(1f);
        }

        /** The caster's feet — where most rites anchor. */
        BlockPos feet() {
            return caster.blockPosition();
        }
    }

    // ---------------------------------------------------------------------
    // Targeting & delivery helpers shared by the rite files
    // ---------------------------------------------------------------------

    /**
     * The block the caster is looking at within {@code range}, or {@code null}
     * when the sight ends in air. Fluids do not stop the probe — a rite over a
     * pond is aimed at the bed beneath it.
     */
    static @Nullable BlockHitResult lookBlock(Cast c, double range) {
        Vec3 eye = c.eye();
        Vec3 to = eye.add(c.look().scale(range));
        // OUTLINE stops at any block with a selection shape, even one without collision.
        BlockHitResult hit = c.level().clip(new ClipContext(eye, to,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, c.caster()));
        // A MISS (sight ended in air) is reported as null rather than as a hit result.
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /** Puts a stack in the player's inventory, dropping whatever will not fit. */
    static void give(ServerPlayer caster, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The copy leaves the caller's stack untouched; Inventory.add shrinks the copy by what it
        // stored, so what remains is the overflow.
        ItemStack left = stack.copy();
        caster.getInventory().add(left);
        if (!left.isEmpty()) caster.drop(left, false);
    }

    /** The bearing (0 = north / −Z, clockwise) from one XZ point to another. */
    static double bearing(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // atan2(dx, -dz) puts north (−Z) at 0: a point due east (dx 1, dz 0) gives 90, due south
        // gives 180, due west gives −90.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        // Shifts −180..180 into 0..360, so −90 becomes 270.
        return (deg + 360d) % 360d;
    }

    /** Eight-point compass word for a bearing. */
    static MutableComponent compassPoint(double bearing) {
        String[] points = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // Rounding to the nearest 45° sector and taking % 8 wraps near-north back to "n": 350°
        // gives round(7.78) = 8, then 0.
        return Component.translatable("mana_awakened.rite.compass." + points[(int) Math.round(bearing / 45d) % 8]);
    }

    /** An arrow for a bearing, relative to where the caster looks. */
    static String arrow(double bearing, float yawDegrees) {
        // yaw + 180 brings the player's yaw onto the bearing scale. The double modulo keeps rel in
        // 0..360 even for negative yaw. Facing north (yaw 180) with a target at bearing 90 gives
        // rel 90, "→".
        double rel = ((bearing - ((yawDegrees + 180d) % 360d)) % 360d + 360d) % 360d;
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        return arrows[(int) Math.round(rel / 45d) % 8];
    }

    // ---------------------------------------------------------------------
    // Kneeling rites — channels
    // ---------------------------------------------------------------------

    /**
     * Where and how a channel began. Held per channeler; an entry is removed
     * the moment the working ends.
     */
    private static final class Channel {
        /** Where the working began — moving more than 1.5 blocks away breaks it. */
        final Vec3 start;
        /** The dimension it began in — changing dimension also breaks it. */
        final ResourceKey<Level> dimension;
        /** Health at the last checkpoint — losing any of it interrupts the working. */
        float health;

        Channel(ServerPlayer caster) {
            start = caster.position();
            dimension = caster.level().dimension();
            health = caster.getHealth();
        }
    }

    /**
     * Runs a kneeling rite: {@code onTick} fires every {@value #CHANNEL_STEP}
     * ticks as the working takes hold, {@code done} once the full
     * {@code duration} passes unbroken.
     *
     * <p>Moving away, changing dimension or losing health interrupts the
     * working; dying or leaving ends it silently.
     *
     * @param onTick passed the ticks-so-far since casting began
     * @param done   run when the working completes
     */
    static void channel(ServerPlayer caster, int duration, IntConsumer onTick, Runnable done) {
        // put replaces any earlier channel for this player. The old channel's pending step then
        // fails the identity check and stops without a message.
        Channel channel = new Channel(caster);
        CHANNELS.put(caster.getUUID(), channel);
        // The first checkpoint runs immediately, so onTick(0) fires in the casting tick.
        step(caster, channel, 0, duration, onTick, done);
    }

    /** One checkpoint of a channel — validates motion and harm, then schedules the next. */
    private static void step(ServerPlayer caster, Channel channel, int elapsed,
                             int duration, IntConsumer onTick, Runnable done) {
        UUID id = caster.getUUID();
        // Identity, not equality: only the exact Channel object still stored may continue.
        if (CHANNELS.get(id) != channel) return; // broken or replaced
        // Death or removal drops the entry without a message, and done never runs.
        if (caster.isRemoved() || !caster.isAlive()) {
            CHANNELS.remove(id);
            return;
        }

        // 2.25 is 1.5 squared, which avoids a square root.
        boolean broken = caster.position().distanceToSqr(channel.start) > 2.25
                || caster.level().dimension() != channel.dimension;
        // The 1e-3 tolerance ignores float noise. Only a drop since the previous checkpoint
        // counts, so healing is never treated as harm.
        boolean struck = caster.getHealth() < channel.health - 1e-3f;
        // The baseline moves every checkpoint, so damage after healing is measured from the healed
        // value.
        channel.health = caster.getHealth();

        if (broken || struck) {
            CHANNELS.remove(id);
            caster.displayClientMessage(Component.translatable("mana_awakened.rite.interrupted")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // onTick runs before the completion check, so the final checkpoint also reports its
        // elapsed value.
        onTick.accept(elapsed);

        // Elapsed advances by 4, so completion can overshoot: duration 10 ticks at 0, 4, 8 and 12,
        // then completes at 12. Duration 0 completes on the first step.
        if (elapsed >= duration) {
            CHANNELS.remove(id);
            done.run();
            return;
        }

        // The same Channel instance is carried forward; removing the map entry is what ends this
        // chain.
        DelayedTasks.later(CHANNEL_STEP, () ->
                step(caster, channel, elapsed + CHANNEL_STEP, duration, onTick, done));
    }

    /** How many channels are currently active. */
    static int channels() {
        return CHANNELS.size();
    }

    /** Whether this player is channelling a working. */
    static boolean channelling(UUID player) {
        return CHANNELS.containsKey(player);
    }

    /**
     * Channel state is static, so it is cleared here; otherwise a server restarted in the same
     * process would inherit stale entries.
     */
    static void onServerStopping(ServerStoppingEvent event) {
        CHANNELS.clear();
        RiteSelf.clear();
        RiteTravel.clear();
    }
}
