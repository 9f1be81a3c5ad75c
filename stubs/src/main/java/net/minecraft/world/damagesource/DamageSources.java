// Stand-in for Minecraft's DamageSources: the vanilla sources this mod and the host ask for.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        this.types = registries.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    private Holder<DamageType> type(String name) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        // A missing key yields an unregistered type here; Minecraft's lookup throws instead.
        return types.getHolder(key).<Holder<DamageType>>map(h -> h).orElseGet(() -> Holder.direct(new DamageType(name)));
    }

    /**
     * Builds a new source on every call here; Minecraft's magic and generic each return one shared
     * source.
     */
    public DamageSource magic() {
        return new DamageSource(type("magic"));
    }

    public DamageSource indirectMagic(Entity source, @Nullable Entity cause) {
        return new DamageSource(type("indirect_magic"), source, cause);
    }

    public DamageSource thorns(Entity source) {
        return new DamageSource(type("thorns"), source, source);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(type("player_attack"), player, player);
    }

    public DamageSource generic() {
        return new DamageSource(type("generic"));
    }
}
