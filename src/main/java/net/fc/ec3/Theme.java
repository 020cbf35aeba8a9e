package net.fc.ec3;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

/**
 * Text and panel helpers shared by every screen and HUD card. Text may carry
 * Minecraft's {@code §} codes and the {@code §#RRGGBB} codes that
 * {@code BetTheme.code} writes; colour codes keep the alpha of the colour passed in.
 */
public final class Theme {
    private Theme() {
    }

    /** The font the text helpers draw with; null is the default font. Callers set it before drawing. */
    public static Identifier activeFont;

    /** Text with a shadow. */
    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int argb) {
        text(g, font, s, x, y, argb, true);
    }

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int argb, boolean shadow) {
        run(g, font, s, x, y, argb, shadow);
    }

    public static void textRight(GuiGraphicsExtractor g, Font font, String s, int rightX, int y, int argb) {
        text(g, font, s, rightX - width(font, s), y, argb);
    }

    /** The drawn width: codes take no room, bold glyphs are as wide as the font draws them. */
    public static int width(Font font, String s) {
        return run(null, font, s, 0, 0, 0, false);
    }

    /** {@code s} unchanged when it fits in {@code maxW}, else cut at a glyph (never inside a code) and ended with "…". */
    public static String fit(Font font, String s, int maxW) {
        if (width(font, s) <= maxW) return s;
        String out = "\u2026";
        for (int i = 0; i < s.length(); ) {
            int n = code(s, i);
            i += n > 0 ? n : Character.charCount(s.codePointAt(i));
            String t = s.substring(0, i) + "\u2026";
            if (width(font, t) > maxW) break;
            out = t;
        }
        return out;
    }

    /** {@code s} without its {@code §} and {@code §#RRGGBB} codes. */
    public static String strip(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int n = code(s, i);
            if (n == 0) sb.append(s.charAt(i++));
            else i += n;
        }
        return sb.toString();
    }

    /** {@code argb} with its alpha replaced by {@code a} (0..1). */
    public static int alpha(int argb, float a) {
        return Math.round(255 * Math.max(0f, Math.min(1f, a))) << 24 | argb & 0xFFFFFF;
    }

    /** A 1 px border just inside the rectangle. */
    public static void outline(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int argb) {
        g.fill(x1, y1, x2, y1 + 1, argb);
        g.fill(x1, y2 - 1, x2, y2, argb);
        g.fill(x1, y1 + 1, x1 + 1, y2 - 1, argb);
        g.fill(x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /** The panel background behind headers and footers. */
    public static void surface(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        g.fill(x1, y1, x2, y2, 0xE6101014);
    }

    /** A 1 px horizontal rule. */
    public static void divider(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, 0x1AFFFFFF);
    }

    /** Length of the code starting at {@code i}: 8 for §#RRGGBB, 2 for §x, 1 for a trailing §, else 0. */
    private static int code(String s, int i) {
        if (s.charAt(i) != '\u00A7') return 0;
        if (i + 1 >= s.length()) return 1;
        if (s.charAt(i + 1) == '#' && i + 8 <= s.length()) {
            for (int j = i + 2; j < i + 8; j++) if (Character.digit(s.charAt(j), 16) < 0) return 2;
            return 8;
        }
        return 2;
    }

    /**
     * Walks {@code s} segment by segment, drawing each when {@code g} is not null, and returns the
     * width covered. A colour code clears bold, italic and underline, as in vanilla; §r also
     * restores {@code argb}.
     */
    private static int run(GuiGraphicsExtractor g, Font font, String s, int x, int y, int argb, boolean shadow) {
        int a = argb & 0xFF000000, color = argb, x0 = x, from = 0;
        Style base = activeFont == null ? Style.EMPTY : Style.EMPTY.withFont(new FontDescription.Resource(activeFont)), st = base;
        for (int i = 0; i <= s.length(); ) {
            int n = i < s.length() ? code(s, i) : 1;
            if (n == 0) { i++; continue; }
            if (i > from) {
                Component seg = Component.literal(s.substring(from, i)).withStyle(st);
                if (g != null) g.text(font, seg, x, y, color, shadow);
                x += font.width(seg);
            }
            if (n == 8) {
                color = a | Integer.parseInt(s.substring(i + 2, i + 8), 16);
                st = base;
            } else if (n == 2) {
                ChatFormatting f = ChatFormatting.getByCode(s.charAt(i + 1));
                TextColor tc = f == null ? null : TextColor.fromLegacyFormat(f);
                if (tc != null) {
                    color = a | tc.getValue();
                    st = base;
                } else if (f == ChatFormatting.BOLD) st = st.withBold(true);
                else if (f == ChatFormatting.ITALIC) st = st.withItalic(true);
                else if (f == ChatFormatting.UNDERLINE) st = st.withUnderlined(true);
                else if (f == ChatFormatting.RESET) {
                    color = argb;
                    st = base;
                }
            }
            i += n;
            from = i;
        }
        return x - x0;
    }
}
