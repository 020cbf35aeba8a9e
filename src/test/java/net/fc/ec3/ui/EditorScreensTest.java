package net.fc.ec3.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.StreamOverlays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The commands of the card editors and the editors they open. */
class EditorScreensTest {

    private static Config c;

    @BeforeAll
    static void start() {
        Game.start();
        c = EC3Client.CONFIG;
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Two frames apart, so opening fades and measuring passes are done; the text of the second. */
    private static String settled() {
        Game.screen();
        Game.type("wait 300");
        return Game.screen();
    }

    /** A mouse drag as the game delivers it: press, frames with the pointer moving, release. */
    private static void drag(int x0, int y0, int x1, int y1) {
        Screen s = screen();
        s.mouseClicked(new MouseButtonEvent(x0, y0, new MouseButtonInfo(0, 0)), false);
        s.mouseDragged(new MouseButtonEvent(x1, y1, new MouseButtonInfo(0, 0)), x1 - x0, y1 - y0);
        s.extractRenderState(new GuiGraphicsExtractor(s.width, s.height), x1, y1, 0f);
        s.mouseReleased(new MouseButtonEvent(x1, y1, new MouseButtonInfo(0, 0)));
    }

    private static String saved() throws Exception {
        return Files.readString(Game.dir.resolve("entityculling3/settings.txt"));
    }

    @Test
    void moveScreenDragsTheCardAndSavesTheSpot() throws Exception {
        Game.type("/bet move");
        assertInstanceOf(BetHudMoveScreen.class, screen());
        assertTrue(settled().contains("The Red Room"));
        int x = c.betHudX, y = c.betHudY;
        drag(30, 25, 230, 125);
        assertEquals(x + 200, c.betHudX);
        assertEquals(y + 100, c.betHudY);
        assertTrue(saved().contains("betHudX=" + c.betHudX));
        Game.type("key enter");
        assertInstanceOf(GamblingScreen.class, screen());

        Game.type("/bet gamescard move");
        assertInstanceOf(BetHudMoveScreen.class, screen());
        String s = settled();
        assertTrue(s.contains("GAMES") && !s.contains("The Red Room"), s);
        Game.type("key escape");
    }

    /** The stage editor draws the stage; its settings also go by command; Esc only acts on a shown stage. */
    @Test
    void stageEditorDrawsTheStageAndCommandsSetIt() {
        Game.type("/bet stage");
        assertInstanceOf(AuctionStageScreen.class, screen());
        String s = settled();
        assertTrue(s.contains("AUCTION SCREEN") && s.replaceAll("\\s", "").contains("HIGHESTBID"), s);
        Game.type("key escape");

        Game.type("/bet stage item size 120");
        assertEquals("Item · Size · 120%", Game.lastChat());
        Game.type("/bet stage item size big");
        assertTrue(Game.lastChat().startsWith("Size needs a number"), Game.lastChat());
        Game.type("/bet stage item spin nowhere");
        assertTrue(Game.lastChat().startsWith("Pick one: "), Game.lastChat());
        Game.type("/bet stage nosuch on");
        assertTrue(Game.lastChat().startsWith("No part nosuch"), Game.lastChat());
        Game.type("/bet stage item");
        assertTrue(Game.lastChat().contains("size=120%"), Game.lastChat());
        Game.type("/bet stage reset item", "/bet stage item");
        assertTrue(Game.lastChat().contains("size=100%"), Game.lastChat());

        // With the licence locked the stage is never up on the HUD, so Esc stays the game's.
        Game.type("/bet on", "/bet stage on", "/bet start 5 1m 1m", "tick 3");
        assertFalse(AuctionStage.escape());
        Game.type("/bet stop");
    }

    /** Notice settings by command, clamped; the move screen drags the sample line. */
    @Test
    void noticesCommandsAndMoveScreen() throws Exception {
        Game.type("/bet notices size 999", "/bet notices time 0", "/bet notices off");
        assertEquals(300, c.betNoticeScale);
        assertEquals(1, c.betNoticeSecs);
        assertFalse(c.betNoticeOn);
        Game.type("/bet notices reset");
        assertEquals(100, c.betNoticeScale);
        Game.type("/bet notices move");
        assertInstanceOf(BetNoticeMoveScreen.class, screen());
        String s = settled();
        assertTrue(s.contains("Pebbleton"), s);
        int y = c.betNoticeY;
        int ly = net.fc.ec3.betting.BetNotices.INSTANCE.lastY, lx = net.fc.ec3.betting.BetNotices.INSTANCE.lastX;
        drag(lx + 10, ly + 2, lx + 10, ly - 48);
        assertEquals(y + 50, c.betNoticeY);
        assertEquals(0, c.betNoticeX);
        assertTrue(saved().contains("betNoticeY=" + (y + 50)));
        Game.type("key enter");
        assertInstanceOf(GamblingScreen.class, screen());
        Game.type("key escape");
    }

    /** Bare /bet overlays opens the editor, args change the overlay settings. */
    @Test
    void overlaysEditorAndCommands() throws Exception {
        StreamOverlays.W top = StreamOverlays.INSTANCE.get(StreamOverlays.Id.TOP);
        Game.type("/bet overlays top on", "/bet overlays top size 999");
        assertTrue(top.on);
        assertEquals(300, top.scale);
        assertTrue(c.betOverlayTop.startsWith("on=1;") && c.betOverlayTop.contains(";s=300;"), c.betOverlayTop);
        assertTrue(saved().contains("betOverlayTop=on=1;"));
        Game.type("/bet overlays sideways");
        assertEquals("Pick top, given, bal or board · /bet overlays lists the settings", Game.lastChat());
        String before = saved();
        Game.type("/bet overlays board size abc");
        assertEquals("Scoreboard: on off size <%> reset", Game.lastChat());
        assertEquals(before, saved());
        Game.type("/bet overlays top size 100", "/bet overlays");
        assertInstanceOf(OverlayMoveScreen.class, screen());
        String s = settled().replaceAll("\\s", "");
        assertTrue(s.contains("TOPWINS") && s.contains("TOTALGIVENAWAY"), s);
        Game.type("key enter");
        assertInstanceOf(GamblingScreen.class, screen());
        Game.type("key escape");
    }

    /** Where the open screen draws {@code label} once its eases have settled. */
    private static GuiGraphicsExtractor.Text at(String label) {
        GuiGraphicsExtractor g = null;
        for (int i = 0; i < 10; i++) {
            Game.type("wait 50");
            g = new GuiGraphicsExtractor(960, 540);
            screen().extractRenderState(g, 0, 0, 0f);
        }
        return g.texts.stream().filter(t -> Theme.strip(t.text()).equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    private static void click(String label) {
        GuiGraphicsExtractor.Text t = at(label);
        Game.type("click " + (t.x() + 4) + " " + (t.y() + 2));
    }

    /** Page rows scrolled up under the part chips don't take the chips' clicks; a click elsewhere disarms a reset. */
    @Test
    void stageEditorClicksGoToWhatShows() {
        Game.type("/bet stage item size 120", "/bet stage");
        at("Item"); // drawn frames place the panel, so the scroll lands in it
        Game.type("scroll 850 300 -30");
        // The item page's sliders now lie under the chips, clipped away.
        GuiGraphicsExtractor.Text chip = at("Top bidder");
        Game.type("click 850 " + (chip.y() + 3));
        assertTrue(settled().contains("Reset Top bidder"));

        click("Stage");
        click("Reset everything");
        click("\u25B6 Play the demo from the start");
        click("Reset everything");
        assertTrue(Game.screen().contains("Click again to reset"));
        Game.type("key escape", "/bet stage item");
        assertTrue(Game.lastChat().contains("size=120%"), Game.lastChat());
        Game.type("/bet stage reset item");
    }
}
