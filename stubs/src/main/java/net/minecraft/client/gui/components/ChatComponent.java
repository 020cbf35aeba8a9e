// Stand-in for Minecraft's client class net.minecraft.client.gui.components.ChatComponent (the game is not served by any registry): the chat history.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }
}
