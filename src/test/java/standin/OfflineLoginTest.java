package standin;

import com.miteza.ash_of_sin_auth.config.AuthConfig;

import java.nio.file.Path;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineLoginTest {
    @TempDir
    static Path dir;
    static Harness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = new Harness(dir, "[auth]\npremiumTimeoutMs = 1000\n");
    }

    @AfterAll
    static void stop() throws Exception {
        harness.server.stop();
    }

    @Test
    void clientsWithoutASessionEnterOfflineAndMustRegister() throws Exception {
        harness.run("connect Steve offline", "connect Alex vanilla", "connect Herobrine silent");
        for (String name : new String[] {"Steve", "Alex", "Herobrine"}) {
            harness.await("] logged in with UUID " + UUIDUtil.m_235879_(name));
            harness.await("[" + name + "] title: 请注册");
        }
    }

    @Test
    void aNameBoundToAPremiumAccountIsRefusedOfflineExceptFromTheSameIpWithinTheGrace() throws Exception {
        String premium = new SessionService().premiumProfile("Notch").getId().toString();
        harness.run("connect Notch premium");
        harness.await("logged in with UUID " + premium);
        harness.run("Notch quit", "connect Notch offline 127.0.0.2");
        harness.await("[Notch] disconnected: 这个名字已经属于一个正版账号");
        harness.run("connect Notch vanilla 127.0.0.1");
        harness.await("logged in with UUID " + premium, 2);
    }

    @Test
    void offlineLoginsAreRefusedWhenOfflineJoinIsOff() throws Exception {
        AuthConfig.ALLOW_OFFLINE_JOIN.set(false);
        harness.run("connect Bob offline");
        harness.await("[Bob] disconnected: 服务器只允许正版账号登录（离线登录已被管理员关闭）。");
        // The Harness is shared by the whole class, so the switch is put back for the other tests.
        AuthConfig.ALLOW_OFFLINE_JOIN.set(true);
    }
}
