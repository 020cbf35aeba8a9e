// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the in-game HUD, drawn every frame. */
@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker);
}
