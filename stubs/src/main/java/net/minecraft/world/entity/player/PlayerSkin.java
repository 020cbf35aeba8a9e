// Stand-in for Minecraft's class net.minecraft.world.entity.player.PlayerSkin (the game is not served by any registry): a player's skin; none is drawn here.
package net.minecraft.world.entity.player;

public class PlayerSkin {}
