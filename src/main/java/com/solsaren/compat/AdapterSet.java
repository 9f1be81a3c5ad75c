package com.solsaren.compat;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The adapters that attached, in attach order. Building an adapter is the
 * risky part of the integration (the other mod's API may be missing or may not
 * link), so {@link #attach} contains every failure and only reports it.
 */
public final class AdapterSet {

    /** Where failures and partial attaches are reported, one line each. */
    private final Consumer<String> warn;

    /**
     * Copy-on-write, so the client thread can read {@link #active} while the
     * server thread ticks; attaching only happens at startup.
     */
    private final List<MagicAdapter> adapters = new CopyOnWriteArrayList<>();

    public AdapterSet(Consumer<String> warn) {
        this.warn = warn;
    }

    /**
     * Builds the adapter for {@code modId} and keeps it when it was built.
     *
     * @return true if the adapter is now attached; false (after one warning)
     *         when the other mod's API is missing or does not link, when the
     *         factory gave nothing, or when the mod already has an adapter
     */
    public boolean attach(String modId, String version, Supplier<MagicAdapter> factory) {
        if (has(modId)) {
            warn.accept("Mana Awakened: an adapter for " + modId + " is already attached; ignoring the second one.");
            return false;
        }
        MagicAdapter adapter;
        try {
            adapter = factory.get();
        } catch (ApiProbe.Unavailable missing) {
            warn.accept("Mana Awakened: " + modId + " " + version + " lacks the API the integration needs ("
                    + missing.getMessage() + "); it keeps its own mana.");
            return false;
        } catch (LinkageError | RuntimeException broken) {
            // A class or member that resolved in the probe may still fail to link or initialise.
            warn.accept("Mana Awakened: could not attach to " + modId + " " + version + " ("
                    + broken + "); it keeps its own mana.");
            return false;
        }
        if (adapter == null) {
            warn.accept("Mana Awakened: no adapter was built for " + modId + " " + version + "; it keeps its own mana.");
            return false;
        }
        adapters.add(adapter);
        // One line lists every optional feature that stays off for this mod.
        List<String> off = adapter.offFeatures();
        if (off != null && !off.isEmpty())
            warn.accept("Mana Awakened: " + modId + " " + version + " attached without: " + String.join(", ", off) + ".");
        return true;
    }

    /** The attached adapters in attach order; a read-only view. */
    public List<MagicAdapter> active() {
        return Collections.unmodifiableList(adapters);
    }

    /** Whether an adapter for {@code modId} is attached. */
    public boolean has(String modId) {
        for (MagicAdapter adapter : adapters)
            if (adapter.modId().equals(modId))
                return true;
        return false;
    }

    /** Runs {@code action} on each attached adapter, in attach order. */
    public void forEach(Consumer<? super MagicAdapter> action) {
        for (MagicAdapter adapter : adapters)
            action.accept(adapter);
    }
}
