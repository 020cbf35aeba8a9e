// Stand-in for Minecraft's client class net.minecraft.client.gui.Hud (the game is not served by any registry): the chat box and the action-bar line.
package net.minecraft.client.gui;

import net.fabricmc.loader.launch.Mixins;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    public Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        if (Mixins.head(this, "setOverlayMessage", message, animate)) return;
        overlayMessage = message;
    }
}
