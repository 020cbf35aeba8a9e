// Stand-in for Minecraft's record net.minecraft.world.entity.player.PlayerSkin (the game is not served by any registry): a player's skin texture.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {}
