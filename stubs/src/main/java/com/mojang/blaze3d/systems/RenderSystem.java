// Stand-in for Minecraft's client class com.mojang.blaze3d.systems.RenderSystem (the game is not served by any registry): only what this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static class SamplerCache {
        public GpuSampler getRepeat(FilterMode f) {
            return new GpuSampler();
        }

        public GpuSampler getClampToEdge(FilterMode f) {
            return new GpuSampler();
        }
    }
}
