/*
 * Queues each remote action or rule change as a deferred judgment, runs those whose verdict asks
 * nothing, and holds the first one that asks on the approval card until the host presses a key.
 * The queue, the card on show (shown) and the hold time (nextAt) are shared state: offer,
 * offerRules, tick and command feed pump, and answer clears the card and starts the hold. Approved
 * money actions are written to BRAIN's books only when they run. Settings and books go to
 * guard.txt through save after each change and come back through load when init runs.
 */
package net.fc.ec3.betting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * Guards the host of a remote link: every action and rule change from the viewer goes through
 * {@link #offer} / {@link #offerRules}, and runs at once unless {@link #BRAIN} says it needs the
 * host's OK. Then it waits as an {@link Ask} on the {@link ApprovalCard}: Enter approves, Esc declines.
 * Offers keep their order: one that arrives while another waits queues behind it, and each is judged
 * when its turn comes, against the books as they are then.
 */
public final class RemoteGuard {
    private RemoteGuard() {}

    /**
     * One shared brain holds both the settings and the player books; save writes it and load fills
     * it.
     */
    public static final GuardBrain BRAIN = new GuardBrain();
    /** a soft bell when a card pops up */
    public static boolean sound = true;

    /** One action waiting for the host's answer, as the card shows it. */
    public static final class Ask {
        public final GuardBrain.Verdict v;
        /** replaces the big amount on asks that move no money */
        public final String headline;
        public final long amount;
        /**
         * kind is told to the viewer in lowercase, and answer checks it for RULES; to stays empty
         * when no single player gains.
         */
        public final String to, sub, kind;
        /**
         * A demo ask is put on the card even when its verdict asks nothing, and its action never
         * runs.
         */
        public final boolean demo;
        /**
         * Runs either from pump, when the verdict asks nothing, or from answer on approval.
         */
        private final Runnable run;
        Ask(GuardBrain.Verdict v, String kind, String headline, long amount, String to, String sub, boolean demo, Runnable run) {
            this.v = v; this.kind = kind; this.headline = headline; this.amount = amount;
            this.to = to; this.sub = sub; this.demo = demo; this.run = run;
        }
    }

    /**
     * Holds suppliers, not finished asks, so that an offer is judged only when it reaches the
     * front, after earlier offers have run and changed the books.
     */
    private static final ArrayDeque<Supplier<Ask>> OFFERS = new ArrayDeque<>();
    /**
     * While this is set, pump takes nothing off the queue.
     */
    private static Ask shown;
    /**
     * Wall-clock time before which pump takes no further offer; answer sets it so that the
     * resolved card stays visible for HOLD_MS.
     */
    private static long nextAt;
    /**
     * Stays null until init runs; save and load do nothing without it.
     */
    private static Path file;

    /**
     * Settings load before the card is registered, so the first offers are judged against the
     * saved lines.
     */
    public static void init(Path configDir) {
        file = configDir.resolve("betting").resolve("guard.txt");
        load();
        ApprovalCard.register();
    }

    /**
     * Polling here lets queued offers go out once the hold after an answer has passed, since
     * answer itself never pumps.
     */
    public static void tick() { pump(); }

    /**
     * apply may run inside this call when no card is showing and the hold has passed.
     */
    public static void offer(String action, String[] args, Runnable apply) {
        OFFERS.add(() -> judge(action, args, apply));
        pump();
    }

    public static void offerRules(Map<String, String> vals, Runnable apply) {
        OFFERS.add(() -> judgeRules(vals, apply));
        pump();
    }

    /**
     * Queued offers are dropped without running, and the card on show is resolved with 0, which is
     * neither approved nor declined.
     */
    public static void linkEnded() {
        OFFERS.clear();
        if (shown != null) ApprovalCard.resolve(shown, 0, "the link ended");
        shown = null;
    }

    /** Enter (either) approves and Esc declines the card on show; presses only, and never while chat is open. */
    public static boolean onKey(int key, int action) {
        // Returning false passes the key on, so keys go through untouched while no card is
        // answerable or while chat is open.
        if (action != 1 || !ApprovalCard.answerable() || typing()) return false;
        if (key == 257 || key == 335) {
            // Enter is consumed even when the card is not yet armed, so an early press neither
            // approves nor falls through.
            if (ApprovalCard.armed()) answer(true);
            return true;
        }
        // Esc declines whether or not the card is armed.
        if (key == 256) { answer(false); return true; }
        return false;
    }

    public static boolean holding() { return shown != null; }

    public static boolean typing() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gui != null && mc.gui.screen() instanceof ChatScreen;
    }

    /**
     * Counts offers still queued behind the card; none of them has been judged yet.
     */
    public static int waiting() { return OFFERS.size(); }

    private static void answer(boolean yes) {
        // shown is cleared before the action runs, so a card whose action triggers new offers does
        // not block them.
        Ask a = shown;
        shown = null;
        nextAt = System.currentTimeMillis() + ApprovalCard.HOLD_MS;
        // The outcome is 1 on approval and -1 on decline.
        ApprovalCard.resolve(a, yes ? 1 : -1, a.demo ? "demo · nothing ran" : yes ? "done" : "nothing ran");
        // A demo returns here, so nothing runs and the viewer is told nothing.
        if (a.demo) return;
        if (yes) a.run.run();
        else {
            RemoteBet.tellViewer("§c✗ Declined on the host §8· §7" + a.kind.toLowerCase(Locale.ROOT) + " didn't run");
            // The viewer already shows its change: the host's rules go out again in full, as on a new link.
            if (a.kind.equals("RULES")) { RemoteBet.resetSent(); RemoteBet.hostPush(true); }
        }
    }

    /** Runs what needs no answer and puts the next ask on the card, in order. */
    private static void pump() {
        // Offers that need no answer run one after another in this same call; the loop stops at
        // the first one that asks, or while the hold is on.
        while (shown == null && !OFFERS.isEmpty() && System.currentTimeMillis() >= nextAt) {
            // get() computes the verdict now, against the current books.
            Ask a = OFFERS.poll().get();
            if (!a.demo && !a.v.asks()) { a.run.run(); continue; }
            shown = a;
            ApprovalCard.show(a);
            if (!a.demo) RemoteBet.tellViewer("§e⏳ " + a.kind.toLowerCase(Locale.ROOT) + " §7waits for the host's OK");
        }
    }

    // ---- judging ---------------------------------------------------------------------

    private static Ask judge(String action, String[] p, Runnable apply) {
        // now is captured once, so a bet or gift approved later is recorded at the time it was
        // judged.
        long now = System.currentTimeMillis();
        GuardBrain B = BRAIN;
        switch (action) {
            case "win", "winitem", "lose" -> {
                // win and lose act on the oldest pending entry, so this one is judged; with none
                // pending, the action falls through to the generic ask below.
                Betting.Entry e = Betting.oldestPending();
                if (e == null) break;
                boolean won = !action.equals("lose");
                // The limit is on the whole /pay, a refunded add-on included; the luck is on the win alone.
                long win = Betting.previewWin(e), pay = Betting.previewPayout(e);
                // The fair odds are stake over win, capped at 0.99: a 10M bet winning 25M gives
                // 0.4. With no win, 1/multiplier is used instead.
                double odds = win > 0 ? Math.min(0.99, e.amount / (double) win) : 1 / Betting.multiplier();
                // A 10M bet paying 25M gains 15M; a lost 10M bet gains -10M.
                long gain = won ? win - e.amount : -e.amount;
                // A win passes win/stake as its multiple (25M/10M = 2.5). A loss passes no money,
                // so luck cannot ask for it, because that needs pay > 0.
                GuardBrain.Verdict v = won ? B.judge(e.user, pay, gain, false, e.amount > 0 ? win / (double) e.amount : 0, now)
                        : B.judge(e.user, 0, 0, false, 0, now);
                // The bet enters the books only when the action really runs, so a declined result
                // is never counted.
                Runnable run = () -> { apply.run(); B.bet(e.user, won, gain, odds, now); save(); };
                return won ? new Ask(v, action.equals("win") ? "WIN" : "ITEM WIN", null, pay, e.user,
                                Betting.fmt(e.amount) + " bet" + (action.equals("win") ? "" : " · paid with an item"), false, run)
                        : new Ask(v, "LOSE", null, e.amount, "", "§f" + e.user + " §7loses this bet", false, run);
            }
            case "refundhud", "refund", "refundcmd" -> {
                // A refund passes a gain of 0, so the week's take is unchanged while the payout
                // line still applies to the amount.
                Betting.Entry e = refunded(action, p);
                if (e == null) break;
                return new Ask(B.judge(e.user, e.amount, 0, false, 0, now), "REFUND", null, e.amount, e.user, "their bet back", false, apply);
            }
            case "refundauc" -> {
                long sum = 0;
                // The bids are summed and judged with no player, so the total is weighed against
                // the payout line and the day limit.
                for (Betting.Entry e : Betting.auctionRefundRows(Integer.parseInt(p[0]))) sum += e.amount;
                return new Ask(B.judge(null, sum, 0, false, 0, now), "REFUND", null, sum, "", "every bid of auction #" + p[0] + " back", false, apply);
            }
            case "tribute" -> {
                long amt = Long.parseLong(p[1]);
                // The gift is recorded only once it runs, so the 24h gift total counts approved
                // gifts alone.
                Runnable run = () -> { apply.run(); B.gift(p[0], amt, now); save(); };
                return new Ask(B.judge(p[0], amt, amt, true, 0, now), "GIFT", null, amt, p[0], "/bet " + p[0] + " " + Betting.fmt(amt), false, run);
            }
            case "mult+" -> {
                // Judged as the multiplier Betting's step lands on.
                return new Ask(B.judge(null, 0, 0, false, Betting.nextUp(), now), "MULTIPLIER", "Payout " + Betting.ratio(Betting.multiplier()) + "× ↑",
                        0, "", "one step up", false, apply);
            }
            default -> {}
        }
        // Any other action, or a win or refund with no target, is judged with no money and no
        // multiplier, so the day limit and Every mode are what make it ask.
        return new Ask(B.judge(null, 0, 0, false, 0, now), action.toUpperCase(Locale.ROOT), what(action), 0, "",
                String.join(" ", p), false, apply);
    }

    /** The bet a refund action pays back, as Betting will pick it. */
    private static Betting.Entry refunded(String action, String[] p) {
        // Searches newest first: refund matches the id in p[0], and refundcmd takes the newest
        // refundable bet of the named player, or of anyone when the name is empty.
        if (action.equals("refundhud")) return Betting.hudRefundTarget();
        var all = Betting.all();
        for (int i = all.size() - 1; i >= 0; i--) {
            Betting.Entry e = all.get(i);
            if (action.equals("refund") ? e.id == Long.parseLong(p[0])
                    : Betting.refundable(e) && (p[0].isEmpty() || e.user.equalsIgnoreCase(p[0]))) return e;
        }
        return null;
    }

    private static String what(String action) {
        // Gives the card headline for generic asks; an unlisted action shows its raw name.
        return switch (action) {
            case "mult-" -> "Multiplier down";
            case "shopbuy" -> "Shop buy";
            case "sessname" -> "Name the session";
            case "reset" -> "New session";
            case "resetall" -> "Wipe everything";
            case "worth" -> "Item worth";
            case "itemkind" -> "Auction kind";
            case "togglecost" -> "Item cost";
            case "itemname" -> "Item name";
            case "start" -> "Start an auction";
            case "stop" -> "Stop the auction";
            default -> action;
        };
    }

    private static Ask judgeRules(Map<String, String> vals, Runnable apply) {
        double to = 0;
        // A missing or unparsable multiplier leaves to at 0, which is judged as no multiplier
        // change.
        try { to = Double.parseDouble(vals.getOrDefault("bettingMultiplier", "")); } catch (NumberFormatException ignored) {}
        // Setting the multiplier to its current value counts as no multiplier change.
        boolean mult = to > 0 && to != Betting.multiplier();
        String head = mult ? "Payout " + Betting.ratio(Betting.multiplier()) + "× → " + Betting.ratio(to) + "×"
                : vals.size() == 1 ? "1 rule change" : vals.size() + " rule changes";
        // Keys lose their "betting" prefix and are lowercased, e.g. bettingMultiplier becomes
        // multiplier.
        String sub = String.join(", ", vals.keySet()).replace("betting", "").toLowerCase(Locale.ROOT);
        return new Ask(BRAIN.judge(null, 0, 0, false, mult ? to : 0, System.currentTimeMillis()), "RULES", head, 0, "", sub, false, apply);
    }

    // ---- /bet remote approve … -------------------------------------------------------

    public static String command(String args) {
        String a = args == null ? "" : args.strip();
        // Splits into a verb and the rest, which may hold spaces.
        String[] p = a.isEmpty() ? new String[0] : a.split("\\s+", 2);
        String verb = p.length == 0 ? "" : p[0].toLowerCase(Locale.ROOT), v = p.length > 1 ? p[1].strip() : "";
        GuardBrain B = BRAIN;
        // Mode names match in any case and are checked before every other verb.
        for (GuardBrain.Mode m : GuardBrain.Mode.values())
            if (m.name().equalsIgnoreCase(verb)) { B.mode = m; save(); return "§6Approvals §8· §f" + m.label + " §8· §7" + m.desc; }
        switch (verb) {
            case "": return status();
            case "over": case "gifts": case "day": {
                long amt = Betting.parseAmount(v);
                // For day, a zero or unparsable amount clears the limit; over and gifts reject it
                // instead.
                if (verb.equals("day") && amt <= 0) { B.dayLimit = 0; save(); return "§6Approvals §8· §7no daily limit"; }
                if (amt <= 0) return "§cHow much? §8· §f/bet remote approve " + verb + " 100m";
                if (verb.equals("over")) B.askAbove = amt; else if (verb.equals("gifts")) B.giftAbove = amt; else B.dayLimit = amt;
                save();
                return "§6Approvals §8· §7" + (verb.equals("over") ? "a payout over §f" + Betting.fmt(amt) + " §7(or a week's take over it) asks"
                        : verb.equals("gifts") ? "gifts over §f" + Betting.fmt(amt) + " §7to one player in a day ask"
                        : "down §f" + Betting.fmt(amt) + " §7in 24h and everything asks");
            }
            case "multiplier": {
                double x;
                // × and x are stripped, so "5x" and "5×" both parse as 5.
                try { x = Double.parseDouble(v.toLowerCase(Locale.ROOT).replace("×", "").replace("x", "")); }
                catch (NumberFormatException e) { x = 0; }
                if (x <= 0) return "§cWhich multiplier? §8· §f/bet remote approve multiplier 5";
                B.multAsk = x;
                save();
                return "§6Approvals §8· §7a multiplier of §f" + Betting.ratio(x) + "× §7or more asks";
            }
            case "picky": {
                int s = v.equalsIgnoreCase("relaxed") ? 0 : v.equalsIgnoreCase("normal") ? 1 : v.equalsIgnoreCase("strict") ? 2 : -1;
                if (s < 0) return "§cHow picky? §8· §frelaxed normal strict";
                B.sens = s;
                save();
                return "§6Approvals §8· §7picky: §f" + v.toLowerCase(Locale.ROOT);
            }
            case "sound": {
                // With no word the sound toggles; any word other than off turns it on.
                sound = v.isEmpty() ? !sound : !v.equalsIgnoreCase("off");
                save();
                return "§6Approvals §8· §7sound " + (sound ? "§fon" : "§foff");
            }
            case "trust": case "untrust": {
                if (v.isEmpty()) return "§c" + verb.substring(0, 1).toUpperCase(Locale.ROOT) + verb.substring(1) + " who? §8· §f/bet remote approve " + verb + " <name>";
                // The trusted set ignores case, so untrust removes a name however it is typed.
                if (verb.equals("trust")) B.trusted.add(v); else B.trusted.remove(v);
                save();
                return "§6Approvals §8· §f" + v + (verb.equals("trust") ? " §7is trusted §8· §7their luck never asks" : " §7is judged like everyone again");
            }
            case "check": {
                if (v.isEmpty()) return "§cCheck who? §8· §f/bet remote approve check <name>";
                GuardBrain.Row r = B.row(v, System.currentTimeMillis());
                if (r == null) return "§6Approvals §8· §f" + v + " §7has no remote-judged bets";
                return "§6Approvals §8· §f" + r.name() + " §7won " + r.w() + " of " + r.n() + " §8· §7" + GuardBrain.pct(r.w(), r.n())
                        + " §8· §7net " + Betting.fmtSigned(r.net()) + " §8· §7this week " + Betting.fmtSigned(r.take7())
                        + " §8· §7" + GuardBrain.luckWords(r.luck()) + " luck" + (B.trusted.contains(r.name()) ? " §8· §7trusted" : "");
            }
            case "test": {
                // The demo verdict is built by hand and queued like any offer, so it waits behind
                // real ones.
                GuardBrain.Verdict dv = new GuardBrain.Verdict(new GuardBrain.Record(9, 7, 180_000_000L), 120_000_000L);
                dv.add(true, 3, "DemoPlayer won 7 of 9 §8· §7wild luck");
                dv.add(true, 1, "pays 250M §8· §7over your " + Betting.fmt(B.askAbove) + " line");
                OFFERS.add(() -> new Ask(dv, "WIN", null, 250_000_000L, "DemoPlayer", "50M bet", true, () -> {}));
                pump();
                return "§6Approvals §8· §7a demo card §8· §fEnter §7or §fEsc §8· §7nothing runs";
            }
            default:
                return "§cApprovals: §foff big smart every §8· §fover gifts multiplier day §8· §fpicky sound §8· §ftrust untrust check test";
        }
    }

    private static String status() {
        GuardBrain B = BRAIN;
        String s = "§6Approvals §8· §f" + B.mode.label + " §8· §7" + B.mode.desc;
        if (B.mode == GuardBrain.Mode.OFF) return s;
        return s + " §8· §7over §f" + Betting.fmt(B.askAbove) + " §8· §7gifts §f" + Betting.fmt(B.giftAbove)
                + " §8· §7line §f" + Betting.ratio(B.multAsk) + "× §8· §7day §f" + (B.dayLimit > 0 ? Betting.fmt(B.dayLimit) : "none")
                + " §8· §7picky §f" + (B.sens == 0 ? "relaxed" : B.sens == 2 ? "strict" : "normal")
                + (B.trusted.isEmpty() ? "" : " §8· §7trusted §f" + String.join(", ", B.trusted));
    }

    // ---- guard.txt -------------------------------------------------------------------

    private static void save() {
        // The sound line comes first, then the brain's lines; each save rewrites the whole file,
        // and an I/O error leaves the changes in memory only.
        StringBuilder sb = new StringBuilder("sound=").append(sound).append('\n');
        BRAIN.write(sb);
        try {
            if (file != null) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, sb.toString());
            }
        } catch (IOException ignored) {}
    }

    private static void load() {
        try {
            if (file == null || !Files.exists(file)) return;
            for (String line : Files.readAllLines(file)) {
                int e = line.indexOf('=');
                // Lines with no key before an '=' are skipped.
                if (e <= 0) continue;
                // Only the first '=' splits, so a value may itself contain '='.
                String k = line.substring(0, e), v = line.substring(e + 1).strip();
                // Each line is parsed alone: a line that fails to parse is skipped and the rest
                // still load.
                try {
                    if (k.equals("sound")) sound = Boolean.parseBoolean(v);
                    else BRAIN.read(k, v);
                } catch (RuntimeException ignored) {}
            }
        } catch (IOException ignored) {}
    }
}
