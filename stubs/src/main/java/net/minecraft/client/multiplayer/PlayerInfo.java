// Stand-in for Minecraft's client class net.minecraft.client.multiplayer.PlayerInfo (the game is not served by any registry): one tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(String name) {
        profile = new GameProfile(name);
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.getDefaultSkin();
    }
}
