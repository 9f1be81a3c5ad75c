// Stand-in for Minecraft's ClientLevel: blocks, biome and time read through to the server level; entities and block entities of its own.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level {
    // Stands in for chunk and time sync: the integrated server's level of the same dimension.
    private final ServerLevel server;

    // Stand-in only: the server entity each client copy was made from, by id.
    private final Map<Integer, Entity> copied = new HashMap<>();

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
        server.sendChunkData();
    }

    // Stand-in only: takes in what the server sent since the last client tick: entities added, moved
    // and removed (every entity counts as near the player), and block updates with their block entities.
    public void handleServerUpdates() {
        for (Entity original : server.getAllEntities()) {
            int id = original.getId();
            if (original instanceof Player || original.isRemoved() || copied.containsKey(id) || entities.containsKey(id)) continue;
            Entity copy = original.getType().create(this);
            if (copy == null) continue;
            copy.setId(id);
            copy.setUUID(original.getUUID());
            copy.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), original.getXRot());
            copy.getEntityData().assignFrom(original.getEntityData());
            if (addFreshEntity(copy)) copied.put(id, original);
        }
        for (Map.Entry<Integer, Entity> entry : List.copyOf(copied.entrySet())) {
            Entity original = entry.getValue(), copy = entities.get(entry.getKey());
            if (original.isRemoved() || server.getEntity(entry.getKey()) != original) {
                copied.remove(entry.getKey());
                if (copy == null) continue;
                copy.remove(Entity.RemovalReason.DISCARDED);
                removeEntity(copy);
            } else if (copy != null) {
                copy.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), original.getXRot());
                copy.getEntityData().assignFrom(original.getEntityData());
            }
        }
        for (BlockPos pos : server.takeBlockUpdates()) {
            BlockEntity original = server.getBlockEntity(pos), mine = blockEntities.get(pos);
            if (mine != null && (original == null || mine.getType() != original.getType())) {
                blockEntities.remove(pos);
                mine.setRemoved();
                mine = null;
            }
            if (original == null) continue;
            if (mine != null) {
                mine.setBlockState(original.getBlockState());
                if (original.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                    mine.onDataPacket(Minecraft.getInstance().getConnection().getConnection(), packet, registryAccess());
                }
            } else if (original.getBlockState().getBlock() instanceof EntityBlock block
                    && (mine = block.newBlockEntity(pos, original.getBlockState())) != null) {
                // A block entity the client has not seen yet comes as in chunk data, with its update tag.
                mine.setLevel(this);
                mine.handleUpdateTag(original.getUpdateTag(registryAccess()), registryAccess());
                blockEntities.put(pos, mine);
                mine.onLoad();
            }
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return server.getBiome(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    // Client-side block animations around the player; the stand-in visits every block within 16.
    public void animateTick(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockState state = getBlockState(pos.set(x + dx, y + dy, z + dz));
                    if (!state.isAir()) state.getBlock().animateTick(state, this, pos, random);
                }
            }
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    // Stand-in only: ticks every entity but the local player, which the client ticks itself.
    public void tickEntities(Entity localPlayer) {
        dropRemovedEntities();
        for (Entity entity : entitiesForRendering()) {
            if (entity != localPlayer) entity.tick();
        }
    }
}
