/*
 * Covers gamble mode: chat payments become queued bets, /bet win and lose or the win and lose keys
 * give verdicts, and a pacer sends /pay commands that a matching "You paid" line confirms. It also
 * covers min and max limits (donations and split bets), refunds, an item win paid by the next shop
 * buy, sessions with their own totals, and a tribute payout. Before each test the game restarts
 * with betting on in gamble mode, history cleared, no limits, multiplier 2 and the win key set to
 * pay.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.Betting.Entry;
import net.fc.ec3.betting.Betting.Status;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

/** Payments in chat become bets, verdicts and refunds pay out, sessions keep totals. */
class BettingGambleTest {

    @BeforeEach
    void fresh() {
        Game.start();
        Game.type("/bet on", "/bet g", "/bet reset all", "/bet min 0", "/bet max 0", "/bet mult 2", "/bet winkey pay");
    }

    /** Waits for the pacer to send {@code /pay user amount}, then confirms it as the server does. */
    static void expectPay(String user, long amount) {
        String cmd = "/pay " + user + " " + amount;
        // Up to 40 waits of 50 ms, so two seconds for the pacer.
        for (int i = 0; i < 40 && !Game.sent().contains(cmd); i++) Game.type("wait 50");
        assertTrue(Game.sent().contains(cmd), cmd + " not in " + Game.sent());
        // The amount is written with Betting.fmt so the confirmation matches how the game words
        // it.
        Game.type("chat You paid " + user + " $" + Betting.fmt(amount) + ".");
    }

    /**
     * The newest entry of all bets.
     */
    static Entry last() {
        List<Entry> all = Betting.all();
        return all.get(all.size() - 1);
    }

    @Test
    void paymentQueuesAndVerdictsPayTheMultipliedBet() {
        // "$2.5M" reads as 2,500,000; both bets wait in the queue, Bob first.
        Game.type("/bet mult 2.5x", "chat Bob paid you $1,000,000.", "chat Cy paid you $2.5M");
        List<Entry> q = Betting.queue();
        assertEquals(2, q.size());
        assertEquals("Bob", q.get(0).user);
        assertEquals(1_000_000, q.get(0).amount);
        assertEquals(Status.PENDING, q.get(1).status);

        // The verdict goes to Bob at the head of the queue: 1,000,000 × 2.5 = 2,500,000.
        Game.type("/bet win");
        Entry bob = Betting.all().get(0);
        assertEquals(Status.WIN, bob.status);
        assertEquals(2_500_000, bob.payout);
        expectPay("Bob", 2_500_000);
        assertTrue(bob.paid);

        Game.type("/bet lose");
        assertEquals(Status.LOSE, Betting.all().get(1).status);
        assertFalse(Betting.lastJudged().win());
        assertTrue(Betting.queue().isEmpty());
        // Money in is 1m + 2.5m = 3.5m, money out is Bob's 2.5m, so the profit is 1m.
        assertEquals(1_000_000, Betting.profit(true));
        assertEquals(3_500_000, Betting.grossIn(0));
        assertEquals(2_500_000, Betting.grossOut(0));

        Game.type("/bet off", "chat Zed paid you $1m");   // betting off: a payment is no bet
        assertEquals(2, Betting.all().size());
    }

    @Test
    void winKeyInChatModeTypesThePayAndAPayByHandSettlesIt() {
        // In chat mode the win key opens chat with the /pay typed in; the verdict is set but the
        // bet is not paid yet. 1.2m × 2 = 2,400,000.
        Game.type("/bet winkey chat", "chat Dan paid you $1.2m", "press win");
        assertInstanceOf(ChatScreen.class, Minecraft.getInstance().screen);
        assertEquals(Status.WIN, Betting.all().get(0).status);
        assertFalse(Betting.all().get(0).paid);
        Game.type("key enter");
        // Enter sends the typed /pay and closes the chat screen.
        assertTrue(Game.sent().contains("/pay Dan 2400000"), Game.sent().toString());
        assertNull(Minecraft.getInstance().screen);
        // Only the confirmation marks the bet paid; "$2.4M" has to match 2,400,000.
        Game.type("chat You paid Dan $2.4M.");
        assertTrue(Betting.all().get(0).paid);
    }

    @Test
    void itemWinIsPaidByTheNextShopBuyAndLaterBuysAreLosses() {
        // Shift with the win key makes an item win that waits for a shop buy instead of a /pay.
        Game.type("chat Eve paid you $1m", "hold shift", "press win", "release shift");
        Entry eve = Betting.all().get(0);
        assertEquals(Status.WIN, eve.status);
        assertSame(eve, Betting.waitingItemWin());

        Game.type("chat You bought Stone for $5");   // not armed: ignored
        assertEquals(1, Betting.all().size());
        // /bet shop arms the next buy and sends /shop after a short wait.
        Game.type("/bet shop", "wait 400");
        assertTrue(Game.sent().contains("/shop"), Game.sent().toString());
        Game.type("chat You bought Diamond Sword for $4.90M");
        assertEquals(2, eve.item);
        assertEquals("Diamond Sword", eve.bought);
        // The price of the armed buy becomes Eve's payout, and the item win is no longer waiting.
        assertEquals(4_900_000, eve.payout);
        assertNull(Betting.waitingItemWin());

        Game.type("chat You bought Apple for $1,000");
        assertEquals(Status.SHOP, last().status);
        // 1,000,000 in, less 4,900,000 for Eve's item and 1,000 for the later buy, which is
        // counted as a SHOP loss.
        assertEquals(1_000_000 - 4_900_000 - 1_000, Betting.profit(true));
    }

