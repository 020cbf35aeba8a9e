// Stand-in for Minecraft's client class net.minecraft.client.resources.sounds.SoundManager (the game is not served by any registry): no audio here;
// a played sound counts as playing.
package net.minecraft.client.resources.sounds;

import java.util.HashSet;
import java.util.Set;

public class SoundManager {
    private final Set<SoundInstance> playing = new HashSet<>();

    public void play(SoundInstance sound) { playing.add(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
}
