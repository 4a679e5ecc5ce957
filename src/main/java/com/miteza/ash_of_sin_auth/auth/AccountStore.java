/*
 * Keeps registered offline accounts and per-name lock records in two in-memory maps, keyed by
 * lowercase name. The maps are loaded from accounts.json and locks.json in the given directory at
 * construction and again on reload. Every public method synchronizes on the store, so the maps are
 * only touched under that monitor. Methods that persist pass the whole affected map to
 * JsonStore.saveAsync. Edits made directly to a Lock returned by lock or lockOrCreate reach disk
 * only when saveLock, clearLock or remove later writes the lock map.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.google.gson.reflect.TypeToken;
import com.miteza.ash_of_sin_auth.util.JsonStore;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 离线账号 + 锁定记录的线程安全存储：两个 JSON 文件（accounts.json / locks.json）。
 * 键一律用小写的玩家名（MC 用户名不分大小写）。
 */
public final class AccountStore {
    /**
     * Type tokens carry the generic value types, so the JSON loader can rebuild HashMap<String,
     * Account> and HashMap<String, Lock> rather than maps of untyped objects.
     */
    private static final Type ACCOUNT_TYPE = new TypeToken<HashMap<String, Account>>() {}.getType();
    private static final Type LOCK_TYPE = new TypeToken<HashMap<String, Lock>>() {}.getType();

    /** 一个已注册的离线账号。 */
    public static final class Account {
        public String uuid;
        public String hash;
        public long registeredAt;
        public long lastLoginAt;
        /**
         * Starts as an empty string rather than null for accounts created with new.
         */
        public String lastIp = "";
    }

    /** 一个用户名当前的锁定状态。 */
    public static final class Lock {
        public int failures;
        public long lockUntil;
        public long lastFailAt;
    }

    private final Path accountsFile;
    private final Path locksFile;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Lock> locks = new HashMap<>();

    public AccountStore(Path directory) {
        this.accountsFile = directory.resolve("accounts.json");
        this.locksFile = directory.resolve("locks.json");
        // A null result from JsonStore.load leaves the map empty instead of failing construction.
        Map<String, Account> loadedAccounts = JsonStore.load(accountsFile, ACCOUNT_TYPE);
        if (loadedAccounts != null) this.accounts.putAll(loadedAccounts);
        Map<String, Lock> loadedLocks = JsonStore.load(locksFile, LOCK_TYPE);
        if (loadedLocks != null) this.locks.putAll(loadedLocks);
    }

    private static String key(String name) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "Steve" and
        // "STEVE" both become the key "steve".
        return name.toLowerCase(Locale.ROOT);
    }

    public synchronized boolean isRegistered(String name) {
        Account account = accounts.get(key(name));
        // An entry whose hash is null counts as unregistered, so get can return an account for
        // which this method returns false.
        return account != null && account.hash != null;
    }

    public synchronized Account get(String name) {
        // Returns the live Account object held by the store; field edits on it are written only
        // when put or remove next saves the account map.
        return accounts.get(key(name));
    }

    public synchronized void put(String name, Account account) {
        accounts.put(key(name), account);
        JsonStore.saveAsync(accountsFile, accounts);
    }

    public synchronized Lock lock(String name) {
        return locks.get(key(name));
    }

    /** 取（或新建）某用户名的锁定条目。 */
    public synchronized Lock lockOrCreate(String name) {
        // The new Lock is stored but not saved; it reaches disk with the next saveLock, clearLock
        // or remove that writes locks.
        return locks.computeIfAbsent(key(name), k -> new Lock());
    }

    /** 清除某用户名的锁定记录（有记录被移除时才落盘）。 */
    public synchronized void clearLock(String name) {
        // Skipping the save when nothing was removed avoids rewriting locks.json for names that
        // had no lock.
        if (locks.remove(key(name)) != null) {
            JsonStore.saveAsync(locksFile, locks);
        }
    }

    /** 把锁定记录改动落盘。 */
    public synchronized void saveLock(String name) {
        // Writes the whole lock map, so edits made to any Lock object since the last save go out
        // together.
        JsonStore.saveAsync(locksFile, locks);
    }

    // ---------- 管理工具 ----------

    /** 已注册离线账号总数。 */
    public synchronized int size() {
        return accounts.size();
    }

    /** 全部已注册账号的只读快照（小写用户名 → 记录）。 */
    public synchronized Map<String, Account> accounts() {
        // Map.copyOf gives an unmodifiable copy of the mapping, but the Account values inside are
        // the same objects the store holds.
        return Map.copyOf(accounts);
    }

    /** 删除某用户名的账号数据及锁定记录（注销）。 */
    public synchronized boolean remove(String name) {
        Account removed = accounts.remove(key(name));
        // The lock is dropped even when no account existed, but the files are written only if an
        // account was actually removed.
        locks.remove(key(name));
        if (removed != null) {
            JsonStore.saveAsync(accountsFile, accounts);
            JsonStore.saveAsync(locksFile, locks);
        }
        return removed != null;
    }

    /** 从磁盘重新加载。 */
    public synchronized void reload() {
        // Clearing first means entries no longer on disk also leave memory, and a null load leaves
        // that map empty.
        accounts.clear();
        locks.clear();
        Map<String, Account> loadedAccounts = JsonStore.load(accountsFile, ACCOUNT_TYPE);
        if (loadedAccounts != null) accounts.putAll(loadedAccounts);
        Map<String, Lock> loadedLocks = JsonStore.load(locksFile, LOCK_TYPE);
        if (loadedLocks != null) locks.putAll(loadedLocks);
    }
}
