/*
 * Builds a chat component from a translation key, the fallback text shown when that key is
 * missing, and format arguments.
 */
package com.miteza.ash_of_sin_auth.util;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * 带回退文本的可翻译消息：语言文件缺少该键时显示 {@code fallback}。
 */
public final class Msg {

    private Msg() {
    }

    public static MutableComponent of(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }
}
