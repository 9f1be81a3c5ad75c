/*
 * Tests AdapterSet. The set takes a mod id, a version and an adapter factory, keeps each adapter
 * that builds, and reports problems through a string sink, which here collects into the warnings
 * list. Fake is a MagicAdapter with no behaviour whose off-feature list each test chooses. attach
 * clears the list before each call, so every assertion counts only the warnings from that one
 * attach.
 */
package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.core.ManaData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** AdapterSet keeps what attached and contains every failure to one warning. */
class AdapterSetTest {

    /**
     * The record components supply modId() and offFeatures(); the three per-player hooks do
     * nothing.
     */
    private record Fake(String modId, List<String> offFeatures) implements MagicAdapter {
        @Override public void tick(ServerPlayer player, ManaData data) {}
        @Override public void forceSync(ServerPlayer player, ManaData data) {}
        @Override public void forget(ServerPlayer player) {}
    }

    private final List<String> warnings = new ArrayList<>();
    private final AdapterSet set = new AdapterSet(warnings::add);

    /**
     * The version is always 1.0, which is why warnings are expected to quote "other 1.0".
     */
    private boolean attach(String modId, Supplier<MagicAdapter> factory) {
        warnings.clear();
        return set.attach(modId, "1.0", factory);
    }

    @Test
    void failingFactoriesGiveFalseAndOneWarning() {
        // Five ways a factory can fail: a probe that reports missing features, two linkage errors,
        // a runtime exception, and a factory that returns null. Each must give false with exactly
        // one warning.
        List<Supplier<MagicAdapter>> broken = List.of(
                () -> { throw new ApiProbe.Unavailable(List.of("mana_mirror", "x")); },
                () -> { throw new NoClassDefFoundError("other/Api"); },
                () -> { throw new IncompatibleClassChangeError("changed"); },
                () -> { throw new IllegalStateException("boom"); },
                () -> null);
        for (Supplier<MagicAdapter> factory : broken) {
            assertFalse(attach("other", factory));
            assertEquals(1, warnings.size(), warnings.toString());
            assertTrue(warnings.get(0).contains("other 1.0"), warnings.get(0));
        }
        // The first factory is run again to check that the Unavailable warning lists the missing
        // features joined by a comma and a space.
        attach("other", broken.get(0));
        assertTrue(warnings.get(0).contains("missing mana_mirror, x"), warnings.get(0));
        // A failed attach registers nothing under the mod id.
        assertFalse(set.has("other"));
        assertTrue(set.active().isEmpty());
        // Other errors are not the set's to hide.
        assertThrows(StackOverflowError.class, () -> set.attach("other", "1.0", () -> { throw new StackOverflowError(); }));
    }

    @Test
    void attachOrderOffFeaturesAndDuplicates() {
        assertTrue(attach("b", () -> new Fake("b", List.of())));
        assertTrue(warnings.isEmpty(), warnings.toString());
        // Off features do not stop the attach; they produce one warning that lists them in their
        // given order.
        assertTrue(attach("a", () -> new Fake("a", List.of("regen_off", "client_sync"))));
        assertEquals(List.of("Mana Awakened: a 1.0 attached without: regen_off, client_sync."), warnings);

        Fake second = new Fake("b", List.of());
        // A second attach under an id already held returns false with one warning, and the first
        // adapter stays in place.
        assertFalse(attach("b", () -> second));
        assertEquals(1, warnings.size());

        // Adapters stay in attach order, b then a, not sorted by id.
        assertEquals(List.of("b", "a"), set.active().stream().map(MagicAdapter::modId).toList());
        assertNotSame(second, set.active().get(0));
        assertTrue(set.has("a") && set.has("b") && !set.has("c"));
        // active() hands out a list that cannot be changed.
        assertThrows(UnsupportedOperationException.class, () -> set.active().clear());
        List<String> seen = new ArrayList<>();
        // forEach visits adapters in the same order as active().
        set.forEach(adapter -> seen.add(adapter.modId()));
        assertEquals(List.of("b", "a"), seen);
    }
}
