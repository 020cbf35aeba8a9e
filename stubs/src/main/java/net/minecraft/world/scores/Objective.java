// Stand-in for Minecraft's class net.minecraft.world.scores.Objective (the game is not served by any registry): a titled list of scores.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    public final List<PlayerScoreEntry> scores = new ArrayList<>();
    private final Component displayName;

    public Objective(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat def) {
        return def;
    }
}
