/*
 * Tests IdentityRegistry, which binds names to premium UUIDs. A bound name refuses a different
 * UUID, with both name and UUID matched regardless of case. Grace needs the same IP within a
 * positive window. Legacy bindings from config/trueuuid-registry.json under the game directory are
 * imported only while the registry is empty.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_auth.util.JsonStore;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityRegistryTest {

    private static final String A = "11111111-1111-1111-1111-111111111111";
    private static final String B = "22222222-2222-2222-2222-222222222222";

    @AfterEach
    void flush() {
        // Flushes queued writes after each test so no background write outlives its temp
        // directory.
        JsonStore.shutdown();
    }

    @Test
    void aBoundNameRefusesAnotherUuid(@TempDir Path dir) {
        // Points the game directory at the temp directory, since the legacy file is looked up
        // under it.
        FMLPaths.GAMEDIR.set(dir);
        IdentityRegistry registry = new IdentityRegistry(dir.resolve("registry.json"));
        assertTrue(registry.bind("Notch", A, "1.2.3.4"));
        // Same name in other case with another UUID is refused.
        assertFalse(registry.bind("NOTCH", B, "1.2.3.4"));
        // The same UUID in upper case from a new IP is accepted and keeps the stored lower-case
        // form.
        assertTrue(registry.bind("notch", A.toUpperCase(), "5.6.7.8"));
        assertEquals(A, registry.get("Notch").uuid);
    }

    @Test
    void graceNeedsTheSameIpWithinTheWindow(@TempDir Path dir) {
        FMLPaths.GAMEDIR.set(dir);
        IdentityRegistry registry = new IdentityRegistry(dir.resolve("registry.json"));
        registry.bind("Notch", A, "1.2.3.4");
        // Binding records the IP and time, so the same IP within 30000 ms passes.
        assertTrue(registry.graceAllows("notch", "1.2.3.4", 30_000));
        assertFalse(registry.graceAllows("notch", "9.9.9.9", 30_000));
        assertFalse(registry.graceAllows("notch", null, 30_000));
        // A window of zero always refuses.
        assertFalse(registry.graceAllows("notch", "1.2.3.4", 0));
        // Moves the verification time back 31000 ms, beyond the 30000 ms window, so grace now
        // fails.
        registry.get("notch").lastVerifiedAt -= 31_000;
        assertFalse(registry.graceAllows("notch", "1.2.3.4", 30_000));
        assertFalse(registry.graceAllows("Alex", "1.2.3.4", 30_000));
    }

    @Test
    void legacyBindingsAreImportedOnlyIntoAnEmptyRegistry(@TempDir Path dir) throws Exception {
        FMLPaths.GAMEDIR.set(dir);
        Files.createDirectories(dir.resolve("config"));
        // Legacy entries use the premiumUuid and lastSuccessIp keys.
        Files.writeString(dir.resolve("config/trueuuid-registry.json"),
                "{\"Herobrine\":{\"premiumUuid\":\"" + B + "\",\"lastSuccessIp\":\"1.2.3.4\"}}");
        Path file = dir.resolve("auth/registry.json");
        IdentityRegistry imported = new IdentityRegistry(file);
        assertEquals(B, imported.get("herobrine").uuid);
        assertEquals("1.2.3.4", imported.get("herobrine").lastIp);
        JsonStore.shutdown();
        // The import is saved to the new file right away.
        assertTrue(Files.exists(file));

        Path other = dir.resolve("other/registry.json");
        IdentityRegistry own = new IdentityRegistry(other);
        // This new registry is empty too, so it imports Herobrine; the test unbinds him and binds
        // Notch instead.
        own.unbind("herobrine");
        own.bind("Notch", A, "");
        JsonStore.shutdown();
        // The reread registry holds Notch, so it is not empty and Herobrine is not imported a
        // second time.
        assertFalse(new IdentityRegistry(other).isBound("Herobrine"));
    }
}
