// Stand-in for Minecraft's RegistryAccess: built-in registries plus plain data-driven ones.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registryOrThrow(key);
    }

    final class ImmutableRegistryAccess implements RegistryAccess {
        public static final ImmutableRegistryAccess INSTANCE = new ImmutableRegistryAccess();
        private final Map<ResourceLocation, Registry<?>> data = new HashMap<>();

        /**
         * Fixed entries (ten biomes, four vanilla damage types, two enchantments) plus any
         * damage_type JSON not yet registered; Minecraft loads these from data packs.
         */
        private ImmutableRegistryAccess() {
            // The plain defaults and the biomes this mod's tags name.
            for (String biome : new String[] {"plains", "nether_wastes", "the_end", "flower_forest", "cherry_grove",
                    "lush_caves", "dark_forest", "old_growth_birch_forest", "mushroom_fields", "deep_dark"}) {
                Registry.register(this.<Biome>registryOrThrow(Registries.BIOME), ResourceLocation.withDefaultNamespace(biome), new Biome());
            }
            Registry<DamageType> damage = registryOrThrow(Registries.DAMAGE_TYPE);
            String[][] vanilla = {{"generic", "generic"}, {"magic", "magic"}, {"indirect_magic", "indirectMagic"}, {"thorns", "thorns"}};
            for (String[] v : vanilla) Registry.register(damage, ResourceLocation.withDefaultNamespace(v[0]), new DamageType(v[1], 0.0F));
            for (String e : new String[] {"silk_touch", "fortune"}) {
                Registry.register(this.<Enchantment>registryOrThrow(Registries.ENCHANTMENT), ResourceLocation.withDefaultNamespace(e),
                        new Enchantment(Component.translatable("enchantment.minecraft." + e)));
            }
            TagLoader.listJson("damage_type").forEach((id, files) -> {
                JsonObject json = files.get(files.size() - 1).getAsJsonObject();
                if (!damage.containsKey(id)) {
                    Registry.register(damage, id, new DamageType(json.get("message_id").getAsString(),
                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
                }
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            // Any unknown registry key gets a new empty registry, so registryOrThrow never throws
            // here; Minecraft gives empty for a registry it doesn't hold.
            return Optional.of((Registry<E>) data.computeIfAbsent(key.location(),
                    id -> new MappedRegistry<>((ResourceKey<Registry<E>>) key)));
        }
    }
}
