/*
 * Tracks offline-mode players who still owe a password, from join until they authenticate or are
 * kicked, and keeps password hashing off the server thread. onPlayerJoin stores an AuthSession in
 * pending unless the player is exempt or an unexpired same-IP token matches. tick then freezes
 * each pending player, re-sends prompts and disconnects anyone past the deadline. register, login
 * and changePassword check input on the calling thread, then hash or verify on hashPool. The
 * result returns through f_8924_.execute to update AccountStore, and success ends in authenticate.
 * A player counts as authenticated exactly when pending holds no entry for them, and each
 * session's verificationInFlight flag admits one hash job at a time.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.main.AshOfSin;
import com.miteza.ash_of_sin_auth.util.Msg;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * 离线模式下的认证与会话管理器。
 *
 * <p>线程模型：所有对 {@code pending}、{@code Account}、{@code Lock} 的修改都在服务器主线程
 * 进行；耗时的密码哈希运算由 {@link #hashPool} 执行，并把结果通过 {@code server.execute(...)}
 * 投递回主线程处理，从而避免阻塞游戏循环。
 */
public final class OfflineAuthManager {

    /**
     * Account and lock records built over dataDir, always looked up by the name captured in a
     * session; every change below is written back through put, clearLock or saveLock.
     */
    private final AccountStore accounts;
    /** 尚未完成认证的会话。 */
    private final Map<UUID, AuthSession> pending = new ConcurrentHashMap<>();
    /** 同 IP 短期免认证："ip|name"（name 小写）→ 过期时间戳。 */
    private final Map<String, Long> ipAutoLogin = new ConcurrentHashMap<>();

