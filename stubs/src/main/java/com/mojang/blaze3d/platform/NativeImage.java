// Stand-in for Minecraft's client class com.mojang.blaze3d.platform.NativeImage (the game is not served by any registry): an image buffer; pixels are not kept here.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public NativeImage(int width, int height, boolean zero) {}

    public void setPixel(int x, int y, int argb) {}
}
