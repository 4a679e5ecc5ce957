// Stand-in for brigadier's CommandDispatcher: parses space-separated input through literal and
// argument nodes, hiding the nodes whose requirement the source fails, and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String token : input.trim().split(" +")) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.children()) {
                if (!child.requirement().test(source)) continue;
                if (child.type() == null && child.name().equals(token)) {
                    next = child;
                    break;
                }
                // Takes the first argument child that passes the requirement and parses the token
                // with no fallback; brigadier tries each argument branch and keeps one that
                // parses.
                if (child.type() != null && next == null) next = child;
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            if (next.type() != null) arguments.put(next.name(), next.type().parse(token));
            node = next;
        }
        if (node.command() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command().run(new CommandContext<>(source, arguments));
    }
}
