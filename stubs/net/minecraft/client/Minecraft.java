// Stand-in for Minecraft's client: the instance holds the user whose session answers a login query.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public class Minecraft {
    private static volatile Minecraft instance;

    private final User user;
    private final MinecraftSessionService sessionService;

    public Minecraft(User user, MinecraftSessionService sessionService) {
        this.user = user;
        this.sessionService = sessionService;
    }

    /** Makes {@code minecraft} the running client (the stand-in server runs several in one JVM). */
    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public User m_91094_() {
        return user;
    }

    public MinecraftSessionService m_91108_() {
        return sessionService;
    }
}
