// Stand-in for Mojang's brigadier class com.mojang.brigadier.tree.CommandNode (the game's command library is not served by any registry): only what this mod and the dispatcher use.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** One node of the command tree: a literal word (no type) or a typed argument, with its children by name. */
public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }

    /** Null for a literal word. */
    public ArgumentType<?> getType() { return type; }

    public Command<S> getCommand() { return command; }

    public SuggestionProvider<S> getCustomSuggestions() { return suggestions; }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> child) { children.put(child.name, child); }
}
