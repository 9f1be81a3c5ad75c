// Stand-in for Minecraft's Registry: only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T>, HolderLookup.RegistryLookup<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();

    Holder.Reference<T> registerEntry(ResourceLocation id, T value);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.registerEntry(id, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerEntry(id, value);
    }
}
