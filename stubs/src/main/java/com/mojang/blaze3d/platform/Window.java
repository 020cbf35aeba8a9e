// Stand-in for Minecraft's client class com.mojang.blaze3d.platform.Window (the game is not served by any registry): an invisible GLFW window
// on GLFW's null platform, so GLFW key queries on its handle work; handle 0 when GLFW cannot start.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

public class Window {
    private final long handle;

    public Window() {
        long h = 0;
        try {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (GLFW.glfwInit()) {
                GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                h = GLFW.glfwCreateWindow(1920, 1080, "ec3", MemoryUtil.NULL, MemoryUtil.NULL);
            }
        } catch (Throwable t) {
            h = 0;
        }
        handle = h;
    }

    public long handle() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return 960;
    }

    public int getGuiScaledHeight() {
        return 540;
    }
}
