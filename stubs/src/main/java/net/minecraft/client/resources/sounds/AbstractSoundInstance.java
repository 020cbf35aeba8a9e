// Stand-in for Minecraft's client class net.minecraft.client.resources.sounds.AbstractSoundInstance (the game is not served by any registry):
// a sound with volume, pitch and placement; none is played here.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected float volume, pitch;
    protected boolean looping, relative;
    protected Attenuation attenuation;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {}
}
