/*
 * Checks the betting card and the games card through their drawPreview methods, since License
 * stays locked and the live HUD is not drawn. Look commands write Config fields and settings.txt,
 * BetTheme and BetPrefs read them back, and each preview records the drawn texts with their
 * colours into a GuiGraphicsExtractor for the tests to search. All tests share one started game
 * and config, so settings one test leaves, such as the title or the min, carry into the next.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.License;
import net.fc.ec3.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The betting card and the games card, their look commands, and what they draw.
 * The live HUD stays behind the locked licence; the cards are drawn through their previews.
 */
class BettingHudTest {

    /**
     * The shared config, set once for all tests.
     */
    private static Config c;

    @BeforeAll
    static void start() {
        Game.start();
        c = EC3Client.CONFIG;
    }

    /** A card drawn into a box once its rows have slid and faded into place: the last frame's texts. */
    private static GuiGraphicsExtractor preview(boolean games) {
        GuiGraphicsExtractor g = null;
        for (int i = 0; i < 2; i++) {
            // The card is drawn twice, 600 ms apart, so its rows finish sliding and fading; only
            // the second frame is kept.
            if (i > 0) Game.type("wait 600");
            // A new extractor for each pass keeps the first frame's texts out of the result.
            g = new GuiGraphicsExtractor(960, 540);
            if (games) GamesCard.INSTANCE.drawPreview(g, Minecraft.getInstance(), 10, 10, 400, 500);
            else EC3Client.BET_HUD.drawPreview(g, Minecraft.getInstance(), 10, 10, 400, 500);
        }
        return g;
    }

    /**
     * Joins the stripped texts one per line so tests can search them by substring and by order.
     */
    private static String text(GuiGraphicsExtractor g) {
        StringBuilder sb = new StringBuilder();
        for (GuiGraphicsExtractor.Text t : g.texts) sb.append(Theme.strip(t.text())).append('\n');
        return sb.toString();
    }

    /**
     * Colour of the first text whose stripped content equals s; orElseThrow fails the test if none
     * was drawn.
     */
    private static int colourOf(GuiGraphicsExtractor g, String s) {
        return g.texts.stream().filter(t -> Theme.strip(t.text()).equals(s)).findFirst().orElseThrow().color();
    }

    @Test
    void lookCommandsChangeAndSaveTheSettingsTheCardDrawsWith() throws Exception {
        assertFalse(License.isUnlocked());
        // Bounds are percentages, so 10 and 90 become 0.1 and 0.9; the title colour #FF0000 is
        // held as FFFF0000 with full alpha, and coin 90 leaves betCoinMs at 250.
        Game.type("/bet on", "/bet title Lucky Seven", "/bet coin off", "/bet coin 90", "/bet modules profit off",
                "/bet modules lineup size 150", "/bet bounds 10 20 60 90", "/bet color title #FF0000",
                "/bet size name 120", "/bet pace gap 500", "/bet group bunch", "/bet card pad 20");
        assertFalse(c.betCoinOn);
        assertEquals(250, c.betCoinMs);
        assertFalse(c.betPartOn("profit"));
        assertEquals(150, c.betPartSize("lineup"));
        assertEquals(0.1, c.betHudBoundL, 1e-9);
        assertEquals(0.9, c.betHudBoundB, 1e-9);
        assertEquals(0xFFFF0000, BetTheme.target(BetTheme.C.TITLE));
        assertEquals(500, BetPrefs.pace().gap);
        assertEquals(2, BetPrefs.group().mode);
        assertEquals(20, BetPrefs.card().pad);
        assertTrue(Game.lastChat().startsWith("Betting card · padding 20px"), Game.lastChat());
        String saved = Files.readString(Game.dir.resolve("entityculling3/settings.txt"));
        for (String kv : new String[]{"betCoinOn=false", "betCoinMs=250", "betHudBoundL=0.1"})
            assertTrue(saved.contains(kv), kv);

        GuiGraphicsExtractor g = preview(false);
        String card = text(g);
        assertTrue(card.contains("Lucky Seven"), card);
        assertFalse(card.contains("PROFIT"), card);
        // Alpha is masked off to compare only the RGB part.
        assertEquals(0xFF0000, colourOf(g, "Lucky Seven") & 0xFFFFFF);

        Game.type("/bet modules reset", "/bet color title reset");
        assertTrue(text(preview(false)).contains("PROFIT"));
        assertEquals(BetTheme.C.TITLE.def, BetTheme.target(BetTheme.C.TITLE));
    }

