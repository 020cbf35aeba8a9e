/*
 * Drives the host's approval guard by typing game commands and by handing offers straight to
 * RemoteGuard.offer and offerRules. Each test then checks the outcome through RemoteGuard.holding,
 * waiting, the HUD text and the status of the bets. The class shares game state across its tests:
 * start runs once, and clear runs before each test to drop any held ask, wait out the pauses, and
 * restore smart mode with no day limit. Each action passed in is a Runnable, and the tests count
 * its runs to tell whether the guard let it through.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fc.ec3.Game;
import net.fc.ec3.Theme;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * The host's guard over what a remote viewer does. Offers come in as RemoteBet hands
 * them over ({@code RemoteGuard.offer}, with the action RemoteBet would apply), Enter/Esc as
 * BetApproveKeysMixin passes them on ({@code RemoteGuard.onKey}).
 */
class RemoteGuardTest {
    /**
     * These are the GLFW key codes for Enter (257) and Escape (256) and the GLFW press action (1).
     * onKey takes them as its key and action arguments.
     */
    static final int ENTER = 257, ESC = 256, PRESS = 1;

    @BeforeAll
    static void start() {
        Game.start();
        Game.type("/bet on", "/bet winkey pay", "tick");
    }

    /** No ask left over, the default mode and no daily limit. */
    @BeforeEach
    void clear() {
        // linkEnded drops any card or queued ask left over from the last test. The settle after it
        // lets the next offer show its card at once.
        RemoteGuard.linkEnded();
        settle();
        Game.type("/bet remote approve smart", "/bet remote approve day none");
    }


    /** The win RemoteBet applies on the host for a viewer's "win". */
    static void offerWin() {
        // The lambda is the action the guard holds back. It only runs if the offer passes straight
        // away or is approved with Enter.
        RemoteGuard.offer("win", new String[0], () -> Betting.markWin(Minecraft.getInstance()));
    }

    /** Waits out the card's arming time (and the pause after an answer). */
    static void settle() {
        // Call this before any Enter or Esc that should count: a key pressed before the card is
        // armed is taken but answers nothing.
        Game.type("wait 750");
    }

