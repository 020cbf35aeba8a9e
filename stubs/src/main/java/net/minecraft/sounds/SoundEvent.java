// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvent (the game is not served by any registry): a sound; none is played here.
package net.minecraft.sounds;

public class SoundEvent {}
