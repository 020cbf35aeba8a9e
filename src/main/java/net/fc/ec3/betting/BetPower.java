package net.fc.ec3.betting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fc.ec3.ui.GamblingScreen;
import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/**
 * Battery saver: holds Minecraft at a low frame limit through the FramerateLimitTracker while nobody is
 * watching (or always, depending on {@link #when}), and a higher one while an auction is running.
 *
 * When full speed is wanted again the limit glides back up and is then handed back entirely by restoring
 * the user's own limit from the options. Interesting events (a new bet, a donation, a verdict, or the
 * user being present) wake it to full speed for a few seconds. While the stream account is remoting and
 * `streamFull` is set, it stays at full speed.
 */
public final class BetPower {
    private BetPower() {}

    public static boolean on = true;
    /** 0 = only when the window is unfocused · 1 = always, even while you play */
    public static int when = 0;
    /** fps while saving and nothing is going on */
    public static int quietFps = 10;
    /** fps while an auction is running */
    public static int busyFps = 30;
    /** extra seconds awake after something interesting happens */
    public static int wakeSecs = 4;
    /** in "always" mode, mouse movement or an open GamblingScreen wakes us */
    public static boolean wakeOnInput = true;
    /** stay at full speed while this is the streaming (remoting) account */
    public static boolean streamFull = true;
    /** glide between levels instead of snapping */
    public static boolean ease = true;
    /** hide the pause menu on tab-out */
    public static boolean noPause = true;

    /** fps floor/ceiling and the longest wake in seconds */
    public static final int MIN_FPS = 5, MAX_FPS = 120, MAX_WAKE = 30;

    /** While this returns true (EC3's own battery saver is engaged) we stand down. */
    public static BooleanSupplier yieldTo = () -> false;

    private static Path prefsFile;

    // ── runtime ────────────────────────────────────────────────────────────────
    private static boolean holding = false; // currently capping?
    private static float shown = 0; // the eased number actually applied
    private static int applied = 0; // last value pushed to the tracker
    private static long wakeUntil = 0; // awake until this instant
    private static String wakeWhy = "";
    /**
     * Sentinel meaning "no baseline yet"; see watchEvents.
     */
    private static int lastBetCount = Integer.MIN_VALUE;
    private static Object lastDon, lastJudged;
    private static double lastMx = Double.NaN, lastMy = Double.NaN;
    private static String state = "full speed"; // human-readable status

    public static void init(Path configDir) {
        // The path has to be set before load, which reads it.
        prefsFile = configDir.resolve("betting").resolve("power.txt");
        load();
        ClientTickEvents.END_CLIENT_TICK.register(BetPower::tick);
    }

    /** True while we are actively capping (anything else reads as full speed). */
    public static boolean holding() {
        return holding;
    }

    /** The fps we're holding right now, or 0 if not. */
    public static int fps() {
        return holding ? applied : 0;
    }

    public static String state() {
        return state;
    }

    /** Are we currently awake (real frame rate)? */
    public static boolean awake() {
        return System.currentTimeMillis() < wakeUntil;
    }

    /** 0..1 of the wake window left. */
    public static float wakeLeft() {
        long left = wakeUntil - System.currentTimeMillis();
        // The fraction is measured against the current wakeSecs. A presence wake longer than that
        // is clamped to 1, and with wakeSecs 0 it reads 0.
        return wakeSecs > 0 && left > 0 ? Math.min(1f, left / (wakeSecs * 1000f)) : 0f;
    }

    /** The user's own frame limit from the options, or 120 if it can't be read. */
    public static int ownLimit() {
        try {
            return Minecraft.getInstance().options.framerateLimit().get();
        } catch (Throwable t) {
            // The fallback matches MAX_FPS, so the ceiling stays usable if options are
            // unavailable.
            return MAX_FPS;
        }
    }

    // ── waking ─────────────────────────────────────────────────────────────────
    /** Something interesting just happened — come out of the saver for a few seconds. */
    public static void wake(int secs, String why) {
        if (secs <= 0) return;
        long until = System.currentTimeMillis() + secs * 1000L;
        // A wake only ever extends the window, never shortens it. The reason changes only when it
        // extends.
        if (until > wakeUntil) {
            wakeUntil = until;
            wakeWhy = why;
        }
    }

