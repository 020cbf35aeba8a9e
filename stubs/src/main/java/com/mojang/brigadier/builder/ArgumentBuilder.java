// Stand-in for Mojang's brigadier class com.mojang.brigadier.builder.ArgumentBuilder (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

/** Builds one node and its children; self-typed so chained calls keep the concrete builder. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    /** This builder's node, without children. */
    protected abstract CommandNode<S> node();

    public CommandNode<S> build() {
        CommandNode<S> n = node();
        for (ArgumentBuilder<S, ?> c : children) n.addChild(c.build());
        return n;
    }
}
