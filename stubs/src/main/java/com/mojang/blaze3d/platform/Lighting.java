// Stand-in for Minecraft's client class com.mojang.blaze3d.platform.Lighting (the game is not served by any registry): no GPU lighting here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { ITEMS_FLAT, ITEMS_3D }

    public void setupFor(Entry entry) {}
}
