/*
 * Drives the win and lose key presses through Game.type and reads the results from the bet ledger
 * and the open chat box. A key never sends anything. It either judges the head bet and types the
 * /pay into chat, or for an auction winner drafts /tpa or /orders, which swapDraft flips with the
 * arrow keys. The client starts once for the class.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

/** The win/lose keys judge the head bet, or draft /tpa and /orders for an auction's winner. */
class HudKeysTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * GLFW key codes for the left and right arrows and for the press action, in the form swapDraft
     * takes.
     */
    static final int LEFT = 263, RIGHT = 262, PRESS = 1;

    @BeforeAll
    static void start() {
        Game.start();
        Game.type("/bet on");
    }

    /**
     * Each test begins with no screen open, so draft() finds the box that the test's own key press
     * opened.
     */
    @BeforeEach
    void closed() {
        MC.setScreen(null);
    }


    /** The text of the open chat box. */
    static String draft() {
        // Fails unless chat is open; the edit box is taken to be the screen's first child.
        ChatScreen chat = assertInstanceOf(ChatScreen.class, MC.screen);
        return ((EditBox) chat.children().get(0)).getValue();
    }

    @Test
    void winAndLoseKeysJudgeTheHeadBet() {
        // Steve paid first, so his bet is the head: a win marks it WIN and drafts /pay Steve 400
        // in the box without sending it.
        Game.type("/bet g", "chat Steve paid you $200", "chat Alex paid you $100", "chat Lou paid you $50", "press win");
        assertEquals(Betting.Status.WIN, Bets.of("Steve").status);
        assertEquals("/pay Steve 400", draft(), "the payout is typed, not sent");
        MC.setScreen(null);
        // With Steve judged, Alex becomes the head, so lose falls on him; then shift+win on Lou
        // records an item win.
        Game.type("press lose");
        assertEquals(Betting.Status.LOSE, Bets.of("Alex").status);
        Game.type("hold shift", "press win", "release shift");
        assertEquals(1, Bets.of("Lou").item, "shift+win: an item win");
        assertFalse(Game.sent().contains("/pay Steve 400"));
    }

    @Test
    void anAuctionWinnerGetsDraftsTheArrowsSwitch() {
        Game.type("/bet a", "/bet worth 1000", "/bet start 60 100 10", "chat Bob paid you $200", "/bet stop", "/bet stop");
        assertEquals(Betting.Status.AUCTION_WIN, Bets.of("Bob").status);
        Game.type("press win");
        assertEquals("/tpa Bob", draft());
        assertTrue(HudKeys.swapDraft(LEFT, PRESS));
        assertEquals("/orders Bob", draft());
        assertTrue(HudKeys.swapDraft(RIGHT, PRESS));
        assertEquals("/tpa Bob", draft());
        // swapDraft takes a key and an action; action 0 is not a press, so nothing swaps and it
        // returns false.
        assertFalse(HudKeys.swapDraft(RIGHT, 0), "a release does nothing");

        // Typing into the draft makes it the user's, so the arrows no longer swap it and return
        // false.
        Game.type("type  now");
        assertFalse(HudKeys.swapDraft(LEFT, PRESS), "an edited draft keeps its arrows");
        assertEquals("/tpa Bob now", draft());
        MC.setScreen(null);
        Game.type("press lose");
        assertEquals("/orders Bob", draft());
        assertTrue(Game.sent().stream().noneMatch(l -> l.contains("Bob")), "drafts are never sent");
        // Puts the mode back to g, since the class's single client and its state carry into the
        // next test.
        Game.type("/bet g");
    }
}
