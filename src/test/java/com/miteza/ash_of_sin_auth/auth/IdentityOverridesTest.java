/*
 * Tests IdentityOverrides loading. A missing file must be replaced by a template. When a name
 * appears in several lists the precedence is forcePremium, then noAuth, then forceOffline. Names
 * are trimmed but case-sensitive, and a "mode" plus "values" pair adds names under that mode. A
 * broken file or a top-level array must clear everything loaded before.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityOverridesTest {

    /**
     * Writes the JSON first and then calls reload, since construction alone does not read the
     * file.
     */
    private static IdentityOverrides load(Path dir, String json) throws Exception {
        Path file = dir.resolve("identity-overrides.json");
        Files.writeString(file, json);
        IdentityOverrides overrides = new IdentityOverrides(file);
        overrides.reload();
        return overrides;
    }

    @Test
    void templateIsWrittenWhenMissing(@TempDir Path dir) {
        // The sub directory does not exist yet, so reload must create it as well as the template
        // file.
        IdentityOverrides overrides = new IdentityOverrides(dir.resolve("sub/identity-overrides.json"));
        overrides.reload();
        assertTrue(Files.isRegularFile(overrides.file()));
        assertEquals(IdentityOverrides.Mode.NONE, overrides.modeFor("Steve"));
    }

    @Test
    void premiumBeatsNoAuthBeatsOfflineAndNamesAreCaseSensitive(@TempDir Path dir) throws Exception {
        IdentityOverrides overrides = load(dir, """
                {"forceOffline": ["Steve", "Bot", "Notch"], "noAuth": ["Bot", "Notch"], "forcePremium": [" Notch "]}""");
        assertEquals(IdentityOverrides.Mode.OFFLINE, overrides.modeFor("Steve"));
        assertEquals(IdentityOverrides.Mode.NO_AUTH, overrides.modeFor("Bot"));
        assertEquals(IdentityOverrides.Mode.PREMIUM, overrides.modeFor("Notch"));
        assertEquals(IdentityOverrides.Mode.NONE, overrides.modeFor("steve"));
        // Counts 1 rather than 3. Only Steve ends up OFFLINE, because Bot and Notch are claimed by
        // stronger lists.
        assertEquals(1, overrides.offlineCount());
    }

    @Test
    void tagStyleModeAddsItsValues(@TempDir Path dir) throws Exception {
        IdentityOverrides overrides = load(dir, """
                {"forceOffline": ["Bot"], "mode": " NoAuth ", "values": ["Bot", "Robo"]}""");
        assertEquals(IdentityOverrides.Mode.NO_AUTH, overrides.modeFor("Bot"));
        assertEquals(IdentityOverrides.Mode.NO_AUTH, overrides.modeFor("Robo"));
        // A mode of "none" adds nothing, so Bot stays NONE.
        assertEquals(IdentityOverrides.Mode.NONE, load(dir, "{\"mode\": \"none\", \"values\": [\"Bot\"]}").modeFor("Bot"));
    }

    @Test
    void brokenFileReadsAsEmpty(@TempDir Path dir) throws Exception {
        IdentityOverrides overrides = load(dir, "{\"forcePremium\": [\"Notch\"]}");
        assertEquals(IdentityOverrides.Mode.PREMIUM, overrides.modeFor("Notch"));
        Files.writeString(overrides.file(), "{ not json");
        // A reload that fails to parse drops the earlier PREMIUM entry instead of keeping stale
        // data.
        overrides.reload();
        assertEquals(IdentityOverrides.Mode.NONE, overrides.modeFor("Notch"));
        // Valid JSON of the wrong shape, a bare array, also reads as empty.
        assertEquals(IdentityOverrides.Mode.NONE, load(dir, "[\"Notch\"]").modeFor("Notch"));
    }
}
