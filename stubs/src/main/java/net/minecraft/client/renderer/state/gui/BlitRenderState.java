// Stand-in for Minecraft's client record net.minecraft.client.renderer.state.gui.BlitRenderState (the game is not served by any registry): one queued textured quad.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2fc;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textures, Matrix3x2fc pose, int x0, int y0, int x1, int y1,
                              float u0, float u1, float v0, float v1, int color, ScreenRectangle scissor, ScreenRectangle bounds) {}
