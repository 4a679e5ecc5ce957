/*
 * Reads JSON files with Gson on the caller's thread and writes them through one lazily created
 * daemon thread. saveAsync turns the value into a string at once, under the class lock, and then
 * queues the file write. Writes therefore run in the order they were submitted. shutdown detaches
 * the executor under the same lock and waits for the queued writes. The next saveAsync after that
 * starts a fresh thread.
 */
package com.miteza.ash_of_sin_auth.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miteza.ash_of_sin_auth.main.AshOfSin;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * JSON 文件存储：同步读取；写入时当场序列化，再由唯一的后台线程按提交顺序落盘。
 */
public final class JsonStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 后台写线程；{@link #shutdown()} 后置空，下次写入时重新创建。 */
    private static ExecutorService writer;

    private JsonStore() {
    }

    /** 读取 {@code file}；文件缺失或无法解析时返回 {@code null}。 */
    public static <T> T load(Path file, Type type) {
        // A missing file returns null without logging; only read or parse failures are logged.
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (Exception failure) {
            AshOfSin.LOGGER.warn("[AshAuth] 读取 {} 失败，按空数据处理", file, failure);
            return null;
        }
    }

    /** 在调用方持锁时序列化 {@code value}，随后在后台写入 {@code file}。 */
    public static synchronized void saveAsync(Path file, Object value) {
        // Serializing here fixes the content at call time. Changes the caller makes to value
        // afterwards do not affect this queued write.
        String json = GSON.toJson(value);
        // Created on first use, and again after shutdown has set the field to null.
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AshAuth-Store");
                // As a daemon, the thread does not keep the JVM alive. Writes still queued at exit
                // are only guaranteed to land if shutdown is called first.
                t.setDaemon(true);
                return t;
            });
        }
        writer.execute(() -> {
            try {
                Path parent = file.getParent();
                // getParent is null for a bare file name, in which case there is no directory to
                // create.
                if (parent != null) Files.createDirectories(parent);
                // Replaces any existing content of the file with the full JSON string.
                Files.writeString(file, json, StandardCharsets.UTF_8);
            } catch (Exception failure) {
                AshOfSin.LOGGER.error("[AshAuth] 写入 {} 失败", file, failure);
            }
        });
    }

    /** 等待已排队的写入完成。 */
    public static void shutdown() {
        ExecutorService pending;
        // Swapped under the same lock saveAsync holds. A concurrent save therefore either lands in
        // the old queue before it closes or builds a new executor, never hitting a shut one.
        synchronized (JsonStore.class) {
            pending = writer;
            writer = null;
        }
        if (pending == null) return;
        pending.shutdown();
        try {
            // Waits at most 30 seconds; the result is ignored, so writes still pending after that
            // are not waited for.
            pending.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
