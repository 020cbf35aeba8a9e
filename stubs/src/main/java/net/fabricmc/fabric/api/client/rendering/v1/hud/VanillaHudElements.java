// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** Ids of the game's own HUD layers. */
public final class VanillaHudElements {
    public static final Identifier SCOREBOARD = Identifier.fromNamespaceAndPath("minecraft", "scoreboard");
}