    // ── the driver ─────────────────────────────────────────────────────────────
    private static final boolean DEBUG_PAUSE = Files.exists(Path.of("pausetest.flag"));
    private static int dbg = 0;

    private static void tick(Minecraft mc) {
        if (mc == null) return;
        // Logs every 20th tick, and only while a world is loaded.
        if (DEBUG_PAUSE && mc.level != null && ++dbg % 20 == 0) {
            LoggerFactory.getLogger("BetPower").info(
                    "PAUSETEST active={} screen={} on={} noPause={} holding={}",
                    mc.isWindowActive(), mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName(),
                    on, noPause, holding);
        }
        // Wake on anything that matters: a new bet, a donation, anyone judged — and a mouse nudge.
        watchEvents(mc);

        // EC3's own battery saver is engaged: stand down and forget our hold without touching the limiter.
        if (yieldTo.getAsBoolean()) {
            holding = false;
            applied = 0;
            shown = 0;
            state = "EC3 battery saver has it";
            return;
        }

        int target = target(mc);
        if (target <= 0) {
            // Full speed: glide back up and release the cap.
            glideTo(mc, 0);
            return;
        }
        glideTo(mc, target);
    }

    private static void watchEvents(Minecraft mc) {
        // New bet / donation / judged count.
        int betCount = net.fc.ec3.betting.Betting.all().size();
        Object donation = net.fc.ec3.betting.Betting.lastDonation();
        Object judged = net.fc.ec3.betting.Betting.lastJudged();
        // The first tick only records a baseline, so counts and objects already present at startup
        // don't wake us.
        if (lastBetCount != Integer.MIN_VALUE) {
            // Objects are compared by identity. Only one wake happens per tick, with donation
            // before verdict before new bet. A count that shrinks never wakes.
            if (donation != lastDon && donation != null) wake(wakeSecs, "donation");
            else if (judged != lastJudged && judged != null) wake(wakeSecs, "verdict");
            else if (betCount > lastBetCount) wake(wakeSecs, "new bet");
        }
        lastBetCount = betCount;
        lastDon = donation;
        lastJudged = judged;

        if (when == 1 && wakeOnInput && mc.isWindowActive()) {
            double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
            // The first sample is NaN, so it can't count as movement. Position is only refreshed
            // while this branch runs, so movement made meanwhile is seen on the next active tick.
            boolean moved = !Double.isNaN(lastMx) && (Math.abs(x - lastMx) > 2 || Math.abs(y - lastMy) > 2);
            // any GamblingScreen open means someone IS here
            if (moved || mc.gui.screen() instanceof GamblingScreen) wake(Math.max(2, wakeSecs), "you're here");
            lastMx = x;
            lastMy = y;
        }
    }

    /** The fps to cap at right now, or 0 for full speed; also updates the status text. */
    private static int target(Minecraft mc) {
        // The order sets precedence: off, then streaming, then focus (mode 0), then no world (mode
        // 1), then awake, then the auction.
        if (!on) {
            state = "off";
            return 0;
        }
        if (streamFull && RemoteBet.remoting()) {
            state = "full speed · streaming account";
            return 0;
        }
        if (when == 0 && mc.isWindowActive()) {
            state = "full speed · you're looking at it";
            return 0;
        }
        if (when == 1 && (mc.level == null || mc.player == null)) {
            state = "full speed · not in a world";
            return 0;
        }
        if (awake()) {
            state = "awake · " + wakeWhy;
            return 0;
        }
        if (net.fc.ec3.betting.Betting.auctionRunning()) {
            state = "saving · auction running";
            return clamp(busyFps);
        }
        state = "saving";
        return clamp(quietFps);
    }

    private static int clamp(int fps) {
        return Math.max(MIN_FPS, Math.min(MAX_FPS, fps));
    }

