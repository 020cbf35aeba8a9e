package net.fc.ec3.betting;

import com.nacho.nachosell.Balance;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Keeps the known balance up to date.
 *
 * <p>A {@code You have $N} reply (chat or action bar) sets the exact value. Money lines in chat
 * ({@code paid you}, {@code You paid}, {@code You bought}, sales, auction earnings, kill rewards)
 * move the value; a move while the value isn't exact turns it into an estimate. Money-shaped
 * lines that can't be parsed mark the value dirty, and the tick asks {@code /bal} when the
 * caller wants the balance and the player is quiet. It also re-places the vanilla scoreboard
 * where the stream overlays manage it (see {@link #register}).
 */
public final class BalanceFeed {
    private BalanceFeed() {}

    // the /bal reply: "You have $1,234.50"
    private static final Pattern BAL = Pattern.compile("^You have \\$\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*$");

    // money movements; amounts may carry a K/M/B/T suffix (rounded values)
    private static final Pattern IN = Pattern.compile("^\\S+ paid you \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)\\s*\\.?$");
    private static final Pattern OUT = Pattern.compile("^You paid (\\S+) \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)\\s*\\.?$");
    private static final Pattern BUY = Pattern.compile("^You bought .+ for \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)\\s*\\.?$");
    private static final Pattern SOLD = Pattern.compile("^\\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)$");
    private static final Pattern AUCTION = Pattern.compile("^You earned \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?) from auction");
    private static final Pattern KILL = Pattern.compile("^\\+\\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?) for killing ");

    private static final Pattern PAY_CMD = Pattern.compile("^pay\\s+(\\S+)\\s+(\\S+)");
    /**
     * QUIET_MS is how long after the last command the player counts as quiet. MIN_GAP_MS is the
     * base backoff between asks. After FORCE_AFTER_MS of being dirty an ask goes out even without
     * quiet, once FORCE_GAP_MS has passed since the last command.
     */
    private static final long QUIET_MS = 2_500, MIN_GAP_MS = 3_000, FORCE_AFTER_MS = 45_000, FORCE_GAP_MS = 1_200;
    private static volatile long value, exactAt;   // last known/estimated balance, and when it was last exact
    private static volatile boolean exact, estimated;
    private static volatile long lastDelta, deltaAt; // balance change within the current 5s window, and when that window started
    /**
     * A reply counts as ours only while sentAt is newer than typedAt, so a /bal the user typed
     * after ours takes the reply back.
     */
    private static long deltaRef, lastPollAt, refreshAt, sentAt, typedAt; private static int unanswered; private static boolean sending; private static boolean registered; private static boolean dirty; private static long dirtyAt, moneyAt, lastCmdAt;
    private static String payTo = ""; private static long payAmount, payAt; // our last typed /pay, matched against its echo
    /** Forces one /bal on the next eligible tick, even when nothing else wants the balance. */
    static volatile boolean forceAsk;
    /** Fresh-balance listener: previous value (-1 when unknown), the new value and the send time
     *  of our last /bal. */
    static BalListener onBal = null;

    interface BalListener { void on(long previous, long current, long sentTime); }

    static BooleanSupplier wanted = () -> false; // whether the caller needs the balance at all; no /bal is sent otherwise
    // the caller's /bal cadence in seconds
    static IntSupplier pollSeconds = () -> 120;
    // whether replies to our own /bal are hidden from chat
    static BooleanSupplier hideReplies = () -> true;
    static BooleanSupplier hideBoard = () -> false;

    /** Registers the chat, command and tick listeners and the scoreboard placement, once. */
    public static void register() {
        if (registered) return;
        registered = true;
        ClientReceiveMessageEvents.ALLOW_GAME.register(BalanceFeed::onLine);
        ClientSendMessageEvents.COMMAND.register(BalanceFeed::onCommand);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(BalanceFeed::tick);
        // The vanilla scoreboard is moved and scaled to the placement the stream overlays give it.
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, old -> (g, dt) -> {
            StreamOverlays ov = StreamOverlays.INSTANCE;
            if (ov == null || !ov.boardManaged()) { old.extractRenderState(g, dt); return; }
            StreamOverlays.BoardPlace p = ov.placeBoard(g.guiWidth(), g.guiHeight());
            if (!p.present) { old.extractRenderState(g, dt); return; }
            if (!p.show) return; // hidden: paint nothing
            if (p.sc == 1f && p.tx == 0 && p.ty == 0) { old.extractRenderState(g, dt); return; }
            g.pose().pushMatrix();
            g.pose().translate(p.tx, p.ty);
            g.pose().scale(p.sc, p.sc);
            old.extractRenderState(g, dt); // the vanilla board at the transformed placement
            g.pose().popMatrix();
        });
    }

    /** Backoff between asks: MIN_GAP_MS doubled per unanswered /bal (up to 2^5), capped at 60s. */
    private static long gapNow() { return Math.min(60_000, MIN_GAP_MS << Math.min(unanswered, 5)); }

    /** The known balance, or -1 when unknown. Without an exact or estimated value it falls back to
     *  the balance shown on the scoreboard. */
    public static long value() {
        // While a remote bet is viewed, every reader sees the mirrored values and the local state
        // is left untouched.
        if (RemoteBet.viewing()) return mValue;
        long b = value;
        if (exact || estimated) return b;
        // throttled scoreboard read
        long now = System.currentTimeMillis();
        // The scoreboard is read at most every 500 ms because value() is called from rendering and
        // from move().
        if (now - boardAt > 500) {
            boardAt = now;
            try {
                Balance.Reading r = Balance.read(Minecraft.getInstance());
                // A missing or non-positive reading counts as unknown. Fractions are rounded to
                // whole units.
                boardValue = r != null && r.value() > 0.0 ? Math.round(r.value()) : -1L;
            } catch (Throwable ignored) { boardValue = -1L; }
        }
        // The scoreboard wins over a stale value left after logging off, when exact and estimated
        // were cleared but value kept.
        return boardValue > 0 ? boardValue : (b > 0 ? b : -1L);
    }
    private static long boardValue = -1L; private static long boardAt;

    // Mirrored values while viewing a remote bet.
    public static boolean isExact() { return RemoteBet.viewing() ? mExact : exact; }
    public static long lastDelta() { return RemoteBet.viewing() ? mDelta : lastDelta; }
    public static long deltaAt() { return RemoteBet.viewing() ? mDeltaAt : deltaAt; }
    private static long mValue = -1, mDelta, mDeltaAt; private static boolean mExact;
    static void mirror(long v, boolean e, long d, long dAt) { mValue = v; mExact = e; mDelta = d; mDeltaAt = dAt; }

    /** Requests a /bal on the next eligible tick. */
    public static void refreshNow() { refreshAt = System.currentTimeMillis(); }

    /** Reads every incoming game message: balance replies set the value, money lines move it,
     *  unparseable money lines mark it dirty. Returns false only to hide our own /bal reply. */
    private static boolean onLine(Component msg, boolean overlay) {
        if (RemoteBet.viewing()) return true;
        String line = msg == null ? "" : msg.getString().replaceAll("§.", "").trim();
        if (line.isEmpty()) return true;
        long now = System.currentTimeMillis();
        Matcher m = BAL.matcher(line);
        // The balance reply is matched before the overlay check, so action-bar replies also set
        // the value.
        if (m.find()) {
            long v = Betting.parseAmount(m.group(1));
            if (v >= 0) set(v, now);
            // The reply is ours if it arrives within 6 s of our /bal and the user hasn't typed a
            // /bal since then.
            boolean ours = now - sentAt < 6000 && sentAt > typedAt;
            return !ours || !hideReplies.getAsBoolean(); // hide only the reply to our own /bal
        }
        // Money movements are taken only from chat. The action bar only supplies balance replies.
        if (overlay) return true;
        if (!line.contains("$")) return true;
        m = IN.matcher(line);
        if (m.find()) { move(Betting.parseAmount(m.group(1)), fuzzy(m.group(1)), now); return true; }
        m = OUT.matcher(line);
        if (m.find()) {
            long shown = Betting.parseAmount(m.group(2)); boolean fuzzy = fuzzy(m.group(2));
            // the echo of our own typed /pay: use the exact typed amount instead of the rounded one
            if (now - payAt < 10_000 && payTo.equalsIgnoreCase(m.group(1)) && close(payAmount, shown, m.group(2))) { shown = payAmount; fuzzy = false; payAt = 0; }
            move(-shown, fuzzy, now); return true;
        }
        m = BUY.matcher(line);
        if (m.find()) { move(-Betting.parseAmount(m.group(1)), fuzzy(m.group(1)), now); return true; }
        // These three only ever add money.
        for (Pattern rev : new Pattern[]{ SOLD, AUCTION, KILL }) {
            m = rev.matcher(line);
            if (m.find()) { move(Betting.parseAmount(m.group(1)), fuzzy(m.group(1)), now); return true; }
        }
        String low = line.toLowerCase(java.util.Locale.ROOT);
        // Listing lines contain "$" but are treated as no balance change, so they never mark the
        // value dirty.
        if (low.startsWith("you listed ")) return true;
        if (low.startsWith("you ") || low.contains(" your ") || low.contains("from auction"))
            markDirty(now); // a money line about us that we couldn't parse
        return true;
    }

    /** Swallows a balance reply on the action bar when it answers our own /bal and replies are
     *  hidden; the value is adopted either way. */
    public static boolean swallowActionBar(Component msg) {
        if (msg == null || !hideReplies.getAsBoolean()) return false;
        long now = System.currentTimeMillis();
        // This is the same "ours" test as in onLine, so the user's own /bal replies always stay
        // visible.
        if (!(now - sentAt < 6000 && sentAt > typedAt)) return false;
        String line = msg.getString().replaceAll("§.", "").trim();
        Matcher m = BAL.matcher(line);
        if (!m.find()) return false;
        long v = Betting.parseAmount(m.group(1));
        if (v >= 0) set(v, now);
        return true;
    }

    private static void set(long v, long now) {
        // Deltas are only tracked against a known base. The first reading after unknown sets the
        // value without a delta.
        if ((exact || estimated) && v != value) {
            // For example, with exact 1000, a reading of 1200 opens a window with deltaRef 1000
            // and delta 200. A reading of 1500 two seconds later gives delta 500, not 300.
            if (now - deltaAt < 5_000) lastDelta = v - deltaRef;   // keep accumulating within the window
            else { deltaRef = value; lastDelta = v - value; deltaAt = now; } // fresh window
        }
        log("bal " + v + (estimated ? " (was estimate " + value + ")" : ""));
        // before is captured before value is overwritten, so the listener sees the old balance.
        long before = (exact || estimated) ? value : -1L;
        // A failing listener must not stop the value from being adopted.
        if (onBal != null) { try { onBal.on(before, v, sentAt); } catch (Throwable ignored) {} }
        value = v; unanswered = 0; exact = true; estimated = false; exactAt = now;
        // A money line that arrived after our /bal went out may be missing from this reply, so
        // dirty stays set unless the reply is 6 s or more past the send.
        if (moneyAt <= sentAt || now - sentAt >= 6000) dirty = false;
    }
    private static void move(long d, boolean fuzzy, long now) {
        moneyAt = now;
        if (fuzzy || !exact) markDirty(now); // rounded amount or no exact base: needs a fresh reading
        if (d == 0) return;
        // With no exact or estimated base, value() supplies the scoreboard or last value. The
        // result is an estimate that the next /bal replaces.
        if (!exact && !estimated) {
            long b = value(); // scoreboard or last value as the base
            if (b <= 0) { log("move " + d + " ignored, no balance yet"); return; }
            value = b; estimated = true;
        }
        // For example, at value 500 a move of +100 opens a window with delta 100. A further −30
        // within 5 s gives delta 70.
        if (now - deltaAt >= 5_000) { deltaRef = value; deltaAt = now; } // a new 5s window starts here
        value += d; lastDelta = value - deltaRef;
        log("move " + d + (fuzzy ? " (rounded)" : "") + " -> " + value + (exact ? "" : " (estimate)"));
    }
    private static void log(String s) { System.out.println("[EC3 balance] " + s); }
    private static void markDirty(long now) { moneyAt = now; if (!dirty) dirtyAt = now; dirty = true; }
    private static boolean fuzzy(String tok) { String t = tok == null ? "" : tok.strip(); return !t.isEmpty() && Character.isLetter(t.charAt(t.length() - 1)); } // a suffixed amount ("46.9k") is rounded
    /** Whether the {@code shown} amount of a pay echo matches the {@code typed} amount, allowing
     *  for the rounding of a suffixed echo like "46.9k". */
    private static boolean close(long typed, long shown, String tok) {
        if (!fuzzy(tok)) return typed == shown;
        // For example, "46.9k" has one decimal, so unit is 100 and the tolerance is 51. A typed
        // 46,930 matches, but 46,960 does not.
        String t = tok.strip(); String num = t.substring(0, t.length() - 1).replace(",", "").strip();
        int dot = num.indexOf('.'); int decimals = dot < 0 ? 0 : num.length() - dot - 1;
        double unit = Betting.parseAmount("1" + t.charAt(t.length() - 1)) / Math.pow(10, decimals); // the last digit's value: "46.9k" → 100, "46k" → 1000
        return Math.abs(typed - shown) <= unit / 2 + 1;
    }

    private static void onCommand(String cmd) {
        String raw=cmd==null?"":cmd.strip(),c=raw.toLowerCase(java.util.Locale.ROOT); long now=System.currentTimeMillis();
        // lastCmdAt is updated even for our own /bal, so it also counts against the quiet period.
        lastCmdAt=now; if(sending)return; // our own /bal
        // a typed /bal: its reply is the user's, not ours
        if (c.equals("bal")||c.startsWith("bal ")||c.equals("balance")||c.equals("money")) typedAt=now;
        java.util.regex.Matcher m=PAY_CMD.matcher(c);
        // The command was lowercased, so payTo is lowercase. The echo compare ignores case. A zero
        // or unparseable amount is not remembered.
        if(m.find()){long a=Betting.parseAmount(m.group(2));if(a>0){payTo=m.group(1);payAmount=a;payAt=now;}} // remembered for the pay echo
    }

    /** Each tick: asks /bal when the balance is wanted and due (forced, requested, quiet and
     *  dirty or past the poll interval, or dirty for FORCE_AFTER_MS), respecting the backoff. */
    private static void tick(net.minecraft.client.Minecraft mc) {
        if (RemoteBet.viewing()) return;
        if (mc == null || mc.player == null || mc.player.connection == null) { exact=false; estimated=false; return; } // logged off: the next session needs a fresh reading
        if (!CommandPacer.onDonut()) return;
        // forceAsk bypasses wanted, but not the pacing, the backoff or the due test.
        long now=System.currentTimeMillis(); if (!wanted.getAsBoolean() && !forceAsk) return;
        if (CommandPacer.busy()) return;
        // The backoff grows with unanswered asks. For example, 0, 1 and 2 unanswered give 3, 6 and
        // 12 s, and from 5 unanswered the cap is 60 s.
        if (now-lastPollAt<gapNow()) return;
        // Without an exact value every eligible tick treats the balance as dirty, so an ask
        // follows once the player is quiet.
        if (!exact && !dirty) { dirty = true; dirtyAt = now; }
        boolean typing=mc.gui!=null&&mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen;
        long sinceCmd=now-lastCmdAt;
        // The player is quiet when no chat screen is open, the last command was 2.5 s ago or more,
        // and the last money line was 1.5 s ago or more.
        boolean quiet=!typing&&sinceCmd>=QUIET_MS&&now-moneyAt>=1500;
        boolean asked=refreshAt!=0&&now>=refreshAt; long every=Math.max(5,pollSeconds.getAsInt())*1000L; // at least 5 seconds
        boolean due=(forceAsk&&sinceCmd>=600)||(asked&&sinceCmd>=600)||(quiet&&(dirty||now-lastPollAt>=every))
            ||(dirty&&now-dirtyAt>=FORCE_AFTER_MS&&!typing&&sinceCmd>=FORCE_GAP_MS);
        if (!due) return;
        refreshAt=0; forceAsk=false;
        // The previous ask counts as unanswered if no exact reading arrived since it was sent.
        // This count drives gapNow().
        if(sentAt>0&&exactAt<sentAt)unanswered++;
        // sentAt is set before sending so the reply can be recognised as ours. sending lets
        // onCommand skip our own command.
        sentAt=now; lastPollAt=now; sending=true;
        log("asking /bal"+(dirty?" (dirty)":""));
        // If the send throws, lastPollAt is already set, so the next try still waits out the gap.
        try { mc.player.connection.sendCommand("bal"); } catch (Throwable t)
            {return;} finally { sending=false; }
    }
}
