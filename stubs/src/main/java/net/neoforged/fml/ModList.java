// Stand-in for FML's ModList: which mod ids are loaded in this run.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;

public class ModList {
    private static ModList instance = new ModList(Map.of());
    private final Map<String, ModContainer> mods;

    // Stand-in only: built by ModLoader.load.
    public ModList(Map<String, ModContainer> mods) {
        this.mods = Map.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    // Stand-in only.
    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
