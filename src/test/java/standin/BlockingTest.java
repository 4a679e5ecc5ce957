/*
 * Checks that chat and every listed action are cancelled for a player who has not authenticated.
 * The player gets a single notice for all of them. After registering, the same actions are allowed
 * and chat reaches other players, while a second player who is still unauthenticated stays
 * blocked.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockingTest {
    /**
     * Action names passed to the "do" console line, one per blocked event.
     */
    private static final String[] ACTIONS = {"break", "place", "interact", "toss", "pickup", "attack", "arrow", "container", "mount", "hurt"};

    @Test
    void actionsAndChatAreCancelledUntilTheLogin(@TempDir Path dir) throws Exception {
        Harness harness = new Harness(dir, "");
        harness.run("connect Steve offline", "connect Alex offline");
        // Waiting for Alex's prompt ensures both players have joined before Steve acts.
        harness.await("[Alex] title: 请注册");
        harness.run("Steve say hi", "Steve say hi again");
        for (String action : ACTIONS) harness.run("Steve do " + action);
        for (String action : ACTIONS) harness.await("Steve " + action + ": cancelled");
        // Twelve refused attempts produce exactly one notice.
        assertEquals(1, harness.count("[Steve] 请先完成认证"));
        // Neither of the two chat lines was broadcast.
        assertFalse(harness.output().contains("<Steve>"));

        harness.run("Steve /ashofsin auth register secret1 secret1");
        harness.await("[Steve] 注册成功");
        for (String action : ACTIONS) harness.run("Steve do " + action);
        for (String action : ACTIONS) harness.await("Steve " + action + ": allowed");
        // Steve's chat now reaches Alex, but Alex, still unregistered, is blocked from breaking.
        harness.run("Steve say hi", "Alex do break");
        harness.await("[Alex] <Steve> hi");
        harness.await("Alex break: cancelled");
        harness.server.stop();
    }
}
