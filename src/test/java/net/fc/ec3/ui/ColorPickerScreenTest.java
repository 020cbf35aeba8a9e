/*
 * Opens ColorPickerScreen from a swatch in the betting screen and from one in the stage editor. It
 * checks that square and opacity clicks, typed hex, Reset and the closing keys reach the setting.
 * clickOn renders the open screen and clicks at an offset from where a label is drawn, so the
 * clicks follow the layout rather than fixed points. frames lets slides and fades finish between
 * steps, and colours are compared as ARGB ints.
 */
package net.fc.ec3.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.BetTheme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Colour swatches open the picker over a sample; a pick goes to the setting, Reset restores it, Esc goes back. */
class ColorPickerScreenTest {

    @BeforeAll
    static void start() {
        Game.start();
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Frames until the open screen has settled (slides, fades and measuring passes done). */
    private static void frames() {
        // Each round renders a frame and then waits 120 ms; four rounds give each ease time to
        // settle.
        for (int i = 0; i < 4; i++) {
            Game.screen();
            Game.type("wait 120");
        }
    }

    /** Clicks {@code dx, dy} px from the last place the open screen draws {@code label}. */
    private static void clickOn(String label, int dx, int dy) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        screen().extractRenderState(g, 0, 0, 0f);
        // Keeps the last drawn text whose stripped string equals the label. If none matches, the
        // test fails with the label in the message.
        GuiGraphicsExtractor.Text t = g.texts.stream().filter(x -> Theme.strip(x.text()).equals(label))
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("not drawn: " + label));
        Game.type("click " + (Math.round(t.x()) + dx) + " " + (Math.round(t.y()) + dy));
    }

    @Test
    void swatchInTheBettingScreenPicksResetsAndReturns() {
        Game.type("/bet");
        frames();
        // This opens the BETTING CARD page (sidebar row y 228). The scroll then brings the Card
        // background row into view.
        Game.type("click 30 228");
        frames();
        Game.type("scroll 500 300 -40");
        frames();
        clickOn("Card background", 2, 3);
        frames();
        assertInstanceOf(ColorPickerScreen.class, screen());
        String s = Game.screen();
        assertTrue(s.contains("Card background") && s.contains("#EB000000") && s.contains("The Red Room"), s);

        // The square (under the title) at its top-right corner: full saturation and brightness, hue red.
        clickOn("Card background", 127, 14);
        // Alpha EB is kept from #EB000000, and the corner gives pure red FF0000, so the value is
        // 0xEBFF0000.
        assertEquals(0xEBFF0000, BetTheme.target(BetTheme.C.CARD_BG));
        assertTrue(EC3Client.CONFIG.betThemeColors.contains("bg"), EC3Client.CONFIG.betThemeColors);
        // Ctrl+A selects the hex field, so the typed #80112233 replaces it whole.
        Game.type("hold ctrl", "key a", "release ctrl", "type #80112233");
        assertEquals(0x80112233, BetTheme.target(BetTheme.C.CARD_BG));
        clickOn("Card background", 155, 14 + 127);   // the opacity bar's foot: see-through
        // The opacity bar's foot sets alpha to 00 and keeps the RGB 112233.
        assertEquals(0x00112233, BetTheme.target(BetTheme.C.CARD_BG));
        clickOn("Reset", 0, 3);
        // Reset returns the colour to its default and clears its custom mark. Esc then goes back
        // to the betting screen, not to the game.
        assertEquals(BetTheme.C.CARD_BG.def, BetTheme.target(BetTheme.C.CARD_BG));
        assertFalse(BetTheme.custom(BetTheme.C.CARD_BG));
        Game.type("key escape");
        assertInstanceOf(GamblingScreen.class, screen());
        Minecraft.getInstance().setScreenAndShow(null);
    }

    @Test
    void swatchInTheStageEditorSetsTheStageColour() {
        Game.type("/bet stage");
        frames();
        Game.type("scroll 800 300 -40");
        frames();
        clickOn("Floor shadow", 150, 3);
        frames();
        assertInstanceOf(ColorPickerScreen.class, screen());
        // The stage's shadow starts at 0x99000000. The same corner click keeps alpha 99 and turns
        // it red, and Enter returns to the stage editor.
        assertEquals(0x99000000, AuctionStage.i("item.shadowc"));
        clickOn("Item · Floor shadow", 127, 14);
        assertEquals(0x99FF0000, AuctionStage.i("item.shadowc"));
        Game.type("key enter");
        assertInstanceOf(AuctionStageScreen.class, screen());
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
