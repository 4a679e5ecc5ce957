// Stand-in for Minecraft's play-phase listener: sends packets to its player's client, kicks it.
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void m_9942_(Component reason) {
        connection.m_129507_(reason);
    }

    public void m_9829_(Packet<?> packet) {
        connection.m_129512_(packet);
    }

    public SocketAddress m_264262_() {
        return connection.m_129523_();
    }
}
