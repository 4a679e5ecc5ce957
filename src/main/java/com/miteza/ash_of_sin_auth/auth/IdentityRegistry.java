package com.miteza.ash_of_sin_auth.auth;

import com.google.gson.reflect.TypeToken;
import com.miteza.ash_of_sin_auth.main.AshOfSin;
import com.miteza.ash_of_sin_auth.util.JsonStore;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 永久身份绑定表：用户名（不区分大小写）→ 已证明拥有的正版 UUID 以及最近一次成功验证的 IP。
 * 一旦注册表记录某个名字属于 X，就只有重新通过正版校验得到 X 的登录才能更新这条绑定。
 */
public final class IdentityRegistry {

    /**
     * Fields are public and mutable because they are filled from JSON; uuid is required, since
     * entries loaded without it are dropped.
     */
    public static final class Entry {
        public String uuid;        // 正版 UUID 字符串
        public String lastIp = ""; // 最后成功验证的客户端 IP（用于同 IP 宽限）
        public long firstBoundAt;  // 首次绑定时间
        public long lastVerifiedAt;// 最近一次验证时间（用于宽限窗口）
    }

    private static final Type TYPE = new TypeToken<HashMap<String, Entry>>() {}.getType();

    // ===== Legacy TrueUUID binding migration =====
    // The legacy TrueUUID registry lives at config/trueuuid-registry.json. When our own registry
    // is empty its bindings are imported so previously bound names keep their UUID; the legacy
    // file itself is left untouched.
    private static final String LEGACY_FILE = "config/trueuuid-registry.json";
    /**
     * Separate type because the legacy file uses different field names; they are mapped onto Entry
     * below.
     */
    private static final Type LEGACY_TYPE =
            new TypeToken<HashMap<String, LegacyEntry>>() {}.getType();

    /** Shape of the legacy TrueUUID registry entries. */
    private static final class LegacyEntry {
        public String premiumUuid;
        public String lastSuccessIp;
        public long firstVerifiedAt;
        public long lastVerifiedAt;
    }

    private final Path file;
    /** 键：名称的小写形式。 */
    private final Map<String, Entry> byName = new HashMap<>();

