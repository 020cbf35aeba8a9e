// Stand-in for Minecraft's client interface net.minecraft.client.gui.components.events.GuiEventListener (the game is not served by any registry): a GUI element that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {}
