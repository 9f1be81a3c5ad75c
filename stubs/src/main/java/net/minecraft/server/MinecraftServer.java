// Stand-in for Minecraft's MinecraftServer: three levels, a player list and commands in one process.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private ServerAdvancementManager advancements;
    private int tickCount;

    /**
     * Always builds exactly the overworld, nether and end, with no world loading and no datapack
     * dimensions.
     */
    public MinecraftServer() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        playerList = new PlayerList(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public GameRules getGameRules() { return gameRules; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    /**
     * Returns one fixed shared instance, not registries loaded for this server.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.ImmutableRegistryAccess.INSTANCE; }

    /**
     * Built lazily from the classpath on the first call, rather than loaded with data packs.
     */
    public synchronized ServerAdvancementManager getAdvancements() {
        if (advancements == null) advancements = new ServerAdvancementManager();
        return advancements;
    }

    public int getTickCount() { return tickCount; }

    // Stand-in only: one server tick (tick events, levels, players; time advances).
    public void tickServer() {
        tickCount++;
        // Payloads that arrived since the last tick are handled first.
        PacketDistributor.handleReceived(false);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick(() -> true);
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.isRemoved()) continue;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
