// Stand-in for Minecraft's enum net.minecraft.sounds.SoundSource (the game is not served by any registry): the volume channel of a sound.
package net.minecraft.sounds;

public enum SoundSource { MASTER }
