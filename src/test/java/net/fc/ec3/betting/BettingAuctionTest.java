/*
 * Runs auctions through chat payments: /bet start needs a worth unless the cost is free, payments
 * become bids ranked by amount, /bet stop opens a settle window that a tick past it closes, and
 * payments after that are late or, with refund on, refunded and paid back. It also checks that the
 * cost is recorded per round and comes off the profit. Each test restarts the game and resets all
 * betting.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.fc.ec3.Notice;
import net.fc.ec3.betting.Betting.Bidder;
import net.fc.ec3.betting.Betting.Status;

/** An auction from /bet start to its winner, with its settle window, late bids, worth, cost and item name. */
class BettingAuctionTest {

    /**
     * Status of the user's newest entry, since a bidder can have several.
     */
    private static Status statusOf(String user) {
        Betting.Entry hit = null;
        for (Betting.Entry e : Betting.all()) if (e.user.equals(user)) hit = e;
        return hit.status;
    }

    @Test
    void highestBidWinsAfterTheSettleWindowAndLaterBidsAreLate() {
        Game.start();
        // With cost paid and worth 0 the start is refused and the reason shows as a notice.
        Game.type("/bet on", "/bet reset all", "/bet cost paid", "/bet worth 0", "/bet start 60 1m 100k");
        assertFalse(Betting.auctionRunning());
        assertTrue(Notice.left().contains("Set what the item is worth first"), Notice.left());

        Game.type("/bet worth 10m");
        assertEquals("Worth · 10M · paid · worth comes off your profit", Game.lastChat());
        // raise increment makes bids climb in steps, and delay 5 sets the five-second settle
        // window.
        Game.type("/bet itemname Shiny Sword", "/bet auction raise increment", "/bet delay 5");
        Game.type("/bet start 60 1m 100k");
        assertTrue(Betting.auctionRunning());
        assertEquals(Betting.Mode.AUCTION, Betting.mode());
        assertEquals("Shiny Sword", Betting.auctionRec(1).name());
        assertEquals(10_000_000, Betting.auctionCost(1));

        // The start is 1m with a 100k step: Al's 500k is under the start and Bo's 1.05m is under
        // Al's 1m + 100k, so those two make the 1,550,000 in tips, and the next bid needs Bo's 2m
        // + 100k = 2,100,000.
        Game.type("chat Al paid you $500k", "chat Al paid you $1m", "chat Bo paid you $1.05m", "chat Bo paid you $2m");
        assertEquals(Status.OUTBID, statusOf("Al"));
        List<Bidder> bids = Betting.auctionBidders();
        assertEquals(List.of("Bo", "Al"), bids.stream().map(Bidder::user).toList());
        assertTrue(bids.get(0).lead());
        assertEquals(2_100_000, Betting.auctionRequired());
        assertEquals(1_550_000, Betting.auctionTips());

        // stopping starts the settle window: a bid inside it still counts, the tick then ends the round
        Game.type("/bet stop");
        assertTrue(Betting.auctionSettling());
        // Cy's 3m comes inside the settle window and still counts; 5300 ms is just past the five
        // seconds.
        Game.type("chat Cy paid you $3m", "wait 5300");
        assertFalse(Betting.auctionRunning());
        assertEquals(Status.AUCTION_WIN, statusOf("Cy"));
        assertEquals("Cy", Betting.auctionHighBidder());

        // A payment after the round ends is LATE, listed among the bidders but never leading.
        Game.type("chat Dan paid you $4m");
        assertEquals(Status.LATE, statusOf("Dan"));
        assertTrue(Betting.auctionBidders().stream().anyMatch(b -> b.user().equals("Dan") && b.late() && !b.lead()));
        Game.type("/bet refund on", "chat Eve paid you $1m");
        assertEquals(Status.REFUNDED, statusOf("Eve"));
        // Up to 20 waits of 50 ms for the pacer to send the refund.
        for (int i = 0; i < 20 && !Game.sent().contains("/pay Eve 1000000"); i++) Game.type("wait 50");
        assertTrue(Game.sent().contains("/pay Eve 1000000"), Game.sent().toString());

        // Money in is every payment but Eve's refunded 1m: 0.5 + 1 + 1.05 + 2 + 3 + 4 = 11.55m,
        // and the profit is that less the 10m cost.
        assertEquals(11_550_000, Betting.auctionMoneyIn(1));
        assertEquals(1_550_000, Betting.profit(true));
        // undo clears the round's cost, so the profit equals the money in; back restores the 10m.
        Game.type("/bet cost undo");
        assertEquals(0, Betting.auctionCost(1));
        assertEquals(11_550_000, Betting.profit(true));
        Game.type("/bet cost back");
        assertEquals(10_000_000, Betting.auctionCost(1));
    }

    @Test
    void freeItemHasNoCostAndARenameReachesTheRunningRound() {
        Game.start();
        // With a free cost the auction starts without a worth, and an itemname given after the
        // start reaches the running round's record.
        Game.type("/bet on", "/bet reset all", "/bet cost free", "/bet start 30 1m 100k", "/bet itemname Lucky Hoe");
        int round = Betting.stageRound();
        assertTrue(Betting.auctionRunning());
        assertEquals(0, Betting.auctionCost(round));
        assertEquals(1, Betting.auctionRec(round).kind());
        assertEquals("Lucky Hoe", Betting.auctionItemName());
        assertEquals("Lucky Hoe", Betting.auctionRec(round).name());
        Game.type("/bet itemname reset");
        assertEquals("", Betting.auctionItemName());
        Game.type("/bet start 30 1m 100k");
        // A second start while one runs is refused and the round number stays the same.
        assertEquals(round, Betting.stageRound());
        assertTrue(Notice.left().contains("An auction is already running"), Notice.left());
        // Without any wait two stops leave no auction running, where one stop above only opened
        // the settle window.
        Game.type("/bet stop", "/bet stop");
        assertFalse(Betting.auctionRunning());
    }
}
