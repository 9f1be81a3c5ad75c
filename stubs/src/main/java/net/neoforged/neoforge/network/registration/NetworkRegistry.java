// Stand-in only: the payload types, codecs and handlers registered through PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
            boolean toClient, boolean toServer) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new HashMap<>();

    static synchronized void register(CustomPacketPayload.Type<?> type, Entry entry) {
        ENTRIES.put(type.id(), entry);
    }

    public static synchronized Entry get(CustomPacketPayload.Type<?> type) {
        return ENTRIES.get(type.id());
    }
}
