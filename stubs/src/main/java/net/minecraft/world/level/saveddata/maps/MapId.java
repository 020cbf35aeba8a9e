// Stand-in for Minecraft's class net.minecraft.world.level.saveddata.maps.MapId (the game is not served by any registry): a map's number.
package net.minecraft.world.level.saveddata.maps;

public class MapId {}
