/*
 * Runs a StandinServer in this JVM, feeds it console lines and collects everything it prints into
 * a UTF-8 buffer. Tests wait on that text with await, which polls count until the text appears
 * enough times or 40 seconds pass. The constructor writes the optional config, starts the server
 * and blocks until the console prints Done.
 */
package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Drives a stand-in server in this JVM and collects what it prints. */
public final class Harness {
    public final Path dir;
    public final StandinServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** {@code toml}: the common config to start with, or "" for the defaults. */
    public Harness(Path dir, boolean dedicated, String owner, String toml) throws IOException {
        this.dir = dir;
        Path config = dir.resolve("config/ash_of_sin/auth-common.toml");
        Files.createDirectories(config.getParent());
        // An empty string writes no file, so the server starts on its default config.
        if (!toml.isEmpty()) Files.writeString(config, toml);
        // Autoflush pushes output into the buffer as it is printed, so polling sees it without
        // delay.
        server = new StandinServer(dir, dedicated, owner, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        // Blocks until startup has finished, so run never sends lines to a server that is still
        // loading.
        await("[console] Done");
    }

    public Harness(Path dir, String toml) throws IOException {
        // A dedicated server with no owner.
        this(dir, true, null, toml);
    }

    public void run(String... lines) throws InterruptedException {
        for (String line : lines) server.console(line);
    }

    public String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Waits until {@code text} has been printed {@code times} times in all. */
    public void await(String text, int times) {
        // Polls every 20 ms for up to 40 seconds; the failure message includes the full output.
        long deadline = System.currentTimeMillis() + 40_000;
        while (count(text) < times) {
            if (System.currentTimeMillis() > deadline) fail("never printed " + times + "x: " + text + "\n" + output());
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    public void await(String text) {
        await(text, 1);
    }

    public int count(String text) {
        // Quoting makes the text match literally, and limit -1 keeps trailing empty parts. Matches
        // at either end are counted: "a" in "aXa" splits into three parts, giving 2.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