    @Test
    void limitsMakeDonationsAndSplitsAndASplitRefundsWhole() {
        // delay 2m reads as 120 seconds, and lineup sets the number of HUD rows.
        Game.type("/bet min 1m", "/bet max 10m", "/bet lineup 5", "/bet title Night Table", "/bet delay 2m");
        assertEquals(5, EC3Client.CONFIG.bettingHudRows);
        assertEquals("Night Table", EC3Client.CONFIG.bettingTitle);
        assertEquals(120, EC3Client.CONFIG.bettingStreamDelaySeconds);
        Game.type("/bet delay 0");
        assertEquals(0, EC3Client.CONFIG.bettingStreamDelaySeconds, "0 turns the stream-delay window off");
        // An unreadable max is stored as 0, meaning no limit, then 10m is set back.
        Game.type("/bet max junk");
        assertEquals(0, EC3Client.CONFIG.bettingMaxBet, "an unreadable limit reads as none");
        Game.type("/bet max 10m");

        // 500K is under the 1m minimum, so it becomes a donation and is not queued.
        Game.type("chat Al paid you $500K");
        assertEquals(Status.DONATION, last().status);
        assertSame(last(), Betting.lastDonation().entry());
        assertTrue(Betting.queue().isEmpty());

        // 25m is over the 10m maximum, so it splits into three queued bets of at most 10m each
        // that add up to 25m.
        Game.type("chat Al paid you $25m");
        List<Entry> q = Betting.queue();
        assertEquals(3, q.size());
        assertEquals(25_000_000, q.get(0).amount + q.get(1).amount + q.get(2).amount);
        for (Entry e : q) assertTrue(e.amount <= 10_000_000);

        // Refunding Al covers the whole split as one 25m /pay, while his earlier donation stays a
        // donation.
        Game.type("/bet refund Al");
        assertTrue(Game.lastChat().startsWith("⟲ Refunded Al 25M"), Game.lastChat());
        for (Entry e : q) assertEquals(Status.REFUNDED, e.status);
        expectPay("Al", 25_000_000);
        assertEquals(Status.DONATION, Betting.all().get(0).status);
    }

    @Test
    void refundsByCommandAndByTheShiftLoseKey() {
        // refund last picks Gil, the newest bet.
        Game.type("chat Fay paid you $1m", "chat Gil paid you $2m", "/bet refund last");
        assertEquals(Status.REFUNDED, Betting.all().get(1).status);
        expectPay("Gil", 2_000_000);
        Game.type("/bet refund Zed");
        assertEquals("Nothing to refund for Zed", Game.lastChat());

        // shift+lose refunds the bet that is up; a donation after the last verdict goes first
        Game.type("/bet min 500k", "chat Hal paid you $100k", "hold shift", "press lose", "release shift");
        // Hal's 100k is under the new 500k minimum, so it is a donation, and shift+lose refunds it
        // before the queued bet.
        assertEquals(Status.REFUNDED, last().status);
        expectPay("Hal", 100_000);
        // The second shift+lose refunds Fay, whose bet is now up.
        Game.type("hold shift", "press lose", "release shift");
        assertEquals(Status.REFUNDED, Betting.all().get(0).status);
        expectPay("Fay", 1_000_000);
        Game.type("/bet refund last");
        // Both bets are refunded, so nothing is left to refund.
        assertEquals("Nothing to refund", Game.lastChat());
    }

    @Test
    void newSessionKeepsAllTimeAndCarriesWaitingBets() {
        // Ivy's loss gives session 1 a profit of 1m; Jon's bet is still waiting and is carried
        // into the new session.
        Game.type("chat Ivy paid you $1m", "/bet lose", "chat Jon paid you $2m", "/bet session new Evening");
        assertEquals(2, Betting.session());
        assertEquals("Evening", Betting.sessionName(2));
        // Sessions are listed newest first.
        assertEquals(List.of(2, 1), Betting.knownSessions());
        assertEquals(0, Betting.profit(true));
        // profit(true) shows the new session's 0, while profit(0) still counts session 1's 1m.
        assertEquals(1_000_000, Betting.profit(0));
        assertEquals(2, Betting.queue().get(0).session);

        Game.type("/bet session name Late", "/bet sessions");
        assertEquals("Late", Betting.sessionName(2));
        List<String> lines = Minecraft.getInstance().gui.hud.getChat().messages.stream()
                .map(m -> Theme.strip(m.getString())).toList();
        // The second-to-last line is the current session and the last is session 1 with its +1M.
        assertTrue(lines.get(lines.size() - 2).contains("Late · 1 bet · profit 0 (current)"), lines.toString());
        assertTrue(lines.get(lines.size() - 1).contains("1 bet · profit +1M"), lines.toString());

        // reset all wipes every bet and brings the session number back to 1.
        Game.type("/bet reset all");
        assertTrue(Betting.all().isEmpty());
        assertEquals(1, Betting.session());
        assertEquals(0, Betting.profit(0));
    }

    @Test
    void tributePaysThePlayerAndComesOffTheNet() {
        // "2 mil" pays Kim 2,000,000 outright as a PAYOUT, counted as paid out, so the net is -2m.
        Game.type("/bet Kim 2 mil");
        expectPay("Kim", 2_000_000);
        assertEquals(Status.PAYOUT, last().status);
        assertTrue(Betting.lastDonation().tribute());
        assertEquals(2_000_000, Betting.paidOut(true));
        assertEquals(-2_000_000, Betting.netProfit(true));
        // An unreadable amount is refused and adds no entry.
        Game.type("/bet Kim lots");
        assertTrue(Game.lastChat().startsWith("Couldn't read that amount"), Game.lastChat());
        assertEquals(1, Betting.all().size());
    }
}
