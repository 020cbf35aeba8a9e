// Stand-in for Minecraft's client class net.minecraft.client.gui.render.TextureSetup (the game is not served by any registry): the texture a blit samples; nothing is drawn here.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class TextureSetup {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup();
    }
}
