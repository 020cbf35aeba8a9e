// Stand-in for Mojang's brigadier interface com.mojang.brigadier.arguments.ArgumentType (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads an argument's value from its text: one word, or the rest of the line when greedy. */
public interface ArgumentType<T> {
    T parse(String text) throws CommandSyntaxException;

    default boolean greedy() { return false; }
}
