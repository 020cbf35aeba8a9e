package net.fc.ec3;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** User-editable settings, persisted as plain key=value text. The declared key/getter/setter tables below drive
 *  loading, saving, and in-game editing. */
public final class Config {
    /** Screen corner a HUD panel is pinned to. */
    public enum Anchor {
        /**
         * The label is for display only. The file stores name() and loading reads names, so
         * "TOP_LEFT" or "top_left" loads but "Top left" does not.
         */
        TOP_LEFT("Top left"), TOP_RIGHT("Top right"), BOTTOM_LEFT("Bottom left"), BOTTOM_RIGHT("Bottom right");
        public final String display;
        Anchor(String d) { display = d; }
    }

    // ---- remote command board ----
    public String remotePushUrl = "https://relay.example/api/push";
    public String remoteCommandUrl = "https://relay.example/api/commands";
    /** Shipped default for remoteToken. */
    public static final String DEFAULT_REMOTE_TOKEN = "YOUR_REMOTE_TOKEN";
    public String remoteToken = DEFAULT_REMOTE_TOKEN;
    public int remotePollSeconds = 25;
    public int remoteRetryMs = 3000;
    public int remoteMinMs = 400;
    public int remoteIdleSeconds = 20;

    // ---- beacons ----
    public boolean beaconInventory = true;
    public boolean beaconRadar = true;

    // ---- notices + layout ----
    public int noticeSeconds = 6;
    public boolean hudOutline = true;
    public boolean nachoFontMenu = false;
    public boolean nachoFontHud = false;
    /** Hide every HUD/menu this mod draws. */
    public boolean masterHide = false;
    public int menuScale = 100;
    public String menuLayout = "";

    // ---- betting ----
    public boolean bettingEnabled = false;
    /** "GAMBLE" or "AUCTION". */
    public String bettingMode = "GAMBLE";
    public String bettingTitle = "The Red Room";
    public long bettingMinBet = 0L;
    public long bettingMaxBet = 0L;
    public double bettingMultiplier = 2.0;
    public int bettingSession = 1;
    public int bettingAuctionSeconds = 120;
    public long bettingAuctionMinBid = 5000000L;
    public long bettingAuctionIncrement = 100000L;
    public int bettingStreamDelaySeconds = 20;
    public boolean bettingAutoRefund = false;
    public Anchor betHudAnchor = Anchor.TOP_LEFT;
    public int betHudX = 8;
    public int betHudY = 8;
    public int betHudScale = 100;
    /** Comma separated list of bet HUD parts that are hidden. Empty hides none. */
    public String betHudHidden = "";
    /** Per-part scale overrides for the bet HUD panel. Comma separated {@code part=pct} pairs, eg
     *  {@code title=130,clock=80}; absent parts render at 100%. */
    public String betHudPartSizes = "";
    /**
     * These are fractions of the screen. Loading clamps each one to 0..1 independently, with no
     * check between opposite edges.
     */
    public double betHudBoundL = 0, betHudBoundT = 0, betHudBoundR = 1, betHudBoundB = 1;
    public String betThemeColors = "";
    public String betThemeSizes = "";
    public String betGameColors = "";
    public boolean betCoinOn = true;
    public int betCoinMs = 520;
    /** The bet-result notice: master toggle, position, scale and how long it shows. */
    public boolean betNoticeOn = true;
    public int betNoticeX = 0;
    public int betNoticeY = 80;
    public int betNoticeScale = 100;
    public int betNoticeSecs = 3;
    public int bettingHudRows = 3;
    public boolean bettingShowPayouts = true;
    public String bettingGameFees = "";
    public long bettingTagStep = 0L;
    public String betOverlayTop = "";
    public String betOverlayGiven = "";
    public String betOverlayBal = "";
    public String betOverlayBoard = "";
    public String betAuctionStage = "";
    public long bettingAuctionWorth = 0L;
    /** 0..2. */
    public int bettingAuctionKind = 0;
    public String bettingAuctionItemName = "";
    public String betPace = "";
    public String betGroup = "";
    public String betGamesCard = "";
    public boolean betMarkerOn = true;
    public String betMarkerText = "─────── BET {time} ───────";
    public String betMarkerColor = "FFB84A";
    public String betMarkerFade = "";
    public boolean betMarkerBold = false;
    public String betCardLook = "";
    public String betAuction = "";
    public long betGivenBase = 0L;
    public boolean bettingWinAutoPay = false;
    public boolean bettingNoDoubling = false;
    public boolean bettingDoubleRefund = false;
    public boolean bettingCloseDoubleRefund = true;
    public double bettingDoubleFrom = 1.95;
    public double bettingDoubleTo = 2.1;
    public double bettingCloseFrom = 1.75;
    public double bettingCloseTo = 2.3;
    public double bettingDoubleWindowMin = 5.0;

