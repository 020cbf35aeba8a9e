// Stand-in for Minecraft's client class com.mojang.blaze3d.pipeline.RenderPipeline (the game is not served by any registry): a GPU drawing setup; nothing is drawn here.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {}
