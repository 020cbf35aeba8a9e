/*
 * Checks the betting ledger's game roster, fee matching and no-doubling rule. It types /bet
 * commands and made-up "paid you" chat lines into the running client, then reads the static
 * Betting state and EC3Client.CONFIG back. Every test begins with fresh(), which puts the shared
 * settings in a known place, so each asserted amount follows from min 5M, mult 2 and no game fees.
 * Payout checks go through BettingGambleTest.expectPay and last(), so they follow the order in
 * which the chat lines were typed.
 */
package net.fc.ec3.betting;

import static net.fc.ec3.betting.BettingGambleTest.expectPay;
import static net.fc.ec3.betting.BettingGambleTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.betting.Betting.Entry;
import net.fc.ec3.betting.Betting.Kind;
import net.fc.ec3.betting.Betting.Status;

/** Games with their fees, tags and add-ons, and the no-doubling rule, as payments meet them. */
class BettingRulesTest {

    /**
     * Runs before each test: the ledger and settings are static and carry over from test to test,
     * so emptying the config's game list and resetting everything here keeps one test's games or
     * bets from catching another's payments.
     */
    @BeforeEach
    void fresh() {
        Game.start();
        EC3Client.CONFIG.bettingGameFees = "";
        // The expected numbers below assume these values: mult 2 doubles a stake on a win, the 5M
        // min decides what counts as a bet, and nodouble off lets repeat payments through until a
        // test turns the rule on.
        Game.type("/bet on", "/bet g", "/bet reset all", "/bet min 5m", "/bet max 0", "/bet mult 2", "/bet winkey pay",
                "/bet tagstep auto", "/bet nodouble off");
    }

    @Test
    void gameCommandsKeepTheRoster() {
        Game.type("/bet game exact 7m Paper", "/bet game add 1m Dice", "/bet game tag 3 Slots", "/bet game addon keep Slots",
                "/bet game hud Dice", "/bet game rename Paper > Paper Toss");
        // The roster is kept as comma-separated name:fee:flags entries in the order the games were
        // added; the rename keeps Paper Toss in first place, and the tag game stores its digit 3
        // rather than an amount.
        assertEquals("Paper Toss:7000000:x,Dice:1000000:h,Slots:3:tk", EC3Client.CONFIG.bettingGameFees);
        assertEquals(Kind.TAG, Betting.gameNamed("slots").kind());
        // With tagstep auto the digit 3 is worth 300K here; after /bet tagstep 1m the same digit
        // is worth 3 × 1M.
        assertEquals(300_000, Betting.tagValue(Betting.gameNamed("Slots")));

        // A second exact game at the same 7M is refused, so the roster holds one exact game per
        // price.
        Game.type("/bet game exact 7m Other");
        assertEquals("Game not added · Paper Toss already costs 7M", Game.lastChat());
        Game.type("/bet game tag 12 Wheel");
        assertEquals("Game not added · a tag is one digit, 1 to 9", Game.lastChat());
        Game.type("/bet game refund Paper Toss");
        assertEquals("Paper Toss is an exact game · it has no add-on", Game.lastChat());
        Game.type("/bet tagstep 1m");
        assertEquals(3_000_000, Betting.tagValue(Betting.gameNamed("Slots")));

        Game.type("/bet min 500k", "/bet games");
        assertTrue(Game.lastChat().contains("Slots") && Game.lastChat().contains("add-on kept"), Game.lastChat());
        // Once the min bet drops to 500K, Dice's 1M extra fee is no longer under it, so the fee
        // stops counting.
        assertFalse(Betting.feeActive(Betting.gameNamed("Dice")));
        Game.type("/bet game remove Dice");
        assertNull(Betting.gameNamed("Dice"));
        assertEquals("Game removed · Dice · bets already tagged keep their fee", Game.lastChat());
    }

