package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps recently teleported-to player names for /bet autofill. Names come from chat lines and from
 * position jumps. All state is static and unlocked.
 */
public final class TpTargets {
    private TpTargets() {}

    /**
     * ts is the wall-clock millisecond of the push, and age pruning compares against it.
     */
    private record Target(String name, long ts) {}
    private static final int MAX = 8;
    // How long a tp target stays in the list (30 min).
    private static final long KEEP_MS = 30 * 60_000L;
    /**
     * Newest first, at most MAX entries, and no two names are equal ignoring case.
     */
    private static final List<Target> RECENT = new ArrayList<>();

    /** Recent tp names, most recent first. Pruned by age on every call. */
    public static List<String> recent() {
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        // Old entries are removed from the list itself, not just left out of the result. For
        // example, a name pushed 31 minutes ago is gone after this call.
        RECENT.removeIf(t -> t.ts < cutoff);
        List<String> out = new ArrayList<>(RECENT.size());
        for (Target t : RECENT) out.add(t.name);
        return out;
    }

    // Last player position; a >64-block jump in one tick is a teleport.
    private static Vec3 lastPos;
    private static boolean landing;
    private static long landedAt;
    // When a named tp confirm was last pushed; a jump soon after it belongs to that teleport.
    private static long confirmedAt;
    /**
     * These are compared as squared distances: 64*64 = 4096 for a jump and 12*12 = 144 for nearby.
     */
    private static final double JUMP = 64.0;
    private static final double NEAR = 12.0;
    private static final long LAND_WINDOW_MS = 5_000L;

    // "accepted your tpa" / "teleported to X": same-line teleport confirms that name the other player.
    private static final Pattern[] TP_LINES = {
            Pattern.compile("(?<u>\\.?\\w{2,16})\\s+(?:has\\s+|had\\s+)?accepted\\s+your\\s+(?:teleport|tpa)(?:\\s+request)?", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?:you\\s+(?:have\\s+)?)?teleport(?:ed|ing)\\s+to\\s+(?<u>\\.?\\w{2,16})", Pattern.CASE_INSENSITIVE),
    };

    // Your own outgoing tpa and incoming tpahere requests, remembered so a bare
    // confirm can be paired with them.
    private static final Pattern SENT_TPA = Pattern.compile("^you\\s+sent\\s+(?<u>\\.?\\w{2,16})\\s+an?\\s+(?:teleport|tpa)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GOT_TPAHERE = Pattern.compile("^(?<u>\\.?\\w{2,16})\\s+sent\\s+you\\s+an?\\s+teleport\\s+here", Pattern.CASE_INSENSITIVE);
    // A tp confirm with no name in it; pairs with a fresh request of yours.
    private static final Pattern BARE_TP = Pattern.compile("^you\\s+(?:have\\s+)?(?:been\\s+)?teleported[.!]?$", Pattern.CASE_INSENSITIVE);
    // Requests older than this no longer pair with a bare confirm.
    private static final long REQUEST_MS = 2 * 60_000L;
    /**
     * expect holds a paired name until a landing scan uses it or the landing window closes.
     */
    private static String sentTo, hereFrom, expect;
    private static long sentAt, hereAt;

    /** Every raw chat line; records tp requests and confirms. */
    public static void onChatLine(String line) {
        if (line == null) return;
        String msg = line.strip();
        if (msg.isEmpty()) return;
        long now = System.currentTimeMillis();
        Matcher mt = SENT_TPA.matcher(msg);
        // Requests return early so the confirm patterns below never read them as a confirm.
        if (mt.find()) { sentTo = mt.group("u"); sentAt = now; return; }
        Matcher hm = GOT_TPAHERE.matcher(msg);
        if (hm.find()) { hereFrom = hm.group("u"); hereAt = now; return; }
        // Pair the bare confirm with YOUR recent request (goto -> sent, tpahere ->
        // here); a bare line with no fresh request of yours is ignored entirely.
        if (BARE_TP.matcher(msg).find()) {
            // The outgoing request wins when both are fresh. A request sent 90 s ago still pairs;
            // at 120 s it no longer does.
            String who = (sentTo != null && now - sentAt < REQUEST_MS) ? sentTo
                    : (hereFrom != null && now - hereAt < REQUEST_MS) ? hereFrom : null;
            if (who != null) {
                expect = who;
                // The used request is cleared so a second bare confirm cannot pair with it again.
                if (who.equals(sentTo)) sentTo = null; else hereFrom = null;
            }
            return;
        }
        // Only the first matching pattern counts. A match naming an offline player still ends the
        // loop without pushing.
        for (Pattern p : TP_LINES) {
            Matcher m = p.matcher(msg);
            if (!m.find()) continue;
            String name = m.group("u");
            // Disarming the landing, and skipping the arm of a jump that follows soon after, stops
            // the jump scan from pushing a second name for the same teleport.
            if (name != null && isOnline(name)) { push(name); landing = false; confirmedAt = now; }
            return;
        }
    }

    /** Client tick: a >64-block jump arms a near-player scan. */
    public static void tick(Minecraft mc) {
        // The reset means a world change is not read as a jump on the next valid tick.
        if (mc == null || mc.player == null || mc.level == null) { lastPos = null; landing = false; return; }
        Vec3 pos = mc.player.position();
        if (lastPos != null && lastPos.distanceToSqr(pos) > JUMP * JUMP) {
            // Jumped too far in one tick: treat it as a teleport, unless a named confirm just came.
            if (System.currentTimeMillis() - confirmedAt > LAND_WINDOW_MS) {
                landing = true;
                landedAt = System.currentTimeMillis();
            } else confirmedAt = 0;
        }
        lastPos = pos;
        if (!landing) return;
        // After 5 s with no nearby player the landing gives up and drops the paired name too.
        if (System.currentTimeMillis() - landedAt > LAND_WINDOW_MS) { landing = false; expect = null; return; }

        Player best = null;
        // Only players strictly closer than 12 blocks qualify.
        double bestD = NEAR * NEAR;
        for (var p : mc.level.players()) {
            if (p == mc.player) continue;
            double d = p.position().distanceToSqr(pos);
            if (d < bestD) { bestD = d; best = p; }
        }
        // A paired tp confirm names the player: prefer them, if nearby, over the
        // closest player.
        if (expect != null) {
            for (var p : mc.level.players()) {
                if (p != mc.player && p.getName().getString().equalsIgnoreCase(expect)
                        && p.position().distanceToSqr(pos) < NEAR * NEAR) {
                    best = p;
                    break;
                }
            }
        }
        // This pushes once per landing. The scan repeats each tick until a player is found or the
        // window closes.
        if (best != null) { push(best.getName().getString()); landing = false; expect = null; }
    }

    // True if the name is in the online player list, ignoring case.
    private static boolean isOnline(String name) {
        try {
            var conn = Minecraft.getInstance().getConnection();
            if (conn == null) return false;
            for (var info : conn.getOnlinePlayers()) {
                String n = info.getProfile().name();
                if (n != null && n.equalsIgnoreCase(name)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static void push(String rawName) {
        if (rawName == null) return;
        String name = rawName.strip();
        if (name.isEmpty()) return;
        // Never record yourself.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && name.equalsIgnoreCase(mc.player.getName().getString())) return;
        // Re-adding a name moves it to the front, so names stay unique.
        RECENT.removeIf(t -> t.name.equalsIgnoreCase(name));
        RECENT.add(0, new Target(name, System.currentTimeMillis()));
        System.out.println("[EC3] /bet autofill: tp target " + name);
        while (RECENT.size() > MAX) RECENT.remove(RECENT.size() - 1);
    }
}
