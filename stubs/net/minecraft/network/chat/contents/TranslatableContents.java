// Stand-in for Minecraft's TranslatableContents: the text comes from assets/<namespace>/lang/en_us.json
// on the classpath (Forge loads mod language files on servers too), else the fallback, else the key.
package net.minecraft.network.chat.contents;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.IllegalFormatException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public String render() {
        String text = language(key.substring(0, Math.max(0, key.indexOf('.')))).get(key);
        if (text == null) text = fallback != null ? fallback : key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            // Minecraft parses only %s, %n$s and %% itself, without String.format, so other
            // specifiers such as %d behave differently in this stub.
            return String.format(text, shown);
        } catch (IllegalFormatException badFormat) {
            return text;
        }
    }

    private static Map<String, String> language(String namespace) {
        return LANGUAGES.computeIfAbsent(namespace, ns -> {
            try (InputStream in = TranslatableContents.class.getClassLoader()
                    .getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in == null) return Map.of();
                return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
            } catch (Exception unreadable) {
                return Map.of();
            }
        });
    }
}
