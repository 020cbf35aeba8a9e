/*
 * Builds and sends a client-only chat line when a key binding is pressed, and handles the "/bet
 * marker" command that edits its settings in the shared Config. tick drains the key's queued
 * clicks and calls send for each one, and send bumps a session counter and hands line's component
 * to the chat. line replaces the {time} and {n} placeholders, then styles each visible character
 * with a gradient or an inline colour. The command edits Config fields and saves them, and the
 * next send uses them through line.
 */
package net.fc.ec3.betting;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * A marker line put into your own chat on a key press, with the time, an
 * optional gradient and inline formatting codes.
 */
public final class BetMarker {

    /**
     * While this is null, tick does nothing and keyName returns "?".
     */
    public static KeyMapping key;
    /**
     * Starts at 0 on each class load and is never saved; send increments it before use, so the
     * first marker's {n} is 1.
     */
    private static int count = 0;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static final String DEF_TEXT = "─────── BET {time} ───────";
    public static final int DEF_COLOR = -18358;
    public static final int DEF_FADE = -41081;

    private BetMarker() {}

    public static void tick(Minecraft mc) {
        if (key == null) return;
        // Loops until consumeClick returns false, so several presses queued within one tick each
        // send their own line.
        while (key.consumeClick()) {
            Config c = EC3Client.CONFIG;
            if (c != null && c.betMarkerOn) send(mc, c);
        }
    }

    /** Send one marker line to your own chat. */
    public static void send(Minecraft mc, Config c) {
        // Without a chat HUD nothing is sent, and the counter is not advanced.
        if (mc.gui == null || mc.gui.hud == null) return;
        count++;
        mc.gui.hud.getChat().addClientSystemMessage(line(c, count));
    }

    /** The key as it reads on your keyboard, for 'open your Controls' hints. */
    public static String keyName() {
        return key == null ? "?" : key.getTranslatedKeyMessage().getString();
    }

