// Stand-in for Minecraft's ClientboundSetTimePacket: the clock update sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime)
        implements Packet<ClientGamePacketListener> {
}
