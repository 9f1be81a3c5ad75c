// Stand-in for Minecraft's ClientPacketListener: present while the client is connected.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection = new Connection();

    public Connection getConnection() {
        return connection;
    }
}
