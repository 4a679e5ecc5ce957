/*
 * Wraps the server login listener so each login connection gets its own LoginAuthController,
 * created lazily on first use. The controller reaches the listener's profile, server, connection
 * and disconnect method through an Access adapter over the shadowed members. Five hooks forward to
 * it: after handleHello stores the profile, and at the head of handleAcceptedLogin, tick,
 * handleCustomQueryPacket and disconnect. The accepted-login and query-answer hooks are
 * cancellable, so the controller can stop them through the CallbackInfo it receives.
 */
package com.miteza.ash_of_sin_auth.mixin.server;

import com.mojang.authlib.GameProfile;
import com.miteza.ash_of_sin_auth.auth.LoginAuthController;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 服务端登录流程的 Mixin 包装。登录认证逻辑在 {@link LoginAuthController}；
 * 这里按需创建它，并通过 {@code @Inject} 转发到 controller 的对应方法。
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginMixin {

    /**
     * Nullable; the controller both reads it and replaces it through Access.profile(p).
     */
    @Shadow @Nullable public GameProfile f_10021_;
    @Shadow private MinecraftServer f_10018_;
    @Shadow private Connection f_10013_;
    @Shadow public abstract void m_10053_(Component reason);

    /**
     * Stays null until a hook first calls the accessor below; after that one instance serves the
     * whole connection.
     */
    @Unique
    private LoginAuthController ashauth$controller;

    @Unique
    private LoginAuthController ashauth$controller() {
        if (ashauth$controller == null) {
            // Each Access method reads or writes the shadowed members at call time, so the
            // controller always sees the listener's current profile.
            ashauth$controller = new LoginAuthController(new LoginAuthController.Access() {
                @Override public GameProfile profile() { return f_10021_; }
                @Override public void profile(GameProfile p) { f_10021_ = p; }
                @Override public MinecraftServer server() { return f_10018_; }
                @Override public Connection connection() { return f_10013_; }
                @Override public void disconnect(Component reason) { m_10053_(reason); }
            });
        }
        return ashauth$controller;
    }

    /**
     * shift AFTER runs the hook once the new profile is stored. require = 2 makes Mixin fail at
     * apply time unless at least two PUTFIELD sites are matched.
     */
    @Inject(
        method = "handleHello",
        at = @At(value = "FIELD", target = "Lnet/minecraft/server/network/ServerLoginPacketListenerImpl;gameProfile:Lcom/mojang/authlib/GameProfile;", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER),
        require = 2
    )
    private void ashauth$afterProfileInitialized(ServerboundHelloPacket packet, CallbackInfo ci) {
        ashauth$controller().afterProfileInitialized();
    }

    @Inject(
        method = "handleAcceptedLogin",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ashauth$onAcceptedLogin(CallbackInfo ci) {
        // The controller gets ci so it can cancel or hold back the accepted login.
        ashauth$controller().onAcceptedLogin(ci);
    }

    @Inject(
        method = "tick",
        at = @At("HEAD")
    )
    private void ashauth$onTick(CallbackInfo ci) {
        // This injection is not cancellable, so ci here cannot stop the listener's tick.
        ashauth$controller().onTick(ci);
    }

    @Inject(
        method = "handleCustomQueryPacket",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ashauth$onLoginAnswer(ServerboundCustomQueryPacket packet, CallbackInfo ci) {
        ashauth$controller().onAnswer(packet, ci);
    }

    /**
     * 连接断开时，若 controller 已创建则通知它。
     */
    @Inject(
        method = "disconnect",
        at = @At("HEAD")
    )
    private void ashauth$onDisconnect(Component reason, CallbackInfo ci) {
        // The field is read directly, not through the accessor, so a connection that drops before
        // any other hook creates no controller just to notify it.
        if (ashauth$controller != null) ashauth$controller.onDisconnect();
    }
}
