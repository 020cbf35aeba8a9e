// Stand-in for Mojang's brigadier class com.mojang.brigadier.builder.LiteralArgumentBuilder (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by one exact word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    protected CommandNode<S> node() { return new CommandNode<>(literal, null, command, null); }
}
