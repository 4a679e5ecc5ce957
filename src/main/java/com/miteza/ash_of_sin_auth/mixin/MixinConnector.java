package com.miteza.ash_of_sin_auth.mixin;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.connect.IMixinConnector;

/**
 * 把 auth 模块的 Mixin 配置注册到运行时。
 */
public class MixinConnector implements IMixinConnector {

    /**
     * The configuration name must match the mixin resource bundled with the mod, or no auth mixins
     * are applied.
     */
    @Override
    public void connect() {
        // 注册 auth 的 mixin 配置
        Mixins.addConfiguration("auth.mixins.json");
    }
}
