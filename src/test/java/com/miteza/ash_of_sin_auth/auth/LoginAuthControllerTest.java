/*
 * Drives LoginAuthController's hooks through a login handshake. The server is a MinecraftServer
 * subclass whose execute runs tasks inline, and sessions come from the shared SessionService.
 * login pairs two Connections so that packets sent to the client collect in sent. It then starts
 * the controller and records the query's transaction id and nonce. accept and answerPremium call
 * the hooks with cancellable CallbackInfo objects and report whether the controller cancelled. The
 * tests cover an answer with a foreign transaction id, a result that arrives after the premium
 * timeout, and a premium UUID that clashes with an existing binding.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.util.JsonStore;
import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.SessionService;

class LoginAuthControllerTest {
    @TempDir
    static Path dir;
    /**
     * One SessionService and one server, built once, serve every test.
     */
    static final SessionService SESSIONS = new SessionService();
    static MinecraftServer server;

    /**
     * These lists are filled from whatever thread the controller uses, while the test thread polls
     * them, so they must tolerate concurrent access.
     */
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    private final List<Component> kicks = new CopyOnWriteArrayList<>();
    private GameProfile profile;
    private LoginAuthController controller;
    private int txId;
    private String nonce;

    @BeforeAll
    static void server() {
        FMLPaths.GAMEDIR.set(dir);
        server = new MinecraftServer(dir, SESSIONS) {
            @Override
            public void execute(Runnable task) {
                // Runs scheduled work at once on the calling thread, so server-side steps finish
                // before the call returns.
                task.run();
            }

            @Override
            public ServerLevel m_129880_(ResourceKey<Level> dimension) {
                return null;
            }

            @Override
            public boolean m_6982_() {
                return true;
            }

            @Override
            public boolean m_7779_(GameProfile profile) {
                return false;
            }
        };
    }

    @AfterAll
    static void flush() {
        JsonStore.shutdown();
    }

    /** A login whose query has gone out. */
    private void login(String name) {
        // Gives the server-side connection a loopback remote address for the controller to read.
        Connection connection = new Connection(new InetSocketAddress("127.0.0.1", 4000), false);
        Connection client = new Connection(null, false);
        Connection.pair(connection, client);
        // Every packet the controller sends to the client ends up in sent, in order.
        client.setReceiver(sent::add);
        // Starts with an offline-style profile that has no id; the tests check whether the
        // controller ever fills one in.
        profile = new GameProfile(null, name);
        controller = new LoginAuthController(new LoginAuthController.Access() {
            @Override public GameProfile profile() { return profile; }
            @Override public void profile(GameProfile p) { profile = p; }
            @Override public MinecraftServer server() { return server; }
            @Override public Connection connection() { return connection; }
            @Override public void disconnect(Component message) { kicks.add(message); }
        });
        controller.afterProfileInitialized();
        // Right after the query goes out, the accepted login must be held back.
        assertTrue(accept());
        // The query is the first packet sent; its transaction id and nonce are kept for the
        // answers below.
        ClientboundCustomQueryPacket query = (ClientboundCustomQueryPacket) sent.get(0);
        txId = query.m_134755_();
        nonce = AuthProtocol.decodeQuery(query.m_179812_());
    }

    /** True when the accepted login is held back. */
    private boolean accept() {
        // Marked cancellable so the controller can cancel it; accept reads that back.
        CallbackInfo ci = new CallbackInfo("handleAcceptedLogin", true);
        controller.onAcceptedLogin(ci);
        return ci.isCancelled();
    }

    private boolean answerPremium(int transactionId) {
        GameProfile premium = SESSIONS.premiumProfile(profile.getName());
        // Registers a join for the premium profile with this login's nonce, so a later session
        // check for this name can succeed.
        SESSIONS.joinServer(premium, SESSIONS.issueToken(premium), nonce);
        CallbackInfo ci = new CallbackInfo("handleCustomQueryPacket", true);
        controller.onAnswer(new ServerboundCustomQueryPacket(transactionId,
                AuthProtocol.encodeAnswer(AuthProtocol.Status.SESSION_OK, "")), ci);
        return ci.isCancelled();
    }

    @Test
    void answerWithAnotherTransactionIdIsLeftAlone() {
        login("Alex");
        // An answer with another transaction id is not consumed, and the login stays held.
        assertFalse(answerPremium(txId + 1));
        assertTrue(accept());
    }

    @Test
    void resultAfterTheTimeoutChangesNothing() throws Exception {
        // Shortens the premium timeout to 1000 ms; the static config is restored at the end of the
        // test.
        AuthConfig.PREMIUM_TIMEOUT_MS.set(1000);
        login("Steve");
        // Ticks at most 300 times, about 10 ms apart, and stops as soon as the login is no longer
        // held.
        for (int i = 0; i < 300 && accept(); i++) {
            controller.onTick(new CallbackInfo("tick", false));
            Thread.sleep(10);
        }
        assertFalse(accept());
        // The late answer is still consumed, but it releases nothing, sets no profile id and binds
        // nothing.
        assertTrue(answerPremium(txId));
        assertFalse(accept());
        assertNull(profile.getId());
        assertFalse(AuthService.get().registry().isBound("Steve"));
        // Restores the timeout value used by the other tests in this JVM.
        AuthConfig.PREMIUM_TIMEOUT_MS.set(15_000);
    }

    @Test
    void premiumUuidOtherThanTheBoundOneIsRefused() throws Exception {
        // Binds Notch to a fixed UUID before the login, so the session's premium UUID will not
        // match it.
        AuthService.get().registry().bind("Notch", "11111111-1111-1111-1111-111111111111", "");
        login("Notch");
        assertTrue(answerPremium(txId));
        // The kick can come from another thread, so the test polls for up to about 5 seconds.
        for (int i = 0; i < 500 && kicks.isEmpty(); i++) Thread.sleep(10);
        assertEquals("该名字已被另一个正版账号绑定，无法登录。请联系管理员处理。", kicks.get(0).getString());
        // After the kick the login remains held and the profile keeps its null id.
        assertTrue(accept());
        assertNull(profile.getId());
    }
}
