// Stand-in for Minecraft's client class net.minecraft.client.player.AbstractClientPlayer (the game is not served by any registry): a player seen by the client.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(String name) {
        super(name);
    }
}
