/*
 * Tests ClientAuthHandler's answer to an auth query. Each call pairs two Connections, installs a
 * Minecraft instance whose User carries the given token, and hands a query with transaction 42 to
 * the handler. It then waits for exactly one reply echoing 42 and decodes its status. A valid
 * token gives SESSION_OK, a rejected one SESSION_FAILED, and placeholder tokens, forced offline
 * mode or an undecodable query give NO_SESSION.
 */
package com.miteza.ash_of_sin_auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miteza.ash_of_sin_auth.auth.AuthProtocol;
import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

import org.junit.jupiter.api.Test;

import standin.SessionService;

class ClientAuthHandlerTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own
     * SessionService and profile.
     */
    private final SessionService sessions = new SessionService();
    private final GameProfile profile = sessions.premiumProfile("Notch");

    private AuthProtocol.Status answer(String token, FriendlyByteBuf query) throws InterruptedException {
        List<ServerboundCustomQueryPacket> answers = new CopyOnWriteArrayList<>();
        Connection client = new Connection(null, false);
        Connection server = new Connection(null, false);
        Connection.pair(client, server);
        // Every packet the client sends arrives here; the cast assumes it only ever sends answers.
        server.setReceiver(packet -> answers.add((ServerboundCustomQueryPacket) packet));
        // Replaces the global client instance on each call, so the handler sees this call's token.
        Minecraft.setInstance(new Minecraft(new User(profile, token), sessions));
        ClientAuthHandler.handleQuery(client, 42, query);
        // The reply may come from another thread; the test polls for up to about 10 seconds.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, answers.size());
        assertEquals(42, answers.get(0).m_179824_());
        return AuthProtocol.decodeAnswer(answers.get(0).m_179825_()).status();
    }

    private AuthProtocol.Status answer(String token) throws InterruptedException {
        return answer(token, AuthProtocol.encodeQuery("nonce"));
    }

    @Test
    void validSessionAnswersSessionOkAndFailingJoinAnswersSessionFailed() throws Exception {
        assertEquals(AuthProtocol.Status.SESSION_OK, answer(sessions.issueToken(profile)));
        // After SESSION_OK the session service has recorded a join with nonce "nonce", so it
        // returns the premium profile.
        assertEquals(profile, sessions.hasJoinedServer(new GameProfile(null, "Notch"), "nonce", null));
        assertEquals(AuthProtocol.Status.SESSION_FAILED, answer("not-a-token"));
    }

    @Test
    void placeholderTokensAndForceOfflineAnswerNoSession() throws Exception {
        // null, empty, a padded "0", and "null", "None" and "OFFLINE" in mixed case all count as
        // having no session.
        for (String token : new String[] {null, "", " 0 ", "null", "None", "OFFLINE"}) {
            assertEquals(AuthProtocol.Status.NO_SESSION, answer(token), token);
        }
        // Forcing offline wins even over a valid token; the static flag is reset so other tests
        // are not affected.
        AuthConfig.CLIENT_FORCE_OFFLINE.set(true);
        assertEquals(AuthProtocol.Status.NO_SESSION, answer(sessions.issueToken(profile)));
        AuthConfig.CLIENT_FORCE_OFFLINE.set(false);
    }

    @Test
    void undecodableQueryIsStillAnswered() throws Exception {
        String token = sessions.issueToken(profile);
        // An empty buffer and a buffer starting with 9 are both still answered, with NO_SESSION,
        // and not left without a reply.
        assertEquals(AuthProtocol.Status.NO_SESSION, answer(token, new FriendlyByteBuf(Unpooled.buffer())));
        assertEquals(AuthProtocol.Status.NO_SESSION, answer(token, new FriendlyByteBuf(Unpooled.buffer()).m_130130_(9)));
    }
}
