// Stand-in for Minecraft's client class net.minecraft.client.renderer.state.MapRenderState (the game is not served by any registry): a map picture ready to draw.
package net.minecraft.client.renderer.state;

public class MapRenderState {}
