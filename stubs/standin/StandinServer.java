// Stand-in for the host that loads this mod: what Forge, Mixin, a vanilla 1.20.1 offline-mode server
// and its clients would do, and no more. Clients live in this JVM; one console command a line on stdin.
package standin;

import com.miteza.ash_of_sin_auth.event.ServerAuthEvents;
import com.miteza.ash_of_sin_auth.main.AshOfSin;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class StandinServer extends MinecraftServer {
    private final Path gameDir;
    private final boolean dedicated;
    private final GameProfile owner;
    private final PrintStream out;
    private final SessionService sessions;
    private final ServerLevel overworld = new ServerLevel(new ResourceKey<>("minecraft:overworld"));
    private final List<Method> subscribers = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<WovenLoginListener> logins = new ArrayList<>();
    private final Map<String, Connection> clients = new ConcurrentHashMap<>();
    private volatile boolean running;
    private int nextPort = 50000;

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(Path.of("run"), true, null, System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.console(line);
        server.stop();
    }

    /** A dedicated server, or an integrated one whose singleplayer owner is {@code ownerName}. */
    public StandinServer(Path gameDir, boolean dedicated, String ownerName, PrintStream out) {
        this(gameDir, dedicated, ownerName, out, new SessionService());
    }

    private StandinServer(Path gameDir, boolean dedicated, String ownerName, PrintStream out, SessionService sessions) {
        super(gameDir.resolve("world"), sessions);
        this.gameDir = gameDir;
        this.dedicated = dedicated;
        this.owner = ownerName == null ? null : sessions.premiumProfile(ownerName);
        this.out = out;
        this.sessions = sessions;
    }

    /** Loads the mod as Forge does, registers its commands and starts the server thread. */
    public void start() {
        FMLPaths.GAMEDIR.set(gameDir);
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        new AshOfSin(new FMLJavaModLoadingContext());
        for (Method method : ServerAuthEvents.class.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                subscribers.add(method);
            }
        }
        post(new RegisterCommandsEvent(dispatcher));
        running = true;
        serverThread = new Thread(this::run, "Server thread");
        serverThread.start();
    }

    /** Posts ServerStoppingEvent on the server thread, closes the connections and waits for the end. */
    public void stop() throws InterruptedException {
        running = false;
        serverThread.join();
    }

    private void run() {
        post(new ServerStartedEvent(this));
        print("console", "Done: offline-mode " + (dedicated ? "dedicated" : "integrated") + " server started");
        long next = System.nanoTime();
        while (running) {
            try {
                runAllTasks();
                tickCount++;
                for (WovenLoginListener login : List.copyOf(logins)) if (!login.finished()) login.tick();
                logins.removeIf(WovenLoginListener::finished);
                post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
            } catch (RuntimeException failure) {
                AshOfSin.LOGGER.error("Exception ticking the server", failure);
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        print("console", "Stopping server");
        post(new ServerStoppingEvent(this));
        runAllTasks();
        // Nothing is saved on stop; players are only disconnected.
        for (ServerPlayer player : m_6846_().players()) player.f_8906_.m_9942_(Component.m_237113_("Server closed"));
    }

    @Override
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        // Only the overworld exists here; any other dimension key gives null.
        return overworld.m_46472_() == dimension ? overworld : null;
    }

    @Override
    public boolean m_6982_() {
        return dedicated;
    }

    @Override
    public boolean m_7779_(GameProfile profile) {
        return owner != null && owner.getName().equalsIgnoreCase(profile.getName());
    }

    GameProfile singleplayerProfile() {
        return owner;
    }

    /** Runs one console line on the server thread and waits for it; {@code wait <seconds>} pauses here. */
    public void console(String line) throws InterruptedException {
        String[] words = line.trim().split(" +");
        if (words[0].equals("wait") && words.length > 1) {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else if (!words[0].isEmpty()) {
            onServerThread(() -> handle(line.trim(), words));
        }
    }

    /** Connects a client; {@code kind} is premium, offline (the mod, no session), vanilla or silent. */
    public void connect(String name, String kind, String ip, boolean memory) throws InterruptedException {
        onServerThread(() -> {
            boolean modded = kind.equals("premium") || kind.equals("offline");
            if (!modded && !kind.equals("vanilla") && !kind.equals("silent")) {
                print("console", "unknown client kind: " + kind);
                return;
            }
            SocketAddress address = memory ? new SocketAddress() {
                @Override
                public String toString() {
                    return "local:" + name;
                }
            } : new InetSocketAddress(ip, nextPort++);
            Connection server = new Connection(address, memory);
            Connection client = new Connection(address, memory);
            Connection.pair(server, client);
            GameProfile profile = kind.equals("premium") ? sessions.premiumProfile(name)
                    : new GameProfile(UUIDUtil.m_235879_(name), name);
            Minecraft minecraft = modded ? new Minecraft(new User(profile,
                    kind.equals("premium") ? sessions.issueToken(profile) : "0"), sessions) : null;
            WovenClientListener woven = modded ? new WovenClientListener(client) : null;
            client.setReceiver(packet -> clientReceives(name, kind, client, woven, minecraft, packet));
            client.setOnDisconnect(reason -> print(name, "disconnected: " + reason.getString()));
            WovenLoginListener login = new WovenLoginListener(this, server);
            server.setReceiver(packet -> execute(() -> {
                if (packet instanceof ServerboundCustomQueryPacket answer && !login.finished()) {
                    login.handleCustomQueryPacket(answer);
                }
            }));
            server.setOnDisconnect(reason -> print("console", name + " lost connection: " + reason.getString()));
            clients.put(name, client);
            logins.add(login);
            login.handleHello(new ServerboundHelloPacket(name));
        });
    }

    private void clientReceives(String name, String kind, Connection client, WovenClientListener woven,
                                Minecraft minecraft, Packet<?> packet) {
        if (packet instanceof ClientboundCustomQueryPacket query) {
            if (woven != null) {
                synchronized (Minecraft.class) {
                    Minecraft.setInstance(minecraft);
                    woven.handleCustomQuery(query);
                }
            } else if (kind.equals("vanilla")) {
                client.m_129512_(new ServerboundCustomQueryPacket(query.m_134755_(), null));
            }
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            print(name, "title: " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            print(name, "subtitle: " + subtitle.text().getString());
        } else if (packet instanceof ClientboundSystemChatPacket chat) {
            print(name, chat.content().getString());
        } else if (packet instanceof ClientboundPlayerPositionPacket position) {
            print(name, "position: " + position.x() + " " + position.y() + " " + position.z());
        }
    }

    /** Places a player whose login was accepted, as PlayerList.placeNewPlayer does. */
    void placeNewPlayer(Connection connection, GameProfile profile) {
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        // Every player starts at 0.5, 64, 0.5 with no saved data loaded, not at the world spawn or
        // a stored position.
        player.setPos(0.5D, 64.0D, 0.5D);
        player.f_8906_ = new ServerGamePacketListenerImpl(connection);
        connection.setOnDisconnect(reason -> {
            m_6846_().players().remove(player);
            player.setDisconnected();
            post(new PlayerEvent.PlayerLoggedOutEvent(player));
            print("console", profile.getName() + " left the game: " + reason.getString());
        });
        m_6846_().players().add(player);
        print("console", profile.getName() + "[" + connection.m_129523_() + "] logged in with UUID " + profile.getId());
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void handle(String line, String[] words) {
        if (line.startsWith("/")) {
            command(new CommandSourceStack(this, null, 4, message -> print("console", message.getString())), line.substring(1));
            return;
        }
        if (words[0].equals("connect") && words.length > 1) {
            try {
                connect(words[1], words.length > 2 ? words[2] : "offline", words.length > 3 ? words[3] : "127.0.0.1", false);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        String name = words[0];
        if (words.length > 1 && words[1].equals("quit") && clients.containsKey(name)) {
            clients.remove(name).m_129507_(Component.m_237113_("Quitting"));
            return;
        }
        ServerPlayer player = m_6846_().m_11255_(name);
        if (player == null || words.length < 2) {
            print("console", "no player online with that name, or no action: " + line);
        } else if (words[1].startsWith("/")) {
            // Player commands always run at permission level 0, whatever the player's op status.
            command(new CommandSourceStack(this, player, 0, player::m_213846_), line.substring(line.indexOf('/') + 1));
        } else if (words[1].equals("say")) {
            String text = line.substring(line.indexOf("say") + 3).trim();
            if (!post(new ServerChatEvent(player, text)).isCanceled()) {
                Component message = Component.m_237113_("<" + player.m_7755_().getString() + "> " + text);
                print("console", message.getString());
                m_6846_().players().forEach(target -> target.m_213846_(message));
            }
        } else if (words[1].equals("move") && words.length == 5) {
            player.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        } else if (words[1].equals("do") && words.length == 3) {
            Event event = switch (words[2]) {
                case "break" -> new BlockEvent.BreakEvent(player);
                case "place" -> new BlockEvent.EntityPlaceEvent(player);
                case "interact" -> new PlayerInteractEvent(player);
                case "toss" -> new ItemTossEvent(player);
                case "pickup" -> new EntityItemPickupEvent(player);
                case "attack" -> new AttackEntityEvent(player);
                case "arrow" -> new ArrowLooseEvent(player);
                case "container" -> new PlayerContainerEvent.Open(player);
                case "mount" -> new EntityMountEvent(player, true);
                case "hurt" -> new LivingHurtEvent(player);
                default -> null;
            };
            if (event == null) {
                print("console", "unknown action: " + words[2]);
            } else {
                print("console", name + " " + words[2] + ": " + (post(event).isCanceled() ? "cancelled" : "allowed"));
            }
        } else {
            print("console", "unknown action: " + line);
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException failure) {
            source.m_81352_(Component.m_237113_(failure.getMessage()));
        }
    }

    /** Calls the subscribers whose parameter type matches {@code event}. */
    private <E extends Event> E post(E event) {
        // Unlike Forge's bus, every matching handler runs even after one cancels the event, in the
        // order getMethods returns them with no priorities, and a handler's exception is logged
        // rather than rethrown.
        for (Method subscriber : subscribers) {
            if (!subscriber.getParameterTypes()[0].isInstance(event)) continue;
            try {
                subscriber.invoke(null, event);
            } catch (InvocationTargetException failure) {
                AshOfSin.LOGGER.error("Exception in event handler {}", subscriber.getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return event;
    }

    private void onServerThread(Runnable task) throws InterruptedException {
        if (m_18695_()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                print("console", "error: " + failure);
            } finally {
                done.complete(null);
            }
        });
        while (running && !done.isDone()) Thread.sleep(5);
    }

    private void print(String who, String text) {
        synchronized (out) {
            out.println("[" + who + "] " + text);
        }
    }
}
