// Stand-in for Minecraft's client class com.mojang.blaze3d.platform.FramerateLimitTracker (the game is not served by any registry): the frame cap in force.
package com.mojang.blaze3d.platform;

public class FramerateLimitTracker {
    public int limit = 120;

    public void setFramerateLimit(int fps) {
        limit = fps;
    }
}
