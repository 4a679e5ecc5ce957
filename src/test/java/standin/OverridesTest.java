/*
 * Writes identity-overrides.json into a fresh Harness, runs /ashofsin auth reload, and checks each
 * list. forcePremium refuses an offline join, forceOffline gives a premium client the offline UUID
 * and the register prompt, and a noauth entry joins with no prompt. The second test turns the
 * premium query off and expects the forced-premium name to be refused with that reason.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverridesTest {

    @Test
    void editedOverridesApplyAfterReload(@TempDir Path dir) throws Exception {
        Harness harness = new Harness(dir, "");
        Files.writeString(dir.resolve("config/ash_of_sin/auth/identity-overrides.json"),
                "{\"forcePremium\": [\"Notch\"], \"forceOffline\": [\"Steve\"], \"mode\": \"noauth\", \"values\": [\"Bot\"]}");
        // The lower-case notch is expected to log in under its own offline UUID, so the
        // forcePremium entry Notch must not match it.
        harness.run("/ashofsin auth reload", "connect Notch offline", "connect Bot vanilla", "connect Steve premium", "connect notch offline");

        harness.await("[Notch] disconnected: 该名字被限制为必须使用正版账号登录");
        harness.await("logged in with UUID " + UUIDUtil.m_235879_("Bot"));
        harness.await("logged in with UUID " + UUIDUtil.m_235879_("Steve"));
        harness.await("[Steve] title: 请注册");
        harness.await("logged in with UUID " + UUIDUtil.m_235879_("notch"));
        harness.run("/ashofsin auth status");
        // The status line must count one forced-offline, one no-login and one forced-premium name,
        // one for each entry written above.
        harness.await("强制离线 1 个 / 无需登录 1 个 / 强制正版 1 个");
        assertFalse(harness.output().contains("[Bot] title"), harness.output());
        harness.server.stop();
    }

    @Test
    void overridesApplyWithThePremiumQueryOff(@TempDir Path dir) throws Exception {
        Harness harness = new Harness(dir, "[auth]\nenablePremiumQuery = false\n");
        Files.writeString(dir.resolve("config/ash_of_sin/auth/identity-overrides.json"),
                "{\"forcePremium\": [\"Notch\"], \"mode\": \"noauth\", \"values\": [\"Bot\"]}");
        harness.run("/ashofsin auth reload", "connect Notch premium", "connect Bot vanilla", "connect Steve offline");

        harness.await("[Notch] disconnected: 该名字被限制为必须使用正版账号登录，但服务器的正版询问已被关闭");
        harness.await("logged in with UUID " + UUIDUtil.m_235879_("Bot"));
        harness.await("[Steve] title: 请注册");
        assertFalse(harness.output().contains("[Bot] title"), harness.output());
        harness.server.stop();
    }
}
