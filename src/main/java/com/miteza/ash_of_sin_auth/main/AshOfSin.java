/*
 * Forge mod entry point, built with the loading context. It registers the common config on every
 * side and the client config only on the client. On a dedicated server it also logs a load
 * message. shutdownStore hands off to JsonStore.shutdown().
 */
package com.miteza.ash_of_sin_auth.main;

import com.mojang.logging.LogUtils;
import com.miteza.ash_of_sin_auth.config.AuthConfig;
import com.miteza.ash_of_sin_auth.util.JsonStore;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(AshOfSin.MODID)
public final class AshOfSin {

    public static final String MODID = "ash_of_sin_auth";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AshOfSin(FMLJavaModLoadingContext context) {
        // The path is relative to the config directory, so both files share the ash_of_sin
        // subfolder.
        context.registerConfig(ModConfig.Type.COMMON, AuthConfig.COMMON_SPEC, "ash_of_sin/auth-common.toml");
        // DistExecutor takes a supplier of a Runnable, hence the double lambda; on a dedicated
        // server the client spec is never registered.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                context.registerConfig(ModConfig.Type.CLIENT, AuthConfig.CLIENT_SPEC, "ash_of_sin/auth-client.toml"));

        if (FMLEnvironment.dist.isDedicatedServer()) {
            LOGGER.info("[AshAuth] Ash Of Sin: Auth 以服务端模式加载（离线密码认证 + 正版会话校验）。");
        }
    }

    /** 关闭 JSON 存储。 */
    public static void shutdownStore() {
        JsonStore.shutdown();
    }
}
