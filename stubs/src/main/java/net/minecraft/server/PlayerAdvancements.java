// Stand-in for Minecraft's PlayerAdvancements: records the criteria awarded per advancement id.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> awarded = new HashMap<>();

    public boolean award(AdvancementHolder advancement, String criterion) {
        return awarded.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>()).add(criterion);
    }

    // Stand-in only: the criteria awarded so far for an advancement.
    public Set<String> getAwarded(ResourceLocation id) {
        return awarded.getOrDefault(id, Set.of());
    }
}