    @Test
    void paymentsPickTheirGameAndAddOnsPayByTheirRule() {
        Game.type("/bet game exact 7m Paper", "/bet game add 1m Dice", "/bet game tag 3 Slots",
                "chat Ann paid you $7m", "chat Bo paid you $10m", "chat Bo paid you $1m", "chat Cid paid you $10.3m");
        // Entries follow payment order: Bo's 10M and 1M merge into one Dice bet with a 1M fee, and
        // Cid's 10.3M splits into a 10M stake plus the 300K Slots tag.
        Entry ann = Betting.all().get(0), bo = Betting.all().get(1), cid = Betting.all().get(2);
        assertEquals(3, Betting.all().size());
        assertEquals("Paper", ann.game);
        assertEquals("Dice", bo.game);
        assertEquals(1_000_000, bo.fee);
        assertEquals("Slots", cid.game);
        assertEquals(10_000_000, cid.amount);
        assertEquals(300_000, cid.fee);

        Game.type("/bet win");
        // Ann's exact 7M wins 2 × 7M = 14M; Bo's loss still sends back his 1M fee; Cid's win pays
        // 2 × 10M plus the 300K tag, 20.3M.
        expectPay("Ann", 14_000_000);
        Game.type("/bet lose");
        expectPay("Bo", 1_000_000);
        assertTrue(bo.feeReturned);
        Game.type("/bet win");
        expectPay("Cid", 20_300_000);

        // a staked add-on rides in the bet; a kept one stays with the house
        Game.type("/bet game addon stake Slots", "chat Dee paid you $10.3m", "/bet win");
        // Staked, the 300K rides in the amount: 10.3M on the bet and 2 × 10.3M = 20.6M paid.
        assertEquals(10_300_000, last().amount);
        expectPay("Dee", 20_600_000);
        Game.type("/bet game addon keep Slots", "chat Eli paid you $10.3m", "/bet lose");
        // Kept, a lost 10.3M payment counts in full: the 10M stake plus the 300K add-on.
        assertEquals(10_300_000, Betting.realised(last()));

        // an extra fee not under the min bet is no game: the same payment is a bet of its own
        Game.type("/bet min 500k", "chat Flo paid you $2m", "chat Flo paid you $1m");
        // Flo's 2M and 1M stay two queued bets, because 1M is not under the 500K min.
        assertEquals(2, Betting.queue().size());
    }

    @Test
    void noDoublingKeepsOrPaysBackABetInTheBandOfALoss() {
        // A 10-minute window; a follow-up paid at 1.95–2.1× a lost bet is a double, and one at
        // 1.75–2.3× is close.
        Game.type("/bet nodouble on", "/bet nodouble window 10", "/bet nodouble doubles keep", "/bet nodouble close refund");
        assertEquals("No doubling · ON · within 10 min · doubles 1.95–2.1× kept · close 1.75–2.3× refunded", Game.lastChat());
        // Dee loses 10M, then pays 20M: 20 / 10 = 2.0 is inside the doubles band, so the payment
        // is kept as DOUBLE and never queued.
        Game.type("chat Dee paid you $10m", "/bet lose", "chat Dee paid you $20m");
        assertEquals(Status.DOUBLE, last().status);
        assertEquals(2, Betting.lastJudged().dbl());
        assertTrue(Betting.queue().isEmpty());

        // 18M is 1.8× the 10M loss, in the close band but not the doubles band, so it is refunded
        // in full.
        Game.type("chat Dee paid you $18m");
        assertEquals(Status.REFUNDED, last().status);
        expectPay("Dee", 18_000_000);
        // 20.5M is 2.05×; with doubles set to refund, it is paid back instead of kept.
        Game.type("/bet nodouble doubles refund", "chat Dee paid you $20.5m");
        assertEquals(Status.REFUNDED, last().status);
        expectPay("Dee", 20_500_000);

        // 30M is 3×, outside both bands, so it is an ordinary pending bet.
        Game.type("chat Dee paid you $30m");
        assertEquals(Status.PENDING, last().status);
        Game.type("/bet win", "chat Dee paid you $20m");   // after a win there is nothing to double
        expectPay("Dee", 60_000_000);
        assertEquals(Status.PENDING, last().status);
        assertEquals(0, Betting.profit(true));   // lost 10m and kept double 20m against 30m won

        // Bands and the window are checked: 2 then 1 runs from high to low, and -1 minutes is
        // refused.
        Game.type("/bet nodouble doubles 2 1");
        assertTrue(Game.lastChat().startsWith("A band goes from a lower to a higher ratio"), Game.lastChat());
        Game.type("/bet nodouble window -1");
        assertEquals("The window can't be negative", Game.lastChat());
    }
}
