/*
 * Asks the session service, through the object returned by the server's m_129925_(), whether a
 * name has joined with the given server hash. The blocking call runs on a static two-thread daemon
 * pool and comes back as a future. Any throwable from the lookup is caught, so the future
 * completes normally with either a matching profile or Optional.empty(). shutdown swaps in a fresh
 * pool so later verify calls have an executor.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.mojang.authlib.GameProfile;
import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.main.AshOfSin;

import java.net.InetAddress;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

/**
 * 向会话服务发起的正版校验请求（阻塞操作在后台执行）。
 */
public final class PremiumVerifier {

    /** {@link #shutdown()} 后换成新的线程池，供下一次启动的服务器使用。 */
    private static volatile ExecutorService pool = newPool();

    private PremiumVerifier() {}

    /**
     * 向会话服务确认 {@code name} 是否是正版账号。
     *
     * @param name  握手中给出的登录名
     * @param nonce 传给会话服务的服务器散列
     * @param ip    玩家 IP（仅在 {@code m_129798_()} 为真时传给会话服务，否则为 {@code null}）
     * @return 异步结果：找到名称匹配的正版档案时为 {@code Optional.of(profile)}，
     *         否则为 {@code Optional.empty()}
     */
    public static CompletableFuture<Optional<GameProfile>> verify(
            MinecraftServer server, String name, String nonce, InetAddress ip) {
        // The address is fixed before the task starts; when m_129798_() is false the service
        // receives null instead of the player's address.
        final InetAddress addr = server.m_129798_() ? ip : null;
        return CompletableFuture.supplyAsync(() -> {
            try {
                GameProfile found = server.m_129925_()
                        .hasJoinedServer(new GameProfile(null, name), nonce, addr);
                // A missing profile or one without an id counts as not verified.
                if (found == null || found.getId() == null) {
                    // 会话服务未返回有效档案。
                    if (AuthConfig.DEBUG.get()) {
                        AshOfSin.LOGGER.info("[AshAuth] 会话服务未确认 {} 的正版身份（返回空档案）", name);
                    }
                    return Optional.empty();
                }
                // Names must match apart from letter case: a returned Steve passes for steve,
                // while Alex fails.
                if (found.getName() == null || !found.getName().equalsIgnoreCase(name)) {
                    return Optional.empty();
                }
                if (AuthConfig.DEBUG.get()) {
                    AshOfSin.LOGGER.info("[AshAuth] 正版校验通过：{} -> {}", name, found.getId());
                }
                return Optional.of(found);
            } catch (Throwable t) {
                // Any throwable from the lookup counts as not verified, and it is logged only when
                // DEBUG is on.
                if (AuthConfig.DEBUG.get()) {
                    AshOfSin.LOGGER.info("[AshAuth] 正版校验未通过：{}（{}）", name, t.toString());
                }
                return Optional.empty();
            }
        }, pool);
    }

    private static ExecutorService newPool() {
        return Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "AshAuth-Premium");
            t.setDaemon(true);
            return t;
        });
    }

    public static void shutdown() {
        // shutdownNow interrupts running checks and drops queued ones; the volatile write then
        // makes the new pool visible to later verify calls.
        pool.shutdownNow();
        pool = newPool();
    }
}
