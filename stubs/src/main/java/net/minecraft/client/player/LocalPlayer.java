// Stand-in for Minecraft's client class net.minecraft.client.player.LocalPlayer (the game is not served by any registry): the user's own player.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(String name, ClientPacketListener connection) {
        super(name);
        this.connection = connection;
    }

    /** Shows a message in the own chat only. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }
}
