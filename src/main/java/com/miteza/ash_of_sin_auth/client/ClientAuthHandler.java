/*
 * Answers the server's login-time identity query on the client. handleQuery decodes a server id
 * from the query, and when the local token looks usable it runs joinServer on a two-thread daemon
 * pool. It then sends back SESSION_OK or SESSION_FAILED under the same transaction id. A missing
 * server id, the forced-offline setting or a placeholder token short-circuits to NO_SESSION with
 * no network call. shutdown stops the pool for good.
 */
package com.miteza.ash_of_sin_auth.client;

import com.mojang.authlib.GameProfile;
import com.miteza.ash_of_sin_auth.auth.AuthProtocol;
import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.main.AshOfSin;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

/**
 * <b>客户端</b>侧：响应服务端发来的身份验证请求（见 {@link AuthProtocol}）。
 *
 * <p>收到查询时，拿本机 {@link net.minecraft.client.User} 里的会话令牌，在后台线程向 Mojang 发起
 * {@code joinServer}，再把结果应答回服务端："会话令牌有效"等同于"正版"。离线客户端拿不到会话令牌，
 * 直接应答"无会话"。本类只应在物理客户端加载后被引用。
 */
public final class ClientAuthHandler {

    /** joinServer 走网络，放后台线程，别卡登录。 */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        // Daemon threads keep a joinServer call that is still running from holding the JVM open at
        // exit.
        Thread t = new Thread(r, "AshAuth-Client");
        t.setDaemon(true);
        return t;
    });

    public static void handleQuery(Connection connection, int transactionId, FriendlyByteBuf data) {
        String serverId = AuthProtocol.decodeQuery(data);
        // A query that decodes to no server id is still answered, as NO_SESSION, rather than left
        // waiting.
        if (serverId == null) {
            reply(connection, transactionId, AuthProtocol.Status.NO_SESSION);
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        User user = minecraft.m_91094_();
        String accessToken = user.m_92547_();

        // This check comes before any network work; on this path the token goes nowhere and only
        // its length is logged.
        if (AuthConfig.CLIENT_FORCE_OFFLINE.get() || isPlaceholder(accessToken)) {
            debug("客户端没有可用的会话令牌，按离线应答（令牌={}）", describe(accessToken));
            reply(connection, transactionId, AuthProtocol.Status.NO_SESSION);
            return;
        }

        GameProfile profile = user.m_92548_();
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        minecraft.m_91108_().joinServer(profile, accessToken, serverId);
                        debug("joinServer 成功，上报 SESSION_OK");
                        return AuthProtocol.Status.SESSION_OK;
                    } catch (Throwable failure) {
                        debug("joinServer 失败（{}），上报 SESSION_FAILED", failure.getClass().getSimpleName());
                        return AuthProtocol.Status.SESSION_FAILED;
                    }
                }, POOL)
                .thenAccept(status -> reply(connection, transactionId, status));
    }

    private static void reply(Connection connection, int transactionId, AuthProtocol.Status status) {
        try {
            // The answer's second field is always empty here; a send failure is only logged, so it
            // never escapes into the pool thread or the caller.
            connection.m_129512_(new ServerboundCustomQueryPacket(transactionId, AuthProtocol.encodeAnswer(status, "")));
        } catch (Throwable failure) {
            debug("发送认证应答失败：{}", failure.toString());
        }
    }

    /** 离线版本常用的占位令牌，按"没有会话"处理。 */
    private static boolean isPlaceholder(String token) {
        // Example: " Offline " trims and lowercases to "offline" and counts as a placeholder, as
        // do null, blank, "0", "null" and "none"; any other token is treated as real.
        if (token == null) return true;
        String value = token.trim();
        if (value.isEmpty()) return true;
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.equals("0") || lower.equals("null") || lower.equals("none") || lower.equals("offline");
    }

    /** 令牌本身敏感，只打印长度。 */
    private static String describe(String token) {
        return token == null ? "<null>" : token.length() + " 字符";
    }

    private static void debug(String format, Object... args) {
        // Each {} in the format becomes %s, and the arguments fill them in order; nothing is built
        // or logged when client debug is off.
        if (AuthConfig.CLIENT_DEBUG.get()) AshOfSin.LOGGER.info("[AshAuth] " + String.format(format.replace("{}", "%s"), args));
    }

    /** 释放后台线程。 */
    public static void shutdown() {
        POOL.shutdownNow();
    }

    private ClientAuthHandler() {
    }
}
