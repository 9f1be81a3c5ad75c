// Stand-in for Minecraft's PlayerAdvancements: records the criteria awarded per advancement id and announces a completed one in chat.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> awarded = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> done = awarded.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>());
        Set<String> criteria = advancement.value().criteria();
        boolean wasDone = done.containsAll(criteria);
        // Accepts any criterion name, even one the advancement doesn't define, where vanilla
        // returns false.
        if (!done.add(criterion)) return false;
        // Announces regardless of the announceAdvancements game rule.
        if (!wasDone && done.containsAll(criteria)) {
            advancement.value().display().filter(d -> d.shouldAnnounceChat()).ifPresent(d ->
                    player.server.getPlayerList().broadcastSystemMessage(d.getType().createAnnouncement(advancement, player), false));
        }
        return true;
    }

    // Stand-in only: the criteria awarded so far for an advancement.
    public Set<String> getAwarded(ResourceLocation id) {
        return awarded.getOrDefault(id, Set.of());
    }
}
