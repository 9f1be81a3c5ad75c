// Stand-in for Minecraft's ServerAdvancementManager: the advancements found under data/<ns>/advancement/ on the classpath.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagLoader;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        TagLoader.listJson("advancement").forEach((id, files) ->
                advancements.put(id, new AdvancementHolder(id, read(files.get(files.size() - 1).getAsJsonObject()))));
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    private static Advancement read(JsonObject json) {
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            String frame = d.has("frame") ? d.get("frame").getAsString() : "task";
            display = Optional.of(new DisplayInfo(component(d.get("title")), AdvancementType.valueOf(frame.toUpperCase(Locale.ROOT)),
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean()));
        }
        // Reads only display and criteria names and ignores requirements, so completion needs
        // every criterion.
        return new Advancement(display, json.getAsJsonObject("criteria").keySet());
    }

    // A text component as the data files write it: a plain string, {"text": ...} or {"translate": ...}.
    private static Component component(JsonElement json) {
        // Only plain, text or translate forms are read; styles, extra and with are dropped.
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.get("text").getAsString());
    }
}
