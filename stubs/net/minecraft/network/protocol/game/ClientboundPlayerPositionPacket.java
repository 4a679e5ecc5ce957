// Stand-in for Minecraft's teleport packet, sent by ServerPlayer.teleportTo.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries rotation, relative flags and a teleport id.
 */
public record ClientboundPlayerPositionPacket(double x, double y, double z) implements Packet<Object> {
}
