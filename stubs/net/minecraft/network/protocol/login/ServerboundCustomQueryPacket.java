// Stand-in for Minecraft 1.20.1's login custom query answer (client to server); null data = not understood.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

public class ServerboundCustomQueryPacket implements Packet<Object> {
    private final int transactionId;
    @Nullable
    private final FriendlyByteBuf data;

    public ServerboundCustomQueryPacket(int transactionId, @Nullable FriendlyByteBuf data) {
        this.transactionId = transactionId;
        this.data = data;
    }

    public int m_179824_() {
        return transactionId;
    }

    @Nullable
    public FriendlyByteBuf m_179825_() {
        return data;
    }
}
