/*
 * Starts a Harness given the name Owner and joins Owner over an in-memory connection. Owner must
 * log in at once under the UUID that SessionService.premiumProfile gives for that name and never
 * get a title prompt. This setup also writes the client TOML.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalOwnerTest {

    @Test
    void ownerOnAMemoryConnectionJoinsAtOnceWithNoPrompt(@TempDir Path dir) throws Exception {
        Harness harness = new Harness(dir, false, "Owner", "");
        assertTrue(Files.exists(dir.resolve("config/ash_of_sin/auth-client.toml")));
        harness.server.connect("Owner", "premium", null, true);
        harness.run("wait 0.5", "/ashofsin auth status");
        // Waits for the status reply so the login line is surely in the output before it is
        // searched.
        harness.await("[console] Ash Of Sin: Auth");
        assertTrue(harness.output().contains("Owner[local:Owner] logged in with UUID " + new SessionService().premiumProfile("Owner").getId()), harness.output());
        assertFalse(harness.output().contains("[Owner] title"), harness.output());
        harness.server.stop();
    }
}
