// Stand-in for Mojang's brigadier class com.mojang.brigadier.arguments.StringArgumentType (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single unquoted word, or everything to the end of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word keeps to letters, digits and {@code _ - . +}; the greedy form takes any text. */
    @Override
    public String parse(String text) throws CommandSyntaxException {
        if (!greedy && !text.matches("[0-9A-Za-z_.+-]+")) throw new CommandSyntaxException("Invalid word '" + text + "'");
        return text;
    }

    @Override
    public boolean greedy() { return greedy; }
}
