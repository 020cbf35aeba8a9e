/*
 * Feeds BalanceFeed from three sources and checks which one wins: a reading from Balance.current,
 * exact "You have" replies, and money lines that move the estimate. The tests run in order on one
 * started game, so the second builds on the balance and betting state the first leaves behind. It
 * also checks that the reply to a /bal the feed sends itself is hidden from chat and from the
 * action bar, while a /bal the user types keeps its reply.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nacho.nachosell.Balance;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The balance from /bal replies and money lines, the replies to our own /bal hidden. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BalanceFeedTest {

    @BeforeAll
    static void start() {
        Game.start();
    }

    static int chatLines() {
        return Minecraft.getInstance().gui.hud.getChat().messages.size();
    }

    @Test
    @Order(1)
    void balanceFromTheOtherModThenRepliesAndMoneyLines() {
        Balance.current = new Balance.Reading(5200.4);
        Game.type("wait 600");
        // 5200.4 reads as 5200, and isExact stays false because no exact reply has been seen yet.
        assertEquals(5200, BalanceFeed.value(), "nothing exact yet: the other mod's reading");
        assertFalse(BalanceFeed.isExact());
        Game.type("chat Steve paid you $100");
        assertEquals(5300, BalanceFeed.value(), "a money line moves the estimate");

        Game.type("chat You have $10,000.50");
        assertEquals(10_000, BalanceFeed.value());
        assertTrue(BalanceFeed.isExact());
        assertEquals("You have $10,000.50", Game.lastChat(), "a reply nobody asked for by us stays visible");
        Game.type("chat Steve paid you $1,000.", "chat You paid Bob $500.", "chat You bought Diamond for $1.5K",
                "chat +$250 for killing Zed", "chat $2,000", "chat You listed Dirt for $5");
        // Each line moves the value: +1,000 paid to us, -500 paid out, -1,500 for the 1.5K buy,
        // +250 reward, +2,000 for the bare amount, and the listing changes nothing, so 10,000
        // becomes 11,250.
        assertEquals(10_000 + 1_000 - 500 - 1_500 + 250 + 2_000, BalanceFeed.value());
        Game.type("chat You have $1.2M");
        // The rounded 1.2M is not taken as a balance, so the value stays at 11,250.
        assertEquals(11_250, BalanceFeed.value(), "a rounded balance is no exact reply");
    }

    @Test
    @Order(2)
    void anUnansweredPayAsksBalAndTheReplySettlesItUnseen() {
        // The balance is set exactly to 20,000 first; the pay verdict on Max's 100 bet then sends
        // /pay Max 200, twice the bet.
        Game.type("/bet on", "/bet winkey pay", "chat You have $20,000", "wait 700", "chat Max paid you $100", "/bet win");
        assertTrue(Game.sent().contains("/pay Max 200"));
        // No "You paid" line ever arrives, so after this wait the feed sends /bal on its own.
        Game.type("wait 4200");
        assertTrue(Game.sent().contains("/bal"), "no \"You paid\": the feed asks /bal");
        int lines = chatLines();
        // 20,000 + 100 received - 200 paid = 19,900, so this reply matches the /pay having gone
        // through and marks Max's bet paid.
        Game.type("chat You have $19,900");
        assertEquals(lines, chatLines(), "the reply to our own /bal is hidden");
        assertTrue(Bets.of("Max").paid, "the balance shows the /pay went");
        assertTrue(BalanceFeed.swallowActionBar(Component.literal("§aYou have $19,900")), "so is its action-bar echo");

        // This /bal is typed by the user, so neither its action-bar echo nor its chat reply is
        // swallowed.
        Game.type("/bal", "wait 700");
        assertFalse(BalanceFeed.swallowActionBar(Component.literal("You have $19,900")), "a /bal the user typed keeps its reply");
        Game.type("chat You have $19,900");
        assertEquals("You have $19,900", Game.lastChat());
    }
}
