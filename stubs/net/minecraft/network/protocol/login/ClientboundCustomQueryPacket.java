// Stand-in for Minecraft 1.20.1's login custom query (server to client).
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomQueryPacket implements Packet<Object> {
    private final int transactionId;
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomQueryPacket(int transactionId, ResourceLocation identifier, FriendlyByteBuf data) {
        this.transactionId = transactionId;
        this.identifier = identifier;
        this.data = data;
    }

    public int m_134755_() {
        return transactionId;
    }

    public ResourceLocation m_179811_() {
        return identifier;
    }

    public FriendlyByteBuf m_179812_() {
        return data;
    }
}
