// Stand-in for ClientHandshakePacketListenerImpl with ClientHandshakeMixin woven in: a query the
// mixin does not take is answered as vanilla does, with no payload.
package standin;

import com.miteza.ash_of_sin_auth.mixin.client.ClientHandshakeMixin;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

final class WovenClientListener extends ClientHandshakeMixin {
    private final Connection connection;

    WovenClientListener(Connection connection) {
        this.connection = connection;
        Weaving.setShadow(this, ClientHandshakeMixin.class, "f_104522_", connection);
    }

    void handleCustomQuery(ClientboundCustomQueryPacket packet) {
        if (Weaving.inject(this, ClientHandshakeMixin.class, "handleCustomQuery", packet)) return;
        connection.m_129512_(new ServerboundCustomQueryPacket(packet.m_134755_(), null));
    }
}
