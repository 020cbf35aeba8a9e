// Stand-in for Minecraft's client class net.minecraft.client.gui.Font (the game is not served by any registry): a fixed 6 px glyph (7 px bold), lines of 9 px.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Font {
    public final int lineHeight = 9;

    /** Width of a legacy-formatted string: § pairs take no room, §l makes the following glyphs 1 px wider. */
    public int width(String s) {
        return width(s, false);
    }

    public int width(Component c) {
        return width(c, false);
    }

    private int width(Component c, boolean parentBold) {
        if (!(c instanceof MutableComponent m)) return width(c.getString(), parentBold);
        boolean bold = m.getStyle().bold() != null ? m.getStyle().bold() : parentBold;
        int w = width(m.text, bold);
        for (Component part : m.siblings) w += width(part, bold);
        return w;
    }

    private static int width(String s, boolean bold) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '§' && i + 1 < s.length()) {
                ChatFormatting f = ChatFormatting.getByCode(s.charAt(++i));
                if (f == ChatFormatting.BOLD) bold = true;
                else if (f == ChatFormatting.RESET || f != null && f.color != null) bold = false;
                continue;
            }
            if (Character.isLowSurrogate(ch)) continue;
            w += bold ? 7 : 6;
        }
        return w;
    }
}
