/*
 * Checks the chat marker: the marker key and /bet marker test print a divider line while markers
 * are on, and /bet marker text, color, fade and reset change how BetMarker.line builds it.
 * BetMarker.line returns a component whose siblings carry one styled segment each, so colour and
 * bold are checked per sibling.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** The chat marker key and {@code /bet marker …}. */
class BetMarkerTest {

    @Test
    void markerKeyPutsTheLineInOwnChatWhenOn() {
        Game.start();
        List<Component> chat = Minecraft.getInstance().gui.hud.getChat().messages;
        Game.type("press marker");
        // The default line is a divider around BET and an HH:MM:SS time.
        assertTrue(Game.lastChat().matches("─────── BET \\d\\d:\\d\\d:\\d\\d ───────"), Game.lastChat());
        Game.type("/bet marker off");
        int n = chat.size();
        Game.type("press marker");
        assertEquals(n, chat.size(), "no marker while off");
        Game.type("/bet marker on", "/bet marker test");
        // The two new lines are the reply to /bet marker on and the marker itself; test adds no
        // reply of its own.
        assertEquals(n + 2, chat.size(), "test sends a marker and no reply");
        assertEquals("─────── BET", Game.lastChat().substring(0, 11));
    }

    @Test
    void markerSettingsShapeTheLine() {
        Game.start();
        Config c = EC3Client.CONFIG;
        // The text uses &l for bold, &#00FF00 for a hex colour, &r to reset and {n} for a number;
        // "color zz" is unreadable, prints the usage and leaves 000000 in place, and the lowercase
        // fade is stored in upper case.
        Game.type("/bet marker text &lA&#00FF00B&rC{n}", "/bet marker color #000000", "/bet marker fade ff0000", "/bet marker color zz");
        assertTrue(Game.lastChat().startsWith("/bet marker on|off"), Game.lastChat());
        assertEquals("000000", c.betMarkerColor);
        assertEquals("FF0000", c.betMarkerFade);
        List<Component> parts = ((MutableComponent) BetMarker.line(c, 7)).siblings;
        // {n} is filled with the number handed to line, so A, B, C and 7 make "ABC7".
        assertEquals("ABC7", BetMarker.line(c, 7).getString());
        assertStyle(parts.get(0), 0x000000, true);
        assertStyle(parts.get(1), 0x00FF00, true);
        // After &r bold is off, and the segments match a fade from 000000 at the first to FF0000
        // at the last: segment 2 of 0..3 gets two thirds of FF, which is AA, while B keeps its own
        // &# colour.
        assertStyle(parts.get(2), 0xAA0000, false);
        assertStyle(parts.get(3), 0xFF0000, false);
        Game.type("/bet marker reset");
        // Reset brings back the default text, colour FFB84A, an empty fade and bold off.
        assertEquals(BetMarker.DEF_TEXT, c.betMarkerText);
        assertEquals("FFB84A", c.betMarkerColor);
        assertEquals("", c.betMarkerFade);
        assertFalse(c.betMarkerBold);
    }

    /**
     * Compares one segment's colour and bold, using the segment's text as the failure message.
     */
    private static void assertStyle(Component part, int rgb, boolean bold) {
        Style s = part.getStyle();
        assertEquals(rgb, s.getColor().getValue(), part.getString());
        assertEquals(bold, s.bold(), part.getString());
    }
}
