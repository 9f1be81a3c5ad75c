// Stand-in for Minecraft's Connection: only named by BlockEntity.onDataPacket.
package net.minecraft.network;

public class Connection {
}
