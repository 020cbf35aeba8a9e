// Stand-in for Minecraft's client class net.minecraft.client.renderer.state.gui.GuiRenderState (the game is not served by any registry): the
// queued GUI draws of a frame; nothing is drawn here.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public void addPicturesInPictureState(PictureInPictureRenderState state) {}

    public void addBlitToCurrentLayer(BlitRenderState blit) {}
}
