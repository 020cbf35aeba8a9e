// Stand-in for Minecraft's class net.minecraft.world.level.saveddata.maps.MapId (the game is not served by any registry): a map number.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {}