    // ---- autofill macros ----
    public String autofillMsg = "";
    public String autofillPay = "";
    public String autofillTpa = "";
    public String autofillTpahere = "";
    public String autofillBal = "";
    public String autofillBet = "";
    public String autofillMore = "";
    /**
     * This is the target of every save(). Missing parent directories are created at save time.
     */
    private final Path file;

    /** Whether a named part of the bet HUD panel is visible (not listed in betHudHidden, case-insensitive). */
    public boolean betPartOn(String key) {
        // A null or blank list means every part is visible. Matching is exact after trimming, so
        // "clock" does not hide "clockbg".
        if (betHudHidden == null || betHudHidden.isBlank()) return true;
        for (String k : betHudHidden.split(",")) if (k.trim().equalsIgnoreCase(key)) return false;
        return true;
    }

    /** Shows or hides a part; hidden parts are kept lower-cased in betHudHidden. */
    public void setBetPart(String key, boolean on) {
        // The set drops duplicates and keeps first-seen order, so repeated toggles never grow the
        // list. Blank entries from ",," or a trailing comma are dropped here.
        java.util.LinkedHashSet<String> hid = new java.util.LinkedHashSet<>();
        if (betHudHidden != null) for (String k : betHudHidden.split(","))
            if (!k.isBlank()) hid.add(k.trim().toLowerCase(java.util.Locale.ROOT));
        // Keys are lower-cased with Locale.ROOT so "Title" and "title" share one entry on any
        // system locale.
        if (on) hid.remove(key.toLowerCase(java.util.Locale.ROOT));
        else hid.add(key.toLowerCase(java.util.Locale.ROOT));
        // An empty set joins to "", which betPartOn reads as nothing hidden.
        betHudHidden = String.join(",", hid);
    }

