// Stand-in for Minecraft's record net.minecraft.world.scores.PlayerScoreEntry (the game is not served by any registry): one sidebar row;
// owners starting with '#' are hidden.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public Component formatValue(NumberFormat format) {
        return format.format(value);
    }
}
