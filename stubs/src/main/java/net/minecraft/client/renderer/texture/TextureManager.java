// Stand-in for Minecraft's client class net.minecraft.client.renderer.texture.TextureManager (the game is not served by any registry): nothing is uploaded here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public void register(Identifier id, AbstractTexture texture) {}
}
