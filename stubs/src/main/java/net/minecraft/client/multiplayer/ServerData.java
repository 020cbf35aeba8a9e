// Stand-in for Minecraft's client class net.minecraft.client.multiplayer.ServerData (the game is not served by any registry): the joined server's address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
