// Stand-in for Minecraft's client class com.mojang.blaze3d.pipeline.RenderPipeline (the game is not served by any registry): a named GPU drawing setup.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
