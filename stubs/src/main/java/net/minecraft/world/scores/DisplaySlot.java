// Stand-in for Minecraft's enum net.minecraft.world.scores.DisplaySlot (the game is not served by any registry): where an objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot { SIDEBAR }