    /** Per-part scale for the bet HUD panel: percent (100 = as designed), clamped to 50..300. */
    public int betPartSize(String key) {
        if (betHudPartSizes == null || betHudPartSizes.isBlank()) return 100;
        // Entries without '=' or with an empty name are skipped. The first matching entry wins,
        // and an unparsable number gives 100 rather than searching further. For example
        // "title=400" gives 300 and "clock=20" gives 50.
        for (String kv : betHudPartSizes.split(",")) { int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).trim().equalsIgnoreCase(key))
                try { return Math.max(50, Math.min(300, Integer.parseInt(kv.substring(eq+1).trim()))); } catch (NumberFormatException e) { return 100; } }
        return 100;
    }

    /** Sets a part's scale (clamped to 50..300); 100 removes the override. */
    public void setBetPartSize(String key, int pct) {
        // The new value is clamped before storing. Existing entries are kept as written and only
        // clamped when read by betPartSize.
        pct = Math.max(50, Math.min(300, pct));
        java.util.LinkedHashMap<String,Integer> m = new java.util.LinkedHashMap<>();
        // The string is rebuilt from a parse. Malformed entries vanish on any write, and duplicate
        // names collapse to the last value.
        if (betHudPartSizes != null) for (String kv : betHudPartSizes.split(",")) { int eq=kv.indexOf('=');
            if (eq>0) try { m.put(kv.substring(0,eq).trim().toLowerCase(java.util.Locale.ROOT),
                        Integer.parseInt(kv.substring(eq+1).trim())); } catch (NumberFormatException ignore) {} }
        // 100 is the default, so it is removed rather than stored, and the string lists only real
        // overrides.
        if (pct==100) m.remove(key.toLowerCase(java.util.Locale.ROOT)); else m.put(key.toLowerCase(java.util.Locale.ROOT), pct);
        StringBuilder sb=new StringBuilder(); for (var e:m.entrySet()){ if(sb.length()>0) sb.append(','); sb.append(e.getKey()).append('=').append(e.getValue()); }
        betHudPartSizes=sb.toString();
    }

    /** Uniform bet HUD scale, 0.5..2.5; a non-positive betHudScale counts as 100. */
    public float betHudScaleFactor() { int v = betHudScale <= 0 ? 100 : betHudScale; return Math.max(0.5f, Math.min(2.5f, v / 100f)); }

    // ---- declared key/getter/setter tables: drive load + save + in-game editing ----
    private final Map<String, Consumer<String>> readers = new LinkedHashMap<>();
    private final Map<String, Supplier<String>> writers = new LinkedHashMap<>();

    /**
     * declare() runs after the field initialisers, so the setters it registers start from the
     * defaults. loadOrDefault then overwrites only the keys present in the file.
     */
    public Config(Path file) {
        this.file = file;
        declare();
    }

    /**
     * Each key must be declared once. A second declaration replaces the getter and setter but
     * keeps the key's first position in the file.
     */
    private void declare() {
        // remote board
        str("remotePushUrl", () -> remotePushUrl, v -> remotePushUrl = v);
        str("remoteCommandUrl", () -> remoteCommandUrl, v -> remoteCommandUrl = v);
        // an empty value keeps the current token
        str("remoteToken", () -> remoteToken, v -> { if (!v.isEmpty()) remoteToken = v; });
        // The long is cast to int with no bound, so values outside int range do not keep their
        // number.
        num("remotePollSeconds", () -> remotePollSeconds, v -> remotePollSeconds = (int) v);
        num("remoteRetryMs", () -> remoteRetryMs, v -> remoteRetryMs = (int) v);
        num("remoteMinMs", () -> remoteMinMs, v -> remoteMinMs = (int) v);
        num("remoteIdleSeconds", () -> remoteIdleSeconds, v -> remoteIdleSeconds = (int) v);
        // beacons
        bool("beaconInventory", () -> beaconInventory, v -> beaconInventory = v);
        bool("beaconRadar", () -> beaconRadar, v -> beaconRadar = v);
        // notices + layout
        num("noticeSeconds", () -> noticeSeconds, v -> noticeSeconds = (int) Math.max(1, v));
        bool("hudOutline", () -> hudOutline, v -> hudOutline = v);
        bool("nachoFontMenu", () -> nachoFontMenu, v -> nachoFontMenu = v);
        bool("nachoFontHud", () -> nachoFontHud, v -> nachoFontHud = v);
        bool("masterHide", () -> masterHide, v -> masterHide = v);
        // Clamping before the cast keeps the stored value inside 50..150.
        num("menuScale", () -> menuScale, v -> menuScale = (int) clamp(v, 50, 150));
        str("menuLayout", () -> menuLayout, v -> menuLayout = v);
        // betting
        bool("bettingEnabled", () -> bettingEnabled, v -> bettingEnabled = v);
        // Any value starting with "A" in any case becomes AUCTION. Everything else, including "",
        // becomes GAMBLE. For example "auc" gives AUCTION.
        str("bettingMode", () -> bettingMode, v -> bettingMode = v.toUpperCase(java.util.Locale.ROOT).startsWith("A") ? "AUCTION" : "GAMBLE");
        str("bettingTitle", () -> bettingTitle, v -> bettingTitle = v);
        num("bettingMinBet", () -> bettingMinBet, v -> bettingMinBet = Math.max(0, v));
        num("bettingMaxBet", () -> bettingMaxBet, v -> bettingMaxBet = Math.max(0, v));
        dec("bettingMultiplier", () -> bettingMultiplier, v -> bettingMultiplier = clamp(v, 0.5, 1000));
        num("bettingSession", () -> bettingSession, v -> bettingSession = (int) Math.max(1, v));
        num("bettingAuctionSeconds", () -> bettingAuctionSeconds, v -> bettingAuctionSeconds = (int) clamp(v, 5, 86400));
        num("bettingAuctionMinBid", () -> bettingAuctionMinBid, v -> bettingAuctionMinBid = Math.max(0, v));
        num("bettingAuctionIncrement", () -> bettingAuctionIncrement, v -> bettingAuctionIncrement = Math.max(1, v));
        num("bettingStreamDelaySeconds", () -> bettingStreamDelaySeconds, v -> bettingStreamDelaySeconds = (int) clamp(v, 0, 120));
        bool("bettingAutoRefund", () -> bettingAutoRefund, v -> bettingAutoRefund = v);
        // valueOf throws on an unknown name. set() swallows that, so the anchor keeps its previous
        // value.
        str("betHudAnchor", () -> betHudAnchor.name(), v -> betHudAnchor = Anchor.valueOf(v.toUpperCase(Locale.ROOT)));
        num("betHudX", () -> betHudX, v -> betHudX = (int) v);
        num("betHudY", () -> betHudY, v -> betHudY = (int) v);
        num("betHudScale", () -> betHudScale, v -> betHudScale = (int) clamp(v, 50, 250));
        str("betHudHidden", () -> betHudHidden, v -> betHudHidden = v);
        str("betHudPartSizes", () -> betHudPartSizes, v -> betHudPartSizes = v);
        dec("betHudBoundL", () -> betHudBoundL, v -> betHudBoundL = clamp(v, 0, 1));
        dec("betHudBoundT", () -> betHudBoundT, v -> betHudBoundT = clamp(v, 0, 1));
        dec("betHudBoundR", () -> betHudBoundR, v -> betHudBoundR = clamp(v, 0, 1));
        dec("betHudBoundB", () -> betHudBoundB, v -> betHudBoundB = clamp(v, 0, 1));
        str("betThemeColors", () -> betThemeColors, v -> betThemeColors = v);
        str("betThemeSizes", () -> betThemeSizes, v -> betThemeSizes = v);
        str("betGameColors", () -> betGameColors, v -> betGameColors = v);
        bool("betCoinOn", () -> betCoinOn, v -> betCoinOn = v);
        num("betCoinMs", () -> betCoinMs, v -> betCoinMs = (int) clamp(v, 250, 1500));
        bool("betNoticeOn", () -> betNoticeOn, v -> betNoticeOn = v);
        num("betNoticeX", () -> betNoticeX, v -> betNoticeX = (int) v);
        num("betNoticeY", () -> betNoticeY, v -> betNoticeY = (int) Math.max(0, v));
        num("betNoticeScale", () -> betNoticeScale, v -> betNoticeScale = (int) clamp(v, 50, 300));
        num("betNoticeSecs", () -> betNoticeSecs, v -> betNoticeSecs = (int) clamp(v, 1, 15));
        num("bettingHudRows", () -> bettingHudRows, v -> bettingHudRows = (int) clamp(v, 1, 30));
        bool("bettingShowPayouts", () -> bettingShowPayouts, v -> bettingShowPayouts = v);
        str("bettingGameFees", () -> bettingGameFees, v -> bettingGameFees = v);
        num("bettingTagStep", () -> bettingTagStep, v -> bettingTagStep = Math.max(0, v));
        str("betOverlayTop", () -> betOverlayTop, v -> betOverlayTop = v);
        str("betOverlayGiven", () -> betOverlayGiven, v -> betOverlayGiven = v);
        str("betOverlayBal", () -> betOverlayBal, v -> betOverlayBal = v);
        str("betOverlayBoard", () -> betOverlayBoard, v -> betOverlayBoard = v);
        str("betAuctionStage", () -> betAuctionStage, v -> betAuctionStage = v);
        num("bettingAuctionWorth", () -> bettingAuctionWorth, v -> bettingAuctionWorth = Math.max(0, v));
        num("bettingAuctionKind", () -> bettingAuctionKind, v -> bettingAuctionKind = (int) clamp(v, 0, 2));
        str("bettingAuctionItemName", () -> bettingAuctionItemName, v -> bettingAuctionItemName = v);
        str("betPace", () -> betPace, v -> betPace = v);
        str("betGroup", () -> betGroup, v -> betGroup = v);
        str("betGamesCard", () -> betGamesCard, v -> betGamesCard = v);
        bool("betMarkerOn", () -> betMarkerOn, v -> betMarkerOn = v);
        str("betMarkerText", () -> betMarkerText, v -> betMarkerText = v);
        str("betMarkerColor", () -> betMarkerColor, v -> betMarkerColor = v);
        str("betMarkerFade", () -> betMarkerFade, v -> betMarkerFade = v);
        bool("betMarkerBold", () -> betMarkerBold, v -> betMarkerBold = v);
        str("betCardLook", () -> betCardLook, v -> betCardLook = v);
        str("betAuction", () -> betAuction, v -> betAuction = v);
        num("betGivenBase", () -> betGivenBase, v -> betGivenBase = Math.max(0, v));
        bool("bettingWinAutoPay", () -> bettingWinAutoPay, v -> bettingWinAutoPay = v);
        bool("bettingNoDoubling", () -> bettingNoDoubling, v -> bettingNoDoubling = v);
        bool("bettingDoubleRefund", () -> bettingDoubleRefund, v -> bettingDoubleRefund = v);
        bool("bettingCloseDoubleRefund", () -> bettingCloseDoubleRefund, v -> bettingCloseDoubleRefund = v);
        // The four range ends are stored as given; only non-finite input is dropped.
        dec("bettingDoubleFrom", () -> bettingDoubleFrom, v -> bettingDoubleFrom = v);
        dec("bettingDoubleTo", () -> bettingDoubleTo, v -> bettingDoubleTo = v);
        dec("bettingCloseFrom", () -> bettingCloseFrom, v -> bettingCloseFrom = v);
        dec("bettingCloseTo", () -> bettingCloseTo, v -> bettingCloseTo = v);
        dec("bettingDoubleWindowMin", () -> bettingDoubleWindowMin, v -> bettingDoubleWindowMin = Math.max(0, v));
        // autofill macros
        str("autofillMsg", () -> autofillMsg, v -> autofillMsg = v);
        str("autofillPay", () -> autofillPay, v -> autofillPay = v);
        str("autofillTpa", () -> autofillTpa, v -> autofillTpa = v);
        str("autofillTpahere", () -> autofillTpahere, v -> autofillTpahere = v);
        str("autofillBal", () -> autofillBal, v -> autofillBal = v);
        str("autofillBet", () -> autofillBet, v -> autofillBet = v);
        str("autofillMore", () -> autofillMore, v -> autofillMore = v);
    }

    /**
     * Values are trimmed, so leading or trailing spaces, such as around betMarkerText, do not
     * survive a reload.
     */
    private void str(String k, Supplier<String> get, Consumer<String> set) {
        writers.put(k, get);
        readers.put(k, v -> set.accept(v.trim()));
    }

    /**
     * parseBoolean accepts only "true" in any case. Typos such as "yes" or "1" load as false.
     */
    private void bool(String k, Supplier<Boolean> get, Consumer<Boolean> set) {
        writers.put(k, () -> String.valueOf(get.get()));
        readers.put(k, v -> set.accept(Boolean.parseBoolean(v.trim())));
    }

    /**
     * parseLong rejects decimals such as "2.5". The exception reaches set() and the old value
     * stays.
     */
    private void num(String k, LongSupplier get, LongConsumer set) {
        writers.put(k, () -> String.valueOf(get.getAsLong()));
        readers.put(k, v -> set.accept(Long.parseLong(v.trim())));
    }

    /** Non-finite values are ignored. */
    private void dec(String k, DoubleSupplier get, DoubleConsumer set) {
        // String.valueOf may write exponent form such as "1.0E7", which parseDouble reads back.
        // "NaN" and "Infinity" parse but are discarded.
        writers.put(k, () -> String.valueOf(get.getAsDouble()));
        readers.put(k, v -> { double d = Double.parseDouble(v.trim()); if (Double.isFinite(d)) set.accept(d); });
    }

    /**
     * Inputs are always finite here. dec filters non-finite values and num passes whole longs.
     */
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Applies one key=value pair; unknown keys and unparsable values are ignored. */
    public void set(String k, String v) {
        var r = readers.get(k);
        if (r == null) return;
        try { r.accept(v); } catch (Exception ignored) {}
    }

    /**
     * Keys missing from the file keep their defaults, and a later line for the same key overrides
     * an earlier one. readAllLines fails before any set() on a non-UTF-8 file, so a failed read
     * leaves all defaults in memory, and the file is then left untouched rather than saved over.
     */
    public static Config loadOrDefault(Path file) {
        Config c = new Config(file);
        boolean loaded = true;
        try {
            if (java.nio.file.Files.exists(file)) {
                for (String line : java.nio.file.Files.readAllLines(file)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    // Only the first '=' splits, so "betMarkerText=a=b" stores "a=b".
                    c.set(line.substring(0, eq).trim(), line.substring(eq + 1));
                }
            }
        } catch (IOException e) { System.err.println("[EXAMPLEMOD] config load failed: " + e); loaded = false; }
        // move urls on the old default relay host to the new one; other urls stay. Persist the result.
        c.remotePushUrl = rehost(c.remotePushUrl); c.remoteCommandUrl = rehost(c.remoteCommandUrl);
        // Saving every successful load creates the file on first run, adds newly declared keys, and rewrites
        // values in their clamped form.
        if (loaded) c.save();
        return c;
    }

    /** Point an old-default relay url at the new host; pass anything else through. */
    private static String rehost(String url) {
        String old = "https://legacy-relay.example";
        if (url == null || !url.startsWith(old)) return url;
        String rest = url.substring(old.length());
        if (!rest.isEmpty() && rest.charAt(0) != '/' && rest.charAt(0) != '?') return url;
        return "https://relay.example" + rest;
    }

    /** Called with true right before and false right after every save. */
    public static volatile java.util.function.BiConsumer<Config, Boolean> saveHook;

    public void save() {
        // The volatile hook is read once, so the same listener gets both calls even if it is
        // replaced mid-save.
        java.util.function.BiConsumer<Config, Boolean> h = saveHook;
        if (h != null) h.accept(this, true);
        // finally delivers the false call even when a writer throws. saveNow reports I/O failures
        // itself.
        try { saveNow(); } finally { if (h != null) h.accept(this, false); }
    }

    private void saveNow() {
        // The header starts with '#', which the loader skips.
        StringBuilder sb = new StringBuilder("# EXAMPLEMOD Casino Helper settings. Edit in-game with /bet.\n");
        for (var e : writers.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue().get()).append('\n');
        // writeString and readAllLines both default to UTF-8, so saved text reads back unchanged.
        try { java.nio.file.Files.createDirectories(file.getParent()); java.nio.file.Files.writeString(file, sb.toString()); }
        catch (IOException e) { System.err.println("[EXAMPLEMOD] config save failed: " + e); }
    }
}
