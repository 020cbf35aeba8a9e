/*
 * Checks TpTargets.recent, newest first, by scripting players, teleport chat lines and the user's
 * own moves. A request followed by a jump credits the requested player over a closer one. A bare
 * jump credits a player who appears near the landing soon after. Named lines count only for
 * tab-list players other than yourself, and the tpd:all autofill then offers the latest target
 * first.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;

/** Who the user teleported to ("Landed on"), from the server's teleport lines and the jump itself. */
class TpTargetsTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void aTeleportLandsOnTheRequestedPlayer() {
        Game.type("player Amy 1001 64 0", "player Steve 1006 64 0", "chat You sent Steve a teleport request.",
                "chat You have been teleported.", "tick", "move 1000 64 0", "tick");
        assertEquals("Steve", TpTargets.recent().get(0), "the one asked for, though Amy stands closer");
        Game.type("/bet autofill bet tpd:all");
        assertEquals("Steve", Bets.hints("").get(0));
    }

    @Test
    void jumpsAndNamedLines() {
        // A 4000-block move is a jump with nobody nearby. Kai, placed 8 blocks from the landing
        // one tick later, is credited.
        Game.type("tick", "move 5000 64 0", "tick");
        assertFalse(TpTargets.recent().contains("Kai"), "nobody near the landing");
        Game.type("player Kai 5008 64 0", "tick");
        assertEquals("Kai", TpTargets.recent().get(0), "someone near within the landing window");

        Game.type("player Alex", "chat Teleporting to Alex...", "chat Bob has accepted your teleport request.",
                "chat Teleporting to Host...");
        assertEquals("Alex", TpTargets.recent().get(0));
        assertFalse(TpTargets.recent().contains("Bob"), "a name not in the tab list");
        Game.type("player Zed 9004 64 0", "move 9000 64 0", "tick");
        // Zed stands 4 blocks from this landing, yet the landing goes to Alex from the named line
        // before it.
        assertEquals("Alex", TpTargets.recent().get(0), "the jump after a named line is that teleport's landing");
        Game.type("player Host", "chat Teleporting to Host...");
        assertFalse(TpTargets.recent().contains("Host"), "never yourself");
        assertTrue(TpTargets.recent().size() >= 2);
    }
}
