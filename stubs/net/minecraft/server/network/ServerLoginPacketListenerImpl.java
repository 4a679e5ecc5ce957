// Stand-in for Minecraft's server login listener: here only the target named by ServerLoginMixin.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
}
