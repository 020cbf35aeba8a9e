// Stand-in for Minecraft's client class net.minecraft.client.KeyMapping (the game is not served by any registry): a named key binding that
// counts queued clicks.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    /** A heading in the controls list. */
    public static final class Category {
        public static Category register(Identifier id) {
            return new Category();
        }
    }

    private final String name;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Queues one click, as a key press does. */
    public void click() {
        clicks++;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        String s = key > 32 && key < 97 ? String.valueOf((char) key) : switch (key) {
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
            case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
            default -> key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25 ? "F" + (key - GLFW.GLFW_KEY_F1 + 1)
                    : key == GLFW.GLFW_KEY_UNKNOWN ? "Not Bound" : "Key " + key;
        };
        return Component.literal(s);
    }
}
