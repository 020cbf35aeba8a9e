// Stand-in for Minecraft's client record net.minecraft.client.gui.navigation.ScreenRectangle (the game is not served by any registry): a GUI rectangle.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {}
