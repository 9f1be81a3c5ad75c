// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; titles print one line.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        player.connection = this;
    }

    /**
     * Every packet but titles and subtitles is dropped here; Minecraft sends each over the
     * player's connection.
     */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            System.out.println("[title] " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            System.out.println("[subtitle] " + subtitle.text().getString());
        }
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.get(type) != null;
    }
}
