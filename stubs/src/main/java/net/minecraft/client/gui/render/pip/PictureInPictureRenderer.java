// Stand-in for Minecraft's client class net.minecraft.client.gui.render.pip.PictureInPictureRenderer (the game is not served by any registry):
// renders a state into an offscreen texture, then blits it into the GUI; nothing is drawn here.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    private GpuTextureView textureView;

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected void blitTexture(T state, GuiRenderState gui) {}
}
