// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

/** Factories for the GUI's picture-in-picture renderers. */
public final class PictureInPictureRendererRegistry {
    /** The stand-in game renders no pictures, so the factory is never called. */
    public static void register(Factory factory) {}

    /** {@code bufferSource} is the game's vertex buffers, which this stand-in doesn't model. */
    @FunctionalInterface
    public interface Factory { PictureInPictureRenderer<?> create(Object bufferSource); }
}
