// Stand-in for Minecraft's ServerPlayer: its server, its connection, teleporting and system messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /**
     * In Minecraft a different level means a dimension change; this stub just swaps the level
     * field and sends one position packet.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        f_8906_.m_9829_(new ClientboundPlayerPositionPacket(x, y, z));
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    /** Marks the player gone, as the game listener does on disconnect. */
    public void setDisconnected() {
        disconnected = true;
    }

    @Override
    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false));
    }
}
