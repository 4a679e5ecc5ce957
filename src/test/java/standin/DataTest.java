package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTest {

    @Test
    void dataIsWrittenAndReadBackAtTheNextStart(@TempDir Path dir) throws Exception {
        Path run = dir.resolve("run");
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/trueuuid-registry.json"),
                "{\"Herobrine\": {\"premiumUuid\": \"22222222-2222-2222-2222-222222222222\", \"lastSuccessIp\": \"127.0.0.1\"}}");
        Harness harness = new Harness(run, "[password]\nmaxAttempts = 1\n");
        harness.run("connect Steve offline", "connect Notch premium", "connect Alex offline");
        harness.await("[Steve] title: 请注册");
        harness.await("[Alex] title: 请注册");
        harness.run("Steve /ashofsin auth register secret1 secret1", "Alex /ashofsin auth register secret1 secret1");
        harness.await("[Steve] 注册成功");
        harness.await("[Alex] 注册成功");
        harness.run("Alex quit", "connect Alex offline");
        harness.await("[Alex] title: 请登录");
        harness.run("Alex /ashofsin auth login wrong11");
        harness.await("[Alex] 密码错误次数过多");
        harness.server.stop();

        // AuthService.stop() ends the mod's pools for this JVM: the next start is a new process.
        Process next = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.StandinServer")
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = next.getOutputStream()) {
            in.write(("connect Steve offline\nconnect Alex offline\nwait 2\nSteve /ashofsin auth login secret1\n"
                    + "Alex /ashofsin auth login secret1\nconnect Notch offline 127.0.0.2\nconnect Herobrine offline 127.0.0.2\n"
                    + "wait 2\n/ashofsin auth status\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(next.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output.contains("[Steve] 登录成功，欢迎回来！"), output);
        assertTrue(output.contains("[Alex] 密码错误次数过多，请在 "), output);
        assertTrue(output.contains("[Notch] disconnected: 这个名字已经属于一个正版账号"), output);
        assertTrue(output.contains("[Herobrine] disconnected: 这个名字已经属于一个正版账号"), output);
        assertTrue(output.contains("已注册离线账号 2 个；已绑定正版名字 2 个"), output);
    }
}
