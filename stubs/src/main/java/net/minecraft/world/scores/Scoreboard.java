// Stand-in for Minecraft's class net.minecraft.world.scores.Scoreboard (the game is not served by any registry): the sidebar objective (none
// until set) and its scores; no teams.
package net.minecraft.world.scores;

import java.util.List;

public class Scoreboard {
    public Objective sidebar;

    public Objective getDisplayObjective(DisplaySlot slot) {
        return sidebar;
    }

    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return objective.scores;
    }

    public PlayerTeam getPlayersTeam(String owner) {
        return null;
    }
}
