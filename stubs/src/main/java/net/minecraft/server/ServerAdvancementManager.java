// Stand-in for Minecraft's ServerAdvancementManager: the advancement ids found under data/<ns>/advancement/ on the classpath.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagLoader;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        TagLoader.listJson("advancement").keySet().forEach(id -> advancements.put(id, new AdvancementHolder(id)));
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
