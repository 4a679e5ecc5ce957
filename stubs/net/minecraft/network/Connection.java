// Stand-in for Minecraft's network Connection: two paired in-process ends; send hands a packet to the
// other end's receiver.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final SocketAddress address;
    private final boolean memory;
    private Connection peer;
    private volatile boolean connected = true;
    private volatile Consumer<Packet<?>> receiver = packet -> { };
    private volatile Consumer<Component> onDisconnect = reason -> { };

    public Connection(SocketAddress address, boolean memory) {
        this.address = address;
        this.memory = memory;
    }

    public static void pair(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    /** What this end does with a packet the other end sends. */
    public void setReceiver(Consumer<Packet<?>> receiver) {
        this.receiver = receiver;
    }

    /** What this end does when the link closes. */
    public void setOnDisconnect(Consumer<Component> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public void m_129512_(Packet<?> packet) {
        // Delivery happens at once on the caller's thread, where Minecraft's Connection writes
        // through a Netty channel.
        if (connected && peer != null) peer.receiver.accept(packet);
    }

    public boolean m_129531_() {
        return memory;
    }

    public boolean m_129536_() {
        return connected;
    }

    public SocketAddress m_129523_() {
        return address;
    }

    /** Closes both ends; each end hears the reason once. */
    public void m_129507_(Component reason) {
        if (!connected) return;
        connected = false;
        peer.connected = false;
        peer.onDisconnect.accept(reason);
        onDisconnect.accept(reason);
    }
}
