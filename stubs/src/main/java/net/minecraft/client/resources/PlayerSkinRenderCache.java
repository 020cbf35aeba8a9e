// Stand-in for Minecraft's client class net.minecraft.client.resources.PlayerSkinRenderCache (the game is not served by any registry): skins
// by profile; no skins are downloaded here, so every profile shows the stock skin.
package net.minecraft.client.resources;

import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public record RenderInfo(PlayerSkin playerSkin) {}

    public RenderInfo getOrDefault(ResolvableProfile profile) {
        return new RenderInfo(DefaultPlayerSkin.getDefaultSkin());
    }
}
