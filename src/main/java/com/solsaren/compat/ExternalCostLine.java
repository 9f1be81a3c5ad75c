package com.solsaren.compat;

import com.solsaren.config.ManaConfig;
import com.solsaren.core.ExternalMagic;
import com.solsaren.core.ManaData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The line telling a player what other mods' spells cost from the shared
 * pool: one multiplier per mod that is sharing it, e.g.
 * {@code "irons_spellbooks ×1.00, ars_nouveau ×1.25"}. Shown by /mana and by
 * the training tooltip, so it must be safe to build on the client.
 */
public final class ExternalCostLine {

    private ExternalCostLine() {
    }

    /**
     * The cost line for {@code data}, unstyled, or {@code null} when no mod is
     * sharing the pool or the server config (which holds the switches and the
     * cost curve) has not loaded on this side yet.
     */
    @Nullable
    public static Component line(ManaData data) {
        // A client not yet synced with the server config would throw on every config read.
        if (!ManaConfig.SERVER_SPEC.isLoaded())
            return null;
        List<String> mods = MagicAdapters.sharing();
        if (mods.isEmpty())
            return null;

        MutableComponent list = Component.empty();
        for (int i = 0; i < mods.size(); i++) {
            String modId = mods.get(i);
            if (i > 0)
                list.append(Component.literal(", "));
            // The same figure reportSpent charges with.
            list.append(Component.literal(modId + " \u00d7"))
                    .append(ExternalMagic.multiplierText(ExternalMagic.costMultiplier(data, modId)));
        }
        return Component.translatable("mana_awakened.status.external_cost", list);
    }
}