    /** Move toward the target along an ease, and hand control back entirely once we are back at the
     *  user's own limit. */
    private static void glideTo(Minecraft mc, int target) {
        // The ceiling is the user's own limit.
        int own = Math.max(MIN_FPS, ownLimit());
        // The goal never exceeds the user's own limit, so a busyFps above it still caps at their
        // limit.
        float goal = target <= 0 ? own : Math.min(target, own);
        // Full speed while not holding means the limiter was never touched by us, so we leave it
        // alone.
        if (!holding && target <= 0) return; // nothing borrowed, nothing owed
        // On the first capped tick we start from the user's limit, so the glide runs downward from
        // what they already had.
        float from = holding && shown > 0 ? shown : own;
        float next;
        if (!ease) {
            next = goal;
        } else {
            // exponential ease in log-space
            double lf = Math.log(from), lg = Math.log(goal);
            // Log-space step of 0.45 covers the same share of the ratio at any level. For example,
            // 120 toward 10 gives exp(ln120 + (ln10 − ln120)·0.45) ≈ 39.2, then ≈ 21.2, and it
            // snaps once within 0.6 fps.
            next = (float) Math.exp(lf + (lg - lf) * 0.45);
            if (Math.abs(next - goal) < 0.6f) next = goal;
        }
        // Going back up, we release just short of own, which writes the options value back instead
        // of leaving a rounded eased number in the tracker.
        if (target <= 0 && next >= own - 0.5f) {
            release(mc);
            return;
        }
        shown = next;
        push(mc, Math.round(next));
    }

    /** Only touch the limiter when the number actually changes. */
    private static void push(Minecraft mc, int fps) {
        // Skipping unchanged values means a steady hold calls the tracker once, not every tick.
        if (holding && applied == fps) return;
        try {
            mc.getFramerateLimitTracker().setFramerateLimit(fps);
            // These are set only after the call succeeds. If it throws, the previous hold state
            // stands.
            applied = fps;
            holding = true;
        } catch (Throwable ignored) {
        }
    }

    /** Hand the cap back: put the user's own limit into the limiter and forget we held anything. */
    public static void release(Minecraft mc) {
        if (!holding) return;
        // State is cleared before the tracker call, so a failure there still ends the hold.
        holding = false;
        applied = 0;
        shown = 0;
        try {
            mc.getFramerateLimitTracker().setFramerateLimit(mc.options.framerateLimit().get());
        } catch (Throwable ignored) {
        }
    }

    // ── text ───────────────────────────────────────────────────────────────────
    public static String summary() {
        String pause = " §8· §7pause menu on tab-out: " + (noPause ? "§fhidden" : "§fshown");
        if (!on) return "§6Battery saver §8· §coff" + pause;
        return "§6Battery saver §8· §aon §8· §7"
                + (when == 0 ? "when unfocused" : "always")
                + " §8· §f" + quietFps + " fps §8· §7auction §f" + busyFps
                + " fps §8· §7wake §f" + (wakeSecs > 0 ? wakeSecs + "s" : "never")
                + " §8· §7now: §f" + state + pause;
    }

