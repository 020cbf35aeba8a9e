package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;

/** Job 28: who the user teleported to ("Landed on"), from the server's teleport lines and the jump itself. */
class TpTargetsTest {
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        Game.start();
    }

    static void player(String name, double x) {
        AbstractClientPlayer p = new AbstractClientPlayer(name);
        p.setPos(x, 64, 0);
        MC.level.players().add(p);
    }

    /** The user's player jumps to {@code x} between two ticks. */
    static void teleport(double x) {
        Game.type("tick");
        MC.player.setPos(x, 64, 0);
        Game.type("tick");
    }

    @Test
    void aTeleportLandsOnTheRequestedPlayer() {
        player("Amy", 1001);
        player("Steve", 1006);
        Game.type("chat You sent Steve a teleport request.", "chat You have been teleported.");
        teleport(1000);
        assertEquals("Steve", TpTargets.recent().get(0), "the one asked for, though Amy stands closer");
        Game.type("/bet autofill bet tpd:all");
        assertEquals("Steve", Bets.hints("").get(0));
    }

    @Test
    void jumpsAndNamedLines() {
        teleport(5000);
        assertFalse(TpTargets.recent().contains("Kai"), "nobody near the landing");
        player("Kai", 5008);
        Game.type("tick");
        assertEquals("Kai", TpTargets.recent().get(0), "someone near within the landing window");

        MC.getConnection().online.add(new PlayerInfo("Alex"));
        Game.type("chat Teleporting to Alex...", "chat Bob has accepted your teleport request.",
                "chat Teleporting to Host...");
        assertEquals("Alex", TpTargets.recent().get(0));
        assertFalse(TpTargets.recent().contains("Bob"), "a name not in the tab list");
        MC.getConnection().online.add(new PlayerInfo("Host"));
        Game.type("chat Teleporting to Host...");
        assertFalse(TpTargets.recent().contains("Host"), "never yourself");
        assertTrue(TpTargets.recent().size() >= 2);
    }
}
