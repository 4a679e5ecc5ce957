/*
 * Decides for each login whether the player enters under a verified premium UUID, an offline UUID,
 * a no-auth UUID, or is refused. afterProfileInitialized either settles the login at once or sets
 * queryPending. onAcceptedLogin consumes that flag to start resolution, which may send a custom
 * query, and keeps cancelling the accept step until done is set. onAnswer decodes the reply and
 * hands the session check to an asynchronous verifier, whose result comes back through
 * runOnServer, while onTick falls back to offline once the wait exceeds the timeout. The chosen
 * UUID is kept in outcomeId and reported to AuthService, so onDisconnect and markDestroy can clear
 * it.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.mojang.authlib.GameProfile;
import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.main.AshOfSin;
import com.miteza.ash_of_sin_auth.util.Msg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 驱动每次登录的身份判定。
 *
 * <p>状态机：
 * <ol>
 *   <li>{@link #afterProfileInitialized}：档案就绪后决定是否需要正版询问，需要时标记为待发送</li>
 *   <li>{@link #onAcceptedLogin}：首次进入时发出询问；判定完成前阻止继续登录，
 *       判定为正版后替换 GameProfile</li>
 *   <li>{@link #onAnswer}：客户端回复到达，异步做正版会话校验，结果回到服务器线程处理</li>
 *   <li>{@link #onTick}：等待回复超时则按离线处理</li>
 * </ol>
 */
public final class LoginAuthController {

    /** 登录监听器向控制器暴露的访问接口。 */
    public interface Access {
        /**
         * The profile getter and setter form a pair: the controller reads the profile to decide,
         * and onAcceptedLogin writes the verified one back.
         */
        GameProfile profile();

        void profile(GameProfile profile);

        MinecraftServer server();

        Connection connection();

        /**
         * Only deny calls this, and always through runOnServer, so a disconnect is issued on the
         * server thread or dropped if it cannot be queued.
         */
        void disconnect(Component message);
    }

    // 自定义询问的事务 ID 起点
    private static final AtomicInteger NEXT_TX = new AtomicInteger(0x4F000000);
    /**
     * NEXT_TX is shared by every controller, so concurrent logins get distinct transaction IDs,
     * while each nonce comes from SecureRandom and cannot be predicted.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Access access;

    /**
     * txId stays 0 until sendQuery runs; onTick and onAnswer treat 0 as no query in flight, and
     * afterProfileInitialized treats non-zero as already started.
     */
    private int txId;
    private String nonce = "";
    private long sentAt;

    /** 本次登录判定出的 UUID，用于记录和清除登录结果。 */
    private UUID outcomeId;

    /** 询问已排定，在 {@link #onAcceptedLogin} 时发出。 */
    private volatile boolean queryPending;
    /**
     * done is set by every resolve path, by deny and by markDestroy, and handlers check it first
     * so a late async result or timeout cannot settle the same login twice; denied keeps
     * onAcceptedLogin cancelling permanently.
     */
    private volatile boolean done;
    private volatile boolean denied;

    /** 判定为正版后用于替换的档案。 */
    private volatile GameProfile verifiedProfile;

    /** 此次登录被管理员强制离线。 */
    private boolean forcedOffline;
    /** 此次登录被管理员强制为正版。 */
    private boolean forcedPremium;

    public LoginAuthController(Access access) {
        this.access = access;
    }

    /**
     * 档案初始化后调用：询问关闭时直接按离线处理，否则标记询问待发送。
     */
    public void afterProfileInitialized() {
        // Repeat calls do nothing once the login is settled or a query has gone out.
        if (done || txId != 0) return;
        GameProfile profile = access.profile();
        if (profile == null || profile.getName() == null) return;
        // Nothing is marked pending in these two cases: onAcceptedLogin leaves an online-mode login
        // to vanilla, and a local (memory) connection is settled here with no outcome recorded.
        if (access.server().m_129797_()) {
            return;
        }
        if (access.connection().m_129531_()) {
            done = true;
            return;
        }
        if (!AuthConfig.PREMIUM_QUERY_ENABLED.get()) {
            // The administrator lists still apply. Resolution goes through the server thread,
            // because it touches the registry and may disconnect.
            runOnServer(() -> startResolution(profile));
            return;
        }
        // The query is not sent here; the first onAcceptedLogin call sends it.
        queryPending = true;
    }

