// Stand-in for Minecraft's client interface net.minecraft.client.renderer.SubmitNodeCollector (the game is not served by any registry): collects queued draws.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {}