    // ── /bet battery <…> ───────────────────────────────────────────────────────
    public static String command(String args) {
        // Splitting an empty string yields a single "", hence the isEmpty check below.
        String[] a = (args == null ? "" : args.strip().toLowerCase(Locale.ROOT)).split("\\s+");
        if (a.length == 0 || a[0].isEmpty()) return summary();
        String v = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "on", "off" -> on = a[0].equals("on");
            case "toggle" -> on = !on;
            case "when", "mode" -> {
                if (v.startsWith("unf") || v.equals("background")) when = 0;
                else if (v.startsWith("al")) when = 1;
                else return "§c✖ /bet battery when unfocused|always";
            }
            case "quiet", "idle", "fps" -> {
                Integer n = num(v);
                if (n == null) return "§c✖ /bet battery quiet <" + MIN_FPS + "-" + MAX_FPS + ">";
                quietFps = clamp(n);
            }
            case "busy", "auction" -> {
                Integer n = num(v);
                if (n == null) return "§c✖ /bet battery auction <" + MIN_FPS + "-" + MAX_FPS + ">";
                busyFps = clamp(n);
            }
            case "wake" -> {
                if (v.equals("off") || v.equals("never")) wakeSecs = 0;
                else {
                    Integer n = num(v);
                    if (n == null) return "§c✖ /bet battery wake <0-" + MAX_WAKE + " seconds|off>";
                    wakeSecs = Math.max(0, Math.min(MAX_WAKE, n));
                }
            }
            case "input", "mouse" -> {
                Boolean b = bool(v);
                if (b == null) return "§c✖ /bet battery input on|off";
                wakeOnInput = b;
            }
            case "stream" -> {
                if (v.startsWith("full")) streamFull = true;
                else if (v.startsWith("save")) streamFull = false;
                else return "§c✖ /bet battery stream full|save";
            }
            case "pause", "pausemenu" -> {
                if (v.equals("hide") || v.equals("off") || v.equals("no")) noPause = true;
                else if (v.equals("show") || v.equals("on") || v.equals("yes")) noPause = false;
                else return "§c✖ /bet battery pause show|hide";
            }
            case "ease", "glide" -> {
                Boolean b = bool(v);
                if (b == null) return "§c✖ /bet battery ease on|off";
                ease = b;
            }
            case "reset" -> {
                on = true;
                when = 0;
                quietFps = 10;
                busyFps = 30;
                wakeSecs = 4;
                wakeOnInput = true;
                streamFull = true;
                ease = true;
                noPause = true;
            }
            default -> {
                return "§c✖ /bet battery [on|off|when|quiet|auction|wake|input|stream|ease|pause|reset]";
            }
        }
        // Every accepted change is written immediately.
        save();
        return summary();
    }

    private static Integer num(String v) {
        // All non-digits are dropped, so "-5" reads as 5 and "1e3" as 13. Overflow gives null
        // through NumberFormatException.
        String d = v.replaceAll("[^0-9]", "");
        if (d.isEmpty()) return null;
        try {
            return Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean bool(String v) {
        if (v.equals("on") || v.equals("true") || v.equals("yes")) return true;
        if (v.equals("off") || v.equals("false") || v.equals("no")) return false;
        return null;
    }

    // ── persistence ────────────────────────────────────────────────────────────
    public static void save() {
        StringBuilder s = new StringBuilder();
        s.append("on=").append(on).append('\n');
        s.append("when=").append(when).append('\n');
        s.append("quiet=").append(quietFps).append('\n');
        s.append("busy=").append(busyFps).append('\n');
        s.append("wake=").append(wakeSecs).append('\n');
        s.append("input=").append(wakeOnInput).append('\n');
        s.append("stream=").append(streamFull).append('\n');
        s.append("ease=").append(ease).append('\n');
        s.append("nopause=").append(noPause).append('\n');
        try {
            // Before init there is no path, and nothing is written.
            if (prefsFile != null) {
                Files.createDirectories(prefsFile.getParent());
                Files.writeString(prefsFile, s.toString());
            }
        } catch (IOException ignored) {
        }
    }

    private static void load() {
        try {
            if (prefsFile == null || !Files.exists(prefsFile)) return;
            for (String line : Files.readAllLines(prefsFile)) {
                int e = line.indexOf('=');
                // Lines with no '=' or an empty key are skipped.
                if (e <= 0) continue;
                String k = line.substring(0, e).strip(), v = line.substring(e + 1).strip();
                try {
                    switch (k) {
                        // Anything but "true" (in any case) reads as false.
                        case "on" -> on = Boolean.parseBoolean(v);
                        // Any number other than 1 falls back to "when unfocused".
                        case "when" -> when = Integer.parseInt(v) == 1 ? 1 : 0;
                        case "quiet" -> quietFps = clamp(Integer.parseInt(v));
                        case "busy" -> busyFps = clamp(Integer.parseInt(v));
                        case "wake" -> wakeSecs = Math.max(0, Math.min(MAX_WAKE, Integer.parseInt(v)));
                        case "input" -> wakeOnInput = Boolean.parseBoolean(v);
                        case "stream" -> streamFull = Boolean.parseBoolean(v);
                        case "ease" -> ease = Boolean.parseBoolean(v);
                        case "nopause" -> noPause = Boolean.parseBoolean(v);
                        default -> {}
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }
}
