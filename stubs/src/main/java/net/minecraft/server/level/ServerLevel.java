// Stand-in for Minecraft's ServerLevel: the server side of a Level, ticked by MinecraftServer.tickServer().
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    // Stand-in only: positions whose block updates the client has yet to take in (one client).
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * Always 0 here, unlike Minecraft, which returns the world's own seed.
     */
    public long getSeed() { return 0L; }

    /**
     * A fixed position here, unlike Minecraft, which reads the spawn stored in the level data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    /**
     * Always null here, even for the End, where Minecraft gives the level's dragon fight.
     */
    public EndDragonFight getDragonFight() { return null; }

    public void setDayTime(long time) { dayTime = time; }

    /**
     * The clear and weather durations are ignored here; Minecraft stores them as the timers for
     * the next weather change.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    // Stand-in only: a joining client's chunk data, which carries every block entity.
    public void sendChunkData() {
        blockUpdates.addAll(blockEntities.keySet());
    }

    // Stand-in only: the block updates sent since the client last took them.
    public List<BlockPos> takeBlockUpdates() {
        List<BlockPos> sent = List.copyOf(blockUpdates);
        blockUpdates.clear();
        return sent;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    // Particles are not simulated: answers how many players are near enough to have seen them.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32 * 32) seen++;
        }
        return seen;
    }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player);
        else addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        entities.put(player.getId(), player);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this, false));
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    // One level tick: scheduled block ticks, block entity tickers, then every entity but players.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext();) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            BlockState state = getBlockState(be.getBlockPos());
            if (be.isRemoved() || !(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e instanceof ServerPlayer || e.isRemoved()) continue;
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                e.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            }
        }
        dropRemovedEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }
}
