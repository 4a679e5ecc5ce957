// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission level, and
// where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permission = permission;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored here; in Minecraft it also relays the message to operators, and
        // a silent source sends nothing.
        output.accept(message.get());
    }

    public void m_81352_(Component message) {
        output.accept(message);
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }
}
