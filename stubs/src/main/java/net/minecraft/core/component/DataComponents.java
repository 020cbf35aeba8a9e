// Stand-in for Minecraft's class net.minecraft.core.component.DataComponents (the game is not served by any registry): the component keys this mod reads.
package net.minecraft.core.component;

import net.minecraft.world.level.saveddata.maps.MapId;

public class DataComponents {
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>();
}
