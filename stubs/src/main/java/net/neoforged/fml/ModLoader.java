// Stand-in only: no such public class in FML; loads the given @Mod classes the way FML would, and starts/stops a server.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ModLoader {
    private static final String NO_VERSION = "0.0.0";
    private final IEventBus modBus;

    private ModLoader(IEventBus modBus) {
        this.modBus = modBus;
    }

    public static ModLoader load(Dist dist, Set<String> otherLoadedModIds, Class<?>... modClasses) {
        Map<String, String> versions = new LinkedHashMap<>();
        otherLoadedModIds.forEach(id -> versions.put(id, NO_VERSION));
        return load(dist, versions, modClasses);
    }

    // otherMods: id -> version of each other mod that counts as loaded.
    public static ModLoader load(Dist dist, Map<String, String> otherMods, Class<?>... modClasses) {
        NeoForge.resetEventBus();
        List<Class<?>> classes = new ArrayList<>();
        classes.add(NeoForgeMod.class);
        classes.addAll(Arrays.asList(modClasses));
        // Every container shares this one bus here; in FML each mod container owns its own mod
        // bus, so a listener only hears events posted to its mod.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        containers.put("minecraft", new ModContainer("minecraft", NO_VERSION, modBus));
        for (Class<?> c : classes) {
            String id = c.getAnnotation(Mod.class).value();
            containers.putIfAbsent(id, new ModContainer(id, NO_VERSION, modBus));
        }
        otherMods.forEach((id, version) -> containers.putIfAbsent(id, new ModContainer(id, version, modBus)));
        ModList.set(new ModList(containers));

        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (Arrays.asList(mod.dist()).contains(dist)) {
                construct(c, modBus, containers.get(mod.value()), dist);
            }
        }

        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                NeoForgeRegistries.ATTACHMENT_TYPES));
        BuiltInRegistries.REGISTRY.forEach(r -> {
            if (!registries.contains(r)) {
                registries.add(r);
            }
        });
        for (Registry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                // SERVER configs are loaded here from the common config directory; FML loads
                // server configs per world when a server starts.
                if (config.getType() != ModConfig.Type.CLIENT || dist == Dist.CLIENT) {
                    config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
                    modBus.post(new ModConfigEvent.Loading(config));
                }
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        // Listeners run one after another on this thread; FML dispatches these setup events to
        // mods in parallel and then runs the enqueued work.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterGuiLayersEvent());
        }
        return new ModLoader(modBus);
    }

    private static void construct(Class<?> c, IEventBus modBus, ModContainer container, Dist dist) {
        // The first public constructor is used and unknown parameter types get null; FML rejects a
        // mod class with several constructors or an unsupported parameter type.
        Constructor<?> ctor = c.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> t == IEventBus.class ? modBus
                : t == ModContainer.class ? container : t == Dist.class ? dist : null).toArray();
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct mod " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public IEventBus getModBus() {
        return modBus;
    }

    public void startServer(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    public void stopServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
