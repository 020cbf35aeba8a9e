// Stand-in for Minecraft's client class net.minecraft.client.resources.sounds.SoundManager (the game is not served by any registry): no audio here.
package net.minecraft.client.resources.sounds;

public class SoundManager {
    public void play(SoundInstance sound) {}
}
