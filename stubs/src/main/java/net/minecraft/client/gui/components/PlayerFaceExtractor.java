// Stand-in for Minecraft's client class net.minecraft.client.gui.components.PlayerFaceExtractor (the game is not served by any registry): draws a skin's face; nothing is drawn here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size, int tint) {}
}
