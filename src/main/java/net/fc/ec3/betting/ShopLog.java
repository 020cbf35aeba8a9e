package net.fc.ec3.betting;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Logs what you buy from the server shop as a loss. {@link #open()}
 *  sends /shop and arms the log; while armed, every
 *  "You bought X for $N" chat line is recorded.
 *
 *  The tick disarms it once the shop screen has been closed for a
 *  moment, when no screen opened within 15 seconds, or after 5 minutes
 *  at most. */
public final class ShopLog {

    private ShopLog() {}

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ShopLog::tick);
    }

    /** "You bought X for $4.90M" -> item name and amount, parsed with
     *  the same amount math as the wagers */
    private static final Pattern BOUGHT =
            Pattern.compile("^You bought (.+?) for \\$\\s*([0-9][0-9.,]*\\s*[kmbtKMBT]?)\\s*$");

    public static boolean armed() { return armedAt > 0; }

    /**
     * Arming is the only state check: every bought line is logged until the tick disarms it, so
     * several purchases in one visit are all recorded.
     */
    private static long armedAt = 0;            // 0 = off
    // set once a container screen has been seen since arming
    private static boolean sawScreen = false;
    // when that screen was closed, 0 while it is open
    private static long closedAt = 0;

    public static String open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.player.connection == null) return "§cNot in a server";
        // Armed before /shop is sent, so a reply arriving straight away is still caught.
        armedAt = System.currentTimeMillis();
        sawScreen = false; closedAt = 0;
        CommandPacer.send("shop", 0, null);
        Betting.Entry w = Betting.waitingItemWin();
        return "§6🛒 Shop §8· §7what you buy now is a loss"
                + (w != null ? " §8· §7paying §f" + w.user + "§7's win" : "");
    }

    static void onChat(String raw) {
        if (!armed() || raw == null) return;
        // Colour codes ("§" plus one character) are stripped first. "§aYou bought Diamond for
        // $4.90M" gives the item "Diamond" and the amount "4.90m".
        Matcher m = BOUGHT.matcher(raw.replaceAll("§.", "").strip());
        if (!m.find()) return;
        long cost = Betting.parseAmount(m.group(2).replace(" ", "").toLowerCase(Locale.ROOT));
        // Amounts that parse to zero or less are not recorded.
        if (cost > 0) Betting.shopBought(m.group(1).strip(), cost);
    }

    private static void tick(Minecraft mc) {
        if (!armed() || mc == null) return;
        long now = System.currentTimeMillis();
        // disarm 1.5s after the shop screen closes, after 15s if no
        // screen ever opened, or after 5 minutes in any case
        boolean open = mc.gui.screen() instanceof AbstractContainerScreen;
        // Reopening a screen clears closedAt, so moving between shop pages within the 1.5 s grace
        // keeps the log armed.
        if (open) { sawScreen = true; closedAt = 0; }
        else if (sawScreen && closedAt == 0) closedAt = now;
        if ((closedAt > 0 && now - closedAt > 1500)
                || (!sawScreen && now - armedAt > 15000)
                || now - armedAt > 5L * 60_000) {
            armedAt = 0; closedAt = 0; sawScreen = false;
        }
    }

}
