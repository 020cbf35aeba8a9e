package net.fc.ec3.betting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Name autofill for chat commands. Each command's first argument gets a recipe: which
 * sources to pull names from and how many of each, in order, ahead of the server's own
 * suggestions.
 *
 * {@code SMART} ranks people from the event log for the command being completed:
 *  - recency: 60% on a 30-minute half-life, 40% on a 36-hour one;
 *  - repeats: further events for the same person add to the first;
 *  - a fresh inbound message / tp request / payment counts double;
 *  - names you typed with this command count most, related commands less;
 *  - players within 48 blocks add points, fully for /pay /bal /stats and less for the rest.
 *
 * A recipe is comma-separated {@code source:count} steps ({@code all} for no limit) plus
 * an optional {@code -near} token:
 * <pre>
 * /bet autofill                        show the current recipes
 * /bet autofill msg                    show one recipe
 * /bet autofill msg pay:5,msg:3,near:2 set one
 * /bet autofill msg default            reset it to the default
 * </pre>
 */
public final class NameAutofill {
    private NameAutofill() {}

    /** A place names can come from. {@code key} is what recipes use. */
    public enum Source {
        SMART("smart", "Best guesses", "ranked live by what I'm doing: who just acted on me, who I keep dealing with, who's near, weighted for THIS command", "§esmart pick"),
        MINE("mine", "I typed", "anyone I put in a /msg /pay /bal /tpa /stats myself, newest first", "§ayou used"),
        LOOKUP("lookup", "I looked up", "people I /bal'd or /stats'd", "§ayou looked up"),
        MSG("msg", "Messages", "people I messaged or who messaged me", "§dmessaged"),
        MSGIN("msgin", "Messaged me", "people who messaged me", "§dmessaged you"),
        MSGOUT("msgout", "I messaged", "people I messaged", "§dyou messaged"),
        TP("tp", "TP requests", "tpa / tpahere either way", "§btp request"),
        TPIN("tpin", "TP'd me", "people who sent me a tpa / tpahere", "§bsent you a tp"),
        TPOUT("tpout", "I TP'd", "people I sent a tpa / tpahere", "§byou sent a tp"),
        TPD("tpd", "Landed on", "people I actually teleported to", "§bteleported to"),
        BET("bet", "Latest betters", "newest bets first (only while betting is on)", "§6latest bet"),
        BIGBET("bigbet", "Biggest betters", "biggest bets this session (only while betting is on)", "§6big bet"),
        QUEUE("queue", "Bet queue", "bets waiting to be judged, next up first (only while betting is on)", "§6in the queue"),
        LINKDM("linkdm", "Link DMs", "people who DM'd me a link (gift/invoice scams)", "§csent you a link"),
        PAID("paid", "I paid", "people I /pay'd", "§ayou paid"),
        PAIDME("paidme", "Paid me", "people who paid me", "§apaid you"),
        NEAR("near", "Near me", "players in render distance, nearest first", "§7near you"),
        ONLINE("online", "Online", "everyone in the tab list", "§7online"),
        LEDGER("ledger", "Bet ledger", "every name in the betting ledger", "§8ledger");

        public final String key, label, desc, tip; Source(String key, String label, String desc, String tip) { this.key = key; this.label = label; this.desc = desc; this.tip = tip; }

        /** Only used while betting is on. */
        public boolean bettingOnly() { return this == BET || this == BIGBET || this == QUEUE; }
        /**
         * recent is also accepted for SMART.
         */
        public static Source of(String k) { if ("recent".equalsIgnoreCase(k)) return SMART; for (Source s : values()) if (s.key.equalsIgnoreCase(k)) return s; return null; }
    }

    /** One stage of a recipe: pull up to {@code count} (0 = all) from this source. */
    public record Step(Source src, int count) { public String encode() { return src.key + ":" + (count <= 0 ? "all" : count); } }
    /** A whole recipe. {@code skipNear} leaves out players near me. */
    public record Recipe(List<Step> steps, boolean skipNear) { public String encode() { StringBuilder b = new StringBuilder(); for (Step s : steps) { if (b.length() > 0) b.append(','); b.append(s.encode()); } if (skipNear) { if (b.length() > 0) b.append(','); b.append("-near"); } return b.length() == 0 ? "none" : b.toString(); } }

    /** The commands you can autofill. {@code key} is BOTH the config key and the argument
     *  you type after <code>/bet autofill</code> ({@code /bet autofill msg ...}). */
    public enum Cmd {
        MSG("msg", "/msg", "smart:10", "msg", "tell", "w", "whisper", "m", "message", "pm", "dm"), PAY("pay", "/pay", "smart:10,near:3,tpd:3", "pay"),
        TPA("tpa", "/tpa", "smart:10,-near", "tpa", "tpask"), TPAHERE("tpahere", "/tpahere", "smart:10,-near", "tpahere", "tphere"),
        BAL("bal", "/bal", "smart:10,near:3", "bal", "balance", "money"), BET("bet", "/bet", "smart:6,near:all,tpd:all,online:all,ledger:all"),
        STATS("stats", "/stats", "smart:10,near:3", "stats"),
        TPACCEPT("tpaccept", "/tpaccept", "tpin:5", "tpaccept"), TPDENY("tpdeny", "/tpdeny", "tpin:5", "tpdeny"),
        IGNORE("ignore", "/ignore · /block", "linkdm:5,msgin:3", "ignore", "block"),
        AH("ah", "/ah (sellers)", "smart:5", "ah", "auction", "auctionhouse"), ORDERS("orders", "/orders (buyers)", "smart:5", "orders", "order");

        public final String key, label, def;
        final String[] aliases; Cmd(String key, String label, String def, String... aliases) { this.key = key; this.label = label; this.def = def; this.aliases = aliases; }

        public static Cmd of(String k) { for (Cmd c : values()) if (c.key.equalsIgnoreCase(k)) return c; return null; }
        /** The command whose aliases include this typed command word, or null. */
        static Cmd byAlias(String word) {
            // Runs of whitespace collapse to one space before comparing with the aliases.
            String w = word.trim().replaceAll("\\s+", " ");
            for (Cmd c : values())
                for (String a : c.aliases) if (a.equalsIgnoreCase(w)) return c;
            return null;
        }
    }

    private static Config cfg() { return EC3Client.CONFIG; }

