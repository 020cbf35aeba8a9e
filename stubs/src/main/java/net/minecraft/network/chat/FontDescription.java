// Stand-in for Minecraft's net.minecraft.network.chat.FontDescription (the game is not served by any registry): which font a style draws with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
