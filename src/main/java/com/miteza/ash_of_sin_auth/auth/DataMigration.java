/*
 * Copies three per-player files from the UUID that UUIDUtil.m_235879_ derives from a name to a
 * supplied UUID. Each file is copied within the directory that m_129843_ returns for the matching
 * LevelResource. Every failure is caught and logged, so the caller continues regardless of the
 * outcome.
 */
package com.miteza.ash_of_sin_auth.auth;

import com.miteza.ash_of_sin_auth.main.AshOfSin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 玩家离线 NBT / 统计 / 进度复制到正版 UUID。
 *
 * 存储在离线 UUID 下的玩家原版数据复制到正版 UUID。原始文件保留，已存在的目标文件不会被覆盖，因此可安全重试。
 */
public final class DataMigration {

    /** 将 {@code name} 的离线数据复制到 {@code premiumUuid}。绝不抛错。 */
    public void migrateOfflineData(MinecraftServer server, String name, UUID premiumUuid) {
        try {
            UUID offlineUuid = UUIDUtil.m_235879_(name);
            // Equal UUIDs would make the source and target the same file, so nothing is copied.
            if (offlineUuid.equals(premiumUuid)) return; // 相同 UUID → 无需迁移

            Path playerData = server.m_129843_(LevelResource.f_78176_);
            Path stats = server.m_129843_(LevelResource.f_78175_);
            Path advancements = server.m_129843_(LevelResource.f_78174_);

            int copied = 0;
            // Each call adds 0 or 1, so copied ends between 0 and 3; for example, a player with
            // data and stats files but no advancements file gives 2.
            copied += copyIfAbsent(playerData, offlineUuid + ".dat", premiumUuid + ".dat");
            copied += copyIfAbsent(stats, offlineUuid + ".json", premiumUuid + ".json");
            copied += copyIfAbsent(advancements, offlineUuid + ".json", premiumUuid + ".json");

            if (copied > 0) {
                AshOfSin.LOGGER.info("[AshAuth] 已把 {} 的离线存档迁移到正版 UUID {}（共 {} 个文件，源文件保留）",
                        name, premiumUuid, copied);
            }
        } catch (Throwable error) {
            // Throwable is caught, so even errors from file access never propagate to the caller.
            AshOfSin.LOGGER.error("[AshAuth] 迁移 {} 的离线存档失败（不影响本次登录）", name, error);
        }
    }

    /** 若源文件存在且目标文件不存在则复制。目标文件存在时从不覆盖。 */
    private static int copyIfAbsent(Path directory, String sourceName, String targetName) throws IOException {
        Path source = directory.resolve(sourceName);
        Path target = directory.resolve(targetName);
        // A missing source and an existing target both return 0, which is why a repeated migration
        // copies nothing new.
        if (!Files.isRegularFile(source) || Files.exists(target)) return 0;
        // COPY_ATTRIBUTES carries file attributes such as the modification time over to the new
        // file.
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        return 1;
    }
}
