// Stand-in for Minecraft's client class net.minecraft.client.gui.screens.ChatScreen (the game is not served by any registry): the chat line;
// TAB shows suggestions; Enter sends its text as a command ("/...") or a chat message and closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    private final EditBox input = new EditBox();
    public final CommandSuggestions commandSuggestions = new CommandSuggestions(input);

    public ChatScreen(String initial, boolean draft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input.setValue(initial);
        children.add(input);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        // Any codepoint is inserted with no cap, unlike the game, whose chat box holds at most 256
        // characters.
        input.insertText(e.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        switch (e.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> input.deleteChars(-1);
            case GLFW.GLFW_KEY_TAB -> {
                commandSuggestions.updateCommandInfo();
                commandSuggestions.showSuggestions(false);
            }
            // Enter here skips the game's recent-chat history that the arrow keys recall.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                String text = input.getValue().trim();
                if (minecraft.getConnection() != null && !text.isEmpty()) {
                    if (text.startsWith("/")) minecraft.getConnection().sendCommand(text.substring(1));
                    else minecraft.getConnection().sendChat(text);
                }
                minecraft.setScreen(null);
            }
            default -> { return super.keyPressed(e); }
        }
        return true;
    }
}
