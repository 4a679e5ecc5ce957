/*
 * Declares every authentication setting as a Forge config value and builds them into two specs in
 * one static initializer. The common spec groups server-side login, password and storage options
 * into the sections auth, password and data. The client spec holds the client-only switches under
 * client. Each field is final and gets its value exactly once, from the builder chain that defines
 * its key, comment, default and allowed range.
 */
package com.miteza.ash_of_sin_auth.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 服务端与客户端共用的认证配置。
 */
public final class AuthConfig {

    /**
     * Built from the common builder and covering the keys under auth, password and data.
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    /**
     * Built from its own builder, so it holds only forceOffline and debug under the client
     * section.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    // ===== 服务端：正版校验 =====

    /** 是否在登录阶段向客户端请求正版会话校验。 */
    public static final ForgeConfigSpec.BooleanValue PREMIUM_QUERY_ENABLED;
    /** 等待客户端响应 + Mojang hasJoined 校验的总超时（毫秒）。 */
    public static final ForgeConfigSpec.IntValue PREMIUM_TIMEOUT_MS;

    // ===== 服务端：离线身份 =====

    /** 校验失败的玩家是否允许以离线身份进入服务器（仍需注册/登录）。 */
    public static final ForgeConfigSpec.BooleanValue ALLOW_OFFLINE_JOIN;
    /** 名字被正版绑定过后，是否禁止再以离线身份登录。 */
    public static final ForgeConfigSpec.BooleanValue DENY_OFFLINE_FOR_KNOWN_PREMIUM;
    /** 容灾宽限：同 IP 正版校验成功后短时间内，会话服务不可用时也按已验证身份放行。 */
    public static final ForgeConfigSpec.BooleanValue OFFLINE_GRACE_ENABLED;
    /**
     * Accepted range is 0 to 600 seconds, default 30.
     */
    public static final ForgeConfigSpec.IntValue OFFLINE_GRACE_SECONDS;
    /** 是否在首次正版登录时自动迁移同名离线存档（UUID）。 */
    public static final ForgeConfigSpec.BooleanValue AUTO_MIGRATE_OFFLINE_DATA;

    /** 服务端调试日志开关。 */
    public static final ForgeConfigSpec.BooleanValue DEBUG;

    // ===== 服务端：账号密码 =====

    /** 密码最小长度。 */
    public static final ForgeConfigSpec.IntValue PASSWORD_MIN_LENGTH;
    /** 密码最大长度。 */
    public static final ForgeConfigSpec.IntValue PASSWORD_MAX_LENGTH;
    /** PBKDF2 迭代次数（越大越安全但登录越慢）。 */
    public static final ForgeConfigSpec.IntValue PASSWORD_ITERATIONS;
    /** 连续密码错误多少次后锁定。 */
    public static final ForgeConfigSpec.IntValue MAX_ATTEMPTS;
    /** 失败达到阈值后的锁定时长（秒）。 */
    public static final ForgeConfigSpec.IntValue LOCKOUT_SECONDS;
    /** 未登录会话超时（秒），超时踢出。 */
    public static final ForgeConfigSpec.IntValue SESSION_TIMEOUT_SECONDS;
    /** 是否开启同 IP 自动登录。 */
    public static final ForgeConfigSpec.BooleanValue IP_AUTO_LOGIN;
    /** 同 IP 自动登录的有效时长（秒）。 */
    public static final ForgeConfigSpec.IntValue IP_AUTO_LOGIN_SECONDS;
    /** 未登录重复提示的间隔（秒）。 */
    public static final ForgeConfigSpec.IntValue REMINDER_INTERVAL_SECONDS;

    // ===== 数据存储 =====

    /** 账号数据目录（相对服务器/游戏根目录）。 */
    public static final ForgeConfigSpec.ConfigValue<String> DATA_DIRECTORY;

    // ===== 客户端：调试 =====

    /** 强制离线登录（用于本机调试）。 */
    public static final ForgeConfigSpec.BooleanValue CLIENT_FORCE_OFFLINE;
    /**
     * Reuses the key name debug, which does not clash with the common DEBUG because it lives in a
     * separate spec under the client section.
     */
    public static final ForgeConfigSpec.BooleanValue CLIENT_DEBUG;

