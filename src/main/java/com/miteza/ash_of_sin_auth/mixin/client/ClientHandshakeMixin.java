/*
 * Hooks the head of the client's custom login query handling. Queries on AuthProtocol.CHANNEL are
 * cancelled and passed, with the handshake connection, to ClientAuthHandler. Queries on any other
 * channel fall through to the normal handler unchanged.
 */
package com.miteza.ash_of_sin_auth.mixin.client;

import com.miteza.ash_of_sin_auth.auth.AuthProtocol;
import com.miteza.ash_of_sin_auth.client.ClientAuthHandler;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在客户端握手阶段截获 {@link ClientboundCustomQueryPacket}，把认证通道
 * （{@link AuthProtocol#CHANNEL}）的查询转给 {@link ClientAuthHandler} 处理，并取消原版处理流程。
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public abstract class ClientHandshakeMixin {

    /** 握手连接；传给 ClientAuthHandler.handleQuery。 */
    @Shadow private Connection f_104522_;

    @Inject(
        method = "handleCustomQuery",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ashauth$onCustomQuery(ClientboundCustomQueryPacket packet, CallbackInfo ci) {
        // A non-matching channel returns before ci.cancel(), so other login queries are
        // unaffected.
        if (!AuthProtocol.CHANNEL.equals(packet.m_179811_())) {
            return;
        }
        // Cancelling at HEAD means the original method body never runs for auth-channel queries.
        ci.cancel();
        // The connection and both packet values are forwarded unchanged.
        ClientAuthHandler.handleQuery(this.f_104522_, packet.m_134755_(), packet.m_179812_());
    }
}
