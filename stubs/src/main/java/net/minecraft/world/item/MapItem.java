// Stand-in for Minecraft's class net.minecraft.world.item.MapItem (the game is not served by any registry): no maps are loaded here.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem {
    public static MapItemSavedData getSavedData(MapId id, Level level) {
        return null;
    }
}