    /** Exact stored config value for this command, or its default if nothing saved. */
    public static String raw(Cmd c) {
        Config config = cfg();
        // With no config loaded, every command falls back to its default recipe.
        if (config == null) return c.def;
        String v = switch (c) {
            case MSG -> config.autofillMsg;
            case PAY -> config.autofillPay;
            case TPA -> config.autofillTpa;
            case TPAHERE -> config.autofillTpahere;
            case BAL -> config.autofillBal;
            case BET -> config.autofillBet;
            // Commands without their own config field are stored in autofillMore.
            default -> more(config).get(c.key);
        };
        return v == null || v.isBlank() ? c.def : v;
    }

    public static Recipe recipe(Cmd c) { return parse(raw(c)); }

    /**
     * The format is key>recipe parts joined by '|'. Parts with no key before '>' are dropped.
     * Recipe text never contains '|' or '>' because encode() cannot produce them.
     */
    private static Map<String, String> more(Config config) { Map<String, String> m = new LinkedHashMap<>(); String v = config.autofillMore; if (v == null || v.isBlank()) return m; for (String part : v.split("\\|")) { int i = part.indexOf('>'); if (i > 0) m.put(part.substring(0, i).trim(), part.substring(i + 1).trim()); } return m; }

    /** {@code "pay:5,msg:3,near:2"} → steps. Tokens: {@code source:count}, {@code -near}. */
    public static Recipe parse(String s) {
        List<Step> out = new ArrayList<>(); boolean skip = false;
        // none is an empty recipe, which describe() shows as the server default.
        if (s == null || s.isBlank() || s.trim().equalsIgnoreCase("none")) return new Recipe(out, false);
        // Steps may be separated by commas, spaces or both.
        for (String part : s.split("[,\\s]+")) {
            String p = part.trim(); if (p.isEmpty()) continue;
            if (p.equalsIgnoreCase("-near") || p.equalsIgnoreCase("nonear")) { skip = true; continue; }
            // The source and count may also be split by x or ×, as in msgx3. Source keys must
            // therefore not contain ':', 'x' or '×'. Unknown sources are skipped silently.
            String[] kv = p.split("[:x×]", 2); Source src = Source.of(kv[0]); if (src == null) continue;
            // The count defaults to 3 when missing or not a number, and is clamped to 0..50. 0,
            // all or * mean no limit. Example: msg:99 gives 50, msg:-2 gives 0 (all), and msg:abc
            // gives 3.
            int n = 3; if (kv.length > 1) { String v = kv[1].trim(); if (v.equalsIgnoreCase("all") || v.equals("*")) n = 0; else try { n = Math.max(0, Math.min(50, Integer.parseInt(v))); } catch (NumberFormatException ignored) {} }
            out.add(new Step(src, n));
        }
        return new Recipe(out, skip);
    }

    /** Set one command's recipe from a spec. Returns the saved recipe, or null if nothing
     *  usable could be parsed (so the caller can say so instead of silently saving junk). */
    public static String set(Cmd c, String spec) {
        String t = spec == null ? "" : spec.trim();
        String saved;
        if (t.equalsIgnoreCase("default") || t.equalsIgnoreCase("reset")) saved = c.def;
        else { Recipe r = parse(t); if (r.steps().isEmpty() && !r.skipNear() && !t.equalsIgnoreCase("none")) return null; saved = r.encode(); }
        store(c, saved);
        return saved;
    }

    /** Store a whole recipe. */
    public static void save(Cmd c, Recipe r) { store(c, r.encode()); }

    private static void store(Cmd c, String v) {
        // With no config nothing is stored, but set() still returns the encoded recipe.
        Config config = cfg(); if (config == null) return;
        switch (c) {
            case MSG -> config.autofillMsg = v;
            case PAY -> config.autofillPay = v;
            case TPA -> config.autofillTpa = v;
            case TPAHERE -> config.autofillTpahere = v;
            case BAL -> config.autofillBal = v;
            case BET -> config.autofillBet = v;
            default -> {
                // The whole string is rebuilt, keeping earlier keys in their order and appending a
                // new key at the end.
                Map<String, String> m = more(config); m.put(c.key, v);
                StringBuilder b = new StringBuilder();
                for (var e : m.entrySet()) { if (b.length() > 0) b.append('|'); b.append(e.getKey()).append('>').append(e.getValue()); }
                config.autofillMore = b.toString();
            }
        }
        config.save();
    }

    public static String describe(Recipe r) {
        StringBuilder b = new StringBuilder();
        for (Step s : r.steps()) { if (b.length() > 0) b.append(" · "); b.append(s.src().label).append(" ×").append(s.count() <= 0 ? "all" : s.count()); }
        if (r.skipNear()) b.append(b.length() > 0 ? " · " : "").append("skip people next to me");
        return b.length() == 0 ? "server default" : b.toString();
    }

    /** {@code /bet autofill [cmd] [recipe]} — bare lists, one arg shows, two sets. */
    public static String command(String args) {
        String a = args == null ? "" : args.trim();
        if (a.isEmpty()) {
            StringBuilder b = new StringBuilder("§6Name autofill §8· §7first names TAB offers, top to bottom");
            for (Cmd c : Cmd.values()) b.append("\n§f").append(c.label).append(" §8→ §7").append(describe(recipe(c)));
            b.append("\n§8Change: §f/bet autofill msg msg:3,tp:3,bet:3 §8· §7sources: §f");
            for (Source s : Source.values()) b.append(s.key).append(' ');
            b.append("§8· §f-near §7skips people next to you §8· §f/bet autofill edit §7for the editor");
            return b.toString();
        }
        String[] p = a.split("\\s+", 2);
        Cmd c = Cmd.of(p[0].replaceFirst("^/", ""));
        if (c == null) return "§cNo autofill for §f" + p[0] + " §8· §7one of:§f" + keys();
        if (p.length < 2) return "§f" + c.label + " §8→ §7" + describe(recipe(c)) + " §8(§f" + recipe(c).encode() + "§8)";
        String saved = set(c, p[1]);
        if (saved == null) return "§cDidn't understand §f" + p[1] + " §8· §7e.g. §fmsg:3,tp:3,bet:3";
        return "§a✓ §f" + c.label + " §8→ §7" + describe(parse(saved));
    }

