// Stand-in for Minecraft's interface net.minecraft.util.RandomSource (the game is not served by any registry): a random number source.
package net.minecraft.util;

public interface RandomSource {}
