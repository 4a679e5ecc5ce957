// Stand-in for brigadier's CommandNode: a literal (no type) or an argument node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public void addChild(CommandNode<S> node) {
        // Adds a same-named node as a second child; brigadier's addChild merges it, overwriting
        // the command and combining children.
        children.add(node);
    }

    public String name() {
        return name;
    }

    public ArgumentType<?> type() {
        return type;
    }

    public Predicate<S> requirement() {
        return requirement;
    }

    public Command<S> command() {
        return command;
    }

    public List<CommandNode<S>> children() {
        return children;
    }
}
