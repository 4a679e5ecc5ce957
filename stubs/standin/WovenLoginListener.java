// Stand-in for ServerLoginPacketListenerImpl with ServerLoginMixin woven in: the vanilla 1.20.1
// offline-mode login flow (hello, ticks, accept, custom query answers, disconnect, slow-login kick).
package standin;

import com.miteza.ash_of_sin_auth.mixin.server.ServerLoginMixin;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

final class WovenLoginListener extends ServerLoginMixin {
    private final StandinServer server;
    private final Connection connection;
    private boolean readyToAccept;
    private boolean finished;
    private int tick;

    WovenLoginListener(StandinServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        Weaving.setShadow(this, ServerLoginMixin.class, "f_10018_", server);
        Weaving.setShadow(this, ServerLoginMixin.class, "f_10013_", connection);
    }

    boolean finished() {
        return finished || !connection.m_129536_();
    }

    @Override
    public void m_10053_(Component reason) {
        Weaving.inject(this, ServerLoginMixin.class, "disconnect", reason);
        finished = true;
        connection.m_129507_(reason);
    }

    void handleHello(ServerboundHelloPacket packet) {
        GameProfile owner = server.singleplayerProfile();
        f_10021_ = owner != null && owner.getName().equalsIgnoreCase(packet.name())
                ? owner : new GameProfile(null, packet.name());
        Weaving.inject(this, ServerLoginMixin.class, "handleHello", packet);
        readyToAccept = true;
    }

    void tick() {
        Weaving.inject(this, ServerLoginMixin.class, "tick");
        if (readyToAccept && !finished) handleAcceptedLogin();
        if (tick++ == 600 && !finished) m_10053_(Component.m_237115_("multiplayer.disconnect.slow_login"));
    }

    /**
     * Unlike vanilla, no ban, whitelist or full-server check runs, and no player already online
     * with the same UUID is kicked before placing.
     */
    private void handleAcceptedLogin() {
        if (Weaving.inject(this, ServerLoginMixin.class, "handleAcceptedLogin")) return;
        if (f_10021_.getId() == null) {
            f_10021_ = new GameProfile(UUIDUtil.m_235879_(f_10021_.getName()), f_10021_.getName());
        }
        finished = true;
        server.placeNewPlayer(connection, f_10021_);
    }

    void handleCustomQueryPacket(ServerboundCustomQueryPacket packet) {
        if (Weaving.inject(this, ServerLoginMixin.class, "handleCustomQueryPacket", packet)) return;
        m_10053_(Component.m_237115_("multiplayer.disconnect.unexpected_query_response"));
    }
}
