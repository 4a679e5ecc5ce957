// Stand-in for Minecraft's MinecraftServer: the task queue of its event loop, the tick counter, the
// player list, its levels, the world folder and the session service. standin.StandinServer runs it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Path worldDir;
    private final MinecraftSessionService sessionService;
    protected volatile Thread serverThread;
    protected int tickCount;

    protected MinecraftServer(Path worldDir, MinecraftSessionService sessionService) {
        this.worldDir = worldDir;
        this.sessionService = sessionService;
    }

    /** Queues {@code task} for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called on the server thread between ticks. */
    protected void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Online mode: off, this is an offline-mode server. */
    public boolean m_129797_() {
        return false;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public boolean m_129798_() {
        return false;
    }

    public MinecraftSessionService m_129925_() {
        return sessionService;
    }

    public int m_129921_() {
        return tickCount;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public abstract ServerLevel m_129880_(ResourceKey<Level> dimension);

    public abstract boolean m_6982_();

    public abstract boolean m_7779_(GameProfile profile);
}
