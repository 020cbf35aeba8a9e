// Stand-in for Minecraft's client class net.minecraft.client.renderer.texture.DynamicTexture (the game is not served by any registry): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {}
}
