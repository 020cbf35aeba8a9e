package net.fc.ec3.betting;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fc.ec3.Config;
import net.fc.ec3.License;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.ui.BetNoticeMoveScreen;
import net.fc.ec3.ui.GamblingScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Hotbar messages: the latest notice as one small line above the hotbar,
 * crossfading when a new one arrives and fading out after the configured time.
 */
public final class BetNotices implements HudElement {

    private static final long SWAP_MS = 220;   // crossfade between lines
    private static final long OUT_MS = 450;    // fade out after the time is up

    public static BetNotices INSTANCE;

    /**
     * Written on every draw, so the box is that of the line drawn last. Volatile so readers on
     * another thread see current values.
     */
    public volatile int lastX, lastY, lastW, lastH; // last drawn box, px

    private final Config config;
    private String cur = "", prev = "";
    private long curAt, prevAt;
    private boolean prevAlive;
    private long lastSeq = -1;

    public BetNotices(Config config) {
        this.config = config;
        INSTANCE = this;
    }

    public void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("entityculling3", "bet_notices"), this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker dt) {
        if (config == null || !config.bettingEnabled || RemoteBet.hideHere(RemoteBet.Part.LINES)
                || !config.betNoticeOn || !License.isUnlocked()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        if (mc.gui != null && mc.gui.screen() instanceof BetNoticeMoveScreen) return;

        // Polled before the cover check, so a notice that arrives behind the gambling screen is
        // still taken and its timer starts then.
        poll();
        if (GamblingScreen.covers() > 0.9f) return; // the gambling screen covers the view

        float under = AuctionStage.noticeMul();
        if (under <= 0.01f) return;
        long now = System.currentTimeMillis();
        // Read each frame, so a changed time applies at once.
        long show = config.betNoticeSecs * 1000L;
        float k = easeOut(clamp01((now - curAt) / (float) SWAP_MS));

        // The previous line only slides out if it was still showing at the swap.
        if (!prev.isEmpty() && k < 1f && prevAlive)
            draw(g, mc, prev, (1f - k) * under, -5f * k); // lifts away under the new one
        if (!cur.isEmpty() && now - curAt <= show) {
            // o stays 1 until OUT_MS remain. With 3 s shown, at 2775 ms o is 0.5 and smoothstep
            // gives 0.5.
            float o = clamp01((show - (now - curAt)) / (float) OUT_MS);
            float out = o * o * (3f - 2f * o);  // smoothstep exit
            // The minimum lets a new line fade in and an expiring one fade out with the same
            // alpha.
            float a = Math.min(k, out);
            float dy = 5f * (1f - k) + 2f * (1f - out); // settle in from below, ease down as they go
            if (a * under > 0.02f) draw(g, mc, cur, a * under, dy);
        }
    }

    private void poll() {
        // Only the latest notice per sequence change is shown; notices that arrive between frames
        // are skipped.
        if (!Notice.live() || Notice.seq() == lastSeq) return;
        lastSeq = Notice.seq();
        String l = Notice.left(), r = Notice.right();
        String text = r.isEmpty() ? l : l + " §8· " + r;
        long now = System.currentTimeMillis();
        // Only a line still inside its window counts as alive for the crossfade.
        prevAlive = !cur.isEmpty() && now - curAt < config.betNoticeSecs * 1000L;
        prev = cur; prevAt = now;
        cur = text; curAt = now;
    }

    /** One line, scaled, centred at the configured offset above the bottom of the screen. */
    public void draw(GuiGraphicsExtractor g, Minecraft mc, String text, float alpha, float dy) {
        // Draw in the player's chosen font.
        Theme.activeFont = StreamOverlays.fontFor(null);
        Font font = mc.font;
        float sc = config.betNoticeScale / 100f;
        int gw = g.guiWidth(), gh = g.guiHeight();
        // Map the legacy colour codes to the theme's notice colours.
        text = text.replace(" §8· ", " " + BetTheme.code(BetTheme.C.N_SEP) + "· ")
                .replace("§8→", BetTheme.code(BetTheme.C.N_SEP) + "→")
                .replace("§7", BetTheme.code(BetTheme.C.N_TEXT))
                .replace("§f", BetTheme.code(BetTheme.C.N_VALUE));
        String line = text;
        int w = Theme.width(font, line);
        if (w * sc > gw - 16) {
            // Too wide: drop everything after the first separator.
            int cut = text.indexOf(" " + BetTheme.code(BetTheme.C.N_SEP) + "· ");
            if (cut > 0) { line = text.substring(0, cut); w = Theme.width(font, line); }
        }
        int sw = Math.round(w * sc), sh = Math.round(8 * sc);
        int x = gw / 2 + config.betNoticeX - sw / 2;
        int y = gh - config.betNoticeY - sh;
        lastX = x; lastY = y; lastW = sw; lastH = sh;
        int color = Theme.alpha(0xFFFFFFFF, alpha);
        g.pose().pushMatrix();
        // dy moves only the drawing, not the recorded box.
        g.pose().translate(x, y + dy);
        g.pose().scale(sc, sc);
        Theme.text(g, font, line, 0, 0, color, true); // with shadow
        g.pose().popMatrix();
        Theme.activeFont = null; // reset the font override
    }

    /** /bet notices on|off · size · time · reset. */
    public static String command(Config c, String args) {
        // An empty argument splits to [""]. A missing number throws on t[1] and a non-number
        // throws on parse; the catch turns both into the usage text.
        String[] t = (args == null ? "" : args.strip().toLowerCase(Locale.ROOT)).split("\\s+");
        String usage = "§c/bet notices on|off · size <50-300> · time <1-15> · reset · move";
        try {
            switch (t[0]) {
                case "on" -> c.betNoticeOn = true;
                case "off" -> c.betNoticeOn = false;
                // Clamped instead of rejected, so "size 400%" sets 300.
                case "size" -> c.betNoticeScale = Math.max(50, Math.min(300, Integer.parseInt(t[1].replace("%", ""))));
                case "time" -> c.betNoticeSecs = Math.max(1, Math.min(15, Integer.parseInt(t[1].replace("s", ""))));
                case "reset" -> { c.betNoticeX = 0; c.betNoticeY = 80; c.betNoticeScale = 100; c.betNoticeSecs = 3; }
                case "" -> { /* status line */ }
                default -> { return usage; }
            }
        } catch (Exception e) { return usage; }
        c.save();
        return "§6Hotbar messages §8· " + (c.betNoticeOn ? "§aON" : "§7off")
                + " §8· §7size §f" + c.betNoticeScale + "%"
                + " §8· §7shown §f" + c.betNoticeSecs + "s §8· §f/bet notices move §7to drag it";
    }

    /**
     * Cubic ease-out: easeOut(0.5) = 1 − 0.125 = 0.875.
     */
    private static float easeOut(float t) { float u = 1f - t; return 1f - u * u * u; }
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
