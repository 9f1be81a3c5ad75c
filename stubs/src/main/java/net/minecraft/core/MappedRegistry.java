// Stand-in for Minecraft's MappedRegistry: id <-> value maps, holders and tags from TagLoader.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> unbound = new LinkedHashMap<>();
    // As in a DefaultedRegistry: the entry get() answers for an unknown id (null for plain registries).
    private final ResourceLocation defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    private Map<ResourceLocation, Holder.Reference<T>> entries() {
        BuiltInRegistries.bootstrap();
        return byId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceLocation id, T value) {
        // There is no frozen state, so entries can be added at any time; Minecraft throws once the
        // registry is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = entries().get(id);
        if (ref == null && defaultId != null) ref = entries().get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }

    @Override
    public ResourceLocation getKey(T value) {
        // Null for an unregistered value even when defaultId is set; Minecraft's defaulted
        // registries answer with the default id.
        entries();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return entries().containsKey(id); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(entries().get(k.location())); }

    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + k.location()));
    }

    @Override
    public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
        Holder.Reference<T> ref = entries().get(k.location());
        // An unknown key gives an unbound reference whose value stays null; Minecraft's lookup
        // throws for a missing element.
        return ref != null ? ref : unbound.computeIfAbsent(k.location(), id -> new Holder.Reference<>(k, null));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        entries();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() { return entries().values().stream().map(Holder.Reference::value).toList().iterator(); }

    private HolderSet.Named<T> named(TagKey<T> tag) {
        List<Holder<T>> list = new ArrayList<>();
        for (ResourceLocation id : TagLoader.members(tag)) {
            Holder.Reference<T> ref = entries().get(id);
            if (ref != null) list.add(ref);
        }
        return new HolderSet.Named<>(tag, List.copyOf(list));
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return TagLoader.exists(tag) ? Optional.of(named(tag)) : Optional.empty();
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return named(tag); }

    @Override
    @SuppressWarnings("unchecked")
    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return TagLoader.tagIds((ResourceKey<? extends Registry<?>>) key).stream()
                .map(id -> TagKey.create(key, id))
                .map(tag -> Pair.of(tag, named(tag)));
    }
}
