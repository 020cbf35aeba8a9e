package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Decides whether an action from the remote viewer needs the host's OK, and keeps what each player
 * did on remote-judged bets: wins and bets with their fair odds (for the luck score) and the money
 * moves of the last 7 days (for the weekly take, the gifts per day and the 24h loss).
 */
public final class GuardBrain {

    public enum Mode {
        OFF("Off", "never asks · everything they do runs at once"),
        BIG("Big", "big payouts, gifts and multipliers wait for your OK"),
        SMART("Smart", "big ones, plus players whose luck looks off"),
        EVERY("Every", "every action waits for your OK");
        public final String label, desc;
        Mode(String l, String d) { label = l; desc = d; }
    }

    public Mode mode = Mode.SMART;
    /** one payout over this asks, and so does a player taking this much in a week */
    public long askAbove = 100_000_000L;
    /** gifts to one player in 24h over this ask */
    public long giftAbove = 10_000_000L;
    /** a win paying this multiple, or a multiplier set this high, asks */
    public double multAsk = 5.0;
    /** down this much in 24h and everything asks; 0 = no limit */
    public long dayLimit = 0L;
    /** 0 relaxed · 1 normal · 2 strict: how high the luck score must be to call a player suspicious */
    public int sens = 1;
    final TreeSet<String> trusted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    private static final long DAY = 24L * 3600_000L, WEEK = 7 * DAY;

    public record Record(int n, int w, long net) {}
    public record Row(String name, int w, int n, long take7, long net, double luck) {}
    public record Reason(boolean asks, int level, String text) {}

    public static final class Verdict {
        /** 1 big · 2 watch · 3 suspicious */
        public int level = 1;
        public final Record record;
        public final long take7;
        private final List<Reason> reasons = new ArrayList<>();
        Verdict(Record record, long take7) { this.record = record; this.take7 = take7; }
        void add(boolean asks, int level, String text) {
            reasons.add(new Reason(asks, level, text));
            this.level = Math.max(this.level, level);
        }
        boolean asks() { return reasons.stream().anyMatch(Reason::asks); }
        /** Asking reasons first, the most serious on top. */
        public List<Reason> sorted() {
            List<Reason> out = new ArrayList<>(reasons);
            out.sort(Comparator.comparing((Reason r) -> !r.asks()).thenComparing(r -> -r.level()));
            return out;
        }
    }

    /** One player's bets judged while remoted; exp and var sum the fair win odds of each bet. */
    private static final class Stat { String name; int n, w; long net; double exp, var; }
    private record Move(long at, String who, long gain, boolean gift) {}

    private final Map<String, Stat> stats = new HashMap<>();
    private final List<Move> moves = new ArrayList<>();

    /**
     * The verdict on one action: who gains, what it pays out (pay) and what that player ends up with
     * (gain), whether it is a gift, and the multiple it pays. A rule change passes who = null and the
     * new multiplier as mult. Luck only asks before money goes out to the player.
     */
    Verdict judge(String who, long pay, long gain, boolean gift, double mult, long now) {
        Stat s = who == null ? null : stats.get(key(who));
        long week = who == null ? 0 : sum(who, false, WEEK, now);
        Verdict v = new Verdict(s == null ? null : new Record(s.n, s.w, s.net), week);
        boolean big = mode != Mode.OFF;
        if (pay > askAbove) v.add(big, 1, "pays " + fmt(pay) + " §8· §7over your " + fmt(askAbove) + " line");
        if (gain > 0 && week + gain > askAbove)
            v.add(big, 2, who + " would be up " + fmt(week + gain) + " this week §8· §7line " + fmt(askAbove));
        long gifts = gift ? sum(who, true, DAY, now) + pay : 0;
        if (gift && gifts > giftAbove) v.add(big, 1, "gifts to " + who + " today would reach " + fmt(gifts) + " §8· §7line " + fmt(giftAbove));
        if (mult >= multAsk) v.add(big, 2, (who == null ? "sets the multiplier to " : "pays ") + Betting.ratio(mult) + "× §8· §7line " + Betting.ratio(multAsk) + "×");
        else if (who == null && mult > 0 && (mult < 0.5 || mult > 4)) v.add(big, 1, "multiplier " + Betting.ratio(mult) + "× is outside 0.5×–4×");
        long down = sum(null, false, DAY, now);
        if (dayLimit > 0 && down >= dayLimit) v.add(big, 2, "you're down " + fmt(down) + " in 24h §8· §7limit " + fmt(dayLimit) + ", so everything asks");
        if (s != null && trusted.contains(who)) v.add(false, 1, who + " is trusted");
        else if (s != null) {
            double z = luck(s);
            if (z >= suspicious()) v.add(mode == Mode.SMART && pay > 0, 3, who + " won " + s.w + " of " + s.n + " §8· §7" + luckWords(z) + " luck");
            else if (z >= 1.3) v.add(false, 2, who + " won " + s.w + " of " + s.n + " §8· §7" + luckWords(z) + " luck, worth watching");
        }
        if (mode == Mode.EVERY && !v.asks()) v.add(true, 1, "you approve every action");
        return v;
    }