    private static String keys() { StringBuilder b = new StringBuilder(); for (Cmd c : Cmd.values()) b.append(' ').append(c.key); return b.toString(); }

    // ---- TAB values: the fragment after the last comma or space ----------------------

    /** Completes the command's ARGUMENT — a recipe. Typed after the last comma it offers
     *  sources first and adds counts once you've committed to one. */
    public static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestRecipe(com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
        String rem = b.getRemaining();
        // When there is no comma or space, lastIndexOf gives -1 and cut becomes 0, so the whole
        // remainder is the fragment.
        int cut = Math.max(rem.lastIndexOf(','), rem.lastIndexOf(' ')) + 1;
        com.mojang.brigadier.suggestion.SuggestionsBuilder sb = b.createOffset(b.getStart() + cut);
        String part = rem.substring(cut).toLowerCase(java.util.Locale.ROOT);
        // default and none replace the whole recipe, so they are offered only at its start.
        if (cut == 0) for (String w : new String[]{"default", "none"}) if (w.startsWith(part)) sb.suggest(w); // whole-recipe words only lead a spec
        if (!part.contains(":")) {
            for (Source s : Source.values()) if (s.key.startsWith(part)) sb.suggest(s.key + ":3", net.minecraft.network.chat.Component.literal(s.desc));
            if ("-near".startsWith(part)) sb.suggest("-near", net.minecraft.network.chat.Component.literal("skip people next to me"));
        } else {
            String kind = part.substring(0, part.indexOf(':'));
            // The source part is echoed as typed, without checking that it names a source.
            for (String n : new String[]{"1", "2", "3", "5", "10", "all"}) sb.suggest(kind + ":" + n);
        }
        return sb.buildFuture();
    }

    // ---- remembered names (persisted) + live sources ----------------------------------

    private record Hit(String name, long ts) {}
    /** One interaction in the log: who, what kind, when, and for typed ones the command. */
    private record Ev(String name, Source type, long ts, String cmd) {
        Ev(String name, Source type, long ts) { this(name, type, ts, null); }
    }
    private static final List<Ev> EVENTS = new ArrayList<>();
    private static final long EVENT_KEEP_MS = 14L * 86_400_000L; // two weeks
    private static final int KEEP = 25;
    private static final Map<Source, List<Hit>> SEEN = new LinkedHashMap<>();
    static { for (Source s : new Source[]{Source.MINE, Source.LOOKUP, Source.MSGIN, Source.MSGOUT, Source.TPIN, Source.TPOUT, Source.PAID, Source.PAIDME, Source.LINKDM}) SEEN.put(s, new ArrayList<>()); }
    private static Path file;
    private static boolean dirty;