    /** Parse a hex colour (with or without '#'), falling back to def. */
    public static int color(String hex, int def) {
        try {
            String h = (hex == null ? "" : hex.strip()).replace("#", "");
            if (h.isEmpty()) return def;
            // The hex is parsed as a long so that eight digits do not overflow, and OR-ing in
            // 0xFF000000 forces full alpha. For example, "#ff8800" becomes 0xFFFF8800. Input that
            // is not hex, or longer than sixteen digits, throws and falls back to def.
            return (int) (Long.parseLong(h, 16) | 0xFF000000L);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Keeps only the low 24 bits, so the alpha is dropped and the result is always six uppercase
     * digits.
     */
    public static String hex(int argb) {
        return String.format(Locale.ROOT, "%06X", argb & 0xFFFFFF);
    }

    /** Build the coloured line: formatting codes, text gradient, bold. */
    public static Component line(Config c, int n) {
        String text = c.betMarkerText == null || c.betMarkerText.isBlank() ? DEF_TEXT : c.betMarkerText;
        text = text.replace("{time}", LocalTime.now().format(TIME))
                   .replace("{n}", String.valueOf(n));

        // Gradient endpoints over every visible character.
        int from = color(c.betMarkerColor, DEF_COLOR) & 0xFFFFFF;
        // A blank fade makes to equal from, so the whole line is one colour.
        boolean fade = c.betMarkerFade != null && !c.betMarkerFade.isBlank();
        int to = fade ? color(c.betMarkerFade, DEF_FADE) & 0xFFFFFF : from;
        // This first pass counts only the characters that will be drawn, skipping formatting
        // codes, so the gradient ends exactly on the last visible character.
        int total = 0;
        for (int i = 0; i < text.length();) {
            int skip = codeLen(text, i);
            if (skip > 0) { i += skip; }
            else { i += Character.charCount(Character.codePointAt(text, i)); total++; }
        }

        MutableComponent out = Component.empty();
        Integer inline = null;
        // Bold starts from the config setting and is restored to it by &r. Italic and underline
        // always start off.
        boolean bold = c.betMarkerBold, italic = false, under = false;
        int seen = 0;
        for (int i = 0; i < text.length();) {
            int skip = codeLen(text, i);
            if (skip == 8) {                          // &#RRGGBB inline colour
                // An inline colour overrides the gradient for every following character until &r
                // clears it.
                inline = Integer.parseInt(text.substring(i + 2, i + 8), 16);
            } else if (skip == 2) {                   // &c &l &r &n &o ...
                ChatFormatting f = ChatFormatting.getByCode(Character.toLowerCase(text.charAt(i + 1)));
                if (f == ChatFormatting.BOLD) bold = true;
                else if (f == ChatFormatting.ITALIC) italic = true;
                else if (f == ChatFormatting.UNDERLINE) under = true;
                else if (f == ChatFormatting.RESET) { inline = null; bold = c.betMarkerBold; under = italic = false; }
                else if (f != null && TextColor.fromLegacyFormat(f) != null)
                    inline = TextColor.fromLegacyFormat(f).getValue();
            }
            // Codes only change the style state and add no text to the output.
            if (skip > 0) { i += skip; continue; }
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            // For example, with total=5, seen runs 0..4, giving t = 0, 0.25, 0.5, 0.75 and 1. With
            // one visible character or none, t stays 0, which avoids dividing by zero.
            int rgb = inline != null ? inline
                    : lerp(from, to, total <= 1 ? 0f : seen / (float) (total - 1));
            out.append(Component.literal(new String(Character.toChars(cp))).withStyle(Style.EMPTY
                    .withColor(rgb).withBold(bold).withItalic(italic).withUnderlined(under)));
            seen++;
        }
        return out;
    }

    /** Width of a formatting code at this index, 0 when the character is plain text. */
    private static int codeLen(String s, int i) {
        // A lone '&' at the end of the text counts as plain text.
        if (s.charAt(i) != '&' || i + 1 >= s.length()) return 0;
        // "&#" counts as an inline colour only when six hex digits follow. Otherwise the '#' goes
        // through the ordinary single-code lookup.
        if (s.charAt(i + 1) == '#' && i + 8 <= s.length()
                && s.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) return 8;
        ChatFormatting f = ChatFormatting.getByCode(Character.toLowerCase(s.charAt(i + 1)));
        return f != null ? 2 : 0;
    }

    private static int lerp(int a, int b, float t) {
        // Each channel is interpolated on its own and rounded. For example, red from 0x00 to 0xFF
        // at t=0.5 gives round(127.5)=128.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** /bet marker ... */
    public static String command(Config c, String args) {
        String a = args == null ? "" : args.strip();
        // Only the verb is split off, so the text argument keeps its spacing and codes.
        int sp = a.indexOf(' ');
        // The verb is matched case-insensitively. An empty or blank argument gives the verb "".
        String verb = (sp < 0 ? a : a.substring(0, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : a.substring(sp + 1).strip();
        String usage = "§c/bet marker on|off · test · text <words> · color <#hex> · fade <#hex|off> · bold on|off · reset";
        switch (verb) {
            case "on" -> c.betMarkerOn = true;
            case "off" -> c.betMarkerOn = false;
            // Sends a line at once and returns an empty reply, without saving.
            case "test", "send" -> { send(Minecraft.getInstance(), c); return ""; }
            case "text" -> { if (rest.isEmpty()) return usage; c.betMarkerText = rest; }
            case "color", "colour" -> {
                // Every '#' is removed before the six-digit check, and the colour is stored
                // without '#' in uppercase.
                if (!rest.replace("#", "").matches("[0-9a-fA-F]{6}")) return usage;
                c.betMarkerColor = rest.replace("#", "").toUpperCase(Locale.ROOT);
            }
            case "fade" -> {
                // An empty string is stored so that line() sees a blank fade and draws a single
                // colour.
                if (rest.equalsIgnoreCase("off")) c.betMarkerFade = "";
                else if (rest.replace("#", "").matches("[0-9a-fA-F]{6}"))
                    c.betMarkerFade = rest.replace("#", "").toUpperCase(Locale.ROOT);
                else return usage;
            }
            case "bold" -> {
                if (!rest.equalsIgnoreCase("on") && !rest.equalsIgnoreCase("off")) return usage;
                c.betMarkerBold = rest.equalsIgnoreCase("on");
            }
            // The colour is stored through hex(), in the same six-digit form the color verb
            // produces.
            case "reset" -> { c.betMarkerText = DEF_TEXT; c.betMarkerColor = hex(DEF_COLOR);
                c.betMarkerFade = ""; c.betMarkerBold = false; }
            // With no verb, nothing changes, but the config is still saved and the status line is
            // returned.
            case "" -> { }
            default -> { return usage; }
        }
        c.save();
        return "§6Chat marker §8· " + (c.betMarkerOn ? "§aON" : "§7off")
                + " §8· §7key §f" + keyName()
                + " §8· §7change the key in Controls §8· §f/bet marker test";
    }
}
