package com.solsaren.server;

import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ManaData;
import com.solsaren.core.MeditationEase;
import com.solsaren.network.ModNetwork;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the meditation state machine on the server: starting and stopping, what interrupts a
 * meditation, the movement lock held while seated, and the shorter seated hitbox.
 */
public final class MeditationHandler {

    /** Attribute modifier that freezes movement and jumping while meditating. */
    public static final ResourceLocation LOCK_MODIFIER_ID = SolsaRen.id("meditation_lock");
    /**
     * The modifier used before the lock; kept only so it can be removed from players still carrying it.
     */
    public static final ResourceLocation OLD_SLOW_MODIFIER_ID = SolsaRen.id("meditation_slow");

    /**
     * How far from the anchor a player may be displaced and still count as undisturbed.
     */
    public static final double MAX_DRIFT = 0.20;

    /**
     * Upward speed above which a seated player counts as launched.
     */
    public static final double MAX_RISE = 0.05;

    /**
     * Beyond this distance from the anchor, the player has travelled away and the meditation stops.
     */
    private static final double TRAVEL_DISTANCE = 4.0;
    /**
     * How far below the feet to look for something to stand on.
     */
    private static final double GROUND_PROBE = 0.0625;
    /**
     * Ticks after a toggle before meditation can be started again.
     */
    private static final int TOGGLE_COOLDOWN_TICKS = 10;

    /**
     * What disturbed a meditation, each with its own line to say so.
     */
    public enum Break {
        /**
         * Moved under their own power.
         */
        MOVED("mana_awakened.meditation.break.moved"),
        /**
         * Pushed out of position, or lifted off.
         */
        PUSHED("mana_awakened.meditation.break.pushed"),
        /**
         * Taken a hit.
         */
        HURT("mana_awakened.meditation.break.hurt"),
        /**
         * Ended up too far from the anchor.
         */
        TRAVEL("mana_awakened.meditation.break.travel"),
        /**
         * Can no longer stay seated (flying, riding, in a liquid, and so on).
         */
        INTERRUPTED("mana_awakened.meditation.interrupted");

        private final String key;

        Break(final String key) {
            this.key = key;
        }

        public Component message() {
            return Component.translatable(key).withStyle(ChatFormatting.RED);
        }
    }

    private MeditationHandler() {
    }

    /**
     * Answers the toggle payload: {@code wanted=true} to start, {@code false} to rise.
     *
     * <p>When nothing changes (already in the wanted state, or starting during the toggle cooldown),
     * the current state is synced back to the client.</p>
     *
     * @param wanted the state the client asked for
     * @param moved  whether the player moved; rising then reports {@link Break#MOVED}
     */
    public static void requestState(final ServerPlayer player, final ManaData data, final boolean wanted, boolean moved) {
        // A start during the cooldown is refused, but a stop is never held back by the cooldown.
        if (wanted == data.isMeditating() || (wanted && data.isToggleOnCooldown())) {
            // Nothing changes: send the server's state back so the client agrees.
            ModNetwork.syncNow(player, data);
            return;
        }
        if (wanted) {
            start(player, data, "toggle payload (meditate=true, moved=" + moved + ")");
        } else {
            // When the player did not move, the reason is null, so stop() shows the ordinary line.
            stop(player, data, moved ? Break.MOVED.message() : null);
        }
    }

    public static boolean start(ServerPlayer player, ManaData data) {
        return start(player, data, "direct call");
    }

