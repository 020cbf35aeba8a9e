package net.fc.ec3.betting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Notice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * The betting ledger and its rules. Payments received in chat become bets (gamble mode) or bids
 * (auction mode); verdicts, refunds and gifts pay out through {@link CommandPacer}; sessions,
 * live spans and auction records are kept in {@code <config>/betting}.
 *
 * While this account views another one's bets ({@link RemoteBet#viewing()}), every query reads
 * the host's mirrored books and every action is forwarded to the host instead.
 */
public final class Betting {

    private Betting() {}

    // ===== types ==============================================

    public enum Status { PENDING, WIN, LOSE, DOUBLE, REFUNDED, DONATION, PAYOUT, BID, OUTBID, LATE, AUCTION_WIN, COST, COST_UNDONE, SHOP }

    public enum Mode { GAMBLE, AUCTION }

    /** The order is shown by ordinal in the games editor. */
    public enum Kind { EXTRA, EXACT, TAG }

    /** What a game's add-on does; the order is shown by ordinal in the games editor. */
    public enum AddOn {
        REFUND("Refunded", "refunded either way"),
        KEEP("Kept", "never paid back"),
        STAKE("In the bet", "multiplied with the bet");

        public final String label, says;

        AddOn(String label, String says) { this.label = label; this.says = says; }
    }

    /** A game: for TAG games {@code amount} is the tag digit 1-9. */
    public record GameFee(String name, long amount, Kind kind, AddOn addOn, boolean hud) {
        public boolean exact() { return kind == Kind.EXACT; }
        public boolean tag() { return kind == Kind.TAG; }
    }

    /** One auction round: kind 0 paid, 1 free, 2 re-auction (-1 legacy). */
    public record AuctionRec(String name, String itemId, int kind, long worth, long start) {}

    public record Bidder(String key, String user, long amount, long ts, boolean lead, boolean late) {}

    /** The last verdict; dbl 2 = double, 1 = close double. */
    public record Judged(long at, Entry entry, boolean win, boolean refunded, boolean isDouble, int dbl) {}

    /** The last donation, or a gift sent with /bet (tribute). */
    public record Donated(long at, Entry entry, boolean tribute) {}

    /** One ledger row. Only Betting writes the fields. */
    public static final class Entry {
        public long id;
        public String user = "";
        public long amount;
        public Status status = Status.PENDING;
        public long ts, resolvedTs;
        public int session;
        public Mode mode = Mode.GAMBLE;
        /** Auction round, 0 = between auctions. */
        public int auction;
        public String game = "";
        /** Add-on refunded either way, kept by the house, or riding in {@code amount}. */
        public long fee, kept, staked;
        public long payout;
        public boolean paid;
        /** 0 money win, 1 item win waiting for /bet shop, 2 paid with a bought item. */
        public int item;
        public String bought;
        /** 0 no double, 1 close double, 2 double. */
        public int dbl;
        public boolean feeReturned;
        /** The first id of the split payment this chunk belongs to, 0 = not split. */
        long split;

        public boolean hasGame() { return game != null && !game.isEmpty(); }

        /** One tab-separated line; {@link #decode} reads it back. */
        public String encode() {
            return id + "\t" + clean(user) + "\t" + amount + "\t" + status + "\t" + ts + "\t" + resolvedTs + "\t" + session
                    + "\t" + mode + "\t" + auction + "\t" + clean(game) + "\t" + fee + "\t" + kept + "\t" + staked + "\t" + payout
                    + "\t" + (paid ? 1 : 0) + "\t" + item + "\t" + clean(bought) + "\t" + dbl + "\t" + (feeReturned ? 1 : 0) + "\t" + split;
        }

        static Entry decode(String line) {
            String[] f = line.split("\t", -1);
            if (f.length < 20) return null;
            try {
                Entry e = new Entry();
                e.id = Long.parseLong(f[0]); e.user = f[1]; e.amount = Long.parseLong(f[2]);
                e.status = Status.valueOf(f[3]); e.ts = Long.parseLong(f[4]); e.resolvedTs = Long.parseLong(f[5]);
                e.session = Integer.parseInt(f[6]); e.mode = Mode.valueOf(f[7]); e.auction = Integer.parseInt(f[8]);
                e.game = f[9]; e.fee = Long.parseLong(f[10]); e.kept = Long.parseLong(f[11]); e.staked = Long.parseLong(f[12]);
                e.payout = Long.parseLong(f[13]); e.paid = f[14].equals("1"); e.item = Integer.parseInt(f[15]);
                e.bought = f[16].isEmpty() ? null : f[16]; e.dbl = Integer.parseInt(f[17]);
                e.feeReturned = f[18].equals("1"); e.split = Long.parseLong(f[19]);
                return e;
            } catch (RuntimeException ex) {
                return null;
            }
        }

        private void copyFrom(Entry o) {
            user = o.user; amount = o.amount; status = o.status; ts = o.ts; resolvedTs = o.resolvedTs; session = o.session;
            mode = o.mode; auction = o.auction; game = o.game; fee = o.fee; kept = o.kept; staked = o.staked; payout = o.payout;
            paid = o.paid; item = o.item; bought = o.bought; dbl = o.dbl; feeReturned = o.feeReturned; split = o.split;
        }
    }

    // ===== state ==============================================

    /** Everything the ledger knows: this account's own, or the host's mirrored copy. */
    private static final class Books {
        final List<Entry> rows = new ArrayList<>();
        final Map<Integer, Long> starts = new HashMap<>();
        final Map<Integer, String> names = new HashMap<>();
        /** {start, end}; end 0 while the span is open. */
        final List<long[]> spans = new ArrayList<>();
        final Map<Integer, AuctionRec> recs = new HashMap<>();
        final Set<Long> sending = new HashSet<>();
        long nextId = 1;
        Judged judged;
        Donated donated;
        // the running or last auction round; its name, worth and start are in its AuctionRec
        int round;
        long endsAt, endedAt, totalMs, minBid, inc;
        String itemJson = "";
        ItemStack item;

        boolean running() { return round > 0 && endedAt == 0; }
    }

    private static final Books OWN = new Books();
    private static Books mirror;
    /** Host minus local clock, from the last live block. */
    private static long mirrorOffset;
    private static int rev;
    private static Path dir;
    private static String lastGameErr = "";

    /** How long after an auction ends a payment still counts as a late bid, not a tip. */
    private static final long LATE_MS = 60_000L;