    /** 判定完成前阻止登录继续；判定为正版时替换档案。 */
    public void onAcceptedLogin(CallbackInfo ci) {
        // Mirrors the first early exit in afterProfileInitialized, so those logins are never held
        // back.
        if (access.server().m_129797_()) return;
        GameProfile profile = access.profile();
        if (profile == null) return;

        if (denied) {
            ci.cancel();
            return;
        }

        // Every call is cancelled until done is set; only the call that sees queryPending starts
        // resolution, and it clears the flag first so resolution is not restarted.
        if (!done) {
            if (queryPending) {
                queryPending = false;
                startResolution(profile);
            }
            ci.cancel();
            return;
        }

        // Offline and no-auth outcomes leave verifiedProfile null, so the original profile is
        // kept.
        GameProfile verified = verifiedProfile;
        if (verified != null) {
            // 用正版档案替换当前档案
            access.profile(verified);
        }
    }

    /** 按管理员名单与配置开始身份判定。 */
    private void startResolution(GameProfile profile) {
        // Each name maps to one mode, so at most one of forcedOffline and forcedPremium is true;
        // resolveOffline reads both later.
        IdentityOverrides.Mode override = AuthService.get().overrides().modeFor(profile.getName());
        forcedOffline = override == IdentityOverrides.Mode.OFFLINE;
        forcedPremium = override == IdentityOverrides.Mode.PREMIUM;

        // 无需登录名单优先于其他所有规则
        if (override == IdentityOverrides.Mode.NO_AUTH) {
            resolveNoAuth(profile);
            return;
        }

        if (forcedOffline) {
            if (AuthConfig.DEBUG.get()) AshOfSin.LOGGER.info("[AshAuth] {} 在强制离线名单中，跳过正版询问", profile.getName());
            resolveOffline("forced-offline");
            return;
        }
        // Also reached when afterProfileInitialized found the query switched off: a forced-premium
        // name cannot be proven then and is refused, and any other name goes offline.
        if (!AuthConfig.PREMIUM_QUERY_ENABLED.get()) {
            if (forcedPremium) {
                deny("ash_of_sin_auth.disconnect.offline_forbidden",
                        "该名字被限制为必须使用正版账号登录，但服务器的正版询问已被关闭，请联系管理员。",
                        "forced-premium");
                return;
            }
            resolveOffline("query-disabled");
            return;
        }
        sendQuery(profile);
    }

    /** 每 tick 检查：连接断开则结束，等待回复超时则按离线处理。 */
    public void onTick(CallbackInfo ci) {
        // Before a query is sent, or once the login is settled, there is nothing to time out.
        if (done || txId == 0 || queryPending) return;
        if (!access.connection().m_129536_()) {
            markDestroy();
            return;
        }
        // Example: with PREMIUM_TIMEOUT_MS at 5000 and sentAt at t, the first tick at or after
        // t+5000 resolves offline with reason timeout.
        if (System.currentTimeMillis() - sentAt >= AuthConfig.PREMIUM_TIMEOUT_MS.get()) {
            if (AuthConfig.DEBUG.get()) AshOfSin.LOGGER.info("[AshAuth] 等待客户端认证超时，按离线处理");
            resolveOffline("timeout");
        }
    }

    /** 处理客户端对本次询问的回复，其他询问的回复不拦截。 */
    public void onAnswer(ServerboundCustomQueryPacket packet, CallbackInfo ci) {
        // Only the reply carrying this controller's txId is consumed. A matching reply is
        // cancelled even when done is already set, so a late answer is swallowed.
        if (txId == 0 || packet.m_179824_() != txId) return; // 不属于我们的查询
        ci.cancel();
        if (done) return;
        GameProfile profile = access.profile();
        if (profile == null) {
            markDestroy();
            return;
        }

        AuthProtocol.Answer answer;
        try {
            // A payload that fails to decode counts as NO_CLIENT, so a malformed reply leads to
            // offline handling instead of an exception.
            answer = AuthProtocol.decodeAnswer(packet.m_179825_());
        } catch (Throwable malformed) {
            answer = AuthProtocol.Answer.NO_CLIENT;
        }
        if (answer.status() != AuthProtocol.Status.SESSION_OK) {
            // The lower-cased status name becomes the reason passed on to resolveOffline and to
            // any deny message.
            String reason = answer.status().name().toLowerCase(Locale.ROOT);
            runOnServer(() -> resolveOffline(reason));
            return;
        }

        // 把客户端地址一并交给正版会话校验
        InetAddress address = remoteAddress();
        final String name = profile.getName();
        // The nonce sent in the query goes into the check with the name and an address that may be
        // null. The future completes off the server thread, so its handler runs through
        // runOnServer and re-checks done, because a timeout may have settled the login meanwhile.
        PremiumVerifier.verify(access.server(), name, nonce, address)
                .whenComplete((result, error) -> runOnServer(() -> {
                    if (done) return;
                    // An error, a null result and an empty Optional are all treated as
                    // unconfirmed.
                    if (error != null || result == null || result.isEmpty()) {
                        resolveOffline("session-not-confirmed");
                    } else {
                        resolvePremium(result.get());
                    }
                }));
    }