    @Test
    void badLookInputIsRefusedAndChangesNothing() {
        // 50 to 52 is only 2% wide, under the 5% floor, so the bounds are refused and L stays 0.
        Game.type("/bet bounds reset", "/bet bounds 50 0 52 100");
        assertEquals("The boundary has to be at least 5% wide and tall.", Game.lastChat());
        assertEquals(0.0, c.betHudBoundL);
        // gap with no value prints the usage and keeps 400.
        Game.type("/bet pace gap 400", "/bet pace gap");
        assertTrue(Game.lastChat().startsWith("/bet pace on|off"), Game.lastChat());
        assertEquals(400, BetPrefs.pace().gap);
        int ms = c.betCoinMs;
        Game.type("/bet coin sometimes");
        assertTrue(Game.lastChat().startsWith("/bet coin on|off"), Game.lastChat());
        assertEquals(ms, c.betCoinMs);
        // A colour name is not accepted, so the title keeps its default colour.
        Game.type("/bet color title red");
        assertEquals(BetTheme.C.TITLE.def, BetTheme.target(BetTheme.C.TITLE));
        Game.type("/bet modules nosuchpart off");
        assertTrue(Game.lastChat().startsWith("No card part nosuchpart"), Game.lastChat());
    }

    @Test
    void theCardShowsTheBetUpAndTheLineUpBehindIt() {
        // Steve pays first and is up; Alex waits behind him.
        Game.type("/bet on", "/bet mode gamble", "/bet min 0", "chat Steve paid you $5,000,000.", "chat Alex paid you $3,000,000.");
        String card = text(preview(false));
        // The card must read NOW UP, then Steve, then NEXT UP, then Alex.
        int now = card.indexOf("NOW UP"), next = card.indexOf("NEXT UP");
        assertTrue(now >= 0 && next > now, card);
        assertTrue(card.indexOf("Steve") > now && card.indexOf("Steve") < next, card);
        assertTrue(card.indexOf("Alex") > next, card);
        // Two losses empty the queue so later tests start without these bets.
        Game.type("/bet lose", "/bet lose");
    }

    /** The games card takes the game rows off the betting card and draws them itself. */
    @Test
    void gamesCardSplitsTheGamesOffTheBettingCard() {
        // With a 5m min, a game row for Slots at 1m is added; the card shows it in capitals.
        Game.type("/bet min 5m", "/bet game add 1m Slots");
        String card = text(preview(false));
        assertTrue(card.contains("SLOTS"), card);
        Game.type("/bet gamescard on", "/bet gamescard title Tonight's Games");
        assertTrue(Game.lastChat().startsWith("Games card · ON (own card)"), Game.lastChat());
        assertFalse(text(preview(false)).contains("SLOTS"));
        String games = text(preview(true));
        // The test upper-cases the games card's text before comparing, so the title's case on
        // screen does not matter.
        assertTrue(games.toUpperCase().contains("TONIGHT'S GAMES") && games.contains("SLOTS"), games);
        Game.type("/bet gamescard cols 9");
        // Asking for 9 columns is reported as 4.
        assertTrue(Game.lastChat().contains("4 columns"), Game.lastChat());
        // An unknown corner prints the usage.
        Game.type("/bet gamescard corner middle");
        assertTrue(Game.lastChat().startsWith("/bet gamescard on|off"), Game.lastChat());
        Game.type("/bet gamescard off");
        assertTrue(text(preview(false)).contains("SLOTS"));
    }

    /** A theme size from before a card part owned it moves to that part and leaves the game colours be. */
    @Test
    void anOwnedThemeSizeMovesToItsPartAndKeepsTheGameColours() {
        int title = c.betPartSize("title");
        // The fields are written directly, as if from an older settings file, without going
        // through a command.
        c.betGameColors = "slots=FFFF0000";
        c.betThemeSizes = "title=150";
        assertEquals(0xFFFF0000, BetTheme.game("slots"));
        // The title part's size is scaled by 150%, so a size of 100 becomes 150; the game colours
        // stay as they were.
        assertEquals(Math.round(title * 1.5f), c.betPartSize("title"));
        assertEquals("slots=FFFF0000", c.betGameColors);
    }
}
