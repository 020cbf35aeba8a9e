// Stand-in for Minecraft's client class net.minecraft.client.Options (the game is not served by any registry): only what this mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }
}
