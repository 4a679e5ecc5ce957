/*
 * Maps exact player names to a forced identity mode read from a JSON file. reload parses the file
 * into a fresh map and then replaces the volatile modes field, so modeFor reads one whole snapshot
 * without locking. Names from forceOffline, noAuth, forcePremium and the mode/values pair are
 * merged by priority, so the result does not depend on the order in which the lists are read. A
 * missing file gets the template written, and unreadable content leaves every name at NONE.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_auth.main.AshOfSin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 强制身份名单：哪些玩家必须离线、必须正版，以及哪些玩家无需登录。
 *
 * <p>三个名单总是扫描；数据包(tag)风格的写法用 {@code mode}（{@code offline} | {@code premium} | {@code noauth} | {@code none}）
 * 指定模式，其 {@code values} 列表与这几个名单等价。同一名字出现多次时优先级最高者生效
 * （PREMIUM &gt; NO_AUTH &gt; OFFLINE）。</p>
 *
 * <p>文件缺失时生成模板；空文件或格式不对的文件一律按空名单处理，绝不会导致认证失败。</p>
 */
public final class IdentityOverrides {
    /**
     * 首次启动时自动生成的模板。
     *
     * <p>JSON 不支持注释，因此用 {@code "//说明…"} 键写说明；{@link #reload()} 只读取已知键，多余键被忽略。</p>
     */
    private static final String TEMPLATE = """
            {
              "//说明1": "名字大小写敏感（Steve 与 steve 是两条记录）。写在 forceOffline 里的玩家登录时直接按离线身份处理（不做正版询问，走密码认证）。",
              "forceOffline": [],
              "//说明2": "写在 forcePremium 里的玩家必须通过正版会话校验，否则拒绝登录（哪怕服务器允许离线登录）。",
              "forcePremium": [],
              "//说明3": "无需登录（给 AI / 机器人玩家用）：既不询问正版也不要求密码，直接进服。只填自己完全信任的机器人名字！",
              "noAuth": [],
              "//说明4": "数据包(tag)风格写法：mode 取 offline / premium / noauth / none，values 是名字数组，与上面几个名单等价。",
              "mode": "none",
              "values": []
            }
            """;

    /** 玩家身份模式。决策优先级：{@link #PREMIUM} &gt; {@link #NO_AUTH} &gt; {@link #OFFLINE} &gt; {@link #NONE}。 */
    public enum Mode { NONE, OFFLINE, NO_AUTH, PREMIUM }

    private final Path file;
    /**
     * Replaced as a whole on every reload and never mutated; the volatile write makes the new map
     * visible to threads calling modeFor.
     */
    private volatile Map<String, Mode> modes = Map.of();
    private volatile int offlineCount;
    private volatile int noAuthCount;
    private volatile int premiumCount;

    public IdentityOverrides(Path file) {
        this.file = file;
    }

    public Path file() { return file; }
    public int offlineCount() { return offlineCount; }
    public int noAuthCount() { return noAuthCount; }
    public int premiumCount() { return premiumCount; }

    /**
     * 从磁盘重载。缺失文件（生成模板）、空文件或坏文件都按空名单处理，
     * 畸形名单项被跳过，绝不抛异常。
     */
    public void reload() {
        Map<String, Mode> parsed = new LinkedHashMap<>();
        JsonObject root = readRoot();
        // A null root covers a missing, blank, malformed or non-object file; the map and all
        // counters are reset, so names from a previous reload stop applying.
        if (root == null) {
            modes = Map.of();
            offlineCount = 0;
            noAuthCount = 0;
            premiumCount = 0;
            return;
        }

        collect(parsed, root.get("forceOffline"), Mode.OFFLINE);
        collect(parsed, root.get("noAuth"), Mode.NO_AUTH);
        // The call order does not change the result, because collect keeps the higher priority:
        // "Alex" in both forceOffline and forcePremium ends up as PREMIUM.
        collect(parsed, root.get("forcePremium"), Mode.PREMIUM);
        JsonElement modeElement = root.get("mode");
        // A non-primitive mode, or one that parses to NONE, means values is ignored entirely.
        if (modeElement != null && modeElement.isJsonPrimitive()) {
            Mode mode = parseMode(modeElement.getAsString());
            // values follows the same priority rule, so "mode": "offline" cannot weaken a name
            // already listed in forcePremium.
            if (mode != Mode.NONE) collect(parsed, root.get("values"), mode);
        }

        // Counts are taken after merging, so each name is counted once, under its winning mode.
        int offline = 0, noAuth = 0, premium = 0;
        for (Mode mode : parsed.values()) {
            if (mode == Mode.OFFLINE) offline++;
            else if (mode == Mode.NO_AUTH) noAuth++;
            else if (mode == Mode.PREMIUM) premium++;
        }
        this.modes = Map.copyOf(parsed);
        this.offlineCount = offline;
        this.noAuthCount = noAuth;
        this.premiumCount = premium;
        // Nothing is logged when every list is empty.
        if (offline + noAuth + premium > 0) {
            AshOfSin.LOGGER.info("[AshAuth] 身份名单已载入：强制离线 {} 个，无需登录 {} 个，强制正版 {} 个（{}）",
                    offline, noAuth, premium, file);
            if (noAuth > 0) {
                AshOfSin.LOGGER.warn("[AshAuth] 无需登录名单里的名字不需要密码即可进服，请确认都是你自己的 AI / 机器人账号");
            }
        }
    }

