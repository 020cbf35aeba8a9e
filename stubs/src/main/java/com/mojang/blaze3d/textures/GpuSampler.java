// Stand-in for Minecraft's client class com.mojang.blaze3d.textures.GpuSampler (the game is not served by any registry): texture sampling settings; nothing is sampled here.
package com.mojang.blaze3d.textures;

public class GpuSampler {}
