// Stand-in for NeoForge's PacketDistributor: encodes each payload, decodes it and queues it for the other side's handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    // Stand-in only: payloads on their way, handled on the receiving side's next tick.
    private static final List<Runnable> TO_SERVER = new ArrayList<>();
    private static final List<Runnable> TO_CLIENT = new ArrayList<>();

    // Stand-in only: the receiving side's tick runs the handlers of what it received, in the order sent.
    public static void handleReceived(boolean client) {
        List<Runnable> queue = client ? TO_CLIENT : TO_SERVER;
        List<Runnable> received = List.copyOf(queue);
        queue.clear();
        received.forEach(Runnable::run);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (mc == null || mc.player == null || server == null) {
            return;
        }
        // With no local player or running server, this stub drops the payloads silently, and
        // otherwise each one is round-tripped through its codec and waits for
        // handleReceived(false).
        ServerPlayer player = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (player != null) {
            for (CustomPacketPayload p : all(payload, payloads)) {
                deliver(p, false, player);
            }
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        boolean client = mc != null && mc.player != null && mc.player.getUUID().equals(player.getUUID());
        for (CustomPacketPayload p : all(payload, payloads)) {
            if (client) {
                deliver(p, true, mc.player);
            } else {
                // A payload for any player but the local one is only checked for registration and
                // then dropped, whereas NeoForge sends it over that player's connection.
                check(p, true);
            }
        }
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y,
            double z, double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        // chunkPos is ignored, so every player in the level gets the payloads, not only the
        // players tracking that chunk as in NeoForge.
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            // Every player in the level except the entity itself is sent the payloads, whether or
            // not that player tracks the entity.
            for (ServerPlayer player : new ArrayList<>(level.players())) {
                if (player != entity) {
                    sendToPlayer(player, payload, payloads);
                }
            }
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        List<CustomPacketPayload> list = new ArrayList<>(List.of(payloads));
        list.add(0, payload);
        return list;
    }

    private static NetworkRegistry.Entry check(CustomPacketPayload payload, boolean toClient) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(payload.type());
        if (entry == null || !(toClient ? entry.toClient() : entry.toServer())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toClient ? "to the client" : "to the server"));
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        NetworkRegistry.Entry entry = check(payload, toClient);
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                    + " bytes unread");
        }
        IPayloadContext context = () -> receiver;
        (toClient ? TO_CLIENT : TO_SERVER).add(
                () -> ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(decoded, context));
    }
}
