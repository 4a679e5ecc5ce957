/*
 * Tests AccountStore against temporary directories. Accounts and lock data must be read back by a
 * fresh store, with names matched regardless of case. A save made after JsonStore.shutdown must
 * still reach disk, and an unparseable accounts.json must leave the store empty.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_auth.util.JsonStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountStoreTest {

    private static AccountStore.Account account(String hash) {
        AccountStore.Account account = new AccountStore.Account();
        account.hash = hash;
        return account;
    }

    @Test
    void putIsReadBackByANewStoreWithNamesCaseInsensitive(@TempDir Path dir) {
        AccountStore store = new AccountStore(dir);
        store.put("Steve", account("h1"));
        // Sets the failure count on the lock record in place; saveLock then queues it to disk.
        store.lockOrCreate("Steve").failures = 3;
        store.saveLock("Steve");
        // Waits for the queued background writes so the new store below reads them from disk.
        JsonStore.shutdown();

        AccountStore reread = new AccountStore(dir);
        assertTrue(reread.isRegistered("STEVE"));
        assertEquals("h1", reread.get("steve").hash);
        assertEquals(3, reread.lock("sTeVe").failures);
        assertFalse(reread.isRegistered("Alex"));
    }

    @Test
    void saveAfterShutdownStillLands(@TempDir Path dir) {
        // Shuts the writer down first, so the put must bring up a new writer thread.
        JsonStore.shutdown();
        new AccountStore(dir).put("Alex", account("h2"));
        JsonStore.shutdown();
        assertEquals("h2", new AccountStore(dir).get("alex").hash);
    }

    @Test
    void unreadableFileStartsEmpty(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("accounts.json"), "{ broken");
        // A file that Gson cannot parse yields zero accounts instead of an exception.
        assertEquals(0, new AccountStore(dir).size());
    }
}
