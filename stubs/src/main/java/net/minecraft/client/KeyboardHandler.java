// Stand-in for Minecraft's client class net.minecraft.client.KeyboardHandler (the game is not served by any registry): an in-memory clipboard,
// and key presses handed to the open screen.
package net.minecraft.client;

import net.fabricmc.loader.launch.Mixins;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String s) {
        clipboard = s;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        if (Mixins.head(this, "keyPress", window, action, event)) return;
        Minecraft mc = Minecraft.getInstance();
        if (action != GLFW.GLFW_RELEASE && mc.screen != null) mc.screen.keyPressed(event);
    }
}
