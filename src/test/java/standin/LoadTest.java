/*
 * Starts a Harness in a JUnit temp directory and checks what a dedicated start leaves behind: the
 * common TOML with its default premium timeout and data directory, the identity-overrides file, no
 * client TOML, and a server-mode load line on standard error. A second test reads auth.mixins.json
 * and the refmap it names from the test classpath. It then checks that every @Inject method name
 * and first @At target of both mixin classes has a refmap entry.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_auth.mixin.client.ClientHandshakeMixin;
import com.miteza.ash_of_sin_auth.mixin.server.ServerLoginMixin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.Inject;

class LoadTest {

    @Test
    void dedicatedStartWritesTheCommonConfigAndTheDataDirectory(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error goes to the buffer only while Harness starts, which is when the load line
        // is printed. It is put back at once so later output still reaches the console, and the
        // captured text is checked below.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        Harness harness = new Harness(dir, "");
        System.setErr(err);
        String toml = Files.readString(dir.resolve("config/ash_of_sin/auth-common.toml"));
        assertTrue(toml.contains("premiumTimeoutMs = 15000"), toml);
        assertTrue(toml.contains("directory = \"config/ash_of_sin/auth\""), toml);
        // Only the common file is expected here; LocalOwnerTest shows a Harness setup that does
        // write the client TOML.
        assertFalse(Files.exists(dir.resolve("config/ash_of_sin/auth-client.toml")));
        assertTrue(Files.isRegularFile(dir.resolve("config/ash_of_sin/auth/identity-overrides.json")));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[AshAuth] Ash Of Sin: Auth 以服务端模式加载"));
        harness.server.stop();
    }

    @Test
    void mixinConfigNamesBothMixinsAndTheRefmapMapsEveryTarget() throws Exception {
        JsonObject config = read("auth.mixins.json");
        assertEquals("server.ServerLoginMixin", config.getAsJsonArray("mixins").get(0).getAsString());
        assertEquals("client.ClientHandshakeMixin", config.getAsJsonArray("client").get(0).getAsString());
        assertEquals(ServerLoginMixin.class.getName(), config.get("package").getAsString() + ".server.ServerLoginMixin");
        JsonObject mappings = read(config.get("refmap").getAsString()).getAsJsonObject("mappings");
        for (Class<?> mixin : new Class<?>[] {ServerLoginMixin.class, ClientHandshakeMixin.class}) {
            // Refmap keys use internal names, so a.b.C is looked up as a/b/C.
            JsonObject names = mappings.getAsJsonObject(mixin.getName().replace('.', '/'));
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null) continue;
                for (String target : inject.method()) assertTrue(names.has(target), target);
                String field = inject.at()[0].target();
                // Only the first @At is checked; an empty target, which @At has when none is
                // given, needs no entry.
                assertTrue(field.isEmpty() || names.has(field), field);
            }
        }
    }

    private static JsonObject read(String resource) throws Exception {
        // A resource missing from the classpath gives a null stream and ends in a
        // NullPointerException.
        try (InputStream in = LoadTest.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
