// Stand-in for Minecraft's client class net.minecraft.client.input.MouseButtonInfo (the game is not served by any registry): which mouse button, with modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
