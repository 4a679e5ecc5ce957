// Stand-in for Minecraft's login hello packet: the name the client logs in with.
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries an optional profile id.
 */
public record ServerboundHelloPacket(String name) implements Packet<Object> {
}