    /** 正版校验通过：绑定名字并采用 {@code verified} 档案。 */
    private void resolvePremium(GameProfile verified) {
        if (done) return;
        GameProfile profile = access.profile();
        if (profile == null) return;
        String name = profile.getName();
        String ip = ipString();

        IdentityRegistry registry = AuthService.get().registry();
        // bind refuses when the name is already tied to a different premium UUID, and the login is
        // then denied, not let in offline.
        if (!registry.bind(name, verified.getId().toString(), ip)) {
            deny("ash_of_sin_auth.disconnect.identity_conflict",
                    "该名字已被另一个正版账号绑定，无法登录。请联系管理员处理。");
            return;
        }

        if (AuthConfig.AUTO_MIGRATE_OFFLINE_DATA.get()) {
            AuthService.get().migration().migrateOfflineData(access.server(), name, verified.getId());
        }

        // verifiedProfile is written before done, and both are volatile, so any thread that sees
        // done also sees the profile onAcceptedLogin installs.
        verifiedProfile = verified;
        outcomeId = verified.getId();
        AuthService.markLoginOutcome(outcomeId, true);
        done = true;
        if (AuthConfig.DEBUG.get()) {
            AshOfSin.LOGGER.info("[AshAuth] {} 通过正版校验，使用正版 UUID {}", name, outcomeId);
        }
    }

    /** 同 IP 宽限：沿用已绑定的正版档案放行。 */
    private void resolvePremiumGrace(GameProfile bound, String ip) {
        if (done) return;
        // touchGrace resets lastVerifiedAt to now, so each grace entry restarts the window
        // measured by graceAllows.
        AuthService.get().registry().touchGrace(bound.getName(), ip);
        verifiedProfile = bound;
        outcomeId = bound.getId();
        AuthService.markLoginOutcome(outcomeId, true);
        done = true;
        AshOfSin.LOGGER.info("[AshAuth] {} 命中同 IP 容灾宽限，沿用已绑定的正版 UUID", bound.getName());
    }

    private void resolveOffline(String reason) {
        if (done) return;
        GameProfile profile = access.profile();
        if (profile == null) {
            markDestroy();
            return;
        }
        String name = profile.getName();
        String ip = ipString();

        // 强制正版的名字不允许离线进入
        if (forcedPremium) {
            deny("ash_of_sin_auth.disconnect.offline_forbidden",
                    "该名字被限制为必须使用正版账号登录，请使用正版账号进入，或联系管理员。",
                    reason);
            return;
        }

        if (!AuthConfig.ALLOW_OFFLINE_JOIN.get()) {
            deny("ash_of_sin_auth.disconnect.offline_disabled",
                    "服务器只允许正版账号登录（离线登录已被管理员关闭）。",
                    reason);
            return;
        }

        IdentityRegistry registry = AuthService.get().registry();
        // Forced-offline names skip this rule. Example: with grace on and OFFLINE_GRACE_SECONDS at
        // 600, graceMillis is 600000, so a login from the same IP within ten minutes of the last
        // verification reuses the bound UUID; with grace off graceMillis is 0, graceAllows returns
        // false, and the login is denied.
        if (!forcedOffline && AuthConfig.DENY_OFFLINE_FOR_KNOWN_PREMIUM.get() && registry.isBound(name)) {
            long graceMillis = AuthConfig.OFFLINE_GRACE_ENABLED.get()
                    ? AuthConfig.OFFLINE_GRACE_SECONDS.get() * 1000L : 0L;
            IdentityRegistry.Entry entry = registry.get(name);
            if (entry != null && entry.uuid != null
                    && registry.graceAllows(name, ip, graceMillis)) {
                try {
                    // UUID.fromString throws on a malformed stored value, and the catch falls
                    // through to the deny below.
                    resolvePremiumGrace(new GameProfile(UUID.fromString(entry.uuid), name), ip);
                    return;
                } catch (IllegalArgumentException ignored) {
                    // 注册表中的 UUID 无效，按拒绝处理
                }
            }
            deny("ash_of_sin_auth.disconnect.premium_only",
                    "这个名字已经属于一个正版账号，请使用正版登录（或安装 Ash Of Sin: Auth 客户端模组后重试）。",
                    reason);
            return;
        }

        // The offline outcome is recorded as not authenticated (false), unlike the no-auth path,
        // which uses the same UUID but passes true.
        outcomeId = canonicalOfflineUuid(name);
        AuthService.markLoginOutcome(outcomeId, false);
        done = true;
        if (AuthConfig.DEBUG.get()) {
            AshOfSin.LOGGER.info("[AshAuth] {} 以离线身份进入（原因：{}），需要密码认证", name, reason);
        }
    }