    private static final Pattern PAID_IN = Pattern.compile("^(\\S+) paid you \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)\\s*\\.?$");
    private static final Pattern PAID_OUT = Pattern.compile("^You paid (\\S+) \\$\\s*([0-9][0-9,.]*\\s*[KMBTkmbt]?)\\s*\\.?$");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());
    private static final int[] PALETTE = {0xFF5AC8E0, 0xFFE879C6, 0xFF6BD98A, 0xFFFFB84A, 0xFFB48CFF, 0xFFE86A5A, 0xFFF2D27A, 0xFF7AA8FF};

    private static Config c() { return EC3Client.CONFIG; }
    private static Books b() { return mirror != null && RemoteBet.viewing() ? mirror : OWN; }
    private static long now() { return System.currentTimeMillis(); }
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' '); }
    private static void note(String msg) { Notice.show(msg, 3); }
    private static String tint(BetTheme.C col, String word) { return BetTheme.code(col) + word + " §f"; }

    /** After a change to this account's books: new revision, saved, pushed to a viewer. */
    private static void changed() {
        rev++;
        save();
        RemoteBet.changed();
    }

    // ===== start ==============================================

    /** Loads the books from {@code configDir/betting} and starts the chat listener and the tick. */
    public static void init(Path configDir) {
        dir = configDir.resolve("betting");
        load();
        ShopLog.init();
        ClientReceiveMessageEvents.GAME.register((msg, overlay) -> { if (!overlay && msg != null) onChat(msg.getString()); });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    /** Null before {@link #init}. */
    public static Path dir() { return dir; }

    /** Opens or closes the live span the balance chart counts; called when betting turns on or off. */
    public static void liveChanged(boolean on) {
        if (RemoteBet.viewing()) return; // the host's switch: this account's own betting is unchanged
        List<long[]> sp = OWN.spans;
        boolean open = !sp.isEmpty() && sp.get(sp.size() - 1)[1] == 0;
        if (on && !open) sp.add(new long[]{now(), 0});
        else if (!on && open) sp.get(sp.size() - 1)[1] = now();
        else return;
        changed();
    }

    private static void onChat(String raw) {
        ShopLog.onChat(raw);
        if (RemoteBet.viewing()) return;
        String line = raw.replaceAll("§.", "").strip();
        Matcher m = PAID_IN.matcher(line);
        if (m.find()) {
            long v = parseAmount(m.group(2));
            if (v > 0 && c() != null && c().bettingEnabled) {
                if (mode() == Mode.AUCTION) bid(m.group(1), v); else gamble(m.group(1), v);
            }
            return;
        }
        m = PAID_OUT.matcher(line);
        if (m.find()) paidByHand(m.group(1), m.group(2).replace(" ", ""));
    }

    private static void tick() {
        Books k = OWN;
        if (k.running() && now() >= k.endsAt + auctionSettleTotalMs()) finish(false);
    }

    // ===== ledger queries =====================================

    /** Every row, all sessions, oldest first. */
    public static List<Entry> all() { return Collections.unmodifiableList(b().rows); }

    public static int rev() { return rev; }

    public static Mode mode() {
        Config c = c();
        return c != null && "AUCTION".equals(c.bettingMode) ? Mode.AUCTION : Mode.GAMBLE;
    }

    /** Waiting gamble bets in judging order; "bunch them up" moves identical bets together. */
    public static List<Entry> queue() {
        List<Entry> q = new ArrayList<>();
        for (Entry e : b().rows) if (e.status == Status.PENDING && e.mode == Mode.GAMBLE) q.add(e);
        if (BetPrefs.group().mode != 2) return q;
        List<List<Entry>> groups = new ArrayList<>();
        outer:
        for (Entry e : q) {
            for (List<Entry> g : groups) if (sameBet(g.get(0), e)) { g.add(e); continue outer; }
            List<Entry> g = new ArrayList<>();
            g.add(e);
            groups.add(g);
        }
        List<Entry> out = new ArrayList<>();
        for (List<Entry> g : groups) out.addAll(g);
        return out;
    }

    public static Entry oldestPending() {
        List<Entry> q = queue();
        return q.isEmpty() ? null : q.get(0);
    }

    /** A donation that came in after the last verdict, else the bet that is up. */
    public static Entry hudRefundTarget() {
        Books k = b();
        long since = k.judged == null ? 0 : k.judged.at();
        for (int i = k.rows.size() - 1; i >= 0; i--) {
            Entry e = k.rows.get(i);
            if (e.ts <= since) break;
            if (e.status == Status.DONATION && e.mode == Mode.GAMBLE && e.session == session() && !sending(e)) return e;
        }
        return oldestPending();
    }

    /** Same player, same amount, same game; split chunks only when the group prefs count them. */
    public static boolean sameBet(Entry a, Entry b) {
        if (a == null || b == null) return false;
        if (!BetPrefs.group().splits && (a.split != 0 || b.split != 0)) return false;
        return a.user.equalsIgnoreCase(b.user) && a.amount == b.amount
                && (a.hasGame() ? a.game.equalsIgnoreCase(b.game) : !b.hasGame());
    }

    /** How many identical bets start at {@code q[from]} (1 with grouping off). */
    public static int runLength(List<Entry> q, int from) {
        if (from < 0 || from >= q.size()) return 0;
        if (BetPrefs.group().mode == 0) return 1;
        int n = 1;
        while (from + n < q.size() && sameBet(q.get(from), q.get(from + n))) n++;
        return n;
    }

    public static List<Entry> payouts(int scope) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : b().rows) if (e.status == Status.PAYOUT && in(e, scope)) out.add(e);
        return out;
    }

    /** Live spans as {start, end}; an open span ends now. */
    public static List<long[]> liveSpans() {
        List<long[]> out = new ArrayList<>();
        for (long[] s : b().spans) out.add(new long[]{s[0], s[1] == 0 ? now() : s[1]});
        return out;
    }

    public static Judged lastJudged() { return b().judged; }

    public static long verdictMs(Judged j) { return 900L; }

    public static Donated lastDonation() { return b().donated; }

    /** A gift's takeover lasts as long as its coin animation needs. */
    public static long donationMs(Donated d) {
        if (d == null || !d.tribute() || c() == null) return 1500L;
        return Math.round(1500L * Math.max(1f, c().betCoinMs * 1.2f / 520f));
    }

    /** Its /pay is still on its way. */
    public static boolean sending(Entry e) { return e != null && b().sending.contains(e.id); }

    public static boolean refundable(Entry e) {
        if (e == null || sending(e)) return false;
        return switch (e.status) {
            case PENDING, DOUBLE, DONATION, BID, OUTBID, LATE, AUCTION_WIN -> true;
            default -> false;
        };
    }

    public static boolean itemWin(Entry e) { return e != null && e.item > 0; }

    /** What a win pays before the fee comes back on top. */
    public static long previewWin(Entry e) { return roundEven(Math.round(e.amount * multiplier())); }

    /** The whole /pay a win sends: the multiplied bet plus a refunded add-on. */
    public static long previewPayout(Entry e) { return previewWin(e) + e.fee; }

    /** The house's settled gain from one row. */
    public static long realised(Entry e) {
        return switch (e.status) {
            case LOSE, DOUBLE -> e.amount + e.kept;
            case WIN -> e.paid ? e.amount + e.fee + e.kept - e.payout : 0;
            case AUCTION_WIN, OUTBID, BID, LATE, DONATION -> e.amount;
            case COST, SHOP -> -e.amount;
            default -> 0;
        };
    }

    // ===== sessions ===========================================

    public static int session() { return c() == null ? 1 : Math.max(1, c().bettingSession); }

    public static List<Integer> knownSessions() {
        Books k = b();
        TreeSet<Integer> s = new TreeSet<>(Collections.reverseOrder());
        s.addAll(k.starts.keySet());
        for (Entry e : k.rows) s.add(e.session);
        s.add(session());
        return new ArrayList<>(s);
    }

    /** When the session started, or its first row when no start was recorded. */
    public static long sessionStart(int s) {
        Books k = b();
        Long t = k.starts.get(s);
        if (t != null) return t;
        for (Entry e : k.rows) if (e.session == s) return e.ts;
        return 0;
    }

    public static String sessionName(int s) { return b().names.getOrDefault(s, ""); }

    /** Names a session; from a viewer only the live one can be renamed. */
    public static void nameSession(int s, String name) {
        if (s == session()) { nameCurrentSession(name); return; }
        if (RemoteBet.viewing()) { note("§cOnly the live session can be renamed from here"); return; }
        setName(s, name);
    }

    public static void nameCurrentSession(String name) {
        if (RemoteBet.fwd("sessname", name)) return;
        setName(session(), name);
    }

    private static void setName(int s, String name) {
        String n = clean(name).strip();
        if (n.isEmpty()) OWN.names.remove(s); else OWN.names.put(s, n);
        changed();
    }

    public static void resetSession() { resetSession(null); }

    /** Starts the next session; bets still waiting move into it. */
    public static void resetSession(String name) {
        if (RemoteBet.fwd("reset", name == null ? "" : name)) return;
        Config c = c();
        if (c == null) return;
        int next = Math.max(session(), knownSessions().get(0)) + 1;
        c.bettingSession = next;
        c.save();
        OWN.starts.put(next, now());
        if (name != null && !name.isBlank()) OWN.names.put(next, clean(name).strip());
        for (Entry e : OWN.rows) if (e.status == Status.PENDING) e.session = next;
        changed();
        note("§6New session §f#" + next + (name == null || name.isBlank() ? "" : " §8· §f" + name.strip()) + " §8· §7all-time keeps the last one");
    }

    /** Empties every session and all-time. */
    public static void resetAll() {
        if (RemoteBet.fwd("resetall")) return;
        Books k = OWN;
        boolean live = !k.spans.isEmpty() && k.spans.get(k.spans.size() - 1)[1] == 0;
        k.rows.clear(); k.starts.clear(); k.names.clear(); k.spans.clear(); k.recs.clear(); k.sending.clear();
        k.judged = null; k.donated = null;
        k.round = 0; k.endedAt = 0; k.item = null; k.itemJson = "";
        if (live) k.spans.add(new long[]{now(), 0});
        if (c() != null) { c().bettingSession = 1; c().save(); }
        k.starts.put(1, now());
        changed();
    }

    public static int betCountOfSession(int s) {
        int n = 0;
        for (Entry e : b().rows)
            if (e.session == s && switch (e.status) { case PAYOUT, COST, COST_UNDONE, SHOP, DONATION -> false; default -> true; }) n++;
        return n;
    }

    public static long profitOfSession(int s) { return profit(s); }

    // ===== money totals: true = this session, an int = that session (0 = all-time) =====

    private static boolean in(Entry e, int scope) { return scope == 0 || e.session == scope; }
    private static int scope(boolean current) { return current ? session() : 0; }

    public static long profit(boolean current) { return profit(scope(current)); }

    public static long profit(int scope) {
        long t = 0;
        for (Entry e : b().rows) if (in(e, scope)) t += realised(e);
        return t;
    }

    /** Gifts sent with /bet. */
    public static long paidOut(boolean current) { return paidOut(scope(current)); }

    public static long paidOut(int scope) {
        long t = 0;
        for (Entry e : b().rows) if (e.status == Status.PAYOUT && in(e, scope)) t += e.amount;
        return t;
    }

    public static long netProfit(boolean current) { return netProfit(scope(current)); }

    public static long netProfit(int scope) { return profit(scope) - paidOut(scope); }

    /** Every payment received. */
    public static long grossIn(int scope) {
        long t = 0;
        for (Entry e : b().rows)
            if (in(e, scope) && switch (e.status) { case PAYOUT, COST, COST_UNDONE, SHOP -> false; default -> true; })
                t += e.amount + e.fee + e.kept;
        return t;
    }

    /** Everything sent back: win payouts, refunds, returned fees, item costs and shop buys. */
    public static long grossOut(int scope) {
        long t = 0;
        for (Entry e : b().rows) {
            if (!in(e, scope)) continue;
            t += switch (e.status) {
                case WIN -> e.paid ? e.payout : 0;
                case REFUNDED -> e.amount + e.fee + e.kept;
                case LOSE, DOUBLE -> e.feeReturned ? e.fee : 0;
                case COST, SHOP -> e.amount;
                default -> 0;
            };
        }
        return t;
    }

    // ===== payments in: gamble mode ===========================

    private static Entry add(String user, long amount, Status st, Mode mode) {
        Entry e = new Entry();
        e.id = OWN.nextId++;
        e.user = clean(user);
        e.amount = amount;
        e.status = st;
        e.ts = now();
        e.session = session();
        e.mode = mode;
        OWN.rows.add(e);
        return e;
    }

    /** One payment in gamble mode: a game fee, a donation, a game bet, a double, a split or a plain bet. */
    private static void gamble(String user, long amount) {
        Config c = c();
        // an EXTRA game's fee, paid after the bet, joins that player's last waiting bet
        for (GameFee f : gameFees()) {
            if (f.kind() != Kind.EXTRA || f.amount() != amount || !feeActive(f)) continue;
            Entry bet = null;
            for (Entry e : OWN.rows)
                if (e.status == Status.PENDING && e.mode == Mode.GAMBLE && !e.hasGame() && e.user.equalsIgnoreCase(user)) bet = e;
            if (bet == null) break;
            bet.game = f.name();
            addOn(bet, f.addOn(), amount);
            changed();
            note(tint(BetTheme.C.N_BET, "＋ " + f.name()) + fmt(amount) + " §8· §7" + user);
            return;
        }
        if (c.bettingMinBet > 0 && amount < c.bettingMinBet) {
            Entry e = add(user, amount, Status.DONATION, Mode.GAMBLE);
            OWN.donated = new Donated(now(), e, false);
            changed();
            note(tint(BetTheme.C.N_DONATION, "♥ DONATION") + fmt(amount) + " §8· §7" + user);
            return;
        }
        GameFee game = null;
        long base = amount, add = 0;
        for (GameFee f : gameFees()) if (f.exact() && f.amount() == amount) { game = f; break; }
        if (game == null) {
            long step = tagStep(), r = amount % (step * 10);
            if (r > 0 && r % step == 0 && amount > r)
                for (GameFee f : gameFees()) if (f.tag() && f.amount() == r / step) { game = f; base = amount - r; add = r; break; }
        }
        if (doubled(user, game != null && game.tag() && game.addOn() == AddOn.STAKE ? amount : base, amount)) return;
        if (game == null && c.bettingMaxBet > 0 && amount > c.bettingMaxBet) {
            int n = (int) Math.min(1000, (amount + c.bettingMaxBet - 1) / c.bettingMaxBet);
            long each = amount / n, first = 0;
            for (int i = 0; i < n; i++) {
                Entry e = add(user, each + (i < amount % n ? 1 : 0), Status.PENDING, Mode.GAMBLE);
                if (i == 0) first = e.id;
                e.split = first;
            }
            changed();
            note(tint(BetTheme.C.N_SPLIT, "⇢ SPLIT") + n + "× " + fmt(each) + " §8· §7" + user);
            return;
        }
        Entry e = add(user, base, Status.PENDING, Mode.GAMBLE);
        if (game != null) {
            e.game = game.name();
            if (add > 0) addOn(e, game.addOn(), add);
        }
        changed();
        note(tint(BetTheme.C.N_BET, "＋ BET") + fmt(amount) + (e.hasGame() ? " §8· §7" + e.game : "") + " §8· §7" + user);
    }

    /** Books an add-on on a bet: refunded beside it, kept by the house, or riding in the stake. */
    private static void addOn(Entry e, AddOn a, long v) {
        switch (a) {
            case REFUND -> e.fee += v;
            case KEEP -> e.kept += v;
            case STAKE -> { e.amount += v; e.staked += v; }
        }
    }

    /** The no-doubling rule: a bet in a band of the player's just-lost bet is kept or paid back, not played. */
    private static boolean doubled(String user, long stake, long paidIn) {
        Config c = c();
        if (!c.bettingNoDoubling) return false;
        Entry last = null;
        for (Entry e : OWN.rows)
            if (e.mode == Mode.GAMBLE && (e.status == Status.WIN || e.status == Status.LOSE) && e.user.equalsIgnoreCase(user)
                    && (last == null || e.resolvedTs >= last.resolvedTs)) last = e;
        if (last == null || last.status != Status.LOSE || last.amount <= 0) return false;
        if (c.bettingDoubleWindowMin > 0 && now() - last.resolvedTs > c.bettingDoubleWindowMin * 60_000) return false;
        double r = (double) stake / last.amount;
        int dbl = r >= c.bettingDoubleFrom && r <= c.bettingDoubleTo ? 2 : r >= c.bettingCloseFrom && r <= c.bettingCloseTo ? 1 : 0;
        if (dbl == 0) return false;
        boolean back = dbl == 2 ? c.bettingDoubleRefund : c.bettingCloseDoubleRefund;
        Entry e = add(user, paidIn, back ? Status.REFUNDED : Status.DOUBLE, Mode.GAMBLE);
        e.dbl = dbl;
        e.resolvedTs = e.ts;
        OWN.judged = new Judged(now(), e, false, back, true, dbl);
        String what = dbl == 2 ? "DOUBLE" : "CLOSE DOUBLE";
        if (back) {
            note(tint(BetTheme.C.N_DOUBLE_REF, "⟲ " + what) + fmt(paidIn) + " §8· §7" + user + " §8· §7refunded");
            pay(e, paidIn, "refund", null);
        } else note(tint(BetTheme.C.N_DOUBLE_KEPT, what) + fmt(paidIn) + " §8· §7" + user + " §8· §7kept");
        changed();
        return true;
    }

    /** A "You paid" line: settles the oldest unpaid money win of that amount typed by hand. */
    private static void paidByHand(String user, String shown) {
        long v = parseAmount(shown);
        for (Entry e : OWN.rows) {
            if (e.status != Status.WIN || e.paid || e.item != 0 || sending(e) || !e.user.equalsIgnoreCase(user)) continue;
            if (e.payout != v && !fmt(e.payout).equalsIgnoreCase(shown)) continue;
            e.paid = true;
            changed();
            note(tint(BetTheme.C.N_PAID, "✓ PAID") + fmt(e.payout) + " §8· §7" + e.user);
            return;
        }
    }

    /** Sends a /pay for a row; {@code ok} runs once the server confirms it. Callers show their notice first: a failure may come at once. */
    private static void pay(Entry e, long amount, String what, Runnable ok) {
        if (amount <= 0) { if (ok != null) ok.run(); return; }
        long id = e.id;
        String user = e.user;
        OWN.sending.add(id);
        CommandPacer.pay(user, amount, new CommandPacer.Result() {
            @Override public void done() {
                OWN.sending.remove(id);
                if (ok != null) ok.run();
                changed();
            }
            @Override public void failed(String why) {
                OWN.sending.remove(id);
                changed();
                Notice.show("§c✗ " + what + " to §f" + user + " §cdidn't go through §8· §7" + why, 5);
            }
        });
    }

    // ===== verdicts, refunds, gifts ===========================

    /** Judges the bet that is up as a win: pays it now, or types the /pay in chat. */
    public static void markWin(Minecraft mc) {
        if (RemoteBet.fwd("win")) return;
        Entry e = oldestPending();
        if (e == null) { note("§7No bet waiting"); return; }
        long pays = previewPayout(e);
        e.status = Status.WIN;
        e.payout = pays;
        e.resolvedTs = now();
        OWN.judged = new Judged(now(), e, true, false, false, 0);
        changed();
        note(tint(BetTheme.C.N_WIN, "✓ WIN") + fmt(pays) + " §8· §7" + e.user + " §8· " + BetTheme.code(BetTheme.C.N_MULT) + ratio(multiplier()) + "×");
        if (c().bettingWinAutoPay) {
            pay(e, pays, "payout", () -> {
                e.paid = true;
                note(tint(BetTheme.C.N_PAID, "✓ PAID") + fmt(pays) + " §8· §7" + e.user);
            });
        } else if (mc != null) mc.setScreenAndShow(new ChatScreen("/pay " + e.user + " " + pays, false));
    }

    /** An item win: paid later by buying the item through /bet shop. */
    public static void markWinItem() {
        if (RemoteBet.fwd("winitem")) return;
        Entry e = oldestPending();
        if (e == null) { note("§7No bet waiting"); return; }
        e.status = Status.WIN;
        e.item = 1;
        e.resolvedTs = now();
        OWN.judged = new Judged(now(), e, true, false, false, 0);
        changed();
        note(tint(BetTheme.C.N_WIN, "✓ WIN") + e.user + " §8· §7item win §8· §7buy it with §f/bet shop");
    }

    /** The item win the next shop purchase pays for. */
    public static Entry waitingItemWin() {
        for (Entry e : b().rows) if (e.status == Status.WIN && e.item == 1) return e;
        return null;
    }

    /** A shop purchase: pays the waiting item win, or books a loss. */
    public static void shopBought(String item, long cost) {
        if (RemoteBet.fwd("shopbuy", item, String.valueOf(cost))) return;
        Entry w = waitingItemWin();
        if (w != null) {
            w.item = 2;
            w.bought = clean(item);
            w.payout = cost;
            w.paid = true;
            changed();
            note(tint(BetTheme.C.N_PAID, "✓ PAID") + w.user + " §8· §7with §f" + item + " §8· §f" + fmt(cost));
            return;
        }
        Entry e = add("/shop", cost, Status.SHOP, Mode.GAMBLE);
        e.bought = clean(item);
        changed();
        note(tint(BetTheme.C.N_LOSE, "🛒") + item + " §8· §f" + fmt(cost) + " §8· §7off your profit");
    }

    /** Judges the bet that is up as lost; a refunded add-on goes back. */
    public static void markLose() {
        if (RemoteBet.fwd("lose")) return;
        Entry e = oldestPending();
        if (e == null) { note("§7No bet waiting"); return; }
        e.status = Status.LOSE;
        e.resolvedTs = now();
        OWN.judged = new Judged(now(), e, false, false, false, 0);
        note(tint(BetTheme.C.N_LOSE, "✗ LOSE") + fmt(e.amount) + " §8· §7" + e.user + (e.fee > 0 ? " §8· §7" + fmt(e.fee) + " fee back" : ""));
        if (e.fee > 0) pay(e, e.fee, "fee refund", () -> e.feeReturned = true);
        changed();
    }

    public static void refundFromHud() {
        if (RemoteBet.fwd("refundhud")) return;
        Entry t = hudRefundTarget();
        if (t == null) note("§7Nothing to refund");
        else refund(t);
    }

    /** Pays a row back in full, with the rest of its split payment; false when it can't be refunded. */
    public static boolean refund(Entry e) {
        if (RemoteBet.fwd("refund", String.valueOf(e.id))) return true;
        return refundRows(e) >= 0;
    }

    /** The refund itself: what went back, or -1 when the row can't be refunded. */
    private static long refundRows(Entry e) {
        if (!refundable(e)) return -1;
        long total = 0;
        Entry head = oldestPending();
        for (Entry x : OWN.rows) {
            if (x != e && (e.split == 0 || x.split != e.split || x.status != Status.PENDING)) continue;
            total += x.amount + x.fee + x.kept;
            boolean lead = x.status == Status.BID;
            x.status = Status.REFUNDED;
            x.resolvedTs = now();
            if (lead) promoteBid(x.auction);
        }
        if (e == head) OWN.judged = new Judged(now(), e, false, true, false, 0);
        note(tint(BetTheme.C.N_REFUND, "⟲ REFUNDED") + fmt(total) + " §8· §7" + e.user);
        pay(e, total, "refund", null);
        changed();
        return total;
    }

    /** /bet refund last|player: the newest refundable row, of anyone or of that player. */
    public static String refundCommand(String player) {
        if (RemoteBet.fwd("refundcmd", player == null ? "" : player)) return RemoteBet.sentLine();
        Entry last = null;
        for (Entry e : OWN.rows)
            if (refundable(e) && (player == null || e.user.equalsIgnoreCase(player))) last = e;
        if (last == null) return player == null ? "§cNothing to refund" : "§cNothing to refund for §f" + player;
        return "§b⟲ Refunded §f" + last.user + " §7" + fmt(refundRows(last));
    }

    /** A gift with /bet <player> <amount>: paid and logged; false when not in a server. */
    public static boolean tribute(String name, long amount) {
        if (RemoteBet.fwd("tribute", name, String.valueOf(amount))) return true;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.player.connection == null) return false;
        Entry e = add(name, amount, Status.PAYOUT, mode());
        OWN.donated = new Donated(now(), e, true);
        note(tint(BetTheme.C.N_TRIBUTE, "GIFTED") + fmt(amount) + " §8· §7" + name);
        pay(e, amount, "gift", null);
        changed();
        return true;
    }

    public static double multiplier() { return c() == null ? 2.0 : c().bettingMultiplier; }

    public static void multiplierUp() {
        if (RemoteBet.fwd("mult+")) return;
        setMultiplier(nextUp());
    }

    /** The multiplier the ↑ step lands on; RemoteGuard judges a viewer's step by it. */
    static double nextUp() { return clampMult(multiplier() + 0.1); }

    private static double clampMult(double m) { return Math.max(0.5, Math.min(1000, Math.round(m * 10) / 10.0)); }

    public static void multiplierDown() {
        if (RemoteBet.fwd("mult-")) return;
        setMultiplier(multiplier() - 0.1);
    }

    private static void setMultiplier(double m) {
        c().bettingMultiplier = clampMult(m);
        c().save();
        note(tint(BetTheme.C.N_MULT, ratio(c().bettingMultiplier) + "×") + "§7payout multiplier");
    }

    // ===== auctions ===========================================

    /** One payment in auction mode: a bid, a short payment, a late bid or a tip. */
    private static void bid(String user, long amount) {
        Books k = OWN;
        BetPrefs.Auction rules = BetPrefs.auction();
        if (!k.running()) {
            if (k.round > 0 && now() - k.endedAt < LATE_MS) {
                Entry e = add(user, amount, Status.LATE, Mode.AUCTION);
                e.auction = k.round;
                if (c().bettingAutoRefund) {
                    e.status = Status.REFUNDED;
                    e.resolvedTs = e.ts;
                    note(tint(BetTheme.C.N_REFUND, "⟲ LATE") + fmt(amount) + " §8· §7" + user + " §8· §7sent back");
                    pay(e, amount, "refund", null);
                } else note(tint(BetTheme.C.N_LATE, "LATE") + fmt(amount) + " §8· §7" + user + " §8· §7kept");
            } else tip(add(user, amount, Status.DONATION, Mode.AUCTION));
            changed();
            return;
        }
        long need = auctionRequired();
        Entry e = add(user, amount, Status.BID, Mode.AUCTION);
        e.auction = k.round;
        if (amount >= need) {
            Entry lead = lead(k);
            if (lead != null && lead != e) lead.status = Status.OUTBID;
            note(tint(BetTheme.C.N_BID, "▲ BID") + fmt(amount) + " §8· §7" + user);
        } else if (rules.shortBids == 1) {
            e.status = Status.REFUNDED;
            e.resolvedTs = e.ts;
            note(tint(BetTheme.C.N_REFUND, "⟲ REFUNDED") + fmt(amount) + " §8· §7" + user + " §8· §7under " + fmt(need));
            pay(e, amount, "refund", null);
        } else {
            e.status = Status.DONATION;
            tip(e);
        }
        changed();
    }

    private static void tip(Entry e) {
        OWN.donated = new Donated(now(), e, false);
        note(tint(BetTheme.C.N_DONATION, "♥ TIP") + fmt(e.amount) + " §8· §7" + e.user);
    }

    /** The standing bid of the stage round: BID while it runs, AUCTION_WIN once sold. */
    private static Entry lead(Books k) {
        Status want = k.running() ? Status.BID : Status.AUCTION_WIN;
        for (Entry e : k.rows) if (e.mode == Mode.AUCTION && e.auction == k.round && k.round > 0 && e.status == want) return e;
        return null;
    }

    /** After the standing bid is refunded, the best bid left of that running round stands again. */
    private static void promoteBid(int round) {
        if (!OWN.running() || round != OWN.round) return;
        Entry best = null;
        for (Entry e : OWN.rows)
            if (e.auction == round && e.mode == Mode.AUCTION && e.status == Status.OUTBID && (best == null || e.amount > best.amount)) best = e;
        if (best != null) best.status = Status.BID;
    }

    private static List<Entry> roundRows(Books k, int round) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : k.rows) if (e.mode == Mode.AUCTION && e.auction == round) out.add(e);
        return out;
    }

    /** Starts a round with the held item; a paid item needs its worth first. */
    public static void startAuction(int secs, long min, long inc) {
        if (RemoteBet.fwd("start", String.valueOf(secs), String.valueOf(min), String.valueOf(inc), RemoteBet.heldForHost())) return;
        Config c = c();
        Books k = OWN;
        if (k.running()) { note("§cAn auction is already running"); return; }
        if (c.bettingAuctionKind == 0 && c.bettingAuctionWorth <= 0) {
            note("§cSet what the item is worth first §8· §f/bet worth <amount> §7or §f/bet cost free");
            return;
        }
        if (mode() != Mode.AUCTION) { c.bettingMode = "AUCTION"; c.save(); }
        int round = 1;
        for (int r : k.recs.keySet()) round = Math.max(round, r + 1);
        long now = now();
        k.round = round;
        k.totalMs = Math.max(1, secs) * 1000L;
        k.endsAt = now + k.totalMs;
        k.endedAt = 0;
        k.minBid = Math.max(0, min);
        k.inc = Math.max(1, inc);
        k.item = heldItem();
        k.itemJson = RemoteBet.itemText(k.item);
        String itemName = c.bettingAuctionItemName.strip();
        k.recs.put(round, new AuctionRec(itemName, itemId(k.item), c.bettingAuctionKind, c.bettingAuctionWorth, now));
        if (c.bettingAuctionKind == 0) {
            Entry cost = add("/cost", c.bettingAuctionWorth, Status.COST, Mode.AUCTION);
            cost.auction = round;
        }
        changed();
        String name = itemName.isEmpty() ? (k.item.isEmpty() ? "Auction #" + round : k.item.getHoverName().getString()) : itemName;
        note(tint(BetTheme.C.N_AUCTION, "Auction start") + name + " §8· §f" + fmtClock(k.totalMs) + " §8· §7min §f" + fmt(k.minBid));
    }

    /** Stops the clock: the settle window still runs; {@code cancel} ends it now and pays every bid back. */
    public static void stopAuction(boolean cancel) {
        if (RemoteBet.fwd("stop", cancel ? "1" : "0")) return;
        Books k = OWN;
        if (!k.running()) { note("§7No auction running"); return; }
        if (cancel || auctionSettling() || auctionSettleTotalMs() <= 0) finish(cancel);
        else { k.endsAt = now(); changed(); }
    }

    /** Ends the running round: the top bid wins, or with {@code cancel} every bid goes back. */
    private static void finish(boolean cancel) {
        Books k = OWN;
        k.endedAt = now();
        AuctionRec rec = k.recs.get(k.round);
        String name = rec == null || rec.name().isEmpty() ? "Auction #" + k.round : rec.name();
        if (cancel) {
            int n = 0;
            for (Entry e : refundRowsOf(k, k.round)) { refundRows(e); n++; }
            note(tint(BetTheme.C.N_AUCTION, "Auction cancelled") + name + " §8· §7" + n + " bid" + (n == 1 ? "" : "s") + " paid back");
        } else {
            Entry top = null;
            for (Entry e : roundRows(k, k.round)) {
                if (e.status == Status.BID) top = e;
                else if (e.status == Status.OUTBID && BetPrefs.auction().outbid == 1) refundRows(e);
            }
            if (top != null) {
                top.status = Status.AUCTION_WIN;
                top.resolvedTs = k.endedAt;
                note(tint(BetTheme.C.N_AUCTION, "Auction won") + top.user + " §8· §f" + fmt(top.amount) + " §8· §7" + name);
            } else note(tint(BetTheme.C.N_AUCTION, "Auction over") + name + " §8· §7no bids");
        }
        changed();
    }

    public static boolean auctionRunning() { return b().running(); }

    /** Past 0:00, inside the stream-delay window. */
    public static boolean auctionSettling() { return b().running() && now() >= b().endsAt; }

    public static long auctionMsLeft() { return b().running() ? Math.max(0, b().endsAt - now()) : 0; }

    public static long auctionTotalMs() { return b().totalMs; }

    public static long auctionSettleMsLeft() { return b().running() ? Math.max(0, b().endsAt + auctionSettleTotalMs() - now()) : 0; }

    public static long auctionSettleTotalMs() { return c() == null ? 0 : c().bettingStreamDelaySeconds * 1000L; }

    public static long auctionStartedAt() { AuctionRec r = stageRec(); return r == null ? 0 : r.start(); }

    /** 0 while one runs or none ended yet. */
    public static long auctionEndedAt() { return b().endedAt; }

    public static long auctionHigh() { Entry e = lead(b()); return e == null ? 0 : e.amount; }

    public static String auctionHighBidder() { Entry e = lead(b()); return e == null ? null : e.user; }

    public static boolean auctionAnyHigher() { return BetPrefs.auction().raise == 0; }

    /** The least the next bid must be. */
    public static long auctionRequired() {
        long high = auctionHigh();
        if (high <= 0) return auctionMinBid();
        return auctionAnyHigher() ? high + 1 : high + b().inc;
    }

    public static long auctionMinBid() { return b().round > 0 ? b().minBid : c() == null ? 0 : c().bettingAuctionMinBid; }

    /** The stage round's bids, the standing one first and flagged lead, then highest first. */
    public static List<Bidder> auctionBidders() {
        Books k = b();
        Entry lead = lead(k);
        List<Entry> rows = new ArrayList<>();
        for (Entry e : roundRows(k, k.round))
            if (e.status == Status.BID || e.status == Status.OUTBID || e.status == Status.AUCTION_WIN || e.status == Status.LATE) rows.add(e);
        rows.sort((x, y) -> x == lead ? -1 : y == lead ? 1 : Long.compare(y.amount, x.amount));
        List<Bidder> out = new ArrayList<>();
        for (Entry e : rows) out.add(new Bidder("e" + e.id, e.user, e.amount, e.ts, e == lead, e.status == Status.LATE));
        return out;
    }

    /** The stage round's rows, newest first. */
    public static List<Entry> auctionFeed(int max) {
        List<Entry> rows = roundRows(b(), b().round);
        rows.removeIf(e -> e.status == Status.COST || e.status == Status.COST_UNDONE);
        Collections.reverse(rows);
        return rows.size() > max ? rows.subList(0, Math.max(0, max)) : rows;
    }

    private static long sumOf(int round, Status st) {
        long t = 0;
        for (Entry e : roundRows(b(), round)) if (e.status == st) t += e.amount;
        return t;
    }

    public static long auctionTips() { return sumOf(b().round, Status.DONATION); }

    public static long auctionLate() { return sumOf(b().round, Status.LATE); }

    public static int auctionRefundCount() {
        int n = 0;
        for (Entry e : roundRows(b(), b().round)) if (e.status == Status.REFUNDED) n++;
        return n;
    }

    public static long auctionCost() { return auctionCost(stageRound()); }

    /** What the round's item cost: its COST row unless undone. */
    public static long auctionCost(int round) { return sumOf(round, Status.COST); }

    /** Every bid, late bid and tip of the round that wasn't paid back. */
    public static long auctionMoneyIn(int round) {
        long t = 0;
        for (Entry e : roundRows(b(), round))
            if (e.status == Status.BID || e.status == Status.OUTBID || e.status == Status.AUCTION_WIN
                    || e.status == Status.LATE || e.status == Status.DONATION) t += e.amount;
        return t;
    }

    /** Ended with no winner after its bids were handed back. */
    public static boolean auctionCancelled(int round) {
        if (b().running() && round == b().round) return false;
        boolean back = false;
        for (Entry e : roundRows(b(), round)) {
            if (e.status == Status.AUCTION_WIN) return false;
            if (e.status == Status.REFUNDED && e.resolvedTs > e.ts + 500) back = true;
        }
        return back;
    }

    public static AuctionRec auctionRec(int round) { return b().recs.get(round); }

    /** The bids "Refund all" pays back. */
    public static List<Entry> auctionRefundRows(int round) { return refundRowsOf(b(), round); }

    private static List<Entry> refundRowsOf(Books k, int round) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : roundRows(k, round))
            if (!sending(e) && (e.status == Status.BID || e.status == Status.OUTBID || e.status == Status.AUCTION_WIN || e.status == Status.LATE))
                out.add(e);
        return out;
    }

    /** Pays every bid of a round back (a running round is cancelled); returns how many. */
    public static int refundAuction(int round) {
        if (RemoteBet.fwd("refundauc", String.valueOf(round))) return 0;
        List<Entry> rows = auctionRefundRows(round);
        if (OWN.running() && round == OWN.round) { finish(true); return rows.size(); }
        for (Entry e : rows) refundRows(e);
        return rows.size();
    }

    /** The round the auction screen shows: the running one, else the last. */
    public static int stageRound() { return b().round; }

    public static ItemStack auctionItem() {
        Books k = b();
        if (k.item == null) k.item = RemoteBet.itemFrom(k.itemJson, ItemStack.EMPTY);
        return k.item;
    }

    public static String auctionItemName() { AuctionRec r = stageRec(); return r == null ? "" : r.name(); }

    public static long auctionWorth() { AuctionRec r = stageRec(); return r == null ? 0 : r.worth(); }

    private static AuctionRec stageRec() { return b().recs.get(b().round); }

    /** The held item, or the one a viewer's start sent along. */
    public static ItemStack heldItem() {
        ItemStack o = RemoteBet.heldOverride();
        if (o != null) return o;
        Minecraft mc = Minecraft.getInstance();
        return mc == null || mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
    }

    private static String itemId(ItemStack st) {
        return st == null || st.isEmpty() ? "" : String.valueOf(BuiltInRegistries.ITEM.getKey(st.getItem()));
    }

    /** The next round's worth (saved). */
    public static void setAuctionWorth(long v) {
        if (RemoteBet.fwd("worth", String.valueOf(v))) return;
        c().bettingAuctionWorth = Math.max(0, v);
        c().save();
    }

    /** 0 paid, 1 free, 2 re-auction. */
    public static void setAuctionKind(int kind) {
        if (RemoteBet.fwd("itemkind", String.valueOf(kind))) return;
        c().bettingAuctionKind = Math.max(0, Math.min(2, kind));
        c().save();
    }

    /** The item's shown name, for the running round too; "" uses the item's own. */
    public static void setAuctionItemName(String name) {
        if (RemoteBet.fwd("itemname", name)) return;
        String n = clean(name).strip();
        c().bettingAuctionItemName = n;
        c().save();
        Books k = OWN;
        if (k.running()) {
            AuctionRec r = k.recs.get(k.round);
            if (r != null) k.recs.put(k.round, new AuctionRec(n, r.itemId(), r.kind(), r.worth(), r.start()));
            changed();
        }
    }

    private static final String[] KINDS = {"paid · worth comes off your profit", "free · every payment is profit", "re-auction · its cost came off the first time"};

    /** /bet worth [amount]. */
    public static String worthCommand(String amount) {
        String a = amount == null ? "" : amount.strip();
        if (!a.isEmpty()) {
            long v = parseAmount(a);
            if (v < 0) return "§cCouldn't read that amount §8· §7try §f/bet worth 10m";
            setAuctionWorth(v);
        }
        long w = c().bettingAuctionWorth;
        return "§6Worth §8· §f" + (w > 0 ? fmt(w) : "not set") + " §8· §7" + KINDS[c().bettingAuctionKind];
    }

    /** /bet cost [paid|free|reauction|undo|back]. */
    public static String costCommand(String kind) {
        String k = kind == null ? "" : kind.strip().toLowerCase(Locale.ROOT);
        switch (k) {
            case "" -> {}
            case "paid" -> setAuctionKind(0);
            case "free" -> setAuctionKind(1);
            case "reauction", "re-auction" -> setAuctionKind(2);
            case "undo", "back" -> {
                Status want = k.equals("undo") ? Status.COST : Status.COST_UNDONE;
                List<Entry> rows = b().rows;
                for (int i = rows.size() - 1; i >= 0; i--)
                    if (rows.get(i).status == want) {
                        Entry e = rows.get(i);
                        toggleCost(e);
                        return "§6Item cost §8· §f" + fmt(e.amount) + " §7" + (want == Status.COST ? "taken back off the books" : "back off your profit");
                    }
                return "§cNo item cost to " + (k.equals("undo") ? "undo" : "put back");
            }
            default -> { return "§c/bet cost paid|free|reauction|undo|back"; }
        }
        return "§6Item cost §8· §7" + KINDS[c().bettingAuctionKind];
    }

    /** /bet itemname [name|reset]. */
    public static String itemNameCommand(String name) {
        String n = name == null ? "" : name.strip();
        if (!n.isEmpty()) setAuctionItemName(n.equalsIgnoreCase("reset") ? "" : n);
        String current = c().bettingAuctionItemName;
        return "§6Item name §8· " + (current.isEmpty() ? "§7the item's own name" : "§f" + current) + " §8· §f/bet itemname reset §7clears it";
    }

    /** An item cost row: taken off the books, or put back. */
    public static void toggleCost(Entry e) {
        if (RemoteBet.fwd("togglecost", String.valueOf(e.id))) return;
        if (e.status == Status.COST) e.status = Status.COST_UNDONE;
        else if (e.status == Status.COST_UNDONE) e.status = Status.COST;
        else return;
        changed();
    }

    // ===== games ==============================================
    // Stored in Config.bettingGameFees as "name:amount:flags,...": x exact, t tag (else extra),
    // k kept, s in the bet (else refunded), h hidden from the HUD.

    private static String parsedFees;
    private static List<GameFee> fees = List.of();

    /** Games in the user's order. */
    public static List<GameFee> gameFees() {
        String raw = c() == null ? "" : c().bettingGameFees;
        if (!raw.equals(parsedFees)) {
            List<GameFee> out = new ArrayList<>();
            for (String part : raw.split(",")) {
                String[] f = part.split(":");
                if (f.length < 2 || f[0].isBlank()) continue;
                try {
                    String fl = f.length > 2 ? f[2] : "";
                    Kind k = fl.contains("x") ? Kind.EXACT : fl.contains("t") ? Kind.TAG : Kind.EXTRA;
                    AddOn a = fl.contains("s") ? AddOn.STAKE : fl.contains("k") ? AddOn.KEEP : AddOn.REFUND;
                    out.add(new GameFee(f[0].strip(), Long.parseLong(f[1].strip()), k, a, !fl.contains("h")));
                } catch (NumberFormatException ignored) {}
            }
            fees = List.copyOf(out);
            parsedFees = raw;
        }
        return fees;
    }

    private static void storeFees(List<GameFee> list) {
        StringBuilder sb = new StringBuilder();
        for (GameFee f : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(f.name()).append(':').append(f.amount()).append(':')
              .append(f.exact() ? "x" : f.tag() ? "t" : "")
              .append(f.addOn() == AddOn.STAKE ? "s" : f.addOn() == AddOn.KEEP ? "k" : "")
              .append(f.hud() ? "" : "h");
        }
        c().bettingGameFees = sb.toString();
        c().save();
    }

    /** Commas, colons and pipes become spaces and runs of whitespace collapse, as the commands do. */
    private static String norm(String name) { return name == null ? "" : name.replaceAll("[,:|]", " ").strip().replaceAll("\\s+", " "); }

    private static int indexOf(String name) {
        String n = norm(name);
        List<GameFee> l = gameFees();
        for (int i = 0; i < l.size(); i++) if (l.get(i).name().equalsIgnoreCase(n)) return i;
        return -1;
    }

    public static GameFee gameNamed(String name) {
        int i = indexOf(name);
        return i < 0 ? null : gameFees().get(i);
    }

    /** An extra game, paid on its own after the bet. Null on success, else why not. */
    public static String setGameFee(String name, long amount) { return editGame(null, name, amount, Kind.EXTRA); }

    public static String setGame(String name, long amount, boolean exact) { return editGame(null, name, amount, exact ? Kind.EXACT : Kind.EXTRA); }

    public static String setGame(String name, long amount, Kind kind) { return editGame(null, name, amount, kind); }

    /** Adds a game, or changes one ({@code oldName}, or an existing game of that name). Null on success. */
    public static String editGame(String oldName, String name, long amount, Kind kind) {
        String n = norm(name);
        List<GameFee> l = new ArrayList<>(gameFees());
        int at = oldName != null ? indexOf(oldName) : indexOf(n);
        int clash = indexOf(n);
        String err = null;
        if (n.isEmpty()) err = "type a name";
        else if (oldName != null && at < 0) err = "no game called " + oldName;
        else if (clash >= 0 && clash != at) err = "there's already a game called " + l.get(clash).name();
        else if (amount <= 0) err = "the amount must be above 0";
        if (err == null && kind == Kind.TAG) {
            long step = tagStep();
            amount = amount <= 9 ? amount : amount % step == 0 && amount / step <= 9 ? amount / step : 0;
            if (amount < 1) err = "a tag is one digit, 1 to 9";
        }
        for (int i = 0; err == null && i < l.size(); i++) {
            GameFee f = l.get(i);
            if (i != at && f.kind() == kind && f.amount() == amount && kind != Kind.EXTRA)
                err = f.name() + " already " + (kind == Kind.TAG ? "uses tag " + amount : "costs " + fmt(amount));
        }
        lastGameErr = err == null ? "" : err;
        if (err != null) return err;
        GameFee old = at < 0 ? null : l.get(at);
        GameFee g = new GameFee(n, amount, kind, old == null ? AddOn.REFUND : old.addOn(), old == null || old.hud());
        if (old == null) l.add(g);
        else {
            l.set(at, g);
            Integer col = BetTheme.game(old.name());
            if (col != null && !old.name().equalsIgnoreCase(n)) { BetTheme.setGame(n, col); BetTheme.resetGame(old.name()); }
        }
        storeFees(l);
        return null;
    }

    public static String renameGame(String oldName, String newName) {
        GameFee f = gameNamed(oldName);
        if (f == null) return lastGameErr = "no game called " + norm(oldName);
        return editGame(f.name(), newName, f.amount(), f.kind());
    }

    /** False when no game has that name; bets already tagged keep theirs. */
    public static boolean removeGameFee(String name) {
        int i = indexOf(name);
        if (i < 0) return false;
        List<GameFee> l = new ArrayList<>(gameFees());
        l.remove(i);
        storeFees(l);
        return true;
    }

    /** Shows or hides a game on the HUD (null toggles); null when there is no such game. */
    public static Boolean setGameHud(String name, Boolean on) {
        int i = indexOf(name);
        if (i < 0) return null;
        List<GameFee> l = new ArrayList<>(gameFees());
        GameFee f = l.get(i);
        boolean v = on == null ? !f.hud() : on;
        l.set(i, new GameFee(f.name(), f.amount(), f.kind(), f.addOn(), v));
        storeFees(l);
        return v;
    }

    /** Sets a game's add-on (null toggles kept/refunded); null when there is no such game or it is exact. */
    public static AddOn setGameAddOn(String name, AddOn addOn) {
        int i = indexOf(name);
        if (i < 0) return null;
        List<GameFee> l = new ArrayList<>(gameFees());
        GameFee f = l.get(i);
        if (f.exact()) return null;
        AddOn a = addOn != null ? addOn : f.addOn() == AddOn.KEEP ? AddOn.REFUND : AddOn.KEEP;
        l.set(i, new GameFee(f.name(), f.amount(), f.kind(), a, f.hud()));
        storeFees(l);
        return a;
    }

    /** Moves a game up, down, top, bottom or to a 1-based slot: its new slot, -1 no such game, -2 bad target. */
    public static int moveGame(String name, String to) {
        int i = indexOf(name);
        if (i < 0) return -1;
        List<GameFee> l = new ArrayList<>(gameFees());
        int last = l.size() - 1;
        String t = to == null ? "" : to.strip().toLowerCase(Locale.ROOT);
        int j;
        switch (t) {
            case "up" -> j = i - 1;
            case "down" -> j = i + 1;
            case "top" -> j = 0;
            case "bottom" -> j = last;
            default -> {
                try { j = Integer.parseInt(t.replace("#", "")) - 1; } catch (NumberFormatException e) { return -2; }
            }
        }
        j = Math.max(0, Math.min(last, j));
        l.add(j, l.remove(i));
        storeFees(l);
        return j + 1;
    }

    public static String lastGameFeeError() { return lastGameErr; }

    /** An extra game only plays while its fee is under the min bet. */
    public static boolean feeActive(GameFee f) {
        if (f.kind() != Kind.EXTRA) return true;
        long min = c() == null ? 0 : c().bettingMinBet;
        return min > 0 && f.amount() < min;
    }

    /** One tag digit's worth: the set step, or auto from the min bet (5m → 0.1m, 100m → 1m). Always above 0. */
    public static long tagStep() {
        Config c = c();
        if (c != null && c.bettingTagStep > 0) return c.bettingTagStep;
        long base = c != null && c.bettingMinBet > 0 ? c.bettingMinBet / 50 : 100_000L;
        long p = 1;
        while (p * 10 <= base) p *= 10;
        return p;
    }

    /** A tag game's add-on (digit × step); other games' amount. */
    public static long tagValue(GameFee f) { return f.tag() ? f.amount() * tagStep() : f.amount(); }

    public static int gameColor(String name) { return BetTheme.easeGame(name, gameColorTarget(name)); }

    public static int gameColorTarget(String name) {
        Integer own = BetTheme.game(name);
        return own != null ? own : defaultGameColor(name);
    }

    public static int defaultGameColor(String name) {
        return PALETTE[Math.floorMod(name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode(), PALETTE.length)];
    }

    // ===== no doubling ========================================

    /** /bet nodouble [on|off|window <min>|doubles refund|keep|<from> <to>|close refund|keep|<from> <to>]. */
    public static String noDoublingCommand(String args) {
        Config c = c();
        String[] t = (args == null ? "" : args.strip().toLowerCase(Locale.ROOT)).split("\\s+");
        String usage = "§c/bet nodouble on|off · window <min> · doubles refund|keep|<from> <to> · close refund|keep|<from> <to>";
        try {
            switch (t[0]) {
                case "" -> {}
                case "on", "off" -> c.bettingNoDoubling = t[0].equals("on");
                case "window" -> {
                    double m = Double.parseDouble(t[1].replaceAll("(min|m)$", ""));
                    if (m < 0) return "§cThe window can't be negative";
                    c.bettingDoubleWindowMin = m;
                }
                case "doubles", "close" -> {
                    boolean d = t[0].equals("doubles");
                    if (t[1].equals("refund") || t[1].equals("keep")) {
                        if (d) c.bettingDoubleRefund = t[1].equals("refund"); else c.bettingCloseDoubleRefund = t[1].equals("refund");
                    } else {
                        double lo = Double.parseDouble(t[1].replace("x", "")), hi = Double.parseDouble(t[2].replace("x", ""));
                        if (lo <= 0 || hi < lo) return "§cA band goes from a lower to a higher ratio §8· §7e.g. §f1.95 2.1";
                        if (d) { c.bettingDoubleFrom = lo; c.bettingDoubleTo = hi; } else { c.bettingCloseFrom = lo; c.bettingCloseTo = hi; }
                    }
                }
                default -> { return usage; }
            }
        } catch (RuntimeException e) {
            return usage;
        }
        if (!t[0].isEmpty()) c.save();
        return "§6No doubling §8· " + (c.bettingNoDoubling ? "§aON" : "§7off")
                + " §8· §7within §f" + (c.bettingDoubleWindowMin > 0 ? ratio(c.bettingDoubleWindowMin) + " min" : "any time")
                + " §8· §7doubles §f" + ratio(c.bettingDoubleFrom) + "–" + ratio(c.bettingDoubleTo) + "× " + (c.bettingDoubleRefund ? "§brefunded" : "§7kept")
                + " §8· §7close §f" + ratio(c.bettingCloseFrom) + "–" + ratio(c.bettingCloseTo) + "× " + (c.bettingCloseDoubleRefund ? "§brefunded" : "§7kept");
    }

    /** A short number that reads back: 2, 1.95, 0.5. */
    public static String ratio(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ===== text ===============================================

    private static final String UNITS = "KMBT";

    /** Compact money: 950, 46.9K, 25.5M, 1.23B; the sign is kept and the lower-case form parses back. */
    public static String fmt(long v) {
        if (v < 0) return "-" + fmt(-v);
        if (v < 1000) return String.valueOf(v);
        int u = 0;
        BigDecimal d = BigDecimal.valueOf(v).movePointLeft(3);
        while (u < 3 && d.setScale(2, RoundingMode.HALF_UP).compareTo(BigDecimal.valueOf(1000)) >= 0) { d = d.movePointLeft(3); u++; }
        return d.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + UNITS.charAt(u);
    }

    /** "+" for gains, "-" for losses. */
    public static String fmtSigned(long v) { return v > 0 ? "+" + fmt(v) : fmt(v); }

    /** Tag and add-on amounts in millions: 0.1M, 2.5M. */
    public static String fmtTag(long v) {
        long a = Math.abs(v);
        if (a < 10_000 || a >= 1_000_000_000L) return fmt(v);
        return BigDecimal.valueOf(v).movePointLeft(6).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "M";
    }

    /** m:ss (h:mm:ss from an hour), seconds rounded up. */
    public static String fmtClock(long ms) { return AuctionStage.clock(Math.max(0, ms)); }

    public static String fmtStamp(long ms) { return ms <= 0 ? "—" : STAMP.format(Instant.ofEpochMilli(ms)); }

    /** Rounds to what {@link #fmt} shows, so a payout reads exactly as it is paid. */
    public static long roundEven(long v) {
        if (Math.abs(v) < 1000) return v;
        long unit = 10;
        while (Math.abs(v) / unit >= 100_000) unit *= 1000;
        return Math.round(v / (double) unit) * unit;
    }

    /** "2m", "1.5M", "46.9 K", "1,234.50", "1,000." and plain digits; -1 when unreadable. */
    public static long parseAmount(String s) {
        if (s == null) return -1;
        String t = s.replace(",", "").replace("$", "").replace(" ", "").toLowerCase(Locale.ROOT);
        while (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        if (t.isEmpty()) return -1;
        int u = UNITS.indexOf(Character.toUpperCase(t.charAt(t.length() - 1)));
        if (u >= 0) t = t.substring(0, t.length() - 1);
        try {
            BigDecimal d = new BigDecimal(t).movePointRight(u < 0 ? 0 : 3 * (u + 1));
            return d.setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ===== persistence and the remote mirror ==================
    // ledger.txt holds one encoded row per line; books.txt holds the rest in the head format below.

    /** Sessions, spans, rounds, the running auction and the last verdicts; after "live|" the ids whose /pay is on its way. */
    private static String head(Books k) {
        StringBuilder sb = new StringBuilder("n\t").append(k.nextId).append('\n');
        for (Map.Entry<Integer, Long> s : k.starts.entrySet()) sb.append("s\t").append(s.getKey()).append('\t').append(s.getValue()).append('\n');
        for (Map.Entry<Integer, String> s : k.names.entrySet()) sb.append("m\t").append(s.getKey()).append('\t').append(clean(s.getValue())).append('\n');
        for (long[] p : k.spans) sb.append("p\t").append(p[0]).append('\t').append(p[1]).append('\n');
        for (Map.Entry<Integer, AuctionRec> r : k.recs.entrySet()) {
            AuctionRec a = r.getValue();
            sb.append("r\t").append(r.getKey()).append('\t').append(a.start()).append('\t').append(a.kind()).append('\t').append(a.worth())
              .append('\t').append(clean(a.itemId())).append('\t').append(clean(a.name())).append('\n');
        }
        sb.append("a\t").append(k.round).append('\t').append(k.endsAt).append('\t').append(k.endedAt)
          .append('\t').append(k.totalMs).append('\t').append(k.minBid).append('\t').append(k.inc).append('\t').append(clean(k.itemJson)).append('\n');
        if (k.judged != null) {
            Judged j = k.judged;
            sb.append("j\t").append(j.entry().id).append('\t').append(j.at()).append('\t').append(j.win() ? 1 : 0).append('\t')
              .append(j.refunded() ? 1 : 0).append('\t').append(j.isDouble() ? 1 : 0).append('\t').append(j.dbl()).append('\n');
        }
        if (k.donated != null)
            sb.append("d\t").append(k.donated.entry().id).append('\t').append(k.donated.at()).append('\t').append(k.donated.tribute() ? 1 : 0).append('\n');
        sb.append("live|");
        for (long id : k.sending) sb.append(id).append(',');
        return sb.toString();
    }

    /** Reads {@link #head}; host times are moved by {@code off} (host minus local). */
    private static void readHead(Books k, String text, long off) {
        k.starts.clear(); k.names.clear(); k.spans.clear(); k.recs.clear(); k.sending.clear();
        Judged j = null; Donated d = null;
        int cut = text.lastIndexOf("live|");
        for (String line : (cut < 0 ? text : text.substring(0, cut)).split("\n")) {
            String[] f = line.split("\t", -1);
            try {
                switch (f[0]) {
                    case "n" -> k.nextId = Math.max(k.nextId, Long.parseLong(f[1]));
                    case "s" -> k.starts.put(Integer.parseInt(f[1]), Long.parseLong(f[2]));
                    case "m" -> k.names.put(Integer.parseInt(f[1]), f[2]);
                    case "p" -> k.spans.add(new long[]{Long.parseLong(f[1]), Long.parseLong(f[2])});
                    case "r" -> k.recs.put(Integer.parseInt(f[1]), new AuctionRec(f[6], f[5], Integer.parseInt(f[3]), Long.parseLong(f[4]), Long.parseLong(f[2])));
                    case "a" -> {
                        k.round = Integer.parseInt(f[1]); k.endsAt = Long.parseLong(f[2]) - off;
                        long ended = Long.parseLong(f[3]); k.endedAt = ended > 0 ? ended - off : 0;
                        k.totalMs = Long.parseLong(f[4]); k.minBid = Long.parseLong(f[5]); k.inc = Long.parseLong(f[6]);
                        if (!f[7].equals(k.itemJson)) { k.itemJson = f[7]; k.item = null; }
                    }
                    case "j" -> {
                        Entry e = find(k, Long.parseLong(f[1]));
                        long at = Long.parseLong(f[2]) - off;
                        Judged o = k.judged;
                        j = o != null && o.entry() == e && o.at() == at ? o
                                : e == null ? null : new Judged(at, e, f[3].equals("1"), f[4].equals("1"), f[5].equals("1"), Integer.parseInt(f[6]));
                    }
                    case "d" -> {
                        Entry e = find(k, Long.parseLong(f[1]));
                        long at = Long.parseLong(f[2]) - off;
                        Donated o = k.donated;
                        d = o != null && o.entry() == e && o.at() == at ? o : e == null ? null : new Donated(at, e, f[3].equals("1"));
                    }
                    default -> {}
                }
            } catch (RuntimeException ignored) {}
        }
        k.judged = j;
        k.donated = d;
        if (cut >= 0) for (String id : text.substring(cut + 5).split(","))
            if (!id.isEmpty()) try { k.sending.add(Long.parseLong(id)); } catch (NumberFormatException ignored) {}
    }

    private static Entry find(Books k, long id) {
        for (Entry e : k.rows) if (e.id == id) return e;
        return null;
    }

    private static void load() {
        try {
            Path ledger = dir.resolve("ledger.txt"), books = dir.resolve("books.txt");
            if (Files.exists(ledger))
                for (String line : Files.readAllLines(ledger, StandardCharsets.UTF_8)) {
                    Entry e = Entry.decode(line);
                    if (e != null) { OWN.rows.add(e); OWN.nextId = Math.max(OWN.nextId, e.id + 1); }
                }
            if (Files.exists(books)) {
                readHead(OWN, Files.readString(books, StandardCharsets.UTF_8), 0);
                // a span left open by a crash ends when the books were last written
                long last = Files.getLastModifiedTime(books).toMillis();
                for (long[] p : OWN.spans) if (p[1] == 0) p[1] = Math.max(p[0], last);
                OWN.sending.clear();
            }
        } catch (IOException ignored) {}
        OWN.starts.putIfAbsent(session(), now());
        if (c() != null && c().bettingEnabled) OWN.spans.add(new long[]{now(), 0});
    }

    private static void save() {
        if (dir == null) return;
        try {
            Files.createDirectories(dir);
            StringBuilder sb = new StringBuilder();
            for (Entry e : OWN.rows) sb.append(e.encode()).append('\n');
            write(dir.resolve("ledger.txt"), sb.toString());
            write(dir.resolve("books.txt"), head(OWN));
        } catch (IOException ignored) {}
    }

    private static void write(Path p, String text) throws IOException {
        Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The books besides the rows, for the viewer. */
    public static String headText() { return head(OWN); }

    /** The auction clock, as time left: the last 8 bytes, which change all the time. */
    public static void writeLive(DataOutputStream out) throws IOException {
        out.writeLong(OWN.running() ? OWN.endsAt - now() : 0);
    }

    public static void readLive(DataInputStream in, long offset) throws IOException {
        mirrorOffset = offset;
        long left = in.readLong();
        if (mirror != null && mirror.running()) mirror.endsAt = now() + left;
    }

    /** The host's books, as sent: a null part is unchanged; rows replace all or are changed/added by id. */
    public static void mirrorBooks(String head, List<String> rows, boolean rowsFull) {
        if (mirror == null) mirror = new Books();
        if (rows != null) {
            // rows already shown keep their objects, so the last verdict and donation stay the same
            Map<Long, Entry> had = new HashMap<>();
            for (Entry e : mirror.rows) had.put(e.id, e);
            if (rowsFull) mirror.rows.clear();
            for (String line : rows) {
                Entry e = Entry.decode(line);
                if (e == null) continue;
                Entry old = had.get(e.id);
                if (old == null) mirror.rows.add(e);
                else {
                    old.copyFrom(e);
                    if (rowsFull) mirror.rows.add(old);
                }
            }
        }
        if (head != null) readHead(mirror, head, mirrorOffset);
    }

    /** Back on this account's own books. */
    public static void mirrorEnd() { mirror = null; }
}
