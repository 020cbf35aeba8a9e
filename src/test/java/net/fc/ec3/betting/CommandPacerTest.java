/*
 * Checks the pacer that spaces out commands sent to the server and holds each /pay until the
 * server's reply settles it. The client starts once for the class with a 600 ms gap. Each test
 * opens with wait 700 to clear the gap left by the one before, and uses its own player names so
 * the counts from sent() don't mix. Chat lines typed here play the server: a paid line settles a
 * /pay, a cooldown line bounces it to be sent again, and a refusal marks it failed.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.fc.ec3.Notice;
import net.minecraft.client.Minecraft;

/** Commands to the server keep their spacing, and each /pay is settled by the server's reply. */
class CommandPacerTest {

    @BeforeAll
    static void start() {
        Game.start();
        Game.type("/bet on", "/bet winkey pay", "/bet pace gap 600");
    }

    /**
     * Counts exact copies of line among the commands the client has sent, so a resend shows as 2.
     */
    static long sent(String line) {
        return Game.sent().stream().filter(line::equals).count();
    }


    @Test
    void paysGoOneAtATimeAndSettleOnTheReply() {
        Game.type("/bet pace");
        assertTrue(Game.lastChat().contains("gap 600ms"), Game.lastChat());
        // Both wins queue a /pay at once; only Steve's goes, and Alex's waits past the gap until
        // Steve's is confirmed.
        Game.type("wait 700", "chat Steve paid you $200", "chat Alex paid you $300", "/bet win", "/bet win");
        assertEquals(1, sent("/pay Steve 400"));
        Game.type("wait 700");
        assertEquals(0, sent("/pay Alex 600"), "the next /pay waits for the server's word on the last");
        Game.type("chat You paid Steve $400.");
        assertTrue(Bets.of("Steve").paid);
        Game.type("wait 700");
        assertEquals(1, sent("/pay Alex 600"));
        Game.type("chat You paid Alex $600.");
        assertTrue(Bets.of("Alex").paid);

        // /spawn and /home are typed back to back; the second waits out the 600 ms gap just as a
        // payout would.
        Game.type("wait 700", "/spawn", "/home");
        assertEquals(1, sent("/spawn"));
        assertEquals(0, sent("/home"), "a typed command keeps the gap too");
        Game.type("wait 700");
        assertEquals(1, sent("/home"));
    }

    @Test
    void aCooldownResendsAndARefusalFails() {
        Game.type("wait 700", "chat Kim paid you $100", "/bet win");
        assertEquals(1, sent("/pay Kim 200"));
        int lines = Minecraft.getInstance().gui.hud.getChat().messages.size();
        // The server asks for another second 300 ms after the /pay; that line is swallowed, and
        // the resend holds until the second has passed, so it goes between 800 and 1,600 ms.
        Game.type("wait 300", "chat You need to wait another 1 seconds to execute a command");
        assertEquals(lines, Minecraft.getInstance().gui.hud.getChat().messages.size(), "the cooldown line is hidden");
        Game.type("wait 500");
        assertEquals(1, sent("/pay Kim 200"), "nothing goes before the server's wait is over");
        Game.type("wait 800");
        assertEquals(2, sent("/pay Kim 200"), "the bounced /pay goes again");
        Game.type("chat You paid Kim $200.");
        assertTrue(Bets.of("Kim").paid);

        // A refusal ends the /pay: the bet stays unpaid and stops sending, and the HUD notice says
        // it didn't go through.
        Game.type("wait 700", "chat Lou paid you $100", "/bet win", "wait 200", "chat That player is not online.");
        assertEquals("That player is not online.", Game.lastChat());
        assertFalse(Bets.of("Lou").paid);
        assertFalse(Betting.sending(Bets.of("Lou")));
        assertTrue((Notice.left() + Notice.right()).contains("didn't go through"), Notice.left() + Notice.right());
    }

    @Test
    void aLateReplyDropsTheQueuedResend() {
        Game.type("wait 700", "chat You have $20,000", "chat Nia paid you $100", "/bet win");
        assertEquals(1, sent("/pay Nia 200"));
        // Ticks until the pacer sends a /bal after the /pay, so the balance line below answers
        // that check.
        for (long bals = sent("/bal"); sent("/bal") == bals; ) Game.type("wait 100");
        // The balance rose only by Nia's 100, with no 200 gone out, so the pay looks unsent;
        // waiting 8 s lets a resend get queued.
        Game.type("chat You have $20,100", "wait 8000");
        for (long bals = sent("/bal"); sent("/bal") == bals; ) Game.type("wait 100");
        // The reply to the /pay then arrives late, after the next balance check, and it must
        // cancel the queued resend.
        Game.type("chat You have $20,100", "chat You paid Nia $200.");
        assertTrue(Bets.of("Nia").paid);
        Game.type("wait 1300");
        assertEquals(1, sent("/pay Nia 200"), "the resend queued before the late reply never goes");
    }
}
