// Stand-in for Minecraft's HolderSet: only what this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return () -> list;
    }

    final class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        /**
         * The tag key is dropped here; Minecraft's Named keeps it and exposes key().
         */
        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public List<Holder<T>> contents() { return contents; }
    }
}
