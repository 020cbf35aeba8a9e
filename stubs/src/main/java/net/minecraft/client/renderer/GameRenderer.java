// Stand-in for Minecraft's client class net.minecraft.client.renderer.GameRenderer (the game is not served by any registry): only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

public class GameRenderer {
    private final Lighting lighting = new Lighting();

    public Lighting lighting() {
        return lighting;
    }
}
