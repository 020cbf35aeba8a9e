// Stand-in for Minecraft's client class net.minecraft.client.renderer.texture.OverlayTexture (the game is not served by any registry): the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
