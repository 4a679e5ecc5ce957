/*
 * Drives the password flow on one Harness shared by the class, with a 15 s session timeout, 3 s
 * reminders, 2 allowed attempts and 10000 hash iterations. It covers prompts, freezing and the
 * timeout kick, then register, login and changepassword with their error replies. It also covers
 * the lockout after wrong passwords, rehashing when iterations change, and same-IP auto-login.
 * Each test uses its own name because accounts persist across tests.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_auth.config.AuthConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordAuthTest {
    @TempDir
    static Path dir;
    static Harness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = new Harness(dir, "[password]\nsessionTimeoutSeconds = 15\nreminderIntervalSeconds = 3\nmaxAttempts = 2\niterations = 10000\n");
    }

    @AfterAll
    static void stop() throws Exception {
        harness.server.stop();
    }

    /** Joins {@code name} and registers it, leaving it offline again. */
    private static void registered(String name) throws Exception {
        harness.run("connect " + name + " offline");
        harness.await("[" + name + "] title: 请注册");
        harness.run(name + " /ashofsin auth register secret1 secret1");
        harness.await("[" + name + "] 注册成功，欢迎！");
        // Quitting and rejoining offline leaves a registered but unauthenticated player, whose
        // login title (请登录) the helper waits for.
        harness.run(name + " quit", "connect " + name + " offline");
        harness.await("[" + name + "] title: 请登录");
    }

    @Test
    void anUnauthenticatedPlayerIsPromptedFrozenRemindedAndKicked() throws Exception {
        harness.run("connect Idle offline");
        harness.await("[Idle] subtitle: /ashofsin auth register <密码> <确认密码>");
        harness.await("[Idle] 密码长度需在 6 到 64 个字符之间。");
        harness.run("Idle move 10 64 10");
        // The move to 10 64 10 is undone: the player is put back at 0.5 64.0 0.5 and told it is
        // frozen until authenticated.
        harness.await("[Idle] position: 0.5 64.0 0.5");
        harness.await("[Idle] 完成认证前你被冻结在原地。");
        harness.await("[Idle] title: 请注册", 3);
        // The kick names 15 seconds, the sessionTimeoutSeconds set in start.
        harness.await("[Idle] disconnected: 未在 15 秒内完成认证。");
    }

    @Test
    void registerThenLoginOnTheNextJoinAndChangeThePassword() throws Exception {
        harness.run("connect Steve offline");
        harness.await("[Steve] title: 请注册");
        // Three failures in a row: login before registering, a 3-character password below the 6
        // minimum, and two passwords that differ.
        harness.run("Steve /ashofsin auth login secret1", "Steve /ashofsin auth register abc abc",
                "Steve /ashofsin auth register secret1 secret2");
        harness.await("[Steve] 这个名字还没有注册，请先使用");
        harness.await("[Steve] 密码长度需在 6 到 64 个字符之间。", 3);
        harness.await("[Steve] 两次输入的密码不一致。");
        harness.run("Steve /ashofsin auth register secret1 secret1");
        harness.await("[Steve] title: 认证成功");
        harness.run("Steve /ashofsin auth login secret1", "Steve quit", "connect Steve offline");
        harness.await("[Steve] 你已经完成认证，无需再次操作。");
        harness.await("[Steve] 请输入 /ashofsin auth login <密码> 登录。");
        // After rejoining and before logging in, registering again is refused, while
        // changepassword with the right old password succeeds.
        harness.run("Steve /ashofsin auth register secret1 secret1", "Steve /ashofsin auth changepassword secret1 newpass1");
        harness.await("[Steve] 这个名字已经注册过了");
        harness.await("[Steve] 密码已修改。");
        harness.run("Steve /ashofsin auth login newpass1");
        harness.await("[Steve] 登录成功，欢迎回来！");
        harness.run("Steve /ashofsin auth changepassword newpass1 secret2");
        harness.await("[Steve] 密码已修改。", 2);
    }

    @Test
    void wrongPasswordsCountDownThenLockTheName() throws Exception {
        registered("Alex");
        harness.run("Alex /ashofsin auth login wrong11");
        harness.await("[Alex] 密码错误，还可以再试 1 次。");
        // With maxAttempts = 2 the first wrong login leaves one try. The wrong old password to
        // changepassword is the second failure and locks the name for 60 seconds, so even the
        // right password is then refused.
        harness.run("Alex /ashofsin auth changepassword wrong22 newpass1");
        harness.await("[Alex] 旧密码错误，密码未修改。");
        harness.await("[Alex] 密码错误次数过多，请在 60 秒后再试。");
        harness.run("Alex /ashofsin auth login secret1");
        harness.await("[Alex] 密码错误次数过多，请在 ", 2);
    }

    @Test
    void loginRehashesWhenTheIterationsChanged() throws Exception {
        registered("Rehash");
        AuthConfig.PASSWORD_ITERATIONS.set(12_000);
        harness.run("Rehash /ashofsin auth login secret1");
        harness.await("[Rehash] 登录成功");
        Path accounts = dir.resolve("config/ash_of_sin/auth/accounts.json");
        // Polls up to 500 times 20 ms, about 10 seconds, until the file holds a hash with the new
        // 12000 iterations.
        for (int i = 0; i < 500 && !Files.readString(accounts).contains("pbkdf2_sha256$12000$"); i++) Thread.sleep(20);
        assertTrue(Files.readString(accounts).contains("pbkdf2_sha256$12000$"));
        AuthConfig.PASSWORD_ITERATIONS.set(10_000);
    }

    @Test
    void sameIpAutoLoginOnlyWhileSwitchedOn() throws Exception {
        AuthConfig.IP_AUTO_LOGIN.set(true);
        harness.run("connect Bob offline");
        harness.await("[Bob] title: 请注册");
        harness.run("Bob /ashofsin auth register secret1 secret1");
        harness.await("[Bob] 注册成功");
        harness.run("Bob quit", "connect Bob offline");
        harness.await("[Bob] 同一 IP 近期已登录过，已自动登录。");
        harness.run("Bob quit", "connect Bob offline 127.0.0.2");
        harness.await("[Bob] title: 请登录");
        AuthConfig.IP_AUTO_LOGIN.set(false);
        harness.run("Bob quit", "connect Bob offline");
        harness.await("[Bob] title: 请登录", 3);
        // Only the one same-IP rejoin while the switch was on may produce an auto-login line.
        assertEquals(1, harness.count("自动登录"));
    }
}
