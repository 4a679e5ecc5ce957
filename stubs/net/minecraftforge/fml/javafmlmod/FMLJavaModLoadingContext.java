// Stand-in for Forge's FMLJavaModLoadingContext (47.3.10+): registering a config loads it from
// config/<fileName> under the game directory.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class FMLJavaModLoadingContext {
    /**
     * Ignores type and loads at once; Forge loads SERVER configs later, per world.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        spec.load(FMLPaths.GAMEDIR.get().resolve("config").resolve(fileName));
    }
}
