// Stand-in for Mojang's brigadier class com.mojang.brigadier.exceptions.CommandSyntaxException (the game's command library is not served by any registry): only what this mod and the launcher use.
package com.mojang.brigadier.exceptions;

/** A typed line that doesn't fit the command tree, or an argument that doesn't read. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
