// Stand-in for Minecraft's client interface net.minecraft.client.resources.sounds.SoundInstance (the game is not served by any registry): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE }

    static RandomSource createUnseededRandom() {
        return new RandomSource() {};
    }
}
