/*
 * Tests the betting screen: it opens by /bet, /b and the menu key, and every page is reached by
 * sidebar clicks and by a Shift+arrow walk. Each page is identified by a heading it draws. It also
 * checks that the left arrow refunds a selected bet only on a second press, and only once. Finally
 * it checks that the sidebar switches change the enabled flag and the mode. settled renders twice
 * with a wait between, so page slides and card measuring are done before the text is read.
 */
package net.fc.ec3.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The betting screen, its twelve pages, its keyboard walk, refunds and settings from it. */
class GamblingScreenTest {

    /** Sidebar rows (y at x 30) and a heading each page draws in its main column. */
    private static final int[] ROW_Y = {75, 92, 109, 143, 160, 177, 194, 228, 245, 262, 296, 313};
    /**
     * This array runs parallel to ROW_Y: a click at ROW_Y[i] must bring up HEADING[i]. Both hold
     * 12 entries, so a page added or moved needs both changed.
     */
    private static final String[] HEADING = {"THEY MADE", "WON FOR", "TOTAL OUT", "NO DOUBLING", "ADD A GAME",
            "Was it free?", "NEW SESSION", "BETTING CARD", "Top wins shows", "CHAT MARKER", "LINK", "BATTERY SAVER"};

    @BeforeAll
    static void start() {
        Game.start();
    }

    /** The screen a few frames on, once the page has slid in and its cards are measured. */
    private static String settled() {
        Game.screen();
        Game.type("wait 250");
        return Game.screen();
    }

    private static void close() {
        Minecraft.getInstance().setScreenAndShow(null);
    }

    @Test
    void betAndBAndTheMenuKeyOpenTheScreen() {
        // The screen is closed first each time, so each way of opening starts with no screen up.
        for (String open : new String[]{"/bet", "/b", "press menu"}) {
            close();
            Game.type(open);
            assertInstanceOf(GamblingScreen.class, Minecraft.getInstance().screen, open);
            assertTrue(settled().contains("NACHOLABS"), open);
        }
        close();
    }

    @Test
    void sidebarClicksAndTheKeyboardWalkReachEveryPage() {
        Game.type("/bet");
        settled();
        for (int i = 0; i < ROW_Y.length; i++) {
            Game.type("click 30 " + ROW_Y[i]);
            assertTrue(settled().contains(HEADING[i]), HEADING[i]);
        }
        // From the last page Shift+Down wraps to the first and walks them all in order; Shift+Up wraps back.
        Game.type("hold shift");
        // With Shift held, Down from the last page wraps to page 0 and then steps through all
        // twelve in order. Down then Up ends back on the last page.
        for (int i = 0; i < ROW_Y.length; i++) {
            Game.type("key down");
            assertTrue(settled().contains(HEADING[i]), "walk to " + HEADING[i]);
        }
        Game.type("key down", "key up");
        assertTrue(settled().contains(HEADING[ROW_Y.length - 1]));
        // Without Shift, Right lands on TOTAL OUT and Left then returns to THEY MADE.
        Game.type("release shift", "key right");
        assertTrue(settled().contains("TOTAL OUT"));
        Game.type("key left");
        assertTrue(settled().contains("THEY MADE"));
        close();
    }

    @Test
    void leftArrowRefundsTheSelectedBetOnTheSecondPress() {
        // This places a $5,000,000 bet from Steve in gamble mode.
        Game.type("/bet on", "/bet mode gamble", "chat Steve paid you $5,000,000.", "/bet");
        Game.type("click 30 75");
        settled();
        // The size of Game.sent is taken as a baseline, so only commands sent after it are
        // counted.
        int sent = Game.sent().size();
        Game.type("key left");
        assertEquals(sent, Game.sent().size(), "nothing selected, nothing refunded");
        Game.type("key down", "key left", "wait 100");
        assertEquals(sent, Game.sent().size(), "the first press only picks the bet");
        // The second press sends the refund as /pay Steve 5000000, with the commas dropped. The
        // bet is no longer refundable after that.
        Game.type("key left", "wait 600");
        assertTrue(Game.sent().subList(sent, Game.sent().size()).contains("/pay Steve 5000000"), Game.sent().toString());
        Betting.Entry e = Betting.all().get(Betting.all().size() - 1);
        assertFalse(Betting.refundable(e));
        // A refunded bet can't be refunded again.
        int after = Game.sent().size();
        // A further press sends nothing.
        Game.type("key left", "wait 300");
        assertEquals(after, Game.sent().size());
        close();
    }

    @Test
    void sidebarSwitchesChangeTheSettings() {
        Game.type("/bet off", "/bet mode gamble", "/bet");
        settled();
        // Switch rows sit at y 353 (betting on or off) and y 382 (mode). x 44 and x 84 turn
        // betting on and pick auction, and x 96 and x 32 undo both.
        Game.type("click 44 353");
        assertTrue(EC3Client.CONFIG.bettingEnabled);
        Game.type("click 84 382");
        assertEquals(Betting.Mode.AUCTION, Betting.mode());
        Game.type("click 96 353", "click 32 382");
        assertFalse(EC3Client.CONFIG.bettingEnabled);
        assertEquals(Betting.Mode.GAMBLE, Betting.mode());
        close();
    }
}
