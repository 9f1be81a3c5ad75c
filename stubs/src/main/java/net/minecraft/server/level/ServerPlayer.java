// Stand-in for Minecraft's ServerPlayer: only what this mod calls, plus a stand-in-only respawn().
package net.minecraft.server.level;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private static final String PERSISTED = "PlayerPersisted";

    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    private PlayerAdvancements advancements = new PlayerAdvancements(this);
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /**
     * Permission level is always 4 here, unlike Minecraft, which uses the player's own permission
     * level.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), getServer(), 4);
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    /**
     * Plays nothing here; Minecraft sends the sound to this player's client only.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level == from) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    // Stand-in only: the death screen's respawn button. Builds the new player object at the respawn
    // point, copies the copyOnDeath attachments, replaces this player in its level and the player list.
    public ServerPlayer respawn() {
        ServerLevel level = server.getLevel(respawnDimension);
        BlockPos spawn = respawnPosition;
        if (level == null || spawn == null) {
            level = server.overworld();
            spawn = level.getSharedSpawnPos();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, getGameProfile());
        fresh.connection = connection;
        fresh.setId(getId());
        fresh.advancements = advancements;
        advancements.setPlayer(fresh);
        fresh.respawnPosition = respawnPosition;
        fresh.respawnDimension = respawnDimension;
        fresh.lastDeathLocation = lastDeathLocation;
        copyAttachmentsTo(fresh, level.registryAccess(), true);
        if (getPersistentData().contains(PERSISTED)) {
            fresh.getPersistentData().put(PERSISTED, getPersistentData().getCompound(PERSISTED));
        }
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, this, true));
        serverLevel().removePlayerImmediately(this, RemovalReason.DISCARDED);
        level.addRespawnedPlayer(fresh);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(this), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    // Stand-in only: the player's saved attachments (through their serializers), or an empty tag.
    public CompoundTag saveAttachments() {
        CompoundTag tag = serializeAttachments(level().registryAccess());
        return tag == null ? new CompoundTag() : tag;
    }

    // Stand-in only: reads attachments saved by saveAttachments.
    public void loadAttachments(CompoundTag tag) {
        deserializeAttachments(level().registryAccess(), tag);
    }
}