    /**
     * Sits the player down on the spot. Returns false, telling the player why, when meditation is refused.
     */
    public static boolean start(final ServerPlayer player, final ManaData data, final String cause) {
        // The refusal is checked before any state changes. On refusal the current state is still
        // synced back.
        final Component refusal = refusal(player);
        if (refusal != null) {
            player.displayClientMessage(refusal, true);
            ModNetwork.syncNow(player, data);
            return false;
        }

        // Optional diagnostic line for each start.
        if (ManaConfig.SERVER.logMeditationStarts.get()) {
            SolsaRen.LOGGER.info(
                    "[meditation] {} starts meditating at {} ({}, {}, {}) on tick {}: cause = {}, seated until room = {}, toggle cooldown = {}",
                    player.getGameProfile().getName(),
                    player.level().dimension().location(),
                    String.format(java.util.Locale.ROOT, "%.2f", player.getX()),
                    String.format(java.util.Locale.ROOT, "%.2f", player.getY()),
                    String.format(java.util.Locale.ROOT, "%.2f", player.getZ()),
                    player.tickCount,
                    cause,
                    data.isSeatedUntilRoom(),
                    data.isToggleOnCooldown());
        }

        // startMeditation comes first, then anchor() records the spot the surroundings are sampled
        // from.
        data.startMeditation();
        anchor(player, data);

        // Sample the surroundings of the new spot.
        CultivationTicker.refreshSurroundings(player, data);
        Milestones.meditated(player);
        // Ten ticks is half a second at 20 ticks per second.
        data.setToggleCooldown(TOGGLE_COOLDOWN_TICKS);
        lock(player);
        // This re-runs onEntitySize, which shortens the hitbox only while the data reports seated.
        player.refreshDimensions();
        CultivationFx.sound(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.9f);
        player.displayClientMessage(
                Component.translatable("mana_awakened.meditation.start").withStyle(ChatFormatting.AQUA), true);
        ModNetwork.syncNow(player, data);
        return true;
    }

    /**
     * Why meditation would not begin here, or {@code null} when it may.
     *
     * <p>Spectators and sleepers cannot meditate at all; otherwise the player must be able to stay
     * seated, not be on a climbable block, and have solid ground under their feet.</p>
     */
    @Nullable
    public static Component refusal(final ServerPlayer player) {
        if (player.isSpectator() || player.isSleeping()) {
            return Component.translatable("mana_awakened.meditation.cannot").withStyle(ChatFormatting.GRAY);
        }
        // All three checks must pass. Otherwise the refusal is the ground message, even when the
        // actual cause is flying, riding or a liquid.
        if (canStaySeated(player) && !player.onClimbable() && onSolidGround(player)) {
            return null;
        }
        return Component.translatable("mana_awakened.meditation.ground").withStyle(ChatFormatting.GRAY);
    }

    /**
     * Whether there is anything solid just under the player's feet.
     */
    public static boolean onSolidGround(ServerPlayer player) {
        final AABB feet = player.getBoundingBox();
        // This is a slab 1/16 of a block deep with the same footprint as the player, directly
        // below the feet.
        final AABB under = new AABB(feet.minX, feet.minY - GROUND_PROBE, feet.minZ, feet.maxX, feet.minY, feet.maxZ);
        return !player.level().noCollision(player, under);
    }

    /**
     * Whether a seated player may remain seated. Used every tick to decide when to stop; {@link #refusal}
     * adds the ground checks for starting.
     */
    private static boolean canStaySeated(final ServerPlayer player) {
        return !player.isSpectator()
                && !player.isSleeping()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isPassenger()
                && !inLiquid(player);
    }

    /**
     * Whether the player is in water, lava, or any fluid at their block position.
     */
    private static boolean inLiquid(ServerPlayer player) {
        // The fluid-state check also catches fluids other than water and lava at the player's
        // block.
        return player.isInWater() || player.isInLava() || !player.level().getFluidState(player.blockPosition()).isEmpty();
    }

    /**
     * Rises from meditation, showing {@code reason} on the action bar.
     *
     * <p>If there is no room to stand, the player stays seated until there is, and is told so.</p>
     *
     * @param reason what the player shall be told, or {@code null} for the ordinary line
     */
    public static void stop(final ServerPlayer player, final ManaData data, @Nullable final Component reason) {
        // When the player is not meditating, there is no message, no cooldown and no sync. Only
        // the lock is cleared.
        if (!data.isMeditating()) {
            // Not meditating: still clear any leftover lock.
            release(player);
            return;
        }

        data.stopMeditation();
        data.setToggleCooldown(TOGGLE_COOLDOWN_TICKS);
        // Stay seated while there is no room to stand.
        data.setSeatedUntilRoom(!hasRoomToStand(player));
        release(player);
        CultivationFx.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.6f);

