// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvents (the game is not served by any registry): the sounds this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/**
 * Each constant is a new SoundEvent that carries no sound id, and those wrapped by Holder.direct
 * are unregistered holders; the game's constants instead name registered sounds that the sound
 * system can look up and play.
 */
public class SoundEvents {
    public static final Holder<SoundEvent> MUSIC_BIOME_CRIMSON_FOREST = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_BIOME_DEEP_DARK = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_BIOME_NETHER_WASTES = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_CREATIVE = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_CREDITS = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_BLOCKS = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_BOUNCE = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_CAT = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_CHIRP = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_CREATOR = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_CREATOR_MUSIC_BOX = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_FAR = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_LAVA_CHICKEN = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_MALL = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_MELLOHI = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_OTHERSIDE = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_PIGSTEP = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_PRECIPICE = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_RELIC = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_STAL = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_STRAD = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_TEARS = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_WAIT = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_DISC_WARD = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_END = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_GAME = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> MUSIC_MENU = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = Holder.direct(new SoundEvent());
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent());
    public static final SoundEvent AMETHYST_BLOCK_CHIME = new SoundEvent();
    public static final SoundEvent ANVIL_LAND = new SoundEvent();
    public static final SoundEvent BELL_BLOCK = new SoundEvent();
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent();
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent();
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent();
    public static final SoundEvent UI_TOAST_IN = new SoundEvent();
}
