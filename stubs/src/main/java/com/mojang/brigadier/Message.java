// Stand-in for Mojang's brigadier interface com.mojang.brigadier.Message (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier;

/** A text that can be shown to the player, such as a suggestion's tooltip. */
public interface Message {
    String getString();
}
