// Stand-in for Minecraft's class net.minecraft.world.scores.PlayerTeam (the game is not served by any registry): teams add no prefix here.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    public static Component formatNameForTeam(PlayerTeam team, Component name) {
        return name;
    }
}
