// Stand-in for Minecraft's client class net.minecraft.client.renderer.MapRenderer (the game is not served by any registry): no map pictures here.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    public void extractRenderState(MapId id, MapItemSavedData data, MapRenderState state) {}
}
