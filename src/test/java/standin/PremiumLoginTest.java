/*
 * Seeds an offline-UUID save for Notch, then joins Notch as a premium client. It enters under the
 * premium UUID with no title prompt, and status must count one bound premium name. After stop, the
 * registry must hold the lower-case name with that UUID, and the save must be copied under the
 * premium UUID.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PremiumLoginTest {

    @Test
    void premiumClientEntersUnderItsPremiumUuidWithNoPasswordAndItsOfflineDataCopied(@TempDir Path dir) throws Exception {
        Path playerdata = dir.resolve("world/playerdata");
        Files.createDirectories(playerdata);
        Files.writeString(playerdata.resolve(UUIDUtil.m_235879_("Notch") + ".dat"), "offline save");
        UUID premium = new SessionService().premiumProfile("Notch").getId();
        Harness harness = new Harness(dir, "");

        harness.run("connect Notch premium");
        harness.await("Notch[/127.0.0.1:50000] logged in with UUID " + premium);
        harness.run("/ashofsin auth status");
        harness.await("已绑定正版名字 1 个");
        assertFalse(harness.output().contains("[Notch] title"), harness.output());
        harness.server.stop();

        String registry = Files.readString(dir.resolve("config/ash_of_sin/auth/registry.json"));
        // The registry key is the lower-case notch although the player joined as Notch.
        assertTrue(registry.contains("\"notch\"") && registry.contains(premium.toString()), registry);
        assertEquals("offline save", Files.readString(playerdata.resolve(premium + ".dat")));
    }
}
