// Stand-in for Minecraft's client class net.minecraft.client.input.KeyEvent (the game is not served by any registry): a key press with GLFW key code and modifier bits.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDownWithQuirk() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }

    public boolean isSelectAll() {
        return shortcut(GLFW.GLFW_KEY_A);
    }

    public boolean isCopy() {
        return shortcut(GLFW.GLFW_KEY_C);
    }

    public boolean isCut() {
        return shortcut(GLFW.GLFW_KEY_X);
    }

    public boolean isPaste() {
        return shortcut(GLFW.GLFW_KEY_V);
    }

    private boolean shortcut(int k) {
        return key == k && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }
}
