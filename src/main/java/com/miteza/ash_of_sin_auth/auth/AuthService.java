/*
 * Holds one lazily created set of authentication components, all rooted in a data directory under
 * the game directory named by AuthConfig.DATA_DIRECTORY. get builds the instance with
 * double-checked locking on a volatile field. stop shuts down the offline manager, PremiumVerifier
 * and JsonStore, then clears the field so the next get rebuilds everything. A static map
 * separately carries each player's premium-verification result from markLoginOutcome to a single
 * consumeLoginOutcome.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.main.AshOfSin;
import com.miteza.ash_of_sin_auth.util.JsonStore;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 认证数据的懒加载单例，数据目录由配置项 {@code DATA_DIRECTORY}（相对游戏目录）决定。
 *
 * 调用 {@link #stop()} 后重置，下次 {@link #get()} 会创建新实例。
 */
public final class AuthService {
    private static volatile AuthService instance;
    /**
     * Static, so it is independent of any instance; only stop and the size cap in markLoginOutcome
     * empty it wholesale.
     */
    private static final Map<UUID, Boolean> LOGIN_OUTCOMES = new ConcurrentHashMap<>();

    private final Path directory;
    private final IdentityRegistry registry;
    private final OfflineAuthManager offline;
    private final DataMigration migration;
    private final IdentityOverrides overrides;

    private AuthService(Path directory) {
        this.directory = directory;
        this.registry = new IdentityRegistry(directory.resolve("registry.json"));
        this.offline = new OfflineAuthManager(directory);
        this.migration = new DataMigration();
        this.overrides = new IdentityOverrides(directory.resolve("identity-overrides.json"));
        // 构造时即生成模板 / 载入名单，让数据目录下立刻出现说明文件
        this.overrides.reload();
        AshOfSin.LOGGER.info("[AshAuth] 数据目录：{}", directory);
    }

    public static AuthService get() {
        AuthService local = instance;
        if (local == null) {
            synchronized (AuthService.class) {
                // Re-reading inside the lock stops two threads that both saw null from each
                // building a service.
                local = instance;
                if (local == null) {
                    Path dir = FMLPaths.GAMEDIR.get().resolve(AuthConfig.DATA_DIRECTORY.get());
                    // The volatile write publishes the service only after its constructor has
                    // finished, so threads reading instance see a fully built object.
                    instance = local = new AuthService(dir);
                }
            }
        }
        return local;
    }

    /** 关闭后台组件并重置单例。 */
    public static void stop() {
        synchronized (AuthService.class) {
            if (instance != null) {
                // The offline manager is shut down before the field is cleared; a later get then
                // builds a fresh service with new components.
                instance.offline.shutdown();
                instance = null;
            }
        }
        // These shutdowns run even when no instance was ever created.
        PremiumVerifier.shutdown();
        JsonStore.shutdown();
        LOGIN_OUTCOMES.clear();
    }

    public Path directory() { return directory; }
    public IdentityRegistry registry() { return registry; }
    public OfflineAuthManager offline() { return offline; }
    public DataMigration migration() { return migration; }
    public IdentityOverrides overrides() { return overrides; }

    /**
     * 记录一次登录的验证结果：
     * {@code true} = 通过正版会话验证，{@code false} = 未通过正版验证。
     */
    public static void markLoginOutcome(UUID playerId, boolean premiumVerified) {
        // 安全上限：防止未被消费的记录无限累积
        if (LOGIN_OUTCOMES.size() > 4096) LOGIN_OUTCOMES.clear();
        // A later mark for the same player replaces the earlier one. Once more than 4096 are
        // pending, the whole map is emptied first, so other players' pending outcomes are dropped
        // too.
        LOGIN_OUTCOMES.put(playerId, premiumVerified);
    }

    /** 读取并移除某玩家登录结果（未标记则返回 {@code null}）。 */
    public static Boolean consumeLoginOutcome(UUID playerId) {
        // Removing on read makes each outcome usable once; a second call for the same player
        // returns null.
        return LOGIN_OUTCOMES.remove(playerId);
    }

    /** 清除某玩家登录结果。 */
    public static void clearLoginOutcome(UUID playerId) {
        LOGIN_OUTCOMES.remove(playerId);
    }

    /** 重新加载所有由磁盘支持的数据。 */
    public void reloadData() {
        // Each store reloads from its own file; the service instance and its directory stay the
        // same.
        registry.reload();
        offline.accounts().reload();
        overrides.reload();
    }

    /** 取已加载的单例而不创建它（未加载时为 {@code null}）。 */
    public static AuthService peek() {
        // Reads the volatile field without locking, so it can return null while another thread is
        // still inside get.
        return instance;
    }
}
