// Stand-in for Minecraft's client class net.minecraft.client.gui.components.CommandSuggestions (the game is not served by any registry): only
// named as a mixin target here.
package net.minecraft.client.gui.components;

public class CommandSuggestions {}
