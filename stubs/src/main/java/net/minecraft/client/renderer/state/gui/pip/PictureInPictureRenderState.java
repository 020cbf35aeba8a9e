// Stand-in for Minecraft's client interface net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState (the game is not served by
// any registry): something rendered offscreen and then placed in the GUI.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {}