    /** A bet judged while remoted: won or lost, what the player gained (negative on a loss), its fair win odds. */
    void bet(String who, boolean won, long gain, double p, long now) {
        Stat s = stat(who);
        s.n++;
        if (won) s.w++;
        s.exp += p;
        s.var += p * (1 - p);
        move(s, new Move(now, who, gain, false));
    }

    void gift(String who, long amount, long now) { move(stat(who), new Move(now, who, amount, true)); }

    private void move(Stat s, Move m) {
        s.net += m.gain();
        moves.removeIf(o -> m.at() - o.at() > WEEK);
        moves.add(m);
    }

    private Stat stat(String who) {
        Stat s = stats.computeIfAbsent(key(who), k -> new Stat());
        s.name = who;
        return s;
    }

    /** Money moved to a player (who null = everyone) within the last span, gifts only when asked. */
    private long sum(String who, boolean gifts, long span, long now) {
        long t = 0;
        for (Move m : moves)
            if (now - m.at() <= span && (who == null || m.who().equalsIgnoreCase(who)) && (!gifts || m.gift())) t += m.gain();
        return t;
    }

    /** How many standard deviations the wins sit above the fair expectation. */
    private static double luck(Stat s) { return s.var <= 0 ? 0 : (s.w - s.exp) / Math.sqrt(s.var); }

    private double suspicious() { return sens == 0 ? 3.0 : sens == 2 ? 1.9 : 2.3; }

    Row row(String who, long now) {
        Stat s = stats.get(key(who));
        return s == null ? null : new Row(s.name, s.w, s.n, sum(s.name, false, WEEK, now), s.net, luck(s));
    }

    /** Players up money on remote-judged bets, the most up first. */
    public List<Row> watch(long now, int max) {
        List<Row> out = new ArrayList<>();
        for (Stat s : stats.values()) if (s.net > 0) out.add(row(s.name, now));
        out.sort(Comparator.comparingLong(r -> -r.net()));
        return out.size() > max ? out.subList(0, max) : out;
    }

    public static String luckWords(double z) {
        return z >= 3.0 ? "unreal" : z >= 2.3 ? "wild" : z >= 1.3 ? "hot" : z >= 0.5 ? "good"
                : z > -0.5 ? "normal" : z > -1.3 ? "poor" : "cold";
    }

    public static String fmt(long v) { return Betting.fmt(v); }

    public static String pct(int w, int n) { return n == 0 ? "—" : Math.round(100.0 * w / n) + "%"; }

    private static String key(String who) { return who.toLowerCase(Locale.ROOT); }

    // ---- guard.txt lines ---------------------------------------------------------

    void write(StringBuilder sb) {
        sb.append("mode=").append(mode.name()).append("\nover=").append(askAbove).append("\ngifts=").append(giftAbove)
          .append("\nmult=").append(multAsk).append("\nday=").append(dayLimit).append("\nsens=").append(sens)
          .append("\ntrust=").append(String.join(",", trusted)).append('\n');
        for (Stat s : stats.values())
            sb.append("p=").append(s.name).append(',').append(s.n).append(',').append(s.w).append(',').append(s.net)
              .append(',').append(s.exp).append(',').append(s.var).append('\n');
        for (Move m : moves)
            sb.append("m=").append(m.at()).append(',').append(m.who()).append(',').append(m.gain()).append(',').append(m.gift()).append('\n');
    }

    void read(String k, String v) {
        String[] f = v.split(",");
        switch (k) {
            case "mode" -> mode = Mode.valueOf(v);
            case "over" -> askAbove = Long.parseLong(v);
            case "gifts" -> giftAbove = Long.parseLong(v);
            case "mult" -> multAsk = Double.parseDouble(v);
            case "day" -> dayLimit = Long.parseLong(v);
            case "sens" -> sens = Math.max(0, Math.min(2, Integer.parseInt(v)));
            case "trust" -> { for (String n : f) if (!n.isBlank()) trusted.add(n.strip()); }
            case "p" -> {
                Stat s = stat(f[0]);
                s.n = Integer.parseInt(f[1]); s.w = Integer.parseInt(f[2]); s.net = Long.parseLong(f[3]);
                s.exp = Double.parseDouble(f[4]); s.var = Double.parseDouble(f[5]);
            }
            case "m" -> moves.add(new Move(Long.parseLong(f[0]), f[1], Long.parseLong(f[2]), Boolean.parseBoolean(f[3])));
            default -> {}
        }
    }
}
