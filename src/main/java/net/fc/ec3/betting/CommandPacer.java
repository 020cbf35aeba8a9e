package net.fc.ec3.betting;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Notice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Paces commands sent to the server through three priority queues
 * ({@link #YOU}, {@link #MONEY}, {@link #BACKGROUND}).
 *
 * A {@code /pay} that gets no "You paid" reply is settled against the
 * balance feed: done if the balance shows it went, resent if the balance
 * shows the money still here, and reported as failed if it can't be settled.
 */
public final class CommandPacer {
    /**
     * Priorities are indices into QUEUES, and a lower number goes first. send() clamps any other
     * value into 0..2.
     */
    public static final int YOU = 0;
    public static final int MONEY = 1;
    public static final int BACKGROUND = 2;

    private CommandPacer() {}

    /**
     * done() comes on a "You paid", on a /bal showing the money went, or for a non-/pay command
     * that outlives SENT_TTL without a bounce. failed() carries a short reason.
     */
    public interface Result {
        default void done() {}
        default void failed(String why) {}
    }

    // ===== the queue ========================================

    private static final class Cmd {
        final String text;
        final int prio;
        final Result result;
        final String payTo;
        int tries;
        int resends;      // times this was resent after the server ignored it
        long sentAt;
        boolean confirmed;
        // When a /bal first showed the money still here; a resend waits for a
        // later /bal that shows the same.
        long stillAt;

        /**
         * payTo is set only for "pay <name> <something>" and is lowercased so it matches the PAID
         * reply in any case. "pay bob" alone stays an ordinary command.
         */
        Cmd(String text, int prio, Result result) {
            this.text = text;
            this.prio = prio;
            this.result = result;
            Matcher m = PAY.matcher(text);
            payTo = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
        }
    }

    private static final Pattern PAY = Pattern.compile("^pay\\s+(\\S+)\\s+\\S+", Pattern.CASE_INSENSITIVE);
    private static final Pattern WAIT = Pattern.compile(
            "^You need to wait another ([0-9]+(?:\\.[0-9]+)?) seconds? to execute a command");
    private static final Pattern PAID = Pattern.compile("^You paid (\\S+) \\$", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAY_FAIL = Pattern.compile(
            "(not online|isn't online|is offline|player not found|couldn't find|could not find|no player|don't have enough|do not have enough|not enough money|insufficient|can't pay|cannot pay|invalid amount)",
            Pattern.CASE_INSENSITIVE);

    private static final List<ArrayDeque<Cmd>> QUEUES = List.of(
            new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
    /**
     * Sent and not yet settled, in send order: onLine credits the oldest match, and latest() scans
     * from the end.
     */
    private static final List<Cmd> SENT = new ArrayList<>();
    private static final long SENT_TTL = 8_000L;

    private static final long CONFIRM_MS = 3_500L;
    /**
     * Only /pays land here, because expire() adds only entries with a payTo, so payTo is never
     * null for these.
     */
    private static final List<Cmd> UNSURE = new ArrayList<>();
    private static final long UNSURE_MAX_MS = 60_000L;
    // A /pay the server drops without a word is put back up to this many times.
    private static final int MAX_RESENDS = 5;
    // At most this many /pays can be waiting on a balance at once - see payMayGo().
    private static final int MAX_UNSURE = 3;

    // How long after sending an unanswered /pay before it may be resent.
    private static final long PROOF_MS = 12_000L;

    /**
     * Throttles expire()'s repeat /bal requests to one every 5 s.
     */
    private static long lastAsk = 0L;
    // When each player was last sent a resent /pay. An extra "You paid" for
    // them afterwards means the dropped /pay went through as well.
    private static final Map<String, Long> RESENT = new HashMap<>();
    private static long lastSentAt = 0L;
    private static long holdUntil = 0L; // do not send before this (cooldown / slow down)
    private static int extra = 0;       // growing buffer added to the gap after bounces
    private static long lastBounceAt = 0L;
    /**
     * sendCommand passes back through allow(); this flag keeps our own sends from being queued a
     * second time.
     */
    private static boolean bypass;      // lets our own sends through allow()
    private static boolean registered;

    public static void register() {
        // A second call does nothing, so no listener is registered twice.
        if (registered) return;
        registered = true;
        ClientSendMessageEvents.ALLOW_COMMAND.register(CommandPacer::allow);
        // Action-bar lines go to onBar and chat lines to onLine; a false return hides the line.
        ClientReceiveMessageEvents.ALLOW_GAME.register((msg, overlay) -> overlay ? onBar(msg) : onLine(msg));
        ClientTickEvents.END_CLIENT_TICK.register(CommandPacer::tick);
        BalanceFeed.onBal = CommandPacer::onBal;
    }

    private static void log(String s) { System.out.println("[EC3 pacer] " + s); }

    /**
     * The amount is the third word; with fewer than three words it is 0.
     */
    private static long payAmount(Cmd k) {
        String[] p = k.text.split("\\s+");
        return p.length >= 3 ? Betting.parseAmount(p[2].toLowerCase(Locale.ROOT)) : 0;
    }

    /**
     * A /bal came back, showing tracked money went from {@code trackedBefore}
     * to {@code actual}. The unanswered /pays sent before it was asked are
     * weighed together: the combination of them that best explains the
     * difference settles them, but only when it is clearly better than the
     * next best one.
     */
    private static void onBal(long trackedBefore, long actual, long askedAt) {
        if (UNSURE.isEmpty()) return;
        // A /pay still waiting on its reply would muddy this reading: ask again.
        for (Cmd k : SENT)
            if (k.payTo != null && !k.confirmed && k.sentAt < askedAt) { BalanceFeed.forceAsk = true; return; }
        // Only /pays sent before this /bal was asked can show in it. Later ones wait for the next
        // reading.
        List<Cmd> due = new ArrayList<>();
        for (Cmd k : UNSURE) if (k.sentAt < askedAt) due.add(k);
        if (due.isEmpty()) return;
        if (trackedBefore < 0) {              // no balance feed: nothing can be settled
            for (Cmd k : due) {
                UNSURE.remove(k);
                log("no reply to /" + k.text + " and no balance to check it against → owed");
                if (k.result != null) k.result.failed("no \"You paid\" and the balance couldn't be checked");
            }
            return;
        }
        // Positive when money left; e.g. 10,000 tracked and 9,750 read gives 250.
        long gone = trackedBefore - actual;
        long minAmt = Long.MAX_VALUE;         // smallest unknown payment
        // The floor of 1 keeps the threshold positive, so a 0 amount needs an exact match.
        for (Cmd k : due) minAmt = Math.min(minAmt, Math.max(1, payAmount(k)));
        // Walk every combination of the payments whose fate is unknown, and keep
        // the one that best explains the balance, plus the runner-up's error.
        int best = -1;
        long bestErr = Long.MAX_VALUE;
        long nextErr = Long.MAX_VALUE;
        // 2^n combinations. E.g. due 100 and 250 with gone 250 gives sums 0, 100, 250 and 350,
        // errors 250, 150, 0 and 100. So bestErr is 0 and nextErr is 100. With minAmt 100, 0*2 <
        // 100 and 100*4 >= 100, so the 250 counts as gone and the 100 as not gone.
        for (int mask = 0; mask < (1 << due.size()); mask++) {
            long sum = 0;
            for (int i = 0; i < due.size(); i++) if ((mask & (1 << i)) != 0) sum += payAmount(due.get(i));
            long err = Math.abs(gone - sum);
            // An equal error falls into nextErr, so a tie leaves a gap of 0 and nothing is
            // settled.
            if (err < bestErr) { nextErr = bestErr; bestErr = err; best = mask; }
            else if (err < nextErr) nextErr = err;
        }
        // Trusted only with a small error and a clear gap to the next answer,
        // both measured against the smallest payment being weighed.
        if (bestErr * 2 < minAmt && (nextErr - bestErr) * 4 >= minAmt) {
            // Resends are collected here and queued after the loop so their order is kept.
            List<Cmd> again = new ArrayList<>();
            for (int i = 0; i < due.size(); i++) {
                Cmd k = due.get(i);
                if ((best & (1 << i)) != 0) {
                    UNSURE.remove(k);
                    log("no reply to /" + k.text + " but /bal shows it went → done");
                    if (k.result != null) k.result.done();
                } else if (k.stillAt != 0 && askedAt - k.sentAt >= PROOF_MS && askedAt - k.stillAt >= 4_000) {
                    // Two balances apart in time showed the money still here:
                    // the payment was dropped, so send it again.
                    if (k.resends < MAX_RESENDS) { UNSURE.remove(k); k.stillAt = 0; k.resends++;
                        // Lets onLine tell an extra "You paid" within 120 s as a double payment.
                        RESENT.put(k.payTo, System.currentTimeMillis());
                        again.add(k);
                        log("no reply to /" + k.text + " and /bal shows the money is still here → resend #" + k.resends);
                        // After MAX_RESENDS resends (six sends in all) the /pay is failed instead.
                        Notice.show("§e⧗ §f/" + shorten(k.text) + " §7didn't go through §8· §7sending it again", 3);
                    } else { UNSURE.remove(k); log("/" + k.text + " never went after " + MAX_RESENDS + " resends → owed"); if (k.result != null) k.result.failed("the server ignored it " + (MAX_RESENDS + 1) + " times"); }
                } else { if (k.stillAt == 0) k.stillAt = askedAt; log("no reply to /" + k.text + " and /bal shows the money still here → waiting for a second /bal before resending"); }
            }
            // Resends go ahead of everything queued, in their original order.
            for (int i = again.size() - 1; i >= 0; i--) QUEUES.get(again.get(i).prio).addFirst(again.get(i));
            // Anything still unsettled, such as one waiting for its second /bal, needs another
            // reading.
            if (!UNSURE.isEmpty()) BalanceFeed.forceAsk = true;
            return;
        }
        log("/bal moved " + gone + " — can't tell which of " + due.size()
                + " unanswered /pay(s) that was → asking again");
        BalanceFeed.forceAsk = true;
    }

    private static Config cfg() { return EC3Client.CONFIG; }

    // ===== gating ===========================================

    /** Only ever on DonutSMP: true when connected to a server whose address contains "donutsmp". */
    public static boolean onDonut() {
        // Any exception while reading client state counts as not on that server.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null || mc.player.connection == null) return false;
            ServerData sd = mc.getCurrentServer();
            if (sd == null || sd.ip == null) return false;
            return sd.ip.toLowerCase(Locale.ROOT).contains("donutsmp");
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean active() {
        Config c = cfg();
        // Pacing applies only with betting enabled and the pace pref on; otherwise send() goes
        // direct.
        return c != null && c.bettingEnabled && BetPrefs.pace().on;
    }

    /**
     * E.g. a 250 ms pref gap after two slow-downs (extra 600) gives 850 ms.
     */
    private static long gap() { return BetPrefs.pace().gap + extra; }

    /**
     * "slow down" / "too fast" on the action bar: hold everything for three
     * seconds and stretch the gap.
     */
    private static final Pattern SLOW = Pattern
            .compile("(slow down|too fast|stop spamming|you are sending)", Pattern.CASE_INSENSITIVE);
    private static boolean onBar(Component msg) {
        String line = msg == null ? "" : msg.getString().replaceAll("§.", "").strip();
        // Always true: the action-bar line stays visible.
        if (line.isEmpty() || !SLOW.matcher(line).find()) return true;
        long now = System.currentTimeMillis();
        log("SERVER SAYS SLOW DOWN: \"" + line + "\" → holding 3 s, gap +300 ms");
        // Math.max keeps a longer hold that is already set.
        holdUntil = Math.max(holdUntil, now + 3_000);
        // +300 per slow-down, capped at 1000. tick() clears it after 60 s without a bounce.
        extra = Math.min(1000, extra + 300);
        lastBounceAt = now;
        return true;
    }

    // ===== API ==============================================

    // Smoothed time, in ms, for a "You paid" to come back.
    private static double rtt = 150.0;

    /** Queue a command at a priority ({@link #YOU}, {@link #MONEY} or {@link #BACKGROUND}). */
    public static void send(String cmd, int prio, Result result) {
        // The patterns are anchored on "pay" and expect no leading slash.
        String c = cmd.startsWith("/") ? cmd.substring(1) : cmd;
        Cmd k = new Cmd(c, Math.max(YOU, Math.min(BACKGROUND, prio)), result);
        // Never on another server: not queued, not sent.
        if (!onDonut()) { if (k.result != null) k.result.failed("not on DonutSMP"); return; }
        if (!active()) { direct(k); return; }   // pacing off: send now, not queued
        QUEUES.get(k.prio).addLast(k);
        // Sends at once if the gap has already run out, instead of waiting for the next tick.
        tick(Minecraft.getInstance());
    }

    /** Queue a /pay at {@link #MONEY} priority. */
    public static void pay(String user, long amount, Result result) {
        send("pay " + user + " " + amount, MONEY, result);
    }

    // Is a /pay sent and still waiting on its reply?
    private static boolean payInFlight() {
        for (Cmd k : SENT) if (k.payTo != null && !k.confirmed) return true;
        return false;
    }

    // A /pay only goes when no other /pay is in flight, fewer than MAX_UNSURE
    // wait on a balance, none of those is to the same player, and every
    // combination of the amounts sums far enough from every other that one
    // /bal can still tell them apart.
    private static boolean payMayGo(Cmd k) {
        if (payInFlight() || UNSURE.size() >= MAX_UNSURE) return false;
        List<Long> amts = new ArrayList<>();
        // UNSURE holds only /pays, so u.payTo is never null.
        for (Cmd u : UNSURE) if (u.payTo.equals(k.payTo)) return false;     // the same person twice never
        for (Cmd u : UNSURE) amts.add(Math.max(1, payAmount(u)));
        if (amts.isEmpty()) return true;
        amts.add(Math.max(1, payAmount(k)));
        long min = Long.MAX_VALUE; for (long a : amts) min = Math.min(min, a);
        List<Long> sums = new ArrayList<>();
        for (int mask = 0; mask < (1 << amts.size()); mask++) {
            long sum = 0;
            for (int i = 0; i < amts.size(); i++) if ((mask & (1 << i)) != 0) sum += amts.get(i);
            // E.g. unsure 100 plus new 150 gives sums 0, 100, 150 and 250. The closest pair
            // differs by 50, and 50*2 is not < 100, so the /pay may go. A new 100 would tie with
            // the 100 and be held.
            for (long o : sums) if (Math.abs(o - sum) * 2 < min) return false;
            sums.add(sum);
        }
        return true;
    }

    private static Cmd nextCmd() {
        // First command in priority order that may go; a /pay below YOU
        // priority also has to pass payMayGo().
        for (int p = 0; p < QUEUES.size(); p++) for (Cmd k : QUEUES.get(p)) {
            // Typed /pays (YOU) skip payMayGo. A held /pay is passed over, so commands behind it
            // in the same queue can still go.
            if (p != YOU && k.payTo != null && !payMayGo(k)) continue;
            return k;
        }
        return null;
    }

    /** Is anything waiting to go, or is the spacing after the last send still running? */
    public static boolean busy() {
        // When every queued entry is a held /pay, nextCmd() is null. busy() then depends only on
        // the timers, while waiting() still counts those entries.
        if (nextCmd() != null) return true;
        long now = System.currentTimeMillis();
        return now < Math.max(lastSentAt + gap(), holdUntil);
    }

    /** How many are waiting to go out (everything queued, not yet sent). */
    public static int waiting() {
        int n = 0;
        for (ArrayDeque<Cmd> q : QUEUES) n += q.size();
        return n;
    }

    // ===== outgoing: allow, queue, pace =====================

    private static boolean allow(String cmd) {
        long now = System.currentTimeMillis();
        // Our own sends from tick() and direct() pass unchecked.
        if (bypass) return true;
        if (isClientCommand(cmd)) return true;     // local client commands never hit the server
        // Still stamps lastSentAt, so the gap counts from this send if pacing is switched on.
        if (!active()) { lastSentAt = now; log("→ /" + cmd); return true; }

        boolean queued = false;
        for (ArrayDeque<Cmd> q : QUEUES) if (!q.isEmpty()) { queued = true; break; }
        Cmd k = new Cmd(cmd, YOU, null);    // anything the player types goes at the top priority
        // Goes straight through only when every queue is empty and both gap and hold have run out.
        // Otherwise it waits behind earlier YOU commands but ahead of MONEY and BACKGROUND.
        if (!queued && now >= Math.max(lastSentAt + gap(), holdUntil)) {
            record(k, now);
            return true;
        }
        QUEUES.get(YOU).addLast(k);
        return false;    // held back, tick() sends it at the right time
    }

    private static boolean isClientCommand(String cmd) {
        try {
            // Only the first word is looked up in the client dispatcher.
            String root = cmd.strip().split("\\s+", 2)[0];
            CommandDispatcher<FabricClientCommandSource> d = ClientCommands.getActiveDispatcher();
            return d != null && d.getRoot().getChild(root) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void record(Cmd k, long now) {
        log("→ /" + k.text);
        k.sentAt = now;
        lastSentAt = now;
        SENT.add(k);
    }

    /**
     * With pacing off there is no queue, but the send is still recorded so replies match it.
     */
    private static void direct(Cmd k) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.player.connection == null) {
            if (k.result != null) k.result.failed("not connected");
            return;
        }
        bypass = true;
        try { mc.player.connection.sendCommand(k.text); record(k, System.currentTimeMillis()); }
        catch (Throwable t) { if (k.result != null) k.result.failed("couldn't send"); }
        finally { bypass = false; }
    }

    private static void tick(Minecraft mc) {
        long now = System.currentTimeMillis();
        // expire() runs before the connection check, so timeouts and failures still happen while
        // disconnected.
        expire(now);
        if (extra > 0 && now - lastBounceAt > 60_000) extra = 0;

        if (mc == null || mc.player == null || mc.player.connection == null) return;
        if (now < Math.max(lastSentAt + gap(), holdUntil)) return;
        Cmd k = nextCmd();
        if (k == null) return;

        // Taken off the queue before sending; a throw puts it back at the head.
        QUEUES.get(k.prio).remove(k);
        bypass = true;
        try {
            mc.player.connection.sendCommand(k.text);
            record(k, now);
            if (k.resends > 0) log("(that was resend " + k.resends + ")");
        } catch (Throwable t) {
            QUEUES.get(k.prio).addFirst(k); // keep the place and try again later
        } finally { bypass = false; }
    }

    // Moves /pays that got no "You paid" within CONFIRM_MS from SENT to UNSURE
    // and asks for a /bal; anything still unsettled after UNSURE_MAX_MS is
    // reported as failed.
    private static void expire(long now) {
        Iterator<Cmd> it = SENT.iterator();
        while (it.hasNext()) {
            Cmd k = it.next();
            // Unconfirmed /pays get CONFIRM_MS and everything else SENT_TTL. E.g. a /pay sent 4 s
            // ago with no reply moves to UNSURE.
            if (now - k.sentAt < (k.payTo != null && !k.confirmed ? CONFIRM_MS : SENT_TTL)) continue;
            it.remove();
            if (k.confirmed) continue;
            // A non-/pay still here after SENT_TTL was never bounced, so it counts as done.
            if (k.payTo == null) { if (k.result != null) k.result.done(); continue; }
            log("no \"You paid\" for /" + k.text + " after " + (now - k.sentAt) + " ms → checking /bal");
            UNSURE.add(k);
            BalanceFeed.forceAsk = true;
        }
        // Re-ask for /bal every few seconds while anything is unsettled.
        if (!UNSURE.isEmpty() && now - lastAsk > 5_000) { BalanceFeed.forceAsk = true; lastAsk = now; }
        it = UNSURE.iterator();
        while (it.hasNext()) {
            Cmd k = it.next();
            // Measured from the latest send, so each resend restarts the 60 s.
            if (now - k.sentAt < UNSURE_MAX_MS) continue;
            it.remove();
            log("/" + k.text + ": no /bal answer to settle it in time → owed");
            if (k.result != null) k.result.failed("no reply from the server");
        }
    }

    // ===== incoming: cooldown, "You paid", refusals =========

    // How far back a server reply may be matched to a sent command.
    private static final long PAY_DOUBT_MS = 3_000L;

    private static boolean onLine(Component msg) {
        String line = msg == null ? "" : msg.getString().replaceAll("§.", "").strip();
        if (line.isEmpty()) return true;
        long now = System.currentTimeMillis();
        // Log server lines while a /pay is unsettled or a command was just sent.
        if (!UNSURE.isEmpty() || (!SENT.isEmpty() && now - SENT.get(SENT.size() - 1).sentAt < SENT_TTL))
            log("server: " + line);
        Matcher m = WAIT.matcher(line);
        // A true return from onBounce hides the cooldown line.
        if (m.find()) return !onBounce(m.group(1), now);

        m = PAID.matcher(line);
        if (m.find()) {
            String who = m.group(1).toLowerCase(Locale.ROOT);
            for (Cmd k : SENT) if (!k.confirmed && who.equals(k.payTo)) {
                k.confirmed = true;
                long took = now - k.sentAt;
                log("You paid ✓ /" + k.text + " in " + took + " ms");
                // Smoothed 80/20 and only for 0 < took < 3000; e.g. rtt 150 with took 400 gives
                // 200.
                if (took > 0 && took < 3000) rtt = rtt * 0.8 + took * 0.2;
                if (k.result != null) k.result.done();
                return true;
            }
            // A late reply to a /pay already waiting on a balance.
            Iterator<Cmd> lit = UNSURE.iterator();
            while (lit.hasNext()) {
                Cmd k = lit.next();
                if (!who.equals(k.payTo)) continue;
                lit.remove();
                log("late You paid ✓ /" + k.text + " after " + (now - k.sentAt) + " ms");
                if (k.result != null) k.result.done();
                return true;
            }
            // A late reply to a /pay whose resend is queued but not yet sent.
            for (ArrayDeque<Cmd> q : QUEUES) for (Cmd k : q) if (k.resends > 0 && who.equals(k.payTo)) {
                q.remove(k);
                RESENT.remove(who);
                log("late You paid ✓ /" + k.text + " before its resend went → resend dropped");
                if (k.result != null) k.result.done();
                return true;
            }
            // Nothing was waiting for it: if this player was recently paid by a
            // resend, the dropped /pay went through as well.
            Long resent = RESENT.get(who);
            if (resent != null && now - resent < 120_000L) {
                RESENT.remove(who);
                log("EXTRA You paid for " + who + " after a resend → the dropped /pay went after all: OVERPAID");
                Notice.show("§c⚠ §f" + m.group(1) + " §cwas paid twice §8· §7a /pay the server ignored went through late §8· §7ask for it back", 10);
            }
            return true;
        }
        // Refusals are plain server text, never player chat.
        if (line.startsWith("<") || line.contains(": ")) return true;
        // Lines starting with "<" or containing ": " were returned above, so only other lines are
        // checked for refusals.
        if (PAY_FAIL.matcher(line).find()) {
            Cmd k = latest(now, true);
            log("refused: " + line + (k != null ? " → /" + k.text : ""));
            // Removed from SENT so expire() never moves it to UNSURE.
            if (k != null) { k.confirmed = true; SENT.remove(k);
                if (k.result != null) k.result.failed(line); }
            return true;
        }
        return true;
    }

    private static Cmd latest(long now, boolean paysOnly) {
        // The unconfirmed command (optionally only /pays) sent within
        // PAY_DOUBT_MS that a reply most likely belongs to: the newest one at
        // least half a round trip old, else simply the newest.
        Cmd newest = null;
        for (int i = SENT.size() - 1; i >= 0; i--) {
            Cmd k = SENT.get(i);
            // Entries are in send order, so the first one past PAY_DOUBT_MS ends the scan.
            if (now - k.sentAt > PAY_DOUBT_MS) break;
            if (k.confirmed || (paysOnly && k.payTo == null)) continue;
            if (newest == null) newest = k;
            // A reply cannot come back much faster than half a round trip; with rtt 150 anything
            // under 75 ms old is too fresh.
            if (now - k.sentAt >= rtt * 0.5) return k;
        }
        return newest;
    }

    private static boolean onBounce(String secs, long now) {
        log("bounced: wait " + secs + "s");
        long wait;
        // An unparsable number falls back to 250 ms.
        try { wait = Math.round(Double.parseDouble(secs) * 1000.0); }
        catch (Exception e) { wait = 250; }

        lastBounceAt = now;
        extra = Math.min(500, extra + 50);                            // learn from the bounce
        // E.g. "1.5" gives 1500 ms, so nothing goes before now + 1580.
        holdUntil = Math.max(holdUntil, now + wait + 80);             // respect the wait

        Cmd k = latest(now, false);
        if (k == null) return false;
        SENT.remove(k);
        BetPrefs.Pace p = BetPrefs.pace();
        // tries counts bounces of this command; with p.tries 2 it is resent after at most two
        // bounces.
        if (p.retry && k.tries + 1 <= p.tries) {
            k.tries++;
            k.confirmed = false;
            // A bounced command goes back ahead of everything queued.
            QUEUES.get(k.prio).addFirst(k);
            if (p.line) Notice.show("§8⧗ §7server cooldown §8· §7resending §f/" + shorten(k.text), 2);
            return p.hide;                        // optionally hide the cooldown line
        }
        // With no retry left the line is shown and the command fails.
        if (k.result != null) k.result.failed("server cooldown");
        return false;
    }

    private static String shorten(String s) { return s.length() > 40 ? s.substring(0, 40) + "…" : s; }
}
