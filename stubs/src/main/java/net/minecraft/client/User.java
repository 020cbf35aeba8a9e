// Stand-in for Minecraft's client class net.minecraft.client.User (the game is not served by any registry): the signed-in account's name.
package net.minecraft.client;

public record User(String name) {
    public String getName() {
        return name;
    }
}
