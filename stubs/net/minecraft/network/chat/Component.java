// Stand-in for Minecraft's chat Component: literal and translatable text, rendered by getString().
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(() -> text);
    }

    static MutableComponent m_237115_(String key) {
        return m_237110_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }
}
