/*
 * Starts a server, creates data, stops it, and starts a second server on the same directory to
 * check that everything survives. The data covers a legacy binding file, two registered offline
 * accounts, a premium Notch and a password lockout triggered by maxAttempts = 1. The second start
 * checks that the lockout holds and that bound names refuse offline logins. It also checks that
 * status reports two accounts and two bindings.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTest {

    @Test
    void dataIsWrittenAndReadBackAtTheNextStart(@TempDir Path dir) throws Exception {
        Path run = dir.resolve("run");
        Files.createDirectories(run.resolve("config"));
        // A legacy binding for Herobrine, imported on the first start because the registry is
        // empty.
        Files.writeString(run.resolve("config/trueuuid-registry.json"),
                "{\"Herobrine\": {\"premiumUuid\": \"22222222-2222-2222-2222-222222222222\", \"lastSuccessIp\": \"127.0.0.1\"}}");
        // With maxAttempts = 1, one wrong password is enough to lock Alex out.
        Harness harness = new Harness(run, "[password]\nmaxAttempts = 1\n");
        harness.run("connect Steve offline", "connect Notch premium", "connect Alex offline");
        harness.await("[Steve] title: 请注册");
        harness.await("[Alex] title: 请注册");
        harness.run("Steve /ashofsin auth register secret1 secret1", "Alex /ashofsin auth register secret1 secret1");
        harness.await("[Steve] 注册成功");
        harness.await("[Alex] 注册成功");
        // Reconnecting after registering shows the login prompt instead of the register prompt.
        harness.run("Alex quit", "connect Alex offline");
        harness.await("[Alex] title: 请登录");
        harness.run("Alex /ashofsin auth login wrong11");
        harness.await("[Alex] 密码错误次数过多");
        harness.server.stop();

        // A fresh server on the same directory must read back the accounts, bindings and lock.
        Harness next = new Harness(run, "");
        next.run("connect Notch premium 127.0.0.3", "connect Steve offline", "connect Alex offline");
        next.await("logged in with UUID " + new SessionService().premiumProfile("Notch").getId());
        next.await("[Alex] title: 请登录");
        next.run("Notch quit", "Steve /ashofsin auth login secret1", "Alex /ashofsin auth login secret1",
                "connect Notch offline 127.0.0.2", "connect Herobrine offline 127.0.0.2");
        next.await("[Steve] 登录成功");
        next.await("[Notch] disconnected: 这个名字已经属于一个正版账号");
        next.await("[Herobrine] disconnected");
        next.run("/ashofsin auth status");
        next.server.stop();
        String output = next.output();
        assertTrue(output.contains("[Steve] 登录成功，欢迎回来！"), output);
        // The lock survives the restart, so even the correct password is refused for Alex.
        assertTrue(output.contains("[Alex] 密码错误次数过多，请在 "), output);
        assertTrue(output.contains("[Notch] disconnected: 这个名字已经属于一个正版账号"), output);
        assertTrue(output.contains("[Herobrine] disconnected: 这个名字已经属于一个正版账号"), output);
        // Two accounts (Steve, Alex) and two bound names (Notch and the imported Herobrine).
        assertTrue(output.contains("已注册离线账号 2 个；已绑定正版名字 2 个"), output);
    }
}