    /** 给定玩家名字的模式（名单外为 {@link Mode#NONE}）。精确匹配，区分大小写。 */
    public Mode modeFor(String name) {
        if (name == null) return Mode.NONE;
        // No lowercasing happens here, so "steve" does not match a "Steve" entry.
        return this.modes.getOrDefault(name, Mode.NONE);
    }

    /**
     * 把 {@code element}（JSON 数组）的名字以 {@code mode} 优先级合并进 {@code out}。
     * 非数组 / 空 / 非字符串项被跳过；{@code out} 中已有同级或更高优先级模式则保留。
     */
    private static void collect(Map<String, Mode> out, JsonElement element, Mode mode) {
        if (element == null || !element.isJsonArray()) return;
        for (JsonElement item : element.getAsJsonArray()) {
            if (!item.isJsonPrimitive()) continue;
            // Items are trimmed, so " Steve " and "Steve" are the same entry; a number item such
            // as 42 is read as the name "42".
            String name = item.getAsString().trim();
            if (name.isEmpty()) continue;
            Mode existing = out.get(name);
            // The comparison is strict, so an equal-priority repeat keeps the first entry. For
            // OFFLINE followed by PREMIUM on the same name, 3 > 1 and PREMIUM replaces it.
            if (existing == null || priority(mode) > priority(existing)) {
                out.put(name, mode);
            }
        }
    }

    /** 把配置 / tag 模式字符串映射为 {@link Mode}（未知 / 空为 {@link Mode#NONE}）。 */
    private static Mode parseMode(String raw) {
        if (raw == null) return Mode.NONE;
        // Matching ignores case and surrounding spaces, so " Force-Premium " gives PREMIUM, while
        // unrecognised words give NONE.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "offline", "force_offline", "force-offline" -> Mode.OFFLINE;
            case "noauth", "no_auth", "no-auth", "nologin", "skip", "bypass" -> Mode.NO_AUTH;
            case "premium", "online", "force_premium", "force-premium" -> Mode.PREMIUM;
            default -> Mode.NONE;
        };
    }

    /** PREMIUM 强于 NO_AUTH 强于 OFFLINE 强于 NONE（已存项不被低优先级项覆盖）。 */
    private static int priority(Mode mode) {
        return switch (mode) {
            // Only the relative order of these numbers matters to collect.
            case PREMIUM -> 3;
            case NO_AUTH -> 2;
            case OFFLINE -> 1;
            case NONE -> 0;
        };
    }

    /**
     * 读取并解析文件根对象。文件缺失时生成模板并返回 {@code null}；
     * 文件为空、畸形或根非对象时返回 {@code null}（由调用者按空名单处理）。
     */
    private JsonObject readRoot() {
        try {
            if (!Files.isRegularFile(file)) {
                // The new template is not read back, so this reload yields an empty map; the
                // template's lists are empty anyway.
                writeTemplate();
                return null;
            }
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A blank file counts as an empty override list without logging a warning.
            if (text.isBlank()) return null;
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) return element.getAsJsonObject();
            AshOfSin.LOGGER.warn("[AshAuth] 强制身份名单格式不对（应为 JSON 对象），已忽略：{}", file);
        } catch (Throwable failure) {
            // Catching Throwable covers both I/O failures and JSON syntax errors, so reload never
            // throws from here.
            AshOfSin.LOGGER.warn("[AshAuth] 读取强制身份名单失败，已按不干预处理：{}", file, failure);
        }
        return null;
    }

    /** 最小空模板，让管理员立刻看到可编辑的文件。 */
    private void writeTemplate() {
        try {
            Path parent = file.getParent();
            // Creating the parent directories lets the template appear even when the data
            // directory does not exist yet.
            if (parent != null) Files.createDirectories(parent);
            // writeString with default options replaces any existing file, but it is only reached
            // after isRegularFile found no regular file at this path.
            Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
            AshOfSin.LOGGER.info("[AshAuth] 已生成强制身份名单模板：{}", file);
        } catch (Throwable failure) {
            AshOfSin.LOGGER.warn("[AshAuth] 生成强制身份名单模板失败：{}", file, failure);
        }
    }
}