    /** 无需登录名单：使用离线 UUID 直接放行，并记为已认证。 */
    private void resolveNoAuth(GameProfile profile) {
        if (done) return;
        String name = profile.getName();
        // Skips every other rule, ALLOW_OFFLINE_JOIN included, and is reported to AuthService as
        // authenticated.
        outcomeId = canonicalOfflineUuid(name);
        AuthService.markLoginOutcome(outcomeId, true);
        done = true;
        AshOfSin.LOGGER.info("[AshAuth] {} 在无需登录名单中（AI / 机器人），跳过全部认证直接进服", name);
    }

    /** 离线身份的 UUID：优先使用账户中记录的 UUID，否则使用原版离线 UUID。 */
    private static UUID canonicalOfflineUuid(String name) {
        // The stored account's UUID is used when it parses; a missing, blank or malformed value
        // falls back to the name-based UUID from UUIDUtil.
        AccountStore.Account account = AuthService.get().offline().accounts().get(name);
        if (account != null && account.uuid != null && !account.uuid.isBlank()) {
            try {
                return UUID.fromString(account.uuid);
            } catch (IllegalArgumentException ignored) {
                // 记录的 UUID 无效，退回原版离线 UUID
            }
        }
        return UUIDUtil.m_235879_(name);
    }

    /**
     * done and denied are set before the disconnect is scheduled, so onAcceptedLogin cancels even
     * while the disconnect task is still queued or was dropped.
     */
    private void deny(String key, String fallback, Object... args) {
        done = true;
        denied = true;
        GameProfile profile = access.profile();
        String name = profile == null ? "<unknown>" : profile.getName();
        AshOfSin.LOGGER.info("[AshAuth] 拒绝登录 {}：{}", name, fallback);
        runOnServer(() -> access.disconnect(Msg.of(key, fallback, args)));
    }

    private void sendQuery(GameProfile profile) {
        // The ID, nonce and send time are set before sending, so a failed send still leaves txId
        // non-zero, and resolveOffline then settles the login.
        txId = NEXT_TX.getAndIncrement();
        nonce = newNonce();
        sentAt = System.currentTimeMillis();
        try {
            access.connection().m_129512_(new ClientboundCustomQueryPacket(
                    txId, AuthProtocol.CHANNEL, AuthProtocol.encodeQuery(nonce)));
            if (AuthConfig.DEBUG.get()) {
                AshOfSin.LOGGER.info("[AshAuth] 已向 {} 发出认证询问（txId={}）", profile.getName(), txId);
            }
        } catch (Throwable error) {
            AshOfSin.LOGGER.warn("[AshAuth] 发送认证询问失败，按离线处理", error);
            resolveOffline("send-failed");
        }
    }

    private static String newNonce() {
        // The 16 random bytes become 32 lowercase hex characters, high nibble first; for example
        // the byte 0x3A appends '3' then 'a', and the masks keep negative bytes in range.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    private InetAddress remoteAddress() {
        // A non-socket address yields null, which ipString turns into an empty string.
        if (access.connection().m_129523_() instanceof InetSocketAddress address) {
            return address.getAddress();
        }
        return null;
    }

    private String ipString() {
        InetAddress address = remoteAddress();
        return address == null ? "" : address.getHostAddress();
    }

    private void runOnServer(Runnable task) {
        MinecraftServer server = access.server();
        // When the server check passes the task runs immediately; otherwise it is queued with
        // execute, and if queuing fails the task is dropped.
        if (server.m_18695_()) {
            task.run();
            return;
        }
        try {
            server.execute(task);
        } catch (Throwable ignored) {
            // 任务无法投递到服务器线程时直接放弃
        }
    }

    /**
     * Unlike deny, this sends no disconnect, and it withdraws any outcome already recorded.
     */
    private void markDestroy() { done = true; denied = true; if (outcomeId != null) AuthService.clearLoginOutcome(outcomeId); }

    /**
     * A login that disconnects before being settled is marked denied so no later callback settles
     * it; any recorded outcome is cleared either way.
     */
    public void onDisconnect() {
        if (!done) { done = true; denied = true; }
        if (outcomeId != null) AuthService.clearLoginOutcome(outcomeId);
    }

}