    static {
        ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();

        // push opens the auth section, so each key defined until the matching pop is nested under
        // it, for example auth.enablePremiumQuery.
        common.comment("Ash Of Sin: Auth —— 服务端认证策略").push("auth");

        PREMIUM_QUERY_ENABLED = common
                .comment("是否在登录阶段向客户端请求正版会话校验。",
                        "关闭后所有玩家都按离线身份处理（等于纯离线密码服）。")
                .define("enablePremiumQuery", true);

        // Bounded to 1,000–25,000 ms with a default of 15,000, so the total wait stays below the
        // 30-second limit named in the comment.
        PREMIUM_TIMEOUT_MS = common
                .comment("等待客户端应答 + Mojang hasJoined 校验的总超时（毫秒）。",
                        "超时一律按离线身份继续（不会把玩家永久卡住）；但已被正版绑定的名字在离线兜底时会被拒绝，",
                        "所以网络差的环境建议给足时间（原版 slow-login 上限是 30 秒，这里不要超过 25 秒）。")
                .defineInRange("premiumTimeoutMs", 15_000, 1_000, 25_000);

        ALLOW_OFFLINE_JOIN = common
                .comment("未通过正版校验的玩家是否允许以离线身份进入（需要 /ashofsin auth register 或 /ashofsin auth login）。",
                        "设为 false 即变成只允许正版账号进入的服务器。")
                .define("allowOfflineJoin", true);

        DENY_OFFLINE_FOR_KNOWN_PREMIUM = common
                .comment("已经被某个正版账号使用过的名字，禁止再以离线身份登录（防止顶替正版玩家与存档）。",
                        "只有在确认某个正版玩家已永久离开时，才建议改成 false。")
                .define("denyOfflineForKnownPremium", true);

        OFFLINE_GRACE_ENABLED = common
                .comment("容灾宽限：正版玩家刚刚在同一 IP 校验成功过，短时间内再次登录时即使",
                        "Mojang 会话服务临时不可用也允许按已验证身份进入。")
                .define("offlineGraceEnabled", true);

        OFFLINE_GRACE_SECONDS = common
                .comment("容灾宽限的有效时间（秒）。仅同一 IP 生效。")
                .defineInRange("offlineGraceSeconds", 30, 0, 600);

        AUTO_MIGRATE_OFFLINE_DATA = common
                .comment("玩家用正版账号首次通过校验时，自动把同名离线存档（playerdata/stats/advancements）",
                        "复制到正版 UUID 下（只在正版存档不存在时执行，原文件保留）。")
                .define("autoMigrateOfflineData", true);

        DEBUG = common
                .comment("输出详细调试日志。")
                .define("debug", false);

        // Closes auth before the next push; without it the password keys would nest inside auth,
        // as auth.password.minLength.
        common.pop();

        common.comment("离线账号密码认证").push("password");

        // The range 4–64 is checked on its own and is not compared with maxLength's range of
        // 8–256.
        PASSWORD_MIN_LENGTH = common
                .comment("密码最小长度。")
                .defineInRange("minLength", 6, 4, 64);

        PASSWORD_MAX_LENGTH = common
                .comment("密码最大长度。")
                .defineInRange("maxLength", 64, 8, 256);

        // Default 100,000 within 10,000–1,000,000.
        PASSWORD_ITERATIONS = common
                .comment("PBKDF2-HMAC-SHA256 迭代次数。提高更安全，但每次登录验证会更慢（异步执行，不占用主线程）。")
                .defineInRange("iterations", 100_000, 10_000, 1_000_000);

        // Threshold of 1–100 consecutive failures, default 5; it is paired with lockoutSeconds
        // below.
        MAX_ATTEMPTS = common
                .comment("连续密码错误多少次后锁定。")
                .defineInRange("maxAttempts", 5, 1, 100);

        LOCKOUT_SECONDS = common
                .comment("锁定时长（秒）。")
                .defineInRange("lockoutSeconds", 60, 1, 3600);

        // Range 15–1,800 seconds, default 120, so an unauthenticated player is kept at least 15
        // seconds.
        SESSION_TIMEOUT_SECONDS = common
                .comment("未登录玩家允许停留在服内的秒数，超时踢出。",
                        "离线玩家在这段时间内被完全冻结（不能移动/交互/受伤），不写入任何存档数据。")
                .defineInRange("sessionTimeoutSeconds", 120, 15, 1800);

        IP_AUTO_LOGIN = common
                .comment("同 IP 自动登录（默认关闭：在网吧、校园网、家庭共享出口 IP 等场景下会降低账号安全性，",
                        "只有完全信任出口 IP 时才建议开启）。")
                .define("ipAutoLogin", false);

        // Range 30–86,400 seconds (one day), default 600.
        IP_AUTO_LOGIN_SECONDS = common
                .comment("同 IP 自动登录的有效时间（秒）。")
                .defineInRange("ipAutoLoginSeconds", 600, 30, 86_400);

        REMINDER_INTERVAL_SECONDS = common
                .comment("未登录时重复提示的间隔（秒）。")
                .defineInRange("reminderIntervalSeconds", 10, 3, 300);

        // Ends the password section so that the next push starts data at the top level.
        common.pop();

        common.comment("数据存储").push("data");

        // Plain string value with no validator; the default is the relative path
        // config/ash_of_sin/auth.
        DATA_DIRECTORY = common
                .comment("账号与正版绑定数据的存放目录（相对服务器/游戏根目录）。")
                .define("directory", "config/ash_of_sin/auth");

        common.pop();

        // Every common field must be defined before this build call, because the spec is built
        // from the keys the builder holds at that moment.
        COMMON_SPEC = common.build();

        // A fresh builder keeps the client keys out of COMMON_SPEC.
        ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();

        client.comment("Ash Of Sin: Auth —— 客户端").push("client");

        CLIENT_FORCE_OFFLINE = client
                .comment("强制以离线身份登录（即使启动器提供了会话令牌）。",
                        "用于本机调试；正常情况下不要开启，否则会失去正版 UUID 与皮肤校验。")
                .define("forceOffline", false);

        CLIENT_DEBUG = client
                .comment("输出客户端认证调试日志。")
                .define("debug", false);

        // Balances the client push before CLIENT_SPEC is built.
        client.pop();

        CLIENT_SPEC = client.build();
    }

    /**
     * Private constructor, since the class only exposes static fields.
     */
    private AuthConfig() {
    }
}
