// Stand-in for Minecraft's client class net.minecraft.client.renderer.item.TrackingItemStackRenderState (the game is not served by any registry):
// an item model ready to draw; nothing is drawn here.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class TrackingItemStackRenderState {
    public boolean usesBlockLight() {
        return false;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {}
}
