// Stand-in for Minecraft's client class com.mojang.blaze3d.textures.GpuTextureView (the game is not served by any registry): a GPU texture handle.
package com.mojang.blaze3d.textures;

public class GpuTextureView {}