    /**
     * Two daemon threads named AshAuth-Hash run every hash and verify job, so they never keep the
     * JVM alive; jobs still queued when shutdown calls shutdownNow are discarded.
     */
    private final ExecutorService hashPool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "AshAuth-Hash");
        t.setDaemon(true);
        return t;
    });

    public OfflineAuthManager(Path dataDir) {
        this.accounts = new AccountStore(dataDir);
    }

    public AccountStore accounts() {
        return accounts;
    }

    // -------------------------------------------------------------------------
    // 会话生命周期
    // -------------------------------------------------------------------------

    /**
     * 玩家加入时调用。
     *
     * @param premiumVerified 是否已通过正版身份校验
     */
    public void onPlayerJoin(ServerPlayer player, boolean premiumVerified) {
        // 服务器开启正版验证或正版已验证：无需认证，也不创建会话。
        if (premiumVerified || player.f_8924_.m_129797_()) {
            // Returning before a session exists leaves pending without an entry, so
            // isAuthenticated reports this player as authenticated straight away.
            return;
        }
        // With offline joins disabled no session is created either, so this manager likewise
        // treats the player as authenticated.
        if (!AuthConfig.ALLOW_OFFLINE_JOIN.get()) {
            return;
        }

        String name = player.m_7755_().getString();
        boolean registered = accounts.isRegistered(name);
        AuthSession session = new AuthSession(
                player.m_20148_(), name, registered,
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());

        // Deadlines use the same counter as now at twenty units per configured second: a timeout
        // of 60 gives now + 1200. Because nextReminderTick equals now, the first tick pass that
        // acts repeats the prompt.
        long now = player.f_8924_.m_129921_();
        session.startTick = now;
        session.deadlineTick = now + AuthConfig.SESSION_TIMEOUT_SECONDS.get() * 20L;
        session.nextReminderTick = now;
        // The session must be stored before the IP check, because tryIpAutoLogin authenticates by
        // removing this very entry.
        pending.put(player.m_20148_(), session);

        if (AuthConfig.IP_AUTO_LOGIN.get() && tryIpAutoLogin(player, name)) {
            return; // 已自动登录
        }
        sendPrompt(player, session);
    }

    public void onPlayerQuit(ServerPlayer player) {
        // Dropping the entry ends freezing and the timeout; a hash callback still in flight keeps
        // its own session reference and relies on its m_9232_() check instead.
        pending.remove(player.m_20148_());
    }

    public boolean isAuthenticated(ServerPlayer player) {
        // The isEmpty test is only a shortcut; the rule is that a player without a pending entry
        // is authenticated.
        return pending.isEmpty() || !pending.containsKey(player.m_20148_());
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    // -------------------------------------------------------------------------
    // 周期性 Tick（冻结玩家、提醒、超时）
    // -------------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        if (pending.isEmpty()) {
            return;
        }
        long now = server.m_129921_();
        // 限频执行，减轻性能影响。
        if (now % 5L != 0L) {
            return;
        }
        // Iterating a copy lets the loop remove entries from pending as it goes, and sessions
        // added meanwhile wait for the next pass.
        List<AuthSession> snapshot = new ArrayList<>(pending.values());
        for (AuthSession session : snapshot) {
            // A session whose player lookup by id returns null is discarded without any message.
            ServerPlayer player = server.m_6846_().m_11259_(session.playerId);
            if (player == null) {
                pending.remove(session.playerId);
                continue;
            }
            // 超时踢出
            if (now >= session.deadlineTick) {
                // Removal comes before the disconnect, so no later pass or callback sees the
                // player as pending; the message argument is the configured timeout, not the time
                // used.
                pending.remove(session.playerId);
                player.f_8906_.m_9942_(Component.m_237110_(
                        "ash_of_sin_auth.disconnect.timeout", AuthConfig.SESSION_TIMEOUT_SECONDS.get()));
                continue;
            }
            freeze(player, session);
            // Reminders repeat every REMINDER_INTERVAL_SECONDS * 20 units, e.g. an interval of 10
            // sets now + 200; since passes run only when now is a multiple of 5, a reminder can
            // arrive up to 4 units late.
            if (now >= session.nextReminderTick) {
                session.nextReminderTick = now
                        + AuthConfig.REMINDER_INTERVAL_SECONDS.get() * 20L;
                sendPrompt(player, session);
            }
        }
    }

    /**
     * Snaps the player back to the saved dimension, position and rotation when the dimension
     * differs or m_20275_ of the saved coordinates exceeds 0.25; below that threshold only
     * leftover motion is cleared.
     */
    private void freeze(ServerPlayer player, AuthSession session) {
        // 把玩家拉回原位，并清零速度。
        if (player.m_9236_().m_46472_() != session.dimension
                || player.m_20275_(session.x, session.y, session.z) > 0.25D) {
            player.m_8999_(player.f_8924_.m_129880_(session.dimension), session.x, session.y, session.z, session.yRot, session.xRot);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.f_19864_ = true;
            // warnedFrozen limits the frozen message to once per session, however often the
            // snap-back fires.
            if (!session.warnedFrozen) {
                session.warnedFrozen = true;
                player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.frozen"));
            }
        }
        // 清除原地残余的速度。
        Vec3 motion = player.m_20184_();
        // Residual values of m_82556_ at or below 1.0E-4 are left alone, so an idle player is not
        // reset on every pass.
        if (motion.m_82556_() > 1.0E-4D) {
            player.m_20256_(Vec3.f_82478_);
            player.f_19864_ = true;
        }
    }

    /**
     * The login or register wording follows session.registered, which is fixed when the session is
     * created, so a player who registers later in the session never sees these prompts again. The
     * animation packet goes first, followed by the title and subtitle texts, and only unregistered
     * players are also shown the configured length range.
     */
    private void sendPrompt(ServerPlayer player, AuthSession session) {
        Component title = Component.m_237115_(session.registered
                ? "ash_of_sin_auth.title.login" : "ash_of_sin_auth.title.register");
        Component subtitle = Component.m_237115_(session.registered
                ? "ash_of_sin_auth.subtitle.login" : "ash_of_sin_auth.subtitle.register");
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        player.m_213846_(Component.m_237115_(session.registered
                ? "ash_of_sin_auth.msg.login_prompt" : "ash_of_sin_auth.msg.register_prompt"));
        if (!session.registered) {
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.password_rule",
                    AuthConfig.PASSWORD_MIN_LENGTH.get(), AuthConfig.PASSWORD_MAX_LENGTH.get()));
        }
    }

    // -------------------------------------------------------------------------
    // 注册 / 登录 / 修改密码
    // -------------------------------------------------------------------------

    private boolean validLength(String password) {
        // Both bounds are inclusive: with min 6 and max 32, lengths 6 through 32 pass while 5 and
        // 33 fail; length counts Java chars.
        int min = AuthConfig.PASSWORD_MIN_LENGTH.get();
        int max = AuthConfig.PASSWORD_MAX_LENGTH.get();
        return password.length() >= min && password.length() <= max;
    }

    /**
     * Checks run from cheapest to dearest: session, confirmation match, length, existing account
     * and the in-flight guard. A hash job is queued only after every check passes.
     */
    public void register(ServerPlayer player, String password, String confirm) {
        AuthSession session = pending.get(player.m_20148_());
        if (session == null) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.already_authenticated"));
            return;
        }
        if (!password.equals(confirm)) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.password_mismatch"));
            return;
        }
        if (!validLength(password)) {
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.password_rule",
                    AuthConfig.PASSWORD_MIN_LENGTH.get(), AuthConfig.PASSWORD_MAX_LENGTH.get()));
            return;
        }
        if (accounts.isRegistered(session.name)) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.already_registered"));
            return;
        }
        if (!beginVerification(session)) {
            return;
        }
        int iterations = AuthConfig.PASSWORD_ITERATIONS.get();
        // The iteration count is read before submission, so the job uses one fixed value even if
        // the setting changes while it runs.
        CompletableFuture.supplyAsync(() -> PasswordHasher.hash(password.toCharArray(), iterations), hashPool)
                .whenComplete((hash, error) -> player.f_8924_.execute(() -> {
                    // The flag is cleared before any early return, so the player can retry after
                    // an error or a failed check.
                    session.verificationInFlight = false;
                    // 等待期间玩家可能已退出。
                    if (player.m_9232_()) {
                        return;
                    }
                    // 哈希失败时不能清除会话，也不能把玩家踢出。
                    if (error != null || hash == null) {
                        AshOfSin.LOGGER.error("[AshAuth] 生成密码散列失败", error);
                        player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.internal_error"));
                        return;
                    }
                    // 防止验证期间其它路径已完成注册。
                    if (accounts.isRegistered(session.name)) {
                        player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.already_registered"));
                        return;
                    }
                    AccountStore.Account account = new AccountStore.Account();
                    // The stored uuid is derived from session.name by UUIDUtil.m_235879_, so it
                    // depends only on the name captured at join.
                    account.uuid = UUIDUtil.m_235879_(session.name).toString();
                    account.hash = hash;
                    account.registeredAt = System.currentTimeMillis();
                    account.lastLoginAt = account.registeredAt;
                    account.lastIp = ipOf(player);
                    accounts.put(session.name, account);
                    // Clearing the lock discards any failure count left from earlier attempts
                    // under this name.
                    accounts.clearLock(session.name);
                    authenticate(player, session, Component.m_237115_("ash_of_sin_auth.msg.register_success"));
                }));
    }

    public void login(ServerPlayer player, String password) {
        AuthSession session = pending.get(player.m_20148_());
        if (session == null) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.already_authenticated"));
            return;
        }
        // This same Account object is captured by the callback and later updated and stored again.
        AccountStore.Account account = accounts.get(session.name);
        if (account == null) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.not_registered"));
            return;
        }
        long now = System.currentTimeMillis();
        AccountStore.Lock lock = accounts.lock(session.name);
        if (lock != null && lock.lockUntil > now) {
            // Remaining seconds round down: a lock ending 30500 ms from now reports 30, and
            // Math.max shows 1 rather than 0 during the last second.
            long remaining = (lock.lockUntil - now) / 1000L;
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.locked", Math.max(1L, remaining)));
            return;
        }
        if (!beginVerification(session)) {
            return;
        }
        int desired = AuthConfig.PASSWORD_ITERATIONS.get();
        // Passing the current iteration setting lets verify report, through needsRehash, that the
        // stored hash should be regenerated with that setting.
        CompletableFuture.supplyAsync(
                        () -> PasswordHasher.verify(password.toCharArray(), account.hash, desired), hashPool)
                .whenComplete((result, error) -> player.f_8924_.execute(() -> {
                    session.verificationInFlight = false;
                    if (player.m_9232_()) {
                        return;
                    }
                    if (error != null || result == null) {
                        AshOfSin.LOGGER.error("[AshAuth] 校验密码失败", error);
                        player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.internal_error"));
                        return;
                    }
                    if (!result.accepted()) {
                        onWrongPassword(player, session);
                        return;
                    }
                    if (result.needsRehash()) {
                        // The upgrade runs as a separate job, so this login completes without
                        // waiting for it.
                        upgradeHash(player, session, password, account, desired);
                    }
                    // Success clears the failure record and stamps the time and address before the
                    // session is released.
                    accounts.clearLock(session.name);
                    account.lastLoginAt = System.currentTimeMillis();
                    account.lastIp = ipOf(player);
                    accounts.put(session.name, account);
                    authenticate(player, session, Component.m_237115_("ash_of_sin_auth.msg.login_success"));
                }));
    }

    /** 后台重新哈希并替换存储的散列（不阻塞当前登录）。 */
    private void upgradeHash(ServerPlayer player, AuthSession session, String password,
                             AccountStore.Account account, int desired) {
        // previous holds the hash that was just verified; the new hash replaces the stored one
        // only if that value is still current, so a password change finished in the meantime is
        // not overwritten.
        String previous = account.hash;
        CompletableFuture.supplyAsync(() -> PasswordHasher.hash(password.toCharArray(), desired), hashPool)
                .thenAccept(newHash -> player.f_8924_.execute(() -> {
                    AccountStore.Account current = accounts.get(session.name);
                    if (current != null && previous.equals(current.hash)) {
                        current.hash = newHash;
                        accounts.put(session.name, current);
                    }
                }));
    }

    public void changePassword(ServerPlayer player, String oldPassword, String newPassword) {
        AuthSession pendingSession = pending.get(player.m_20148_());
        // 已认证的玩家没有待认证会话：为这次修改建一个不冻结的会话。
        AuthSession session = pendingSession != null ? pendingSession
                : new AuthSession(player.m_20148_(), player.m_7755_().getString(), true, null, 0, 0, 0, 0, 0);
        AccountStore.Account account = accounts.get(session.name);
        if (account == null) {
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.not_registered"));
            return;
        }
        // The new password is checked for length before any lock or hashing work is done.
        if (!validLength(newPassword)) {
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.password_rule",
                    AuthConfig.PASSWORD_MIN_LENGTH.get(), AuthConfig.PASSWORD_MAX_LENGTH.get()));
            return;
        }
        long now = System.currentTimeMillis();
        AccountStore.Lock lock = accounts.lock(session.name);
        if (lock != null && lock.lockUntil > now) {
            long remaining = (lock.lockUntil - now) / 1000L;
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.locked", Math.max(1L, remaining)));
            return;
        }
        if (!beginVerification(session)) {
            return;
        }
        int desired = AuthConfig.PASSWORD_ITERATIONS.get();
        // rejected separates a wrong old password from other failures, because both reach the
        // final callback as a null newHash.
        AtomicBoolean rejected = new AtomicBoolean(false);
        CompletableFuture.supplyAsync(
                        () -> PasswordHasher.verify(oldPassword.toCharArray(), account.hash, desired), hashPool)
                .thenCompose(result -> {
                    if (!result.accepted()) {
                        rejected.set(true);
                        return CompletableFuture.completedFuture(null);
                    }
                    return CompletableFuture.supplyAsync(
                            () -> PasswordHasher.hash(newPassword.toCharArray(), desired), hashPool);
                })
                .whenComplete((newHash, error) -> player.f_8924_.execute(() -> {
                    session.verificationInFlight = false;
                    if (player.m_9232_()) {
                        return;
                    }
                    // Both a wrong old password and a failed stage show the same message, but only
                    // a wrong password counts toward the lockout.
                    if (newHash == null) {
                        player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.changepwd_wrong"));
                        if (rejected.get()) {
                            onWrongPassword(player, session);
                        }
                        return;
                    }
                    // The new hash goes into the Account fetched before the async work, and
                    // clearing the lock resets failures.
                    account.hash = newHash;
                    accounts.put(session.name, account);
                    accounts.clearLock(session.name);
                    player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.changepwd_success"));
                }));
    }

    /**
     * 标记会话正在进行异步密码校验。已有校验在进行时返回 false，
     * 避免重复提交导致重复注册或多次累计失败次数。
     */
    private boolean beginVerification(AuthSession session) {
        if (session.verificationInFlight) {
            return false;
        }
        session.verificationInFlight = true;
        return true;
    }

    // -------------------------------------------------------------------------
    // 失败次数 / 锁定
    // -------------------------------------------------------------------------

    private void onWrongPassword(ServerPlayer player, AuthSession session) {
        // Failures build up in a per-name lock record. At MAX_ATTEMPTS, lockUntil is set
        // LOCKOUT_SECONDS ahead and failures resets to 0, so counting restarts after the lock.
        // With max 5, the fourth failure reports 1 attempt left and the fifth locks.
        AccountStore.Lock lock = accounts.lockOrCreate(session.name);
        lock.failures++;
        lock.lastFailAt = System.currentTimeMillis();
        int max = AuthConfig.MAX_ATTEMPTS.get();
        if (lock.failures >= max) {
            lock.lockUntil = System.currentTimeMillis() + AuthConfig.LOCKOUT_SECONDS.get() * 1000L;
            lock.failures = 0;
            accounts.saveLock(session.name);
            player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.locked",
                    AuthConfig.LOCKOUT_SECONDS.get()));
            return;
        }
        accounts.saveLock(session.name);
        // The remaining count is max minus failures: with max 5 after 2 failures it reports 3.
        player.m_213846_(Component.m_237110_("ash_of_sin_auth.msg.wrong_password", max - lock.failures));
    }

    // -------------------------------------------------------------------------
    // 认证成功 / 同 IP 自动登录
    // -------------------------------------------------------------------------

    private void authenticate(ServerPlayer player, AuthSession session, Component message) {
        // Removing the pending entry is what ends freezing, reminders and the timeout for this
        // player.
        pending.remove(session.playerId);
        player.m_213846_(message);
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("ash_of_sin_auth.title.success")));
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(2, 20, 5));

        if (AuthConfig.IP_AUTO_LOGIN.get()) {
            String ip = ipOf(player);
            if (!ip.isEmpty()) {
                // The token key is the address, a bar and the lower-cased name; it expires
                // IP_AUTO_LOGIN_SECONDS later, e.g. 300 gives now + 300000 ms.
                ipAutoLogin.put(ip + "|" + session.name.toLowerCase(Locale.ROOT),
                        System.currentTimeMillis() + AuthConfig.IP_AUTO_LOGIN_SECONDS.get() * 1000L);
            }
        }
    }

    /**
     * Succeeds only for an unexpired token with this exact address and lower-cased name, and an
     * expiry equal to now still counts. Success removes the pending entry directly without
     * touching the account record. A valid token stays in place for reuse until it expires, while
     * an expired or missing one is removed.
     */
    private boolean tryIpAutoLogin(ServerPlayer player, String name) {
        String ip = ipOf(player);
        if (ip.isEmpty()) {
            return false;
        }
        String token = ip + "|" + name.toLowerCase(Locale.ROOT);
        Long expiry = ipAutoLogin.get(token);
        if (expiry != null && expiry >= System.currentTimeMillis()) {
            pending.remove(player.m_20148_());
            player.m_213846_(Component.m_237115_("ash_of_sin_auth.msg.auto_login"));
            return true;
        }
        ipAutoLogin.remove(token);
        return false;
    }

    /**
     * Returns an empty string when the remote address is not an InetSocketAddress or has no
     * resolved address; callers read empty as no address and skip IP tokens.
     */
    public static String ipOf(ServerPlayer player) {
        if (player.f_8906_.m_264262_() instanceof InetSocketAddress address) {
            return address.getAddress() == null ? "" : address.getAddress().getHostAddress();
        }
        return "";
    }

    // -------------------------------------------------------------------------
    // 服务停止
    // -------------------------------------------------------------------------

    public void shutdown() {
        // Once both maps are cleared, every player counts as authenticated and no IP token
        // survives.
        pending.clear();
        ipAutoLogin.clear();
        // shutdownNow interrupts running hash jobs, and their main-thread callbacks may never run.
        // The pool belongs to this manager; the next AuthService builds a new one.
        hashPool.shutdownNow();
    }

    /** 待认证会话的只读快照。 */
    public Map<UUID, AuthSession> pendingSessions() {
        // Map.copyOf gives an unmodifiable copy of the entries, but the AuthSession values are the
        // same live objects.
        return Map.copyOf(pending);
    }

    /**
     * 手动放行待认证玩家。
     *
     * @return 若该玩家确实有待认证会话并已被放行则返回 true
     */
    public boolean forceAuthenticate(ServerPlayer player) {
        // Going through authenticate means a forced release also records an IP token when that
        // option is on, and no account record is changed.
        AuthSession session = pending.get(player.m_20148_());
        if (session == null) {
            return false;
        }
        authenticate(player, session, Msg.of("ash_of_sin_auth.msg.force_login", "管理员已手动放行，本次会话无需密码。"));
        return true;
    }

    /**
     * 提示待认证玩家其动作被拒绝；每 40 tick 最多提示一次，避免刷屏。
     */
    public void blockAction(ServerPlayer player) {
        AuthSession session = pending.get(player.m_20148_());
        if (session == null) {
            return;
        }
        long tick = player.f_8924_.m_129921_();
        // The gap is measured from the last notice: with lastDenyTick at 100, calls at 101 to 139
        // stay silent and one at 140 notifies.
        if (tick - session.lastDenyTick < 40L) {
            return;
        }
        session.lastDenyTick = tick;
        player.m_213846_(Msg.of("ash_of_sin_auth.msg.action_blocked",
                "请先完成认证：/ashofsin auth register 或 /ashofsin auth login。"));
    }
}
