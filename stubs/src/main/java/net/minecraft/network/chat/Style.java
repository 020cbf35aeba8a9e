// Stand-in for Minecraft's net.minecraft.network.chat.Style (the game is not served by any registry): colour, bold/italic/underline flags (null = inherit) and font.
package net.minecraft.network.chat;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(new TextColor(rgb & 0xFFFFFF), bold, italic, underlined, font);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined, font);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b, underlined, font);
    }

    public Style withUnderlined(Boolean b) {
        return new Style(color, bold, italic, b, font);
    }

    public Style withFont(FontDescription f) {
        return new Style(color, bold, italic, underlined, f);
    }
}
