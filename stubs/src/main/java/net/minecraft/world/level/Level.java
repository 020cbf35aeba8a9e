// Stand-in for Minecraft's class net.minecraft.world.level.Level (the game is not served by any registry): a world.
package net.minecraft.world.level;

public abstract class Level {}