    /**
     * Keys from the file are lower-cased on load, so two stored spellings of one name collapse
     * into one entry and the later one wins.
     */
    public IdentityRegistry(Path file) {
        this.file = file;
        Map<String, Entry> loaded = JsonStore.load(file, TYPE);
        if (loaded != null) {
            for (Map.Entry<String, Entry> e : loaded.entrySet()) {
                if (e.getKey() != null && e.getValue() != null && e.getValue().uuid != null) {
                    byName.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        }
        // Legacy import runs only when nothing usable was loaded, so it never overwrites a native
        // binding.
        if (byName.isEmpty()) {
            importLegacyBindings();
        }
    }

    /**
     * One-shot import of the legacy TrueUUID registry. Only runs when our native registry is
     * empty, so it can never override a binding this mod established. Failures are logged and
     * ignored.
     */
    private void importLegacyBindings() {
        try {
            Path legacy = FMLPaths.GAMEDIR.get().resolve(LEGACY_FILE);
            if (!Files.isRegularFile(legacy)) return;
            Map<String, LegacyEntry> old = JsonStore.load(legacy, LEGACY_TYPE);
            if (old == null || old.isEmpty()) return;
            for (Map.Entry<String, LegacyEntry> e : old.entrySet()) {
                LegacyEntry value = e.getValue();
                if (e.getKey() == null || value == null || value.premiumUuid == null) continue;
                Entry entry = new Entry();
                entry.uuid = value.premiumUuid;
                entry.lastIp = value.lastSuccessIp == null ? "" : value.lastSuccessIp;
                entry.firstBoundAt = value.firstVerifiedAt;
                entry.lastVerifiedAt = value.lastVerifiedAt;
                byName.put(e.getKey().toLowerCase(Locale.ROOT), entry);
            }
            // Nothing valid was imported, so no empty native file is written.
            if (byName.isEmpty()) return;
            AshOfSin.LOGGER.info("[AshAuth] 已从旧版 TrueUUID 导入 {} 条正版名字绑定（{}）",
                    byName.size(), legacy);
            // Saving right away means the next start finds a non-empty registry and skips the
            // import.
            save(); // persist the imported bindings into the native registry now
        } catch (Throwable failure) {
            AshOfSin.LOGGER.warn("[AshAuth] 导入旧版 TrueUUID 绑定表失败，已忽略", failure);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public boolean isBound(String name) {
        return byName.containsKey(key(name));
    }

    public Entry get(String name) {
        return byName.get(key(name));
    }

    /**
     * 将此名称绑定（或重新确认）为 {@code premiumUuid}，并记录 {@code ip} 作为
     * 最后成功验证的客户端。如果注册表已绑定为不同的正版 UUID，则拒绝并返回 false。
     */
    public boolean bind(String name, String premiumUuid, String ip) {
        String k = key(name);
        Entry existing = byName.get(k);
        long now = System.currentTimeMillis();

        if (existing != null) {
            // A name stays bound to its first UUID; only unbind can release it. The comparison
            // ignores case, so upper and lower hex forms of one UUID match.
            if (!existing.uuid.equalsIgnoreCase(premiumUuid)) {
                AshOfSin.LOGGER.warn("[AshAuth] 名字 {} 已绑定到 {}，但本次正版校验得到 {}，拒绝登录",
                        name, existing.uuid, premiumUuid);
                return false;
            }
        } else {
            existing = new Entry();
            existing.uuid = premiumUuid;
            existing.firstBoundAt = now;
            byName.put(k, existing);
        }
        // Null IP is stored as "" so graceAllows can compare against lastIp without a null check.
        existing.lastIp = ip == null ? "" : ip;
        existing.lastVerifiedAt = now;
        save();
        return true;
    }

    /** 在不检查会话的情况下刷新 IP/时间戳（用于宽限放行）。 */
    public void touchGrace(String name, String ip) {
        Entry entry = byName.get(key(name));
        if (entry == null) return;
        entry.lastIp = ip == null ? "" : ip;
        entry.lastVerifiedAt = System.currentTimeMillis();
        save();
    }

    /**
     * 当 {@code name} 已有正版绑定、本次来自与上次验证相同的 {@code ip}，
     * 且距上次验证不超过 {@code ttlMillis} 时返回 true。
     */
    public boolean graceAllows(String name, String ip, long ttlMillis) {
        Entry entry = byName.get(key(name));
        if (entry == null) return false;
        if (ttlMillis <= 0) return false;
        // A null or unknown client address never matches, even when lastIp is "".
        if (ip == null || !ip.equalsIgnoreCase(entry.lastIp)) return false;
        // Example: with ttlMillis = 300000 and last verification 299000 ms ago, grace is allowed;
        // at 300001 ms it is refused.
        return System.currentTimeMillis() - entry.lastVerifiedAt <= ttlMillis;
    }

    /** 删除绑定。如果已删除则返回之前的条目。 */
    public Entry unbind(String name) {
        Entry removed = byName.remove(key(name));
        if (removed != null) save();
        return removed;
    }

    public Map<String, Entry> entries() {
        // Returns an immutable snapshot, so callers cannot change the registry through it.
        return Map.copyOf(byName);
    }

    private void save() {
        // Writes happen asynchronously on every change, so the caller is not blocked on disk I/O.
        JsonStore.saveAsync(file, byName);
    }

    /** 从文件重新加载，替换内存中的 {@code byName}。 */
    public void reload() {
        // Entries that vanish from the file are dropped from memory; no legacy import is retried
        // here.
        byName.clear();
        Map<String, Entry> loaded = JsonStore.load(file, TYPE);
        if (loaded == null) return;
        for (Map.Entry<String, Entry> e : loaded.entrySet()) {
            if (e.getKey() != null && e.getValue() != null && e.getValue().uuid != null) {
                byName.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
    }
}
