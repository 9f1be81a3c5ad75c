package com.solsaren.server;

import com.solsaren.core.ManaData;
import com.solsaren.network.ManaSpentPayload;
import com.solsaren.network.ModNetwork;
import com.solsaren.registry.AttachmentRegistries;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Acknowledgement for mana spent server-side.
 *
 * <p>Spends are summed per player and source and reported as one {@link ManaSpentPayload}
 * carrying the total and the dominant source. At most one packet per player per tick, and never
 * one carrying a zero.
 */
public final class SpendFeedback {
    /**
     * Minimum number of ticks between two {@code CONTINUOUS} summaries for one player. Discrete
     * spends take priority and are not limited by this interval.
     */
    public static final int CONTINUOUS_INTERVAL_TICKS = 5;

    /**
     * A quarter of Long.MIN_VALUE keeps now minus NEVER from overflowing, so the first continuous
     * report always passes the interval check.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    /** Pending sums per source ordinal, split into discrete and continuous spends. */
    private static final class Pending {
        /**
         * Three slots match the source range 0 to 2 that is checked in pending and retract.
         */
        final double[] discrete = new double[ManaSpentPayload.SOURCES];
        final double[] continuous = new double[ManaSpentPayload.SOURCES];
        long lastSentTick = NEVER;
        long lastContinuousTick = NEVER;
    }

    /**
     * A plain HashMap with no synchronization. Entries stay until forget or clearAll, because a
     * flush only empties the sums.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private SpendFeedback() {}

    /**
     * @param source the source ordinal — the same byte carried on the wire.
     * @param paid   the mana actually removed.
     */
    public static void record(ServerPlayer player, byte source, double paid) {
        Pending pending = pending(player, source, paid);
        if (pending != null) {
            pending.discrete[source] += paid;
        }
    }

    /**
     * Adds a tick of channelled mana to the continuous sums.
     */
    public static void recordContinuous(ServerPlayer player, byte source, double paid) {
        Pending pending = pending(player, source, paid);
        if (pending != null) {
            pending.continuous[source] += paid;
        }
    }

    private static Pending pending(ServerPlayer player, byte source, double paid) {
        // Fake players, zero, negative, NaN or infinite amounts, and sources outside 0 to 2 are
        // ignored, and no map entry is created for them.
        if (player instanceof FakePlayer
                || paid <= 0.0
                || !Double.isFinite(paid)
                || source < 0
                || source >= ManaSpentPayload.SOURCES) {
            return null;
        }
        return PENDING.computeIfAbsent(player.getUUID(), id -> new Pending());
    }

    /**
     * Removes a debit from the pending discrete sum before it is reported. No-op when nothing is
     * pending.
     */
    public static void retract(ServerPlayer player, byte source, double paid) {
        Pending pending = PENDING.get(player.getUUID());
        // Only discrete sums can be retracted. The clamp keeps an oversized retraction at 0
        // instead of going negative.
        if (pending == null || paid <= 0.0 || source < 0 || source >= ManaSpentPayload.SOURCES) {
            return;
        }
        pending.discrete[source] = Math.max(0.0, pending.discrete[source] - paid);
    }

    /**
     * Collapses everything pending for {@code player} into one payload, or {@code null} if nothing
     * should be sent this tick. The dominant source — the one that moved the most — is the route the
     * HUD labels, ties resolving to the earlier source.
     *
     * <p>Discrete spends are reported first; the continuous sums are only reported when no discrete
     * spend is pending and at least {@link #CONTINUOUS_INTERVAL_TICKS} ticks have passed since the
     * last continuous report. A second report with the same tick stamp is never sent.
     */
    public static ManaSpentPayload flush(ServerPlayer player, long now) {
        Pending pending = PENDING.get(player.getUUID());
        // This stops a second packet in the same tick when flush is called again for a player.
        if (pending == null || pending.lastSentTick == now) {
            return null;
        }
        ManaSpentPayload report = take(pending.discrete, false);
        // Continuous sums keep building up while discrete reports go out. With the last continuous
        // report at tick 10, tick 14 is skipped and tick 15 qualifies.
        if (report == null && now - pending.lastContinuousTick >= CONTINUOUS_INTERVAL_TICKS) {
            report = take(pending.continuous, true);
            if (report != null) {
                pending.lastContinuousTick = now;
            }
        }
        if (report != null) {
            pending.lastSentTick = now;
        }
        return report;
    }

    /** Drains one set of sums into a payload, or {@code null} if it is empty. */
    private static ManaSpentPayload take(double[] sums, boolean continuous) {
        double total = 0.0;
        int dominant = 0;
        for (int i = 0; i < sums.length; i++) {
            total += sums[i];
            // The strict comparison keeps the earlier source on a tie. {2, 5, 5} gives source 1
            // and a total of 12.
            if (sums[i] > sums[dominant]) {
                dominant = i;
            }
        }
        // An empty set is not reported, which keeps zero out of every packet.
        if (total <= 0.0) {
            return null;
        }
        // The sums are cleared only once a payload is built, so each spend is reported once.
        Arrays.fill(sums, 0.0);
        return new ManaSpentPayload(total, (byte) dominant, continuous);
    }

    /**
     * Flushes every online player's pending sums on {@link ServerTickEvent.Post}.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        // If no player has ever had an entry, the player list is not walked.
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tick(player, now);
        }
    }

    /** Flushes one player's pending sums at {@code now}. */
    public static void tick(ServerPlayer player, long now) {
        ManaSpentPayload report = flush(player, now);
        if (report == null) {
            return;
        }
        // A discrete report also pushes a full sync of the mana data; continuous summaries do not.
        if (!report.continuous()) {
            ModNetwork.syncNow(player, player.getData(AttachmentRegistries.MANA_DATA));
        }
        ModNetwork.sendManaSpent(player, report);
    }

    /** Drops a player's pending sums. */
    public static void forget(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    /** Drops everything. */
    public static void clearAll() {
        PENDING.clear();
    }
}
