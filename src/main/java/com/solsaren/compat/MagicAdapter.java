package com.solsaren.compat;

import com.solsaren.core.ManaData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * One supported magic mod, bridged to this mod's mana. An adapter is built by
 * {@link AdapterSet#attach} only when its mod is loaded and its API resolved,
 * and {@link MagicAdapters} drives it from then on.
 */
public interface MagicAdapter {

    /** The id of the mod this adapter bridges, as {@code ModList} knows it. */
    String modId();

    /**
     * Optional features of the other mod's API that were missing when the
     * adapter was built, in declaration order; empty when everything resolved.
     */
    List<String> offFeatures();

    /** Server tick for one player: settle what the other mod spent, then mirror the pool into it. */
    void tick(ServerPlayer player, ManaData data);

    /** Mirror the pool into the other mod right away, e.g. after a login or a respawn. */
    void forceSync(ServerPlayer player, ManaData data);

    /** Drop whatever the adapter remembers about this player. */
    void forget(ServerPlayer player);
}
