// Stand-in for Minecraft's client class net.minecraft.client.renderer.texture.AbstractTexture (the game is not served by any registry): a texture and its sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture {
    protected GpuSampler sampler;
}
