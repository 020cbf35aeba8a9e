// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (the game is not served by any registry): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public int getValue() {
        return value;
    }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.color == null ? null : new TextColor(f.color);
    }
}
