package net.fc.ec3;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Custom font ids for the mod's text. Each is handed out only while its font resource is loaded; otherwise callers
 * get null and fall back to the default font.
 */
public final class NachoFont {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("nachofont", "default");
    public static final Identifier SLEEK = Identifier.fromNamespaceAndPath("entityculling3", "sleek");
    public static final Identifier NACHO = Identifier.fromNamespaceAndPath("entityculling3", "nacho");
    /**
     * All entityculling3 fonts share the sleek probe, so NACHO is handed out whenever sleek.json
     * is loaded.
     */
    public static Identifier nacho() { return sleekPresent() ? NACHO : null; }
    private static final Identifier SLEEK_PROBE = Identifier.fromNamespaceAndPath("entityculling3", "font/sleek.json");
    /**
     * The cache starts at 0, so the first call always probes.
     */
    private static boolean sleekPresent; private static long sleekLastCheck;
    /** Whether the sleek font definition is loaded; re-checked at most every 2 seconds. */
    private static boolean sleekPresent() {
        long now = System.currentTimeMillis();
        // At most one resource lookup per 2000 ms. Installing or removing the font pack takes
        // effect within about 2 s.
        if (now - sleekLastCheck > 2000L) { sleekLastCheck = now;
            try { Minecraft mc = Minecraft.getInstance();
                // A null client or any failure during lookup, including a missing resource
                // manager, counts as absent.
                sleekPresent = mc != null && mc.getResourceManager().getResource(SLEEK_PROBE).isPresent();
            } catch (Throwable t) { sleekPresent = false; }
        }
        return sleekPresent;
    }
    public static final Identifier SLEEK_BIG = Identifier.fromNamespaceAndPath("entityculling3", "sleek_big");
    public static final Identifier SLEEK_SM = Identifier.fromNamespaceAndPath("entityculling3", "sleek_sm");

    public static Identifier sleek() { return sleekPresent() ? SLEEK : null; }
    public static Identifier sleekBig() { return sleekPresent() ? SLEEK_BIG : null; }
    public static Identifier sleekSm() { return sleekPresent() ? SLEEK_SM : null; }
    private static final Identifier PROBE = Identifier.fromNamespaceAndPath("nachofont", "font/default.json");
    private static boolean present;
    private static long lastCheck;

    /** Whether the nachofont font definition is loaded; re-checked at most every 2 seconds. */
    public static boolean available() {
        long now = System.currentTimeMillis();
        if (now - lastCheck > 2000L) {
            lastCheck = now;
            try {
                Minecraft mc = Minecraft.getInstance();
                present = mc != null && mc.getResourceManager().getResource(PROBE).isPresent();
            } catch (Throwable t) { present = false; }
        }
        return present;
    }

    /**
     * The font the text should use, or null for the default font (toggle off or font resource not installed).
     */
    public static Identifier resolve(boolean toggleOn) {
        // The toggle is tested first, so no probe runs while the option is off.
        return toggleOn && available() ? ID : null;
    }

    private NachoFont() {}
}
