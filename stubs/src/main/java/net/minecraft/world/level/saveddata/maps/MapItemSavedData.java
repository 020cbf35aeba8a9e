// Stand-in for Minecraft's class net.minecraft.world.level.saveddata.maps.MapItemSavedData (the game is not served by any registry): a map's contents.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {}
