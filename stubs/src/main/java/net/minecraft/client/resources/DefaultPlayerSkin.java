// Stand-in for Minecraft's client class net.minecraft.client.resources.DefaultPlayerSkin (the game is not served by any registry): the stock skin.
package net.minecraft.client.resources;

import net.minecraft.world.entity.player.PlayerSkin;

public class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin();

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT;
    }
}
