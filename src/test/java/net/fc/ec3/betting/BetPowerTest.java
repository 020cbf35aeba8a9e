/*
 * Checks BetPower, which sets the limit on the Minecraft frame-rate tracker: the user's own limit
 * (120 here) while focused, a low quiet rate while unfocused or in always mode, an auction rate
 * while an auction runs, and a short wake on a new bet or a mouse move. The class shares one
 * started game with betting on. Before each test the window is focused, any auction is stopped,
 * the battery settings are reset, and the test waits until BetPower is no longer awake so one
 * test's wake does not leak into the next.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;

/** The battery saver caps the frame rate while nobody looks, and wakes for what matters. */
class BetPowerTest {
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        Game.start();
        Game.type("/bet on");
    }

    @BeforeEach
    void focused() {
        Game.type("focus");
        // Stop alone leaves auction mode set, so "g" switches back to gamble for the next test.
        if (Betting.auctionRunning()) Game.type("/bet stop", "/bet g");
        Game.type("/bet battery reset", "tick");
        // Up to 60 waits of 100 ms, so six seconds at most.
        for (int i = 0; i < 60 && BetPower.awake(); i++) Game.type("wait 100");
    }

    static int fps() {
        return MC.getFramerateLimitTracker().limit;
    }

    @Test
    void capsWhileUnfocusedAndWakesForABet() throws Exception {
        // Ease off makes the drop immediate instead of a glide, and wake 1 keeps a wake to one
        // second; the quiet rate is saved to power.txt.
        Game.type("/bet battery quiet 15", "/bet battery ease off", "/bet battery wake 1");
        assertTrue(Game.lastChat().contains("15 fps"), Game.lastChat());
        assertTrue(Files.readString(Game.dir.resolve("entityculling3/betting/power.txt")).contains("quiet=15"));
        Game.type("tick");
        assertEquals(120, fps(), "focused: the user's own limit");
        Game.type("blur", "tick");
        assertEquals(15, fps());
        Game.type("chat Steve paid you $100", "tick");
        assertEquals(120, fps(), "a new bet wakes it");
        // 1100 ms is just past the one-second wake set above.
        Game.type("wait 1100");
        assertEquals(15, fps(), "back to saving after the wake");
        Game.type("/bet battery off", "tick");
        assertEquals(120, fps());
        assertFalse(BetPower.holding());

        // The pause setting decides whether tabbing out pauses the game; show brings the pause
        // back and hide keeps it off.
        Game.type("/bet battery pause show", "focus", "blur");
        assertTrue(MC.paused, "the game pauses on tab-out again");
        Game.type("/bet battery pause hide", "focus", "blur");
        assertFalse(MC.paused);
    }

    @Test
    void glidesAlwaysModeAndAuctions() {
        Game.type("/bet battery when always", "tick");
        int first = fps();
        // After the reset the ease is on, so the first tick lands between 10 and 120 rather than
        // dropping straight to the cap.
        assertTrue(first > 10 && first < 120, "it glides down, not a jump: " + first);
        Game.type("tick 20");
        // Twenty more ticks reach 10, the quiet rate after reset, even though the window has
        // focus.
        assertEquals(10, fps(), "always mode caps while focused too");

        // With ease and wake off, only the auction rate decides the limit; the auction needs a
        // worth before it will start.
        Game.type("/bet battery ease off", "/bet battery wake off", "/bet a", "/bet worth 1000", "/bet start 60 100 10", "tick");
        assertEquals(30, fps(), "the auction rate while an auction runs: " + BetPower.state());
        Game.type("/bet stop", "/bet g", "/bet battery wake 4");

        // Moving the mouse handler's x stands for the user moving the mouse.
        MC.mouseHandler.x += 50;
        Game.type("tick");
        assertTrue(BetPower.state().startsWith("awake"), "a mouse move wakes it: " + BetPower.state());

        // A quiet rate that is not a number is refused with a line starting ✖.
        Game.type("/bet battery quiet abc");
        assertTrue(Game.lastChat().startsWith("✖"), Game.lastChat());
    }
}