        Component message = reason != null
                ? reason
                : Component.translatable("mana_awakened.meditation.stop").withStyle(ChatFormatting.GRAY);
        if (data.isSeatedUntilRoom()) {
            // Tell the player why they are still seated.
            final var noRoom = Component.translatable("mana_awakened.meditation.no_room").withStyle(ChatFormatting.GRAY);
            // When both apply, the player sees the reason, a space, then the no-room line.
            message = reason != null ? Component.empty().append(reason).append(" ").append(noRoom) : noRoom;
        }

        player.displayClientMessage(message, true);
        ModNetwork.syncNow(player, data);
    }

    /**
     * Ends meditation silently, clearing the seated-until-room state and the lock.
     */
    public static void end(final ServerPlayer player, final ManaData data) {
        // Unlike stop(), this sets no cooldown and plays no sound. It also shows no message and
        // does not sync the client.
        data.stopMeditation();
        data.setSeatedUntilRoom(false);
        release(player);
    }

    // Standing back up //////////////////////////////////////////////////////

    /**
     * Whether a full standing player box fits at the player's position without hitting blocks.
     *
     * <p>A passenger always counts as having room.</p>
     */
    public static boolean hasRoomToStand(final ServerPlayer player) {
        if (player.isPassenger()) {
            return true;
        }

        final AABB standing = EntityType.PLAYER.getDimensions()
                .makeBoundingBox(player.position())
                .deflate(1.0e-7); // so merely touching the ceiling still counts as room

        // Only blocks are tested, so other entities in the space never keep the player seated.
        return player.level().noBlockCollision(player, standing);
    }

    /**
     * Keeps a player seated after meditation until there is room to stand, then lets them up.
     */
    public static void tickSeatedUntilRoom(final ServerPlayer player, final ManaData data) {
        if (data.isMeditating()) {
            // Meditation manages the seated state itself.
            data.setSeatedUntilRoom(false);
            return;
        }
        if (hasRoomToStand(player)) {
            data.setSeatedUntilRoom(false);
            // This restores the full hitbox, and the sync lets the client stand as well.
            player.refreshDimensions();
            ModNetwork.syncNow(player, data);
        }
    }

    /**
     * Runs one seated tick: checks for an interruption, then advances the meditation.
     */
    public static void tick(final ServerPlayer player, final ManaData data) {
        // Interruptions are checked before tickMeditation, so the tick that breaks the meditation
        // advances nothing.
        final Break broken = interruption(player, data);
        if (broken != null) {
            stop(player, data, broken.message());
            return;
        }

        data.tickMeditation();
        // This is once every 20 ticks. lock() adds nothing while the modifier is still present.
        if (player.tickCount % 20 == 0) {
            // Re-apply the lock once a second in case something removed it.
            lock(player);
        }

        final boolean ritualActive = VesselStrainHandler.tickRitual(player, data);
        // Every 5 ticks is four times a second.
        if (!ritualActive && player.tickCount % 5 == 0) {
            // The ritual has its own effects; the aura only shows outside it.
            CultivationFx.meditationAura(player);
        }
    }

    /**
     * What, if anything, breaks the meditation this tick.
     *
     * <p>No longer able to stay seated interrupts it; moving farther than {@link #TRAVEL_DISTANCE}
     * from the anchor counts as travel; drifting past {@link #MAX_DRIFT} or rising faster than
     * {@link #MAX_RISE} counts as being pushed.</p>
     */
    @Nullable
    private static Break interruption(final ServerPlayer player, final ManaData data) {
        if (!canStaySeated(player)) {
            return Break.INTERRUPTED;
        }
        // Without an anchor, this tick only sets one and skips the distance checks.
        if (!data.isMeditationAnchored()) {
            anchor(player, data);
            return null;
        }

        final double drift = data.anchorDistanceSqr(player.getX(), player.getY(), player.getZ());
        // The distances are squared: travel is past 16 (4 blocks), drift is past 0.04 (0.2
        // blocks). Travel is tested first, so a long move reports TRAVEL, not PUSHED.
        if (drift > TRAVEL_DISTANCE * TRAVEL_DISTANCE) {
            return Break.TRAVEL;
        }
        // Only upward velocity counts. Sinking or falling in place does not break the meditation.
        if (drift > MAX_DRIFT * MAX_DRIFT || player.getDeltaMovement().y > MAX_RISE) {
            // Drift beyond the tolerance or upward motion means the player has been moved or lifted.
            return Break.PUSHED;
        }
        return null;
    }

    /**
     * Sets the anchor to where the player currently is, and stops them.
     */
    private static void anchor(ServerPlayer player, ManaData data) {
        data.anchorMeditation(player.getX(), player.getY(), player.getZ());
        // Zeroing the velocity keeps leftover momentum from being read as a push on the next tick.
        player.setDeltaMovement(Vec3.ZERO);
    }

    // Movement //////////////////////////////////////////////////////////////

    /**
     * Roots the player in place by zeroing movement speed and jump strength.
     *
     * <p>Applied at the start and re-applied periodically; does nothing where the modifier is already present.</p>
     */
    public static void lock(final ServerPlayer player) {
        lock(player.getAttribute(Attributes.MOVEMENT_SPEED));
        lock(player.getAttribute(Attributes.JUMP_STRENGTH));
    }

    private static void lock(final @Nullable AttributeInstance attribute) {
        if (attribute != null && !attribute.hasModifier(LOCK_MODIFIER_ID)) {
            // With ADD_MULTIPLIED_TOTAL, -1.0 multiplies the final value by (1 - 1) = 0. The
            // modifier is transient, so it is not saved with the player.
            attribute.addTransientModifier(new AttributeModifier(
                    LOCK_MODIFIER_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes the lock and the old slow modifier from movement speed and jump strength, then
     * refreshes the player's dimensions.
     */
    public static void release(final ServerPlayer player) {
        unlock(player, Attributes.MOVEMENT_SPEED);
        unlock(player, Attributes.JUMP_STRENGTH);
        player.refreshDimensions();
    }

    private static void unlock(final ServerPlayer player, final Holder<Attribute> attribute) {
        final AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(LOCK_MODIFIER_ID);
            instance.removeModifier(OLD_SLOW_MODIFIER_ID);
        }
    }

    /**
     * Whether the lock or the old slow modifier is present on movement speed or jump strength.
     */
    public static boolean isLocked(final ServerPlayer player) {
        // This is also true when only the old slow modifier remains.
        return hasModifier(player, Attributes.MOVEMENT_SPEED) || hasModifier(player, Attributes.JUMP_STRENGTH);
    }

    private static boolean hasModifier(final ServerPlayer player, final Holder<Attribute> attribute) {
        final AttributeInstance instance = player.getAttribute(attribute);
        return instance != null && (instance.hasModifier(LOCK_MODIFIER_ID) || instance.hasModifier(OLD_SLOW_MODIFIER_ID));
    }

    /**
     * Shortens a seated player's hitbox to 60% of its height while in an upright pose.
     */
    public static void onEntitySize(final EntityEvent.Size event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)
                || !isUpright(event.getPose())
                || !player.hasData(AttachmentRegistries.MANA_DATA)
                || !player.getData(AttachmentRegistries.MANA_DATA).isSeated()) {
            return;
        }

        // Only the height is scaled. A 1.8-tall standing box becomes 1.08 tall with an unchanged
        // width.
        event.setNewSize(event.getNewSize().scale(1f, MeditationEase.SEATED_SCALE));
    }

    /**
     * Whether the pose is upright: standing or crouching.
     */
    public static boolean isUpright(final Pose pose) {
        return pose == Pose.STANDING || pose == Pose.CROUCHING;
    }
}