    public static void init(Path configDir) {
        file = configDir.resolve("autofill-names.txt");
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                String[] p = line.split("\\|"); if (p.length != 3) continue;
                Source s = Source.of(p[0]); List<Hit> l = s == null ? null : SEEN.get(s); if (l == null) continue;
                try { l.add(new Hit(p[1], Long.parseLong(p[2]))); } catch (NumberFormatException ignored) {}
            }
            // Lists are sorted newest first after loading because note() adds at the front and
            // trims from the back.
            for (List<Hit> l : SEEN.values()) l.sort((a, b) -> Long.compare(b.ts(), a.ts()));
        } catch (Throwable ignored) {}
        // the event log (ranking memory); seeded from the remembered names when there's
        // no event file yet
        try {
            Path ef = file.resolveSibling("autofill-events.txt");
            if (Files.exists(ef)) {
                for (String line : Files.readAllLines(ef)) {
                    String[] p = line.split("\\|"); Source s = p.length < 3 ? null : Source.of(p[0]);
                    if (s == null) continue;
                    try { EVENTS.add(new Ev(p[1], s, Long.parseLong(p[2]), p.length > 3 ? p[3] : null)); } catch (NumberFormatException ignored) {}
                }
            } else {
                for (Map.Entry<Source, List<Hit>> e : SEEN.entrySet()) {
                    // Seeding skips MINE, which has no command key, and LINKDM, matching the
                    // exclusions in note().
                    if (e.getKey() == Source.MINE || e.getKey() == Source.LINKDM) continue;
                    for (Hit h : e.getValue()) EVENTS.add(new Ev(h.name(), e.getKey(), h.ts()));
                }
                // Sorted oldest first so the trimming in note() removes the oldest events.
                EVENTS.sort((a, b) -> Long.compare(a.ts(), b.ts()));
            }
        } catch (Throwable ignored) {}
    }

    private static void saveNow() {
        // dirty is cleared before writing, so a failed write is not retried until the next change.
        if (file == null || !dirty) return; dirty = false;
        try {
            StringBuilder eb = new StringBuilder();
            for (Ev e : EVENTS) { eb.append(e.type().key).append('|').append(e.name()).append('|').append(e.ts()); if (e.cmd() != null) eb.append('|').append(e.cmd()); eb.append('\n'); }
            Files.writeString(file.resolveSibling("autofill-events.txt"), eb.toString());
            StringBuilder b = new StringBuilder();
            for (var e : SEEN.entrySet()) for (Hit h : e.getValue()) b.append(e.getKey().key).append('|').append(h.name()).append('|').append(h.ts()).append('\n');
            Files.createDirectories(file.getParent());
            Files.writeString(file, b.toString());
        } catch (Throwable ignored) {}
    }

    private static void note(Source s, String rawName) { note(s, rawName, null); }
    /** Record an interaction: into the per-kind MRU (TAB source) AND the live event log. */
    private static synchronized void note(Source s, String rawName, Cmd cmd) {
        String c = cleanName(rawName); if (c == null) return;
        try { net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance(); if (mc != null && mc.player != null && c.equalsIgnoreCase(mc.player.getName().getString())) return; } catch (Throwable ignored) {}
        String n = properCase(c); // the tab list's spelling, if they're online
        List<Hit> l = SEEN.get(s);
        // Each list is newest first with one entry per name, ignoring case. It is capped at KEEP
        // (25).
        l.removeIf(h -> h.name().equalsIgnoreCase(n));
        long now = System.currentTimeMillis();
        l.add(0, new Hit(n, now));
        while (l.size() > KEEP) l.remove(l.size() - 1);
        // LINKDM never enters the event log, and MINE enters it only with a command key. These are
        // the same exclusions the seeding from remembered names makes.
        if (s != Source.LINKDM && !(s == Source.MINE && cmd == null)) {
            EVENTS.add(new Ev(n, s, now, cmd == null ? null : cmd.key));
            // keep the log bounded
            long cut = now - EVENT_KEEP_MS; EVENTS.removeIf(e -> e.ts() < cut);
            while (EVENTS.size() > 800) EVENTS.remove(0);
        }
        // An inbound message, tp request or payment shows they are online, so any not-online mark
        // is dropped.
        if (s == Source.MSGIN || s == Source.TPIN || s == Source.PAIDME) NOT_ONLINE_AT.remove(key(n));
        // Both files are rewritten on every recorded interaction.
        dirty = true; saveNow();
    }

    /** The name as the tab list spells it if they're online right now, otherwise as given. */
    private static String properCase(String n) { for (String o : online()) if (o.equalsIgnoreCase(n)) return o; return n; }

    /**
     * A name is 2 to 16 word characters, optionally after one leading dot.
     */
    private static final Pattern NAME = Pattern.compile("\\.?\\w{2,16}");
    private static String cleanName(String s) { if (s == null) return null; String n = s.strip(); return NAME.matcher(n).matches() ? n : null; }

    private static final String U = "(?<u>\\.?\\w{2,16})"; // a player name, optionally with a leading "."
    /** Chat lines that name a player, one group per {@link #LINE_SRC} entry. */
    private static final Pattern[][] LINES = {
            {Pattern.compile("^" + U + " whispers to you:(?<rest>.*)")},
            {Pattern.compile("^You whisper to " + U + ":")},
            {Pattern.compile("^" + U + " sent you an? (?:teleport|tpa)"),
                    Pattern.compile("^" + U + " has requested (?:to teleport|that you teleport)", Pattern.CASE_INSENSITIVE)},
            {Pattern.compile("^You sent " + U + " an? (?:teleport|tpa)"),
                    Pattern.compile("^(?:Teleport )?request sent to " + U, Pattern.CASE_INSENSITIVE)},
            {Pattern.compile("^You paid " + U + " \\$")},
            {Pattern.compile("^" + U + " paid you \\$")},
    };
    private static final Source[] LINE_SRC = {Source.MSGIN, Source.MSGOUT, Source.TPIN, Source.TPOUT, Source.PAID, Source.PAIDME};

    // ---- link DMs: a whisper containing a link marks its sender as an IGNORE candidate
    private static final java.util.regex.Pattern HEAD = java.util.regex.Pattern.compile("\\[[^\\]]{1,40} head\\]");
    /** §-codes, stripped before matching so a colorized line still matches. */
    private static final java.util.regex.Pattern CODES = java.util.regex.Pattern.compile("§.");

    /** Link-like text and common bait words: URLs, bare domains, invoice/tebex/giveaway/
     *  discord, "ip is", recruiting. */
    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile("(?i)https?\\s*:|www\\.|\\b[a-z0-9-]+\\.(?:com|net|org|site|shop|gg|io|xyz|store|biz|co|me|link|ru)\\b|invoice|tebex|\\.gg\\b|giveaway|discord|\\bip\\s*(?:is|:)|recruit|join my|\\.sbs|,sbs");
    /** name key → millis they were last seen joining / leaving. */
    private static final Map<String, Long> JOINED = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, Long> LEFT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.regex.Pattern JOIN =
            java.util.regex.Pattern.compile("^" + U + " joined the game$");
    private static final java.util.regex.Pattern LEAVE =
            java.util.regex.Pattern.compile("^" + U + " left the game$");

    /** Server replies meaning the target of our last command isn't online. */
    private static final java.util.regex.Pattern NOT_ONLINE =
            java.util.regex.Pattern.compile("(?i)^(?:This user is not online|Player not found|That player is (?:not online|offline)|.{0,20}is not online)");
    /** The name, command and time of the last command we sent with a name. */
    private static volatile String lastTarget; private static volatile Cmd lastCmd; private static volatile long lastSentAt;
    /** name → when the server last said NOT ONLINE for it while it was the send target. */
    private static final Map<String, Long> NOT_ONLINE_AT = new java.util.concurrent.ConcurrentHashMap<>();
    /** The server said our last target (sent within 8s) isn't online: remember that and
     *  drop that send from the event log. */
    private static void onNotOnline() {
        String t = lastTarget;
        // Only a reply within 8 seconds of our last named command is taken as meaning its target.
        if (t == null || System.currentTimeMillis() - lastSentAt > 8_000) return;
        NOT_ONLINE_AT.put(key(t), System.currentTimeMillis());
        Cmd c = lastCmd;
        synchronized (NameAutofill.class) {
            for (int i = EVENTS.size() - 1; i >= 0; i--) {
                Ev e = EVENTS.get(i);
                // Only the newest typed event for that name and command is removed. The MINE list
                // in SEEN keeps the name.
                if (e.type() == Source.MINE && e.name().equalsIgnoreCase(t) && c != null && c.key.equals(e.cmd())) { EVENTS.remove(i); dirty = true; break; }
            }
            saveNow();
        }
        // Cleared so a second not-online reply does not act on the same send.
        lastTarget = null;
    }

    /** Seen gone: a NOT ONLINE reply within the last 15 minutes, or a "left the game" line,
     *  with no join seen since. */
    static boolean goneOffline(String name) {
        Long n = NOT_ONLINE_AT.get(key(name));
        // A not-online reply counts for 15 minutes unless a join was seen after it. Otherwise a
        // leave with no later join means gone.
        if (n != null && System.currentTimeMillis() - n < 15 * 60_000L) { Long j0 = JOINED.get(key(name)); if (j0 == null || j0 < n) return true; }
        Long l = LEFT.get(key(name)); if (l == null) return false;
        Long j = JOINED.get(key(name)); return j == null || j < l;
    }
    /** Seen joining after their last leave. */
    private static boolean joinedSinceLeft(String name) { Long j = JOINED.get(key(name)); if (j == null) return false; Long l = LEFT.get(key(name)); return l == null || l < j; }

    /** Commands that only work on a player who is online. */
    static boolean needsOnline(Cmd c) { return c == Cmd.MSG || c == Cmd.TPA || c == Cmd.TPAHERE || c == Cmd.TPACCEPT || c == Cmd.TPDENY; }

    /** Learn names from a received chat line. */
    public static void onChatLine(String raw) {
        if (raw == null) return;
        // Color codes are removed first so the head tag and line patterns match plain text.
        String s = CODES.matcher(raw).replaceAll("");
        s = HEAD.matcher(s).replaceAll("").strip();
        // Player chat is skipped, so names inside public chat lines are never learned.
        if (s.isEmpty() || s.startsWith("<")) return; // skip player chat ("<name> text")
        java.util.regex.Matcher jm = JOIN.matcher(s); if (jm.matches()) { JOINED.put(key(jm.group("u")), System.currentTimeMillis()); return; }
        java.util.regex.Matcher lm = LEAVE.matcher(s); if (lm.matches()) { LEFT.put(key(lm.group("u")), System.currentTimeMillis()); return; }
        // Join, leave and not-online lines are handled before the name patterns and end
        // processing.
        if (NOT_ONLINE.matcher(s).find()) { onNotOnline(); return; }
        for (int i = 0; i < LINES.length; i++)
            for (Pattern p : LINES[i]) {
                java.util.regex.Matcher m = p.matcher(s);
                if (m.find()) {
                    // inbound DM: a link inside it makes the SENDER an ignore candidate
                    // instead of a message target
                    if (i == 0 && LINK.matcher(m.group("rest")).find()) note(Source.LINKDM, m.group("u"));
                    else note(LINE_SRC[i], m.group("u"));
                    return;
                }
            }
    }

    /** Called with the full command text you sent, for the commands that take a name. */
    public static void onCommandSent(String command) {
        if (command == null) return;
        String[] w = command.strip().split("\\s+");
        if (w.length < 2) return;
        Cmd c = Cmd.byAlias(w[0].replaceFirst("^/", ""));
        // Names sent with /ignore and /tpdeny are not learned.
        if (c == null || c == Cmd.IGNORE || c == Cmd.TPDENY) return;
        // /ah and /orders usually take an item: only learn a single argument that's a known player
        if ((c == Cmd.AH || c == Cmd.ORDERS) && (w.length > 2 || !isPerson(w[1]))) return;
        switch (c) {
            case BAL, STATS -> note(Source.LOOKUP, w[1]);
            default -> { }
        }
        // lastTarget is the raw argument. onNotOnline compares it against logged names ignoring
        // case.
        lastTarget = w[1]; lastCmd = c; lastSentAt = System.currentTimeMillis(); note(Source.MINE, w[1], c);
    }

    // ---- names per source -------------------------------------------------------------

    private static List<String> names(Source s) {
        return switch (s) {
            case SMART -> List.of(); // SMART is ranked by smart()
            case MINE, LOOKUP, MSGIN, MSGOUT, TPIN, TPOUT, LINKDM, PAID, PAIDME -> { List<String> out = new ArrayList<>(); synchronized (NameAutofill.class) { for (Hit h : SEEN.get(s)) out.add(h.name()); } yield out; }
            case MSG -> merged(Source.MSGIN, Source.MSGOUT);
            case TP -> merged(Source.TPIN, Source.TPOUT);
            case TPD -> TpTargets.recent();
            case BET -> { List<String> out = new ArrayList<>(); List<Betting.Entry> all = new ArrayList<>(); for (Betting.Entry e : Betting.all()) if (e.status != Betting.Status.PAYOUT) all.add(e); all.sort((a, b) -> Long.compare(b.ts, a.ts)); for (Betting.Entry e : all) if (!e.user.startsWith("/")) out.add(e.user); yield out; } // "/..." users aren't players
            case BIGBET -> { List<String> out = new ArrayList<>(); List<Betting.Entry> all = new ArrayList<>(); int ses = Betting.session(); for (Betting.Entry e : Betting.all()) if (e.session == ses && e.status != Betting.Status.PAYOUT && e.status != Betting.Status.DONATION) all.add(e); all.sort((a, b) -> Long.compare(b.amount, a.amount)); for (Betting.Entry e : all) if (!e.user.startsWith("/")) out.add(e.user); yield out; }
            case QUEUE -> { List<String> out = new ArrayList<>(); for (Betting.Entry e : Betting.queue()) out.add(e.user); yield out; } // in queue order
            case NEAR -> near();
            case ONLINE -> { List<String> o = online(); o.sort(String.CASE_INSENSITIVE_ORDER); yield o; }
            case LEDGER -> { List<String> out = new ArrayList<>(); List<Betting.Entry> all = new ArrayList<>(Betting.all()); all.sort((a, b) -> Long.compare(b.ts, a.ts)); for (Betting.Entry e : all) if (!e.user.startsWith("/")) out.add(e.user); yield out; } // "/..." users aren't players
        };
    }

    /** Case-insensitive lookup key for a name. */
    static String key(String n) { return n.toLowerCase(java.util.Locale.ROOT); }
    /** Does this candidate name start with what's typed so far? Case-insensitive, and a
     *  leading {@code .} on the name may be left out. */
    static boolean typedMatch(String name, String typedLower) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        // Example: .bob matches a typed bo.
        return n.startsWith(typedLower) || (n.startsWith(".") && n.substring(1).startsWith(typedLower));
    }

    private static List<String> merged(Source a, Source b) {
        List<Hit> all = new ArrayList<>();
        synchronized (NameAutofill.class) { all.addAll(SEEN.get(a)); all.addAll(SEEN.get(b)); }
        all.sort((x, y) -> Long.compare(y.ts(), x.ts()));
        List<String> out = new ArrayList<>();
        for (Hit h : all) out.add(h.name());
        return out;
    }

    private static List<String> near() {
        List<String> out = new ArrayList<>();
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.player == null || mc.level == null) return out;
            net.minecraft.client.player.LocalPlayer me = mc.player;
            List<net.minecraft.world.entity.player.Player> ps = new ArrayList<>();
            for (net.minecraft.client.player.AbstractClientPlayer pl : mc.level.players()) if (pl != me) ps.add(pl);
            // Squared distance gives the same order as distance without the square root.
            ps.sort(java.util.Comparator.comparingDouble(pl -> pl.position().distanceToSqr(me.position())));
            for (net.minecraft.world.entity.player.Player pl : ps) out.add(pl.getName().getString());
        } catch (Throwable ignored) {}
        return out;
    }

    private static List<String> online() {
        List<String> out = new ArrayList<>();
        try {
            var conn = net.minecraft.client.Minecraft.getInstance().getConnection();
            if (conn == null) return out;
            for (net.minecraft.client.multiplayer.PlayerInfo info : conn.getOnlinePlayers()) {
                String n = info.getProfile().name();
                if (n != null && !n.isBlank()) out.add(n);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** In the tab list, or anywhere in the event log. */
    private static boolean isPerson(String n) {
        if (inTab(n)) return true;
        synchronized (NameAutofill.class) { for (Ev e : EVENTS) if (e.name().equalsIgnoreCase(n)) return true; }
        return false;
    }

    private static boolean inTab(String n) { for (String o : online()) if (o.equalsIgnoreCase(n)) return true; return false; }

    // ---- SMART: live intent -----------------------------------------------------------

    /** A ranked name, where it came from, and the tooltip saying why. */
    public record Pick(String name, Source src, String why) { public Pick(String name, Source src) { this(name, src, src.tip); } }

    /** Per-command weights, one per {@link #KINDS} entry. */
    private static double[] weights(Cmd c) {
        return switch (c) {
            // Columns are MSGIN, MSGOUT, TPIN, TPOUT, PAID, PAIDME, LOOKUP, BET, in the same order
            // as KINDS.
            case MSG -> new double[]{3.0, 3.0, 2.5, 1.0, 1.5, 2.0, 0.5, 2.0};
            case PAY -> new double[]{2.0, 2.0, 1.0, 1.0, 2.0, 3.0, 1.5, 3.0};
            case TPA -> new double[]{2.0, 2.0, 2.0, 3.0, 0.5, 0.5, 0.3, 0.5};
            case TPAHERE -> new double[]{2.0, 2.0, 3.0, 2.0, 0.5, 0.5, 0.3, 0.5};
            case BAL -> new double[]{1.5, 1.5, 1.0, 0.5, 1.5, 1.5, 3.0, 2.5};
            case STATS -> new double[]{2.0, 1.5, 1.5, 1.0, 0.5, 0.5, 3.0, 2.5};
            default -> new double[]{1.0, 1.0, 0.5, 0.5, 1.0, 2.0, 1.0, 3.0};
        };
    }

    /** Weight of a name you typed with command {@code usedKey} when completing {@code c}:
     *  the same command counts most, related commands less, anything else 1.0. */
    private static double usedWeight(Cmd c, String usedKey) {
        // Example: while completing /tpa, a name you typed with /tpahere weighs 2.5 and one typed
        // with /msg weighs 1.0.
        if (usedKey == null) return 0;
        if (c.key.equals(usedKey)) return 6.0;
        // /tpa and /tpahere
        boolean tpC = c == Cmd.TPA || c == Cmd.TPAHERE, tpU = usedKey.equals("tpa") || usedKey.equals("tpahere");
        if (tpC && tpU) return 2.5;
        // /bal, /stats and /pay
        boolean lookC = c == Cmd.BAL || c == Cmd.STATS || c == Cmd.PAY, lookU = usedKey.equals("bal") || usedKey.equals("stats") || usedKey.equals("pay");
        if (lookC && lookU) return 2.0;
        // /ah and /orders
        boolean mktC = c == Cmd.AH || c == Cmd.ORDERS, mktU = usedKey.equals("ah") || usedKey.equals("orders");
        if (mktC && mktU) return 2.5;
        return 1.0;
    }

    private static final double MIN_MS = 60_000;
    /** Recency weight: 60% on a 30-minute half-life, 40% on a 36-hour one. */
    private static final double FAST_HALF = 30 * MIN_MS;
    private static final double SLOW_HALF = 36 * 60 * MIN_MS;
    private static double decay(long ageMs) {
        // Example ages: 0 gives 1.0, 30 minutes gives 0.6·0.5 + 0.4·0.99 ≈ 0.70, and 36 hours
        // gives about 0 + 0.4·0.5 = 0.2. The slow term keeps people from yesterday in play after
        // the fast term has died out.
        return 0.6 * Math.pow(0.5, ageMs / FAST_HALF) + 0.4 * Math.pow(0.5, ageMs / SLOW_HALF);
    }
    /**
     * Example: 90 minutes gives 1h ago, 47 hours gives 47h ago, and 3000 minutes gives 2d ago.
     */
    private static String ago(long ms) { long m = ms / 60_000; return m < 1 ? "just now" : m < 60 ? m + "m ago" : m < 48 * 60 ? m / 60 + "h ago" : m / 1440 + "d ago"; }

    /** Per-person score parts, kept per slot so the tooltip can name the top reasons. */
    private static final class Who {
        final String name; final double[] w, fresh, more, pts; final int[] n24; final long[] last;
        String otherCmd; double near, total; boolean offline;
        Who(String name, int n) { this.name = name; w = new double[n]; fresh = new double[n]; more = new double[n]; pts = new double[n]; n24 = new int[n]; last = new long[n]; }
    }

    /** Slots after the {@link #KINDS}: typed with this command, typed with another, nearby. */
    private static final int USED = 8, OTHER = 9, NEAR_SLOT = 10, SLOTS = 11;
    /**
     * The order here must match the columns of every weights() row. USED must equal KINDS.length
     * so the typed and nearby slots follow the kinds.
     */
    private static final Source[] KINDS = {Source.MSGIN, Source.MSGOUT, Source.TPIN, Source.TPOUT, Source.PAID, Source.PAIDME, Source.LOOKUP, Source.BET};

    /** Tooltip phrase for one slot of a person's score. */
    private static String phrase(Cmd c, Who who, int slot) {
        int n = who.n24[slot];
        if (slot == USED) return n > 1 ? "you " + c.label + "'d them " + n + "× today" : "you " + c.label + "'d them";
        if (slot == OTHER) return "you /" + who.otherCmd + "'d them";
        if (slot == NEAR_SLOT) return "next to you (" + Math.round(who.near) + " blocks)";
        return switch (KINDS[slot]) {
            case LOOKUP -> n > 1 ? "you looked them up " + n + "× today" : "you looked them up";
            case MSGIN -> n > 1 ? "messaged you " + n + "× today" : "messaged you";
            case MSGOUT -> n > 1 ? "you've messaged them " + n + "× today" : "you messaged them";
            case TPIN -> n > 1 ? "sent you " + n + " tp requests today" : "sent you a tp request";
            case TPOUT -> n > 1 ? "you sent them " + n + " tp requests today" : "you sent them a tp request";
            case PAID -> n > 1 ? "you paid them " + n + "× today" : "you paid them";
            case PAIDME -> n > 1 ? "paid you " + n + "× today" : "paid you";
            default -> n > 1 ? "bet with you " + n + "× today" : "bet with you";
        };
    }

    /** Ranks everyone with logged events (plus bets while betting is on) or within 48 blocks
     *  for this command; totals under 0.12 are dropped. Each tooltip names the top three
     *  reasons. */
    private static List<Pick> smart(Cmd c, Set<String> alsoOnline) {
        long now = System.currentTimeMillis();
        double[] w = weights(c);
        Map<String, Who> by = new LinkedHashMap<>();
        List<Ev> evs = new ArrayList<>();
        // EVENTS is a plain list guarded by the class lock, so it is copied under that lock before
        // ranking.
        synchronized (NameAutofill.class) { evs.addAll(EVENTS); }
        // While betting is on, bets join the ranking as BET events for this call only. They are
        // never added to EVENTS.
        boolean betting = cfg() != null && cfg().bettingEnabled;
        if (betting) for (Betting.Entry e : Betting.all())
            if (e.status != Betting.Status.PAYOUT && e.user != null && !e.user.startsWith("/")) evs.add(new Ev(e.user, Source.BET, e.ts));
        evs.sort((a, b) -> Long.compare(b.ts(), a.ts()));
        for (Ev e : evs) {
            int k = -1; double wk;
            if (e.type() == Source.MINE) {
                double u = usedWeight(c, e.cmd());
                // A typed event with no command key weighs 0 and is skipped.
                if (u <= 0) continue;
                k = c.key.equals(e.cmd()) ? USED : OTHER; wk = u;
            } else {
                for (int i = 0; i < KINDS.length; i++) if (KINDS[i] == e.type()) k = i;
                if (k < 0) continue;
                wk = w[k];
            }
            // People are keyed by lowercase name. The spelling shown is that of their newest
            // event, and is replaced by the tab list's spelling when the pick is built.
            Who who = by.computeIfAbsent(key(e.name()), x -> new Who(e.name(), SLOTS));
            // Age is clamped at 0 so a timestamp ahead of the clock never decays to more than 1.0.
            long age = Math.max(0L, now - e.ts());
            double d = decay(age);
            // The event list is sorted newest first, so the first event met for a slot is its
            // newest. That event sets fresh, weight and last; every later one only adds to more.
            // Changing the sort order at the evs.sort line breaks this.
            if (who.last[k] == 0) { // newest event of this slot
                who.last[k] = e.ts();
                // a message / tp request / payment from them in the last 3 minutes counts double
                if (age < 180_000 && k < KINDS.length && (KINDS[k] == Source.MSGIN || KINDS[k] == Source.TPIN || KINDS[k] == Source.PAIDME)) d *= 2.0;
                who.fresh[k] = d; who.w[k] = wk;
                if (k == OTHER) who.otherCmd = e.cmd();
            } else {
                who.more[k] += d;
                // Repeats in the OTHER slot keep the highest weight among the other commands used,
                // and otherCmd follows it so the tooltip names that command.
                if (k == OTHER && wk > who.w[k]) { who.w[k] = wk; who.otherCmd = e.cmd(); }
            }
            if (age < 86_400_000L) who.n24[k]++;
        }
        for (Who who : by.values())
            for (int k = 0; k < NEAR_SLOT; k++)
                if (who.last[k] != 0) { who.pts[k] = who.w[k] * who.fresh[k] * (1.0 + 0.35 * Math.log1p(Math.min(who.more[k], 12.0))); who.total += who.pts[k]; }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null && mc.level != null) {
                double nearW = c != Cmd.PAY && c != Cmd.BAL && c != Cmd.STATS ? 0.3 : 1.0;
                for (AbstractClientPlayer pl : mc.level.players()) {
                    if (pl == mc.player) continue;
                    double d = Math.sqrt(pl.position().distanceToSqr(mc.player.position()));
                    if (d > 48.0) continue;
                    String nm = pl.getName().getString();
                    Who who = by.computeIfAbsent(key(nm), x -> new Who(nm, SLOTS));
                    who.near = d;
                    // The bonus falls linearly to 0 at 48 blocks. With the 0.3 factor and the 0.12
                    // cutoff, someone known only by nearness shows up for /msg only within 28.8
                    // blocks, since 0.3 × (1 − 28.8/48) = 0.12. For /pay, /bal and /stats the
                    // limit is 36 blocks.
                    double b = nearW * (1.0 - d / 48.0);
                    who.pts[NEAR_SLOT] = b; who.total += b;
                }
            }
        } catch (Throwable ignored) {}
        Map<String, String> tab = new HashMap<>();
        for (String o : online()) tab.put(key(o), o);
        Set<String> server = new HashSet<>();
        for (String o : alsoOnline) server.add(key(o));
        List<Who> ranked = new ArrayList<>();
        // A total under 0.12 is dropped. This also removes people whose events have all decayed to
        // near zero. For a command that needs an online player, a name seen gone is dropped unless
        // the tab list or the server's own suggestions still have it.
        for (Who who : by.values()) { if (who.total < 0.12 || needsOnline(c) && goneOffline(who.name) && !tab.containsKey(key(who.name)) && !server.contains(key(who.name))) continue; ranked.add(who); }
        ranked.sort((a, b) -> Double.compare(b.total, a.total));
        List<Pick> out = new ArrayList<>();
        for (Who who : ranked) {
            Integer[] order = new Integer[SLOTS];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, (a, b) -> Double.compare(who.pts[b], who.pts[a]));
            StringBuilder why = new StringBuilder("§e");
            int shown = 0;
            for (int idx : order) {
                if (shown >= 3) break;
                // A slot appears in the tooltip only if it scored or has an event. Nearness has no
                // timestamp, so it counts only while its points are above 0.
                if (who.pts[idx] <= 0 && who.last[idx] == 0) continue;
                String t = phrase(c, who, idx);
                // Only the first reason gets an age. The nearby slot has no timestamp, so it gets
                // none.
                if (shown == 0) { why.append(t); if (idx != NEAR_SLOT) why.append(" §8· §7").append(ago(now - who.last[idx])); }
                else why.append(" §8· §e").append(t);
                shown++;
            }
            // The tag follows the top slot: one of the eight kinds, NEAR for nearness, and MINE
            // for either typed slot.
            Source tag = shown == 0 ? Source.SMART : order[0] < KINDS.length ? KINDS[order[0]] : order[0] == NEAR_SLOT ? Source.NEAR : Source.MINE;
            out.add(new Pick(tab.getOrDefault(key(who.name), who.name), tag, why.toString()));
        }
        return out;
    }

    public static List<Pick> ranked(Cmd c) { return ranked(c, java.util.Set.of()); }
    /** Names for this command's recipe, in order, each with why it was picked. */
    public static List<Pick> ranked(Cmd c, java.util.Set<String> alsoOnline) {
        Recipe r = recipe(c);
        boolean betting = cfg() != null && cfg().bettingEnabled;
        java.util.Set<String> seen = new java.util.HashSet<>();
        String me = null; try { net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance(); if (mc.player != null) me = mc.player.getName().getString(); } catch (Throwable ignored) {}
        // Your own name is pre-marked as seen, and with -near so are all nearby players.
        if (me != null) seen.add(key(me)); // never suggest yourself
        if (r.skipNear()) for (String n : near()) seen.add(key(n));
        List<Pick> out = new ArrayList<>();
        for (Step st : r.steps()) {
            if (st.src().bettingOnly() && !betting) continue; // betting sources only while betting is on
            // A count of 0 means no limit.
            int left = st.count() <= 0 ? Integer.MAX_VALUE : st.count();
            // SMART fills its count from the ranked list. The shared seen set means a name taken
            // by an earlier step is not repeated later.
            if (st.src() == Source.SMART) {
                for (Pick pk : smart(c, alsoOnline)) { if (left <= 0) break; if (seen.add(key(pk.name()))) { out.add(pk); left--; } }
                continue;
            }
            for (String n : names(st.src())) {
                if (left <= 0) break;
                if (n == null || n.isBlank() || !seen.add(key(n))) continue;
                out.add(new Pick(n, st.src())); left--;
            }
        }
        return out;
    }

    /** Suggestions for a /bet name, in the /bet recipe's order, filtered by what's typed. */
    public static List<com.mojang.brigadier.suggestion.Suggestion> betPayees(com.mojang.brigadier.context.StringRange range, String typedLower) {
        List<com.mojang.brigadier.suggestion.Suggestion> out = new ArrayList<>(); int rank = 0;
        for (Pick p : ranked(Cmd.BET)) if (typedMatch(p.name(), typedLower)) out.add(new RankedSuggestion(range, p.name(), rank++, net.minecraft.network.chat.Component.literal(p.why())));
        return out;
    }

    // ---- the suggestion hook -----------------------------------------------------------

    /** Asked first by {@link #augment}; returning {@code server} unchanged lets the name
     *  autofill run. */
    public interface Hook { com.mojang.brigadier.suggestion.Suggestions augment(String text, int cursor, com.mojang.brigadier.suggestion.Suggestions server); }
    public static volatile Hook items;

    /** The argument being typed, after a two-word or a one-word command. */
    private static final java.util.regex.Pattern FIRST_ARG = java.util.regex.Pattern.compile("^/(\\S+(?:\\s+\\S+)?)\\s+(\\S*)$");
    private static final java.util.regex.Pattern ONE_WORD = java.util.regex.Pattern.compile("^/(\\S+)\\s+(\\S*)$");

    /** The server's suggestions for the chat box, with this command's ranked names put first. */
    public static com.mojang.brigadier.suggestion.Suggestions augment(String text, int cursor, com.mojang.brigadier.suggestion.Suggestions server) {
        if (text == null || cursor < 0 || cursor > text.length()) return server;
        // The hook wins only if it returns a different object. Returning server itself passes
        // control to the name autofill.
        Hook h = items; if (h != null) { com.mojang.brigadier.suggestion.Suggestions r = h.augment(text, cursor, server); if (r != server) return r; }
        String before = text.substring(0, cursor);
        java.util.regex.Matcher m = FIRST_ARG.matcher(before);
        // The two-word form is tried first. On the match that remains, group 2 is the argument
        // before the cursor.
        Cmd c = m.matches() ? Cmd.byAlias(m.group(1)) : null;
        // fall back to a one-word command
        if (c == null) { m = ONE_WORD.matcher(before); c = m.matches() ? Cmd.byAlias(m.group(1)) : null; }
        // /bet is left to the server's suggestions here
        if (c == null || c == Cmd.BET) return server;

        String typed = m.group(2).toLowerCase(java.util.Locale.ROOT);
        // The range covers only the partial argument, so a pick replaces what was typed.
        int start = cursor - m.group(2).length();
        com.mojang.brigadier.context.StringRange range = com.mojang.brigadier.context.StringRange.between(start, cursor);
        List<com.mojang.brigadier.suggestion.Suggestion> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        int rank = 0;
        java.util.Set<String> serverNames = new java.util.HashSet<>();
        if (server != null) for (com.mojang.brigadier.suggestion.Suggestion s : server.getList()) serverNames.add(s.getText());
        for (Pick p : ranked(c, serverNames)) {
            if (!typedMatch(p.name(), typed)) continue;
            seen.add(p.name().toLowerCase(java.util.Locale.ROOT));
            out.add(new RankedSuggestion(range, p.name(), rank++, net.minecraft.network.chat.Component.literal(p.why())));
        }
        // If none of our names match, the server's suggestions are returned unchanged.
        if (out.isEmpty()) return server;           // nothing of ours matches
        // Server suggestions follow ours, minus names already listed, ignoring case.
        if (server != null) for (com.mojang.brigadier.suggestion.Suggestion s : server.getList()) if (!seen.contains(s.getText().toLowerCase(java.util.Locale.ROOT))) out.add(s);
        // The combined range must cover both our range and the server's so every suggestion is
        // applied in place.
        com.mojang.brigadier.context.StringRange full = server == null || server.isEmpty() ? range
                : com.mojang.brigadier.context.StringRange.encompassing(range, server.getRange());
        return new com.mojang.brigadier.suggestion.Suggestions(full, out);
    }
}
