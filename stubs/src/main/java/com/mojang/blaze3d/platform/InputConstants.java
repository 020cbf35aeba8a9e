// Stand-in for Minecraft's client class com.mojang.blaze3d.platform.InputConstants (the game is not served by any registry): key state queries.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_M = GLFW.GLFW_KEY_M, KEY_LEFT = GLFW.GLFW_KEY_LEFT, KEY_RIGHT = GLFW.GLFW_KEY_RIGHT,
            KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT, KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    /** GLFW key codes held down from outside the window (the null platform takes no real input). */
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(Window w, int key) {
        return HELD.contains(key) || w.handle() != 0 && GLFW.glfwGetKey(w.handle(), key) == GLFW.GLFW_PRESS;
    }
}
