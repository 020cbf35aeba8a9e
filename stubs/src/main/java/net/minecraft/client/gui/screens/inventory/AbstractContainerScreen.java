// Stand-in for Minecraft's client class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (the game is not served by any registry): a container GUI.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
