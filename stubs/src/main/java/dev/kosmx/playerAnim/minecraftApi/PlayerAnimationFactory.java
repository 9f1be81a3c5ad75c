// Stand-in for playerAnimator's PlayerAnimationFactory: registered layer factories, each client player's layers, their ticking.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    // Stand-in only: the game ticks each client player's layers with the player; call once per client tick.
    static void tickAll() {
        Minecraft mc = Minecraft.getInstance();
        Map<AbstractClientPlayer, List<FactoryHolder.Layer>> all = ANIMATION_DATA_FACTORY.players;
        if (mc == null || mc.level == null) {
            all.clear();
            return;
        }
        Map<AbstractClientPlayer, List<FactoryHolder.Layer>> seen = new IdentityHashMap<>();
        for (AbstractClientPlayer player : mc.level.players()) {
            seen.put(player, ANIMATION_DATA_FACTORY.layersOf(player));
        }
        // Players who left the level lose their layers, and a player seen again gets fresh ones
        // from the factories.
        all.keySet().retainAll(seen.keySet());
        for (List<FactoryHolder.Layer> layers : seen.values()) {
            for (FactoryHolder.Layer layer : layers) {
                if (layer.animation().isActive()) {
                    layer.animation().tick();
                }
            }
        }
    }

    // Stand-in only: the player's layers by id, made by the factories on first use (PlayerAnimationAccess-style).
    static Map<ResourceLocation, IAnimation> layers(AbstractClientPlayer player) {
        Map<ResourceLocation, IAnimation> byId = new LinkedHashMap<>();
        for (FactoryHolder.Layer layer : ANIMATION_DATA_FACTORY.layersOf(player)) {
            // A layer registered with a null id is still ticked but is left out of this map.
            if (layer.id() != null) {
                byId.put(layer.id(), layer.animation());
            }
        }
        return byId;
    }

    final class FactoryHolder {
        private record Factory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }

        private record Layer(ResourceLocation id, int priority, IAnimation animation) {
        }

        private final List<Factory> factories = new ArrayList<>();
        private final Map<AbstractClientPlayer, List<Layer>> players = new IdentityHashMap<>();

        private FactoryHolder() {
        }

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Factory(id, priority, factory));
        }

        private List<Layer> layersOf(AbstractClientPlayer player) {
            // Factories registered after a player's layers exist do not reach that player while it
            // stays tracked; a null result adds no layer.
            return players.computeIfAbsent(player, p -> {
                List<Layer> layers = new ArrayList<>();
                for (Factory f : factories) {
                    IAnimation animation = f.factory().invoke(p);
                    if (animation != null) {
                        layers.add(new Layer(f.id(), f.priority(), animation));
                    }
                }
                layers.sort(Comparator.comparingInt(Layer::priority));
                return layers;
            });
        }
    }
}
