// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvents (the game is not served by any registry): the sounds this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final Holder<SoundEvent> MUSIC_BIOME_CRIMSON_FOREST = Holder.direct(event("music.biome.crimson.forest"));
    public static final Holder<SoundEvent> MUSIC_BIOME_DEEP_DARK = Holder.direct(event("music.biome.deep.dark"));
    public static final Holder<SoundEvent> MUSIC_BIOME_NETHER_WASTES = Holder.direct(event("music.biome.nether.wastes"));
    public static final Holder<SoundEvent> MUSIC_CREATIVE = Holder.direct(event("music.creative"));
    public static final Holder<SoundEvent> MUSIC_CREDITS = Holder.direct(event("music.credits"));
    public static final Holder<SoundEvent> MUSIC_DISC_BLOCKS = Holder.direct(event("music.disc.blocks"));
    public static final Holder<SoundEvent> MUSIC_DISC_BOUNCE = Holder.direct(event("music.disc.bounce"));
    public static final Holder<SoundEvent> MUSIC_DISC_CAT = Holder.direct(event("music.disc.cat"));
    public static final Holder<SoundEvent> MUSIC_DISC_CHIRP = Holder.direct(event("music.disc.chirp"));
    public static final Holder<SoundEvent> MUSIC_DISC_CREATOR = Holder.direct(event("music.disc.creator"));
    public static final Holder<SoundEvent> MUSIC_DISC_CREATOR_MUSIC_BOX = Holder.direct(event("music.disc.creator.music.box"));
    public static final Holder<SoundEvent> MUSIC_DISC_FAR = Holder.direct(event("music.disc.far"));
    public static final Holder<SoundEvent> MUSIC_DISC_LAVA_CHICKEN = Holder.direct(event("music.disc.lava.chicken"));
    public static final Holder<SoundEvent> MUSIC_DISC_MALL = Holder.direct(event("music.disc.mall"));
    public static final Holder<SoundEvent> MUSIC_DISC_MELLOHI = Holder.direct(event("music.disc.mellohi"));
    public static final Holder<SoundEvent> MUSIC_DISC_OTHERSIDE = Holder.direct(event("music.disc.otherside"));
    public static final Holder<SoundEvent> MUSIC_DISC_PIGSTEP = Holder.direct(event("music.disc.pigstep"));
    public static final Holder<SoundEvent> MUSIC_DISC_PRECIPICE = Holder.direct(event("music.disc.precipice"));
    public static final Holder<SoundEvent> MUSIC_DISC_RELIC = Holder.direct(event("music.disc.relic"));
    public static final Holder<SoundEvent> MUSIC_DISC_STAL = Holder.direct(event("music.disc.stal"));
    public static final Holder<SoundEvent> MUSIC_DISC_STRAD = Holder.direct(event("music.disc.strad"));
    public static final Holder<SoundEvent> MUSIC_DISC_TEARS = Holder.direct(event("music.disc.tears"));
    public static final Holder<SoundEvent> MUSIC_DISC_WAIT = Holder.direct(event("music.disc.wait"));
    public static final Holder<SoundEvent> MUSIC_DISC_WARD = Holder.direct(event("music.disc.ward"));
    public static final Holder<SoundEvent> MUSIC_END = Holder.direct(event("music.end"));
    public static final Holder<SoundEvent> MUSIC_GAME = Holder.direct(event("music.game"));
    public static final Holder<SoundEvent> MUSIC_MENU = Holder.direct(event("music.menu"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(event("note.block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(event("note.block.bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(event("note.block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(event("note.block.hat"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(event("note.block.pling"));
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = Holder.direct(event("note.block.xylophone"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("amethyst.block.chime");
    public static final SoundEvent ANVIL_LAND = event("anvil.land");
    public static final SoundEvent BELL_BLOCK = event("bell.block");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("experience.orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = event("player.levelup");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge.complete");
    public static final SoundEvent UI_TOAST_IN = event("ui.toast.in");

    private static SoundEvent event(String path) {
        return new SoundEvent(Identifier.parse(path));
    }
}