    /**
     * Renders every registered HUD element into a 480×270 extractor at zero delta. It then strips
     * theme formatting from each text and joins them one per line, so tests can search for the
     * card's wording.
     */
    static String hud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(480, 270);
        HudElementRegistry.extractAll(g, DeltaTracker.ZERO);
        StringBuilder sb = new StringBuilder();
        for (GuiGraphicsExtractor.Text t : g.texts) sb.append(Theme.strip(t.text())).append('\n');
        return sb.toString();
    }

    @Test
    void overTheLimitWaitsForEnterUnderRunsAtOnceDeclinedNeverRuns() throws Exception {
        // The bare command reports the current settings. The threshold is also written to
        // guard.txt as over=300.
        Game.type("/bet remote approve over 300");
        assertTrue(Game.lastChat().contains("a payout over 300"), Game.lastChat());
        Game.type("/bet remote approve");
        assertTrue(Game.lastChat().contains("over 300"), Game.lastChat());
        assertTrue(Files.readString(Game.dir.resolve("entityculling3/betting/guard.txt")).contains("over=300"));

        Game.type("chat Alex paid you $100");
        offerWin();                                             // pays 200: under the line
        assertFalse(RemoteGuard.holding());
        assertEquals(Betting.Status.WIN, Bets.of("Alex").status);

        Game.type("chat Steve paid you $200");
        offerWin();                                             // pays 400: waits
        assertTrue(RemoteGuard.holding());
        // onKey returns true, so the key is used up, yet the card is not armed. Steve's bet
        // therefore stays PENDING.
        assertTrue(RemoteGuard.onKey(ENTER, PRESS), "Enter on the card is taken");
        assertTrue(RemoteGuard.holding(), "Enter before the card is armed approves nothing");
        assertEquals(Betting.Status.PENDING, Bets.of("Steve").status);
        settle();
        assertTrue(hud().contains("Steve"), hud());
        // Once armed, Enter runs the held win: the $200 bet becomes WIN with a payout of 400.
        assertTrue(RemoteGuard.onKey(ENTER, PRESS));
        assertFalse(RemoteGuard.holding());
        assertEquals(Betting.Status.WIN, Bets.of("Steve").status);
        assertEquals(400, Bets.of("Steve").payout);

        // After an answer the guard pauses before it shows another card, so this waits first.
        settle();
        Game.type("chat Bob paid you $300");
        offerWin();
        assertTrue(RemoteGuard.holding());
        settle();
        // Esc declines the win. The one-second wait shows the action is not run later either, and
        // /bet lose then closes Bob's bet, which was left pending.
        assertTrue(RemoteGuard.onKey(ESC, PRESS));
        assertFalse(RemoteGuard.holding());
        Game.type("wait 1000");
        assertEquals(Betting.Status.PENDING, Bets.of("Bob").status, "a declined win never runs");
        Game.type("/bet lose");
    }

    @Test
    void cardKeysQueueAndTheDemo() {
        // In every mode each offer asks. The second offer queues behind the first, and resetall
        // adds 10, so the counter shows which action ran.
        Game.type("/bet remote approve every");
        AtomicInteger ran = new AtomicInteger();
        RemoteGuard.offer("mult-", new String[0], ran::incrementAndGet);
        RemoteGuard.offer("resetall", new String[0], () -> ran.addAndGet(10));
        assertTrue(RemoteGuard.holding());
        assertEquals(1, RemoteGuard.waiting(), "the second offer waits behind the first");
        settle();
        assertTrue(hud().contains("Multiplier down"), hud());

        Minecraft mc = Minecraft.getInstance();
        // While ChatScreen is open, onKey returns false and leaves Enter to the chat. A release
        // (action 0) is also ignored, and neither one runs anything.
        mc.setScreen(new ChatScreen("", false));
        assertFalse(RemoteGuard.onKey(ENTER, PRESS), "Enter while typing in chat stays with the chat");
        mc.setScreen(null);
        assertFalse(RemoteGuard.onKey(ENTER, 0), "a release does nothing");
        assertEquals(0, ran.get());

        // Enter runs mult- (count 1). The queued resetall card only appears after the settle, and
        // Esc declines it, so the count stays 1 rather than 11.
        assertTrue(RemoteGuard.onKey(ENTER, PRESS));
        assertEquals(1, ran.get());
        assertFalse(RemoteGuard.holding(), "the next card waits for the answered one to clear");
        settle();
        assertTrue(RemoteGuard.holding());
        assertTrue(RemoteGuard.onKey(ESC, PRESS));
        assertEquals(1, ran.get());

        settle();
        // The test mode shows a demo card for DemoPlayer. Approving it shows APPROVED on the HUD
        // shortly afterwards.
        Game.type("/bet remote approve test");
        settle();
        assertTrue(hud().contains("DemoPlayer"), hud());
        assertTrue(RemoteGuard.onKey(ENTER, PRESS));
        assertFalse(RemoteGuard.holding());
        Game.type("wait 150");
        assertTrue(hud().contains("APPROVED"), hud());

        // An ask still held when the link ends is dropped: nothing is held, and the count stays 1
        // after a second.
        RemoteGuard.offer("mult-", new String[0], ran::incrementAndGet);
        settle();
        RemoteGuard.linkEnded();
        assertFalse(RemoteGuard.holding());
        Game.type("wait 1000");
        assertEquals(1, ran.get(), "an ask dropped with the link never runs");
    }

    @Test
    void giftsMultipliersModesAndTheDailyLoss() {
        // over 1m lifts the payout line far above Lee's $1000 win, which pays 2000, so the win
        // runs at once. gifts 1000 sets each player's daily gift line.
        Game.type("/bet remote approve over 1m", "/bet remote approve gifts 1000", "chat Lee paid you $1000");
        AtomicInteger ran = new AtomicInteger();
        Runnable run = ran::incrementAndGet;

        offerWin();
        assertEquals(Betting.Status.WIN, Bets.of("Lee").status);
        Game.type("/bet remote approve check lee");
        assertTrue(Game.lastChat().contains("Lee won 1 of 1"), Game.lastChat());

        // The tribute args are a player and an amount. Kim's first 600 runs, but "kim" then brings
        // the day to 1200, past 1000, so names match without regard to case.
        RemoteGuard.offer("tribute", new String[]{"Kim", "600"}, run);
        assertEquals(1, ran.get(), "one gift under the day's line runs");
        RemoteGuard.offer("tribute", new String[]{"kim", "600"}, run);
        assertTrue(RemoteGuard.holding(), "gifts to one player past the day's line ask");
        settle();
        RemoteGuard.onKey(ESC, PRESS);
        settle();

        // offerRules checks rule changes. A bettingMultiplier of 3 runs at once, while 4.5 is held
        // for an answer.
        RemoteGuard.offerRules(Map.of("bettingMultiplier", "3"), run);
        assertEquals(2, ran.get(), "a multiplier inside 0.5×–4× runs");
        RemoteGuard.offerRules(Map.of("bettingMultiplier", "4.5"), run);
        assertTrue(RemoteGuard.holding(), "a multiplier outside 0.5×–4× asks");
        settle();
        RemoteGuard.onKey(ESC, PRESS);
        settle();

        // OFF in capitals is accepted and reported as Off. After that, even a 5,000,000 gift runs
        // without a card.
        Game.type("/bet remote approve OFF");
        assertTrue(Game.lastChat().contains("Off"), Game.lastChat());
        RemoteGuard.offer("tribute", new String[]{"Kim", "5000000"}, run);
        assertEquals(3, ran.get(), "with approvals off nothing asks");

        // Lee's win and Kim's gifts: the host is down 5,001,600 today
        Game.type("/bet remote approve smart", "/bet remote approve day 500");
        // mult- pays nothing out, yet it asks, because the day's loss is past the 500 limit.
        RemoteGuard.offer("mult-", new String[0], run);
        assertTrue(RemoteGuard.holding(), "down past the day limit, everything asks");
    }
}
