// Stand-in for Minecraft's client class net.minecraft.client.multiplayer.ClientLevel (the game is not served by any registry): the loaded world's players and scoreboard.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
