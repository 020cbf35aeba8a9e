package net.fc.ec3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

/** The text rules every HUD card and screen rests on: codes take no room, fit trims, alpha swaps. */
class ThemeTest {

    private final Font font = new Font();

    @Test
    void widthAndStripSkipBothKindsOfCode() {
        String s = "§6Bet §#FF00AA5M§r!";
        assertEquals("Bet 5M!", Theme.strip(s));
        assertEquals(Theme.width(font, "Bet 5M!"), Theme.width(font, s));
        // A §# not followed by six hex digits is a two-character code, its tail stays text.
        assertEquals("ZZZZZZ", Theme.strip("§#ZZZZZZ"));
        // Bold glyphs are wider; a colour code ends the bold run.
        assertEquals(Theme.width(font, "§lW") + Theme.width(font, "B"), Theme.width(font, "§lW§#00FF00B"));
        assertTrue(Theme.width(font, "§lW") > Theme.width(font, "W"));
    }

    @Test
    void fitTrimsToTheWidthAndLeavesAFittingStringAlone() {
        String s = "§#FFD24APlayerWithALongName §f25.5M";
        int w = Theme.width(font, s);
        assertSame(s, Theme.fit(font, s, w));
        for (int max : new int[]{w - 1, w / 2, 20}) {
            String cut = Theme.fit(font, s, max);
            assertTrue(Theme.width(font, cut) <= max, cut + " fits in " + max);
            assertTrue(cut.endsWith("…") && s.startsWith(cut.substring(0, cut.length() - 1)), cut);
        }
        // The cut never leaves half a colour code behind.
        String cut = Theme.fit(font, "§#FFD24AABCDEFGH", 6);
        assertTrue(cut.equals("…") || cut.equals("§#FFD24A…"), cut);
    }

    @Test
    void alphaReplacesTheAlphaByteAndColouredTextKeepsIt() {
        assertEquals(0x80123456, Theme.alpha(0xFF123456, 128 / 255f));
        assertEquals(0x00123456, Theme.alpha(0x7F123456, 0f));
        assertEquals(0xFF123456, Theme.alpha(0x00123456, 2f));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(200, 50);
        Theme.text(g, font, "§#FF0000A§7B§rC", 0, 0, 0x80FFFFFF, false);
        List<Integer> colours = g.texts.stream().map(GuiGraphicsExtractor.Text::color).toList();
        assertEquals(List.of(0x80FF0000, 0x80AAAAAA, 0x80FFFFFF), colours);
    }
}
