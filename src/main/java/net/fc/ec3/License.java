package net.fc.ec3;

/**
 * The licence gate for the live HUD surfaces (betting card, games card, auction stage, hotbar notices,
 * stream overlays). Nothing in this build holds a key, so it stays locked: those surfaces draw nothing,
 * while the commands, the screens and the editors' previews work as usual.
 */
public final class License {

    private License() {}

    public static boolean isUnlocked() {
        return false;
    }
}
