// Stand-in for Minecraft's client class net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (the game is not served by any
// registry): a sound updated every tick until stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    public abstract void tick();

    public boolean canStartSilent() {
        return false;
    }

    protected final void stop() {}
}
