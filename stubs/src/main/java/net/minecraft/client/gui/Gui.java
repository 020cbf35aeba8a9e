// Stand-in for Minecraft's client class net.minecraft.client.gui.Gui (the game is not served by any registry): the in-game GUI, its HUD and the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft mc;

    public Gui(Minecraft mc) {
        this.mc = mc;
    }

    public Screen screen() {
        return mc.screen;
    }
}
