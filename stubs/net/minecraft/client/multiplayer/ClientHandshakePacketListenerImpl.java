// Stand-in for Minecraft's client login listener: here only the target named by ClientHandshakeMixin.
package net.minecraft.client.multiplayer;

public class ClientHandshakePacketListenerImpl {
}
