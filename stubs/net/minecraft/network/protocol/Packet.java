// Stand-in for Minecraft's Packet: packets pass between the paired in-process connections as objects.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet also declares write and handle.
 */
public interface Packet<T> {
}
