package net.fc.ec3.betting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;

/**
 * The {@code /bet} palette and sizes. Colours on the betting card, the games
 * card, the win/lose animations, the auction and the hotbar line are looked
 * up here, with per-game colour overrides on top.
 * <p>
 * Values live as {@code key=value} lists inside the config: colours as
 * {@code AARRGGBB} hex, sizes as whole percents, and one list for the
 * per-game overrides.
 */
public final class BetTheme {
    /**
     * Holds only static state and lookups, so it is never instantiated.
     */
    private BetTheme() {
    }

    /** A heading in the colour panel. */
    public enum Group {
        CARD("Betting card"),
        GAMES("Games card"),
        VERDICT("Win / lose animations"),
        AUCTION("Auction"),
        NOTICE("Hotbar messages");

        public final String label;

        Group(String l) { this.label = l; }
    }

    /**
     * Every recolourable thing. {@code group} places it in a panel · {@code desc}
     * says what it is · {@code def} the ARGB it ships with.
     */
    public enum C {
        // the betting card
        CARD_BG(Group.CARD, "bg", "Card background", 0xEB000000, "the box behind the whole card · opacity is in the wheel"),
        CARD_BORDER(Group.CARD, "border", "Card outline", 0x59FFFFFF, "the thin line around the card"),
        CARD_STRIPE(Group.CARD, "stripe", "Left edge bar", 0xFFFFB84A, "the bar down the card's left side"),
        TITLE(Group.CARD, "title", "Casino name", 0xFFFFB84A, "the name at the very top"),
        KICKER(Group.CARD, "kicker", "Mode line", 0xFF6A7078, "GAMBLE · SESSION 5 under the name"),
        TERMS(Group.CARD, "terms", "Min / max / payout", 0xFFAAB0BC, "the 1M–10M · 2× line"),
        NO_DOUBLE(Group.CARD, "nodouble", "NO DOUBLING", 0xFFE8B44A, "the NO DOUBLING line"),
        GAME_TEXT(Group.CARD, "gametext", "Game line words", 0xFFAAB0BC, "BET / ON BET / AFTER BET on each game"),
        DONATION_RULE(Group.CARD, "donationrule", "Donation rule", 0xFFE879C6, "UNDER 5M = DONATION ♥"),
        SECTION(Group.CARD, "section", "Section headers", 0xFF6A7078, "NOW UP · NEXT UP · TOP BID"),
        DIVIDER(Group.CARD, "divider", "Divider lines", 0x1AFFFFFF, "the thin lines between sections"),
        NAME(Group.CARD, "name", "Player names", 0xFFFFFFFF, "names in NOW UP and NEXT UP"),
        AMOUNT(Group.CARD, "amount", "Bet amounts", 0xFFFFFFFF, "the amount beside each name"),
        PAYS(Group.CARD, "pays", "PAYS … ON WIN", 0xFF6BD98A, "the line under the bet that's up"),
        NOTE(Group.CARD, "note", "Small notes", 0xFF6A7078, "N MORE WAITING · NO BETS YET"),
        PROFIT_UP(Group.CARD, "profitup", "Profit (up)", 0xFF6BD98A, "PROFIT while you're ahead"),
        PROFIT_DOWN(Group.CARD, "profitdown", "Profit (down)", 0xFFE86A5A, "PROFIT while you're behind"),
        PAID_OUT(Group.CARD, "paidout", "Paid out", 0xFFE86A5A, "PAID OUT under profit"),
        GAME_PRICE(Group.CARD, "gameprice", "Game line amounts", 0xFFFFFFFF, "the 264M inside a game line"),
        MULTI(Group.CARD, "multibet", "Multi-bet count", 0xFFFFFFFF, "the ×5 on a grouped bet"),

        // the games window
        GC_BG(Group.GAMES, "gcbg", "Games card background", 0xEB000000, "the box behind the games list · opacity is in the wheel"),
        GC_BORDER(Group.GAMES, "gcborder", "Games card outline", 0x59FFFFFF, "the thin line around it"),
        GC_STRIPE(Group.GAMES, "gcstripe", "Games card edge bar", 0xFFFFB84A, "the bar down its left side"),
        GC_TITLE(Group.GAMES, "gctitle", "Games card title", 0xFFFFB84A, "GAMES at the top"),
        GC_TEXT(Group.GAMES, "gctext", "Game line words", 0xFFAAB0BC, "BET / ON BET / AFTER BET"),
        GC_PRICE(Group.GAMES, "gcprice", "Game line amounts", 0xFFFFFFFF, "the 264M on each line"),
        GC_DIVIDER(Group.GAMES, "gcdivider", "Games card divider", 0x1AFFFFFF, "the line under the title"),
        GC_NOTE(Group.GAMES, "gcnote", "Games card notes", 0xFF6A7078, "N MORE GAMES"),
        GC_DONRULE(Group.GAMES, "gcdonrule", "Games card donation rule", 0xFFE879C6, "UNDER 5M = DONATION ♥ (when it's here)"),

        // win/lose animations
        V_WIN(Group.VERDICT, "win", "Win", 0xFF6BD98A, "sweep + text when you press → (win)"),
        V_LOSE(Group.VERDICT, "lose", "Lose", 0xFFE86A5A, "sweep + strike when you press ← (lose)"),
        V_REFUND(Group.VERDICT, "refund", "Refund", 0xFF5AC8E0, "sweep when you refund (Shift+←)"),
        V_DOUBLE_REF(Group.VERDICT, "doublerefund", "Double, refunded", 0xFFE8B44A, "a doubled bet that's sent back"),
        V_DOUBLE_KEPT(Group.VERDICT, "doublekept", "Double, kept", 0xFFFF8A3D, "a doubled bet you keep"),
        V_CLOSE_REF(Group.VERDICT, "closerefund", "Close double, refunded", 0xFFF2D27A, "nearly-double bet, sent back"),
        V_CLOSE_KEPT(Group.VERDICT, "closekept", "Close double, kept", 0xFFFFB077, "nearly-double bet, kept"),
        V_DONATION(Group.VERDICT, "donation", "Donation flash", 0xFFE879C6, "the pink takeover for a donation"),
        V_TRIBUTE(Group.VERDICT, "tribute", "Gift flash", 0xFFFFD24A, "the gold takeover when you /bet someone"),
        COIN_PAID(Group.VERDICT, "coinpaid", "Gift coins + shine", 0xFFFFD24A, "the coins on that gold takeover"),

        // auction clock
        CLOCK_OK(Group.AUCTION, "clock", "Clock · lots of time", 0xFF6BD98A, "the auction clock, early on"),
        CLOCK_WARN(Group.AUCTION, "clocklow", "Clock · running low", 0xFFE8B44A, "the clock under 12s"),
        CLOCK_END(Group.AUCTION, "clockend", "Clock · last seconds", 0xFFE86A5A, "the clock under 5s + GOING…"),

        // auction feed
        BID(Group.AUCTION, "bid", "Bids", 0xFFAAB0BC, "bids in the RECENT list"),
        OUTBID(Group.AUCTION, "outbid", "Outbid", 0xFF6A7078, "bids that got beaten"),
        TIP(Group.AUCTION, "tip", "Tips", 0xFFE879C6, "tips during an auction"),
        LATE(Group.AUCTION, "late", "Late, refunded", 0xFF5AC8E0, "late bids sent back"),
        WON_BY(Group.AUCTION, "wonby", "Winner", 0xFFFFD24A, "WON BY after an auction"),

        // hotbar
        N_TEXT(Group.NOTICE, "ntext", "Words", 0xFFAAB0BC, "the plain words in the hotbar line"),
        N_VALUE(Group.NOTICE, "nvalue", "Amounts", 0xFFFFFFFF, "money in the hotbar line"),
        N_SEP(Group.NOTICE, "nsep", "Dots", 0xFF55555F, "the · between parts"),
        N_BET(Group.NOTICE, "nbet", "+ BET", 0xFFFFE066, "a bet coming in"),
        N_SPLIT(Group.NOTICE, "nsplit", "⇢ SPLIT", 0xFFFFE066, "a bet paid in chunks"),
        N_WIN(Group.NOTICE, "nwin", "✓ WIN", 0xFF55FF55, "you pressed win"),
        N_PAID(Group.NOTICE, "npaid", "✓ PAID", 0xFF55FF55, "the payout went through"),
        N_LOSE(Group.NOTICE, "nlose", "✗ LOSE", 0xFFFF5555, "you pressed lose"),
        N_REFUND(Group.NOTICE, "nrefund", "⟲ REFUNDED", 0xFF5AC8E0, "a refund went through"),
        N_DOUBLE_REF(Group.NOTICE, "ndoublerefund", "⟲ DOUBLE (refunded)", 0xFFE8B44A, "a double, sent back"),
        N_DOUBLE_KEPT(Group.NOTICE, "ndoublekept", "DOUBLE (kept)", 0xFFFF8A3D, "a double, kept"),
        N_DONATION(Group.NOTICE, "ndonation", "♥ DONATION / TIP", 0xFFFF55FF, "a donation came in"),
        N_TRIBUTE(Group.NOTICE, "ntribute", "GIFTED", 0xFFFFD24A, "you /bet someone"),
        N_AUCTION(Group.NOTICE, "nauction", "Auction start / win", 0xFFFFD24A, "an auction starts or ends"),
        N_BID(Group.NOTICE, "nbid", "▲ BID", 0xFF55FF55, "a new top bid"),
        N_LATE(Group.NOTICE, "nlate", "LATE (kept)", 0xFFE8B44A, "a late bid you kept"),
        N_MULT(Group.NOTICE, "nmult", "Multiplier", 0xFFFFB84A, "the 2× in win lines");

        /**
         * The enum's ordinal indexes SHOWN_C, so adding or reordering constants only resets the
         * eased view for that run.
         */
        public final Group group;
        /** Stable storage key — changing it orphans people's saved colours. */
        public final String key;
        public final String label;
        public final String desc;
        public final int def;

        C(Group g, String k, String l, int d, String desc) {
            group = g;
            key = k;
            label = l;
            def = d;
            this.desc = desc;
        }
    }

    /**
     * Everything with a size. Sizes listing card parts are owned by those
     * parts and are set there instead.
     */
    public enum S {
        /**
         * Every size here with listed parts counts as owned, so pct() reports its default and
         * setPct() ignores it.
         */
        TITLE("title", "Casino name", 100, "title"),
        KICKER("kicker", "Mode line", 100, "session"),
        TERMS("terms", "Min / max / payout", 100, "terms"),
        MENU("menu", "Game menu + rules", 100, "games", "nodouble", "donrule"),
        SECTION("section", "Section labels", 100, "labels"),
        NAME("name", "NOW UP name + amount", 150),
        BADGE("badge", "NOW UP game badge", 100),
        PAYS("pays", "PAYS / verdict line", 100),
        LINEUP("lineup", "NEXT UP rows", 100, "lineup", "feed"),
        NOTE("note", "Notes", 100, "waiting"),
        CLOCK("clock", "Auction clock", 230),
        COIN("coin", "Gift animation", 100),
        MULTI("multibet", "Multi-bet count (×5)", 100),
        PROFIT("profit", "Profit", 100, "profit", "payouts");

        public final String key;
        public final String label;
        public final int def;
        /** The card parts that own this size, if any. */
        public final String[] parts;

        /**
         * With no parts the array is empty, not null, so owned() can always read its length.
         */
        S(String k, String l, int d, String... parts) {
            key = k;
            label = l;
            def = d;
            this.parts = parts;
        }

        /** A part owns this size now: the card has one knob for it and it isn't ours to show. */
        public boolean owned() { return parts.length > 0; }
    }

    // ---------------------------------------------------------------
    // Loading — parse the config strings once, write them back on change.
    // ---------------------------------------------------------------

    private static String loadedC = null;
    private static String loadedS = null;
    private static String loadedG = null;
    private static final Map<String, Integer> COLORS = new LinkedHashMap<>();
    private static final Map<String, Integer> SIZES = new LinkedHashMap<>();
    private static final Map<String, Integer> GAMES = new LinkedHashMap<>();

    private static Config cfg() { return EC3Client.CONFIG; }

    /**
     * Reparses a list only when its config string changed, so the many lookups per frame cost a
     * string compare each. The maps are rebuilt whole, so hand-deleted keys vanish too.
     */
    private static void sync() {
        Config c = cfg();
        if (c == null) return;
        if (!c.betThemeColors.equals(loadedC)) {
            parse(c.betThemeColors, COLORS, true);
            loadedC = c.betThemeColors;
        }
        // Game colours are parsed before sizes: migrateOwned may store(), which writes GAMES back.
        if (!c.betGameColors.equals(loadedG)) {
            parse(c.betGameColors, GAMES, true);
            loadedG = c.betGameColors;
        }
        if (!c.betThemeSizes.equals(loadedS)) {
            parse(c.betThemeSizes, SIZES, false);
            loadedS = c.betThemeSizes;
            // Runs after loadedS is set because migrateOwned may call store(), which rewrites
            // loadedS to match the trimmed map.
            migrateOwned(c);
        }
    }

    /**
     * A size a part owns moves to that part: the part's own size is scaled by
     * the stored percentage, and the theme stops carrying the key.
     */
    private static void migrateOwned(Config c) {
        // Runs on every sizes reparse. Once store() writes the trimmed list back, owned keys are
        // gone and this does nothing.
        boolean moved = false;
        Set<String> done = new HashSet<>();
        // Carry the menu's old size over to BADGE once, while BADGE itself is unset.
        Integer menu = SIZES.get(S.MENU.key);
        // The menu value is copied only when BADGE has no entry and the value differs from BADGE's
        // default, so an explicit BADGE is never overwritten.
        if (menu != null && !SIZES.containsKey(S.BADGE.key) && menu != S.BADGE.def)
            SIZES.put(S.BADGE.key, menu);
        for (S s : S.values()) {
            // Removing the key while reading it means each stored percentage is applied to its
            // parts at most once.
            Integer v = s.owned() ? SIZES.remove(s.key) : null;
            if (v == null) continue;
            moved = true;
            for (String part : s.parts) {
                // A part listed under two sizes is scaled only by the first, so it is not
                // compounded.
                if (!done.add(part)) continue;
                // Rescales relative to the size's default. With TITLE stored at 150 (default 100),
                // a title part at 80 becomes round(80 * 150 / 100) = 120.
                c.setBetPartSize(part, Math.round(c.betPartSize(part) * v / (float) s.def));
            }
        }
        if (moved) store();
    }

    /**
     * Later duplicates of a key overwrite earlier ones. Keys are lowercased to match the enum
     * keys.
     */
    private static void parse(String s, Map<String, Integer> into, boolean hex) {
        into.clear();
        for (String part : s.split(",")) {
            // lastIndexOf keeps the text after the final '=' as the value. An entry with no '=' or
            // an empty key is skipped.
            int eq = part.lastIndexOf('=');
            if (eq <= 0) continue;
            try {
                String v = part.substring(eq + 1).trim();
                // Hex goes through Long because AARRGGBB with alpha 0x80 or more overflows
                // Integer.parseInt. The cast keeps the bit pattern, so "EB000000" becomes a
                // negative int.
                into.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        hex ? (int) Long.parseLong(v, 16) : Integer.parseInt(v));
            } catch (Exception ignored) {
                // a hand-edit gone wrong is not worth crashing over — skip it
            }
        }
    }

    /**
     * Keeps map order. Commas and equals signs are stripped from keys so the result parses back
     * into the same entries.
     */
    private static String join(Map<String, Integer> m, boolean hex) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey().replace(",", "").replace("=", "")).append('=')
                    .append(hex ? String.format("%08X", e.getValue()) : String.valueOf(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Sets the loaded strings to what it writes, so the next sync() sees no change and keeps the
     * maps as they are.
     */
    private static void store() {
        Config c = cfg();
        if (c == null) return;
        c.betThemeColors = loadedC = join(COLORS, true);
        c.betThemeSizes = loadedS = join(SIZES, false);
        c.betGameColors = loadedG = join(GAMES, true);
        c.save();
    }

    // ---------------------------------------------------------------
    // Lookup — rendering asks what colour the user chose.
    // ---------------------------------------------------------------

    /** The colour a surface is drawn in: eased toward its target, pulsing while edited. */
    public static int get(C c) {
        // Eases toward the saved target rather than the live value, so an edit fades in instead of
        // jumping.
        int v = ease(SHOWN_C, c.ordinal(), target(c));
        if (inPreview && c == highlight) v = pulse(v);
        return v;
    }

    /** The saved value, ignoring the editor pulse — for readouts and ghosts. */
    public static int target(C c) {
        sync();
        Integer v = COLORS.get(c.key);
        return v == null ? c.def : v;
    }

    // ---------------------------------------------------------------
    // The eased view: colours and sizes move toward their targets
    // instead of cutting.
    // ---------------------------------------------------------------

    private static final float[][] SHOWN_C = new float[C.values().length][];
    private static final float[][] SHOWN_S = new float[S.values().length][];

    /**
     * Seconds for sizes to cover about 63% of the gap. Colours use 0.09 s in ease().
     */
    private static final float SIZE_TAU = 0.07f;

    private static int ease(float[][] all, int i, int argb) {
        float[] v;
        // The first sighting starts at the target, so nothing fades in from black.
        if (all[i] == null) all[i] = v = fresh(argb);
        else v = all[i];
        return ease(v, argb);
    }

    private static float[] fresh(int argb) {
        float[] v = new float[]{argb >>> 24, argb >> 16 & 255, argb >> 8 & 255, argb & 255, 0, 0};
        stamp(v, 4, System.nanoTime());
        return v;
    }

    private static final long T0 = System.nanoTime();

    /** Puts a nanoTime into v[i] (whole seconds since T0) and v[i + 1] (the nanoseconds left over). */
    private static void stamp(float[] v, int i, long now) {
        long d = now - T0;
        v[i] = d / 1_000_000_000L;
        v[i + 1] = d % 1_000_000_000L;
    }

    /** Reads back a nanoTime written by stamp(). */
    private static long stamped(float[] v, int i) {
        return T0 + (long) v[i] * 1_000_000_000L + (long) v[i + 1];
    }

    private static int ease(float[] v, int argb) {
        long now = System.nanoTime();
        float dt = (now - stamped(v, 4)) / 1e9f;
        stamp(v, 4, now);
        // A gap over half a second, or a clock going backwards, snaps straight to the target.
        // Otherwise k = 1 - e^(-dt/0.09), so a 16 ms frame moves about 16% of the way.
        float k = dt > 0.5f || dt < 0 ? 1f : 1f - (float) Math.exp(-dt / 0.09f);
        float[] t = {argb >>> 24, argb >> 16 & 255, argb >> 8 & 255, argb & 255};
        int out = 0;
        for (int j = 0; j < 4; j++) {
            v[j] += (t[j] - v[j]) * k;
            // Snapping within 0.6 of the target stops the approach from stalling just short of it,
            // and rounding then lands exactly.
            if (Math.abs(t[j] - v[j]) < 0.6f) v[j] = t[j];
            out = out << 8 | Math.max(0, Math.min(255, Math.round(v[j])));
        }
        return out;
    }

    /** A game's colour eased toward {@code argb}, pulsing while that game is edited. */
    public static int easeGame(String name, int argb) {
        // ConcurrentHashMap takes no null keys, so a null name shares the "" slot.
        String k = name == null ? "" : name.toLowerCase(Locale.ROOT);
        float[] v = SHOWN_G.get(k);
        int out;
        if (v == null) {
            SHOWN_G.put(k, fresh(argb));
            out = argb;
        } else out = ease(v, argb);
        String hg = highlightGame;
        return inPreview && hg != null && hg.equalsIgnoreCase(k) ? pulse(out) : out;
    }

    private static final Map<String, float[]> SHOWN_G = new ConcurrentHashMap<>();

    /** The colour the editor is showing you, or null. */
    public static volatile C highlight = null;
    /** The game line the editor is colouring, or null. */
    public static volatile String highlightGame = null;
    public static volatile boolean inPreview = false;

    /** A gentle pulse on the colour being edited. */
    private static int pulse(int c) {
        // p swings between 0 and 1 with a period of about 0.88 s (2π × 140 ms).
        float p = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 140.0));
        // At peak, alpha rises to at least 0x96, so a near-transparent colour still shows while
        // edited.
        int a = c >>> 24, na = Math.max(a, 0x96);
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        int to = ((r + g + b) / 3 > 140) ? 0x28 : 0xFF;   // dark colours lift toward white
        // Each channel moves at most 55% of the way toward its end value, so it stays within
        // 0–255.
        r += Math.round((to - r) * 0.55f * p);
        g += Math.round((to - g) * 0.55f * p);
        b += Math.round((to - b) * 0.55f * p);
        return (a + Math.round((na - a) * p)) << 24 | r << 16 | g << 8 | b;
    }

    public static boolean custom(C c) {
        sync();
        return COLORS.containsKey(c.key);
    }

    public static void set(C c, int argb) {
        sync();
        // Storing only what differs keeps the config short, and custom() then reports false for a
        // colour set back to its default.
        if (argb == c.def) COLORS.remove(c.key);   // back to default == not stored
        else COLORS.put(c.key, argb);
        store();
    }

    public static void reset(C c) {
        sync();
        COLORS.remove(c.key);
        store();
    }

    /** The saved colour as a §#RRGGBB text code; alpha is dropped. */
    public static String code(C c) { return "§#" + String.format("%06X", target(c) & 0xFFFFFF); }

    // ---------------------------------------------------------------
    // Sizes
    // ---------------------------------------------------------------

    /** Bounds for a stored size percentage. */
    private static final int SIZE_MIN = 50;
    /**
     * setPct clamps to this range. Values in the config itself are not clamped on load.
     */
    private static final int SIZE_MAX = 400;

    public static int pct(S s) {
        // A size owned by a card part is set there; here it reads as its default.
        if (s.owned()) return s.def;
        sync();
        Integer v = SIZES.get(s.key);
        return v == null ? s.def : v;
    }

    /** What a size is drawn at now, eased toward its saved percentage. */
    public static float scale(S s) {
        float target = pct(s) / 100f;
        float[] v = SHOWN_S[s.ordinal()];
        long now = System.nanoTime();
        if (v == null) {
            // The first call returns the target as is, with no grow-in.
            SHOWN_S[s.ordinal()] = v = new float[]{target, 0, 0};
            stamp(v, 1, now);
            return target;
        }
        float dt = (now - stamped(v, 1)) / 1e9f;
        stamp(v, 1, now);
        float k = dt > 0.5f || dt < 0 ? 1f : 1f - (float) Math.exp(-dt / SIZE_TAU);
        v[0] += (target - v[0]) * k;
        // Snapping within 0.002 of a factor settles the size exactly on its target.
        if (Math.abs(target - v[0]) < 0.002f) v[0] = target;
        return v[0];
    }

    public static void setPct(S s, int p) {
        if (s.owned()) return;
        sync();
        // For example, 500 becomes 400 and 10 becomes 50.
        p = Math.max(SIZE_MIN, Math.min(SIZE_MAX, p));
        if (p == s.def) SIZES.remove(s.key);
        else SIZES.put(s.key, p);
        store();
    }

    // ---------------------------------------------------------------
    // Per-game colours — OFF until someone touches one.
    // ---------------------------------------------------------------

    /** The game's own colour, or null when it has none. */
    public static Integer game(String name) {
        sync();
        return name == null ? null : GAMES.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * name must be non-null. Unlike set(), a game colour is stored whatever its value, so touching
     * a game always gives it an override.
     */
    public static void setGame(String name, int argb) {
        sync();
        GAMES.put(name.toLowerCase(Locale.ROOT), argb);
        store();
    }

    public static void resetGame(String name) {
        sync();
        GAMES.remove(name.toLowerCase(Locale.ROOT));
        store();
    }

    /** Clears every saved colour, size and game colour. */
    public static void resetAll() {
        COLORS.clear();
        SIZES.clear();
        GAMES.clear();
        store();
    }

    // ---------------------------------------------------------------
    // Commands — /bet color and /bet size.
    // ---------------------------------------------------------------

    public static C colorNamed(String k) {
        for (C c : C.values()) if (c.key.equalsIgnoreCase(k)) return c;
        return null;
    }

    public static S sizeNamed(String k) {
        for (S s : S.values()) if (s.key.equalsIgnoreCase(k)) return s;
        return null;
    }

    /** #RRGGBB or #AARRGGBB → ARGB, or null when it is neither. */
    public static Integer parseHex(String v) {
        if (v == null) return null;
        // Every '#' is removed, not just a leading one. Lengths other than 6 or 8 give null.
        v = v.strip().replace("#", "");
        try {
            // Six digits mean an opaque colour, so alpha is forced to FF.
            if (v.length() == 6) return 0xFF000000 | Integer.parseInt(v, 16);
            if (v.length() == 8) return (int) Long.parseLong(v, 16);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /**
     * Opaque colours print as six digits, and parseHex reads either form back to the same ARGB.
     */
    public static String hex(int argb) {
        return (argb >>> 24) == 0xFF
                ? String.format("#%06X", argb & 0xFFFFFF)
                : String.format("#%08X", argb);
    }

    /**
     * {@code /bet color <thing>}            → what it is today
     * {@code /bet color <thing> <#hex>|reset} → set it
     * {@code /bet color game <name> <#hex|reset>} → one game, alone
     * {@code /bet color} → the list of things
     */
    public static String colorCommand(String args) {
        // Splitting an empty string yields one empty token, not zero, hence the isEmpty check
        // below.
        String[] t = (args == null ? "" : args.strip()).split("\\s+");
        if (t.length == 0 || t[0].isEmpty()) {
            StringBuilder sb = new StringBuilder("§6Colours §8· §f/bet color <thing> <#hex|reset> §8· §7or the Look page in /bet §8· §7things:");
            for (C c : C.values()) sb.append(" §f").append(c.key);
            return sb.toString();
        }
        if (t[0].equalsIgnoreCase("game")) {
            if (t.length < 3) return "§c/bet color game <name> <#hex|reset>";
            // Everything between "game" and the last token is the name, so game names may contain
            // spaces. The last token is the colour or "reset".
            String name = String.join(" ", Arrays.copyOfRange(t, 1, t.length - 1));
            if (Betting.gameNamed(name) == null) return "§cNo game called §f" + name;
            if (t[t.length - 1].equalsIgnoreCase("reset")) {
                resetGame(name);
                return "§6" + name + " §8· §7colour reset";
            }
            Integer v = parseHex(t[t.length - 1]);
            if (v == null) return "§cThat isn't a colour §8· §7try §f#FF8800";
            // The key is the name as typed, lowercased, not a canonical form from gameNamed.
            setGame(name, v);
            return "§6" + name + " §8· §f" + hex(v);
        }
        if (t[0].equalsIgnoreCase("resetall")) {
            resetAll();
            return "§6Every colour and size is back to default";
        }
        C c = colorNamed(t[0]);
        if (c == null) return "§cNo colour called §f" + t[0] + " §8· §f/bet color §7lists them";
        if (t.length < 2) return "§6" + c.label + " §8· §f" + hex(target(c));
        if (t[1].equalsIgnoreCase("reset")) {
            reset(c);
            return "§6" + c.label + " §8· §7back to default";
        }
        Integer v = parseHex(t[1]);
        if (v == null) return "§cThat isn't a colour §8· §7try §f#FF8800";
        set(c, v);
        return "§6" + c.label + " §8· §f" + hex(v);
    }

    /**
     * {@code /bet size <thing>}          → what it is today
     * {@code /bet size <thing> <%>|reset} → set it, 50–400
     * {@code /bet size} → the list of things
     */
    public static String sizeCommand(String args) {
        String[] t = (args == null ? "" : args.strip()).split("\\s+");
        if (t.length == 0 || t[0].isEmpty()) {
            StringBuilder sb = new StringBuilder("§6Sizes §8· §f/bet size <thing> <percent|reset> §8· §7things:");
            for (S s : S.values()) {
                if (s.owned()) continue;
                sb.append(" §f").append(s.key);
            }
            return sb.append(" §8· §7card parts: §f/bet modules <part> size N §8· §7whole card: §f/bet move §8· §7hotbar line: §f/bet notices size").toString();
        }
        S s = sizeNamed(t[0]);
        if (s == null) return "§cNo size called §f" + t[0] + " §8· §f/bet size §7lists them";
        // An owned size is never changed here. The reply points to the first part that owns it.
        if (s.owned()) return "§6" + s.label + " §8· §7set on its card part now: §f/bet modules " + s.parts[0] + " size N";
        if (t.length < 2) return "§6" + s.label + " §8· §f" + pct(s) + "%";
        if (t[1].equalsIgnoreCase("reset")) {
            setPct(s, s.def);
            return "§6" + s.label + " §8· §7back to " + s.def + "%";
        }
        try {
            // A trailing % is accepted, so "150%" and "150" mean the same.
            setPct(s, Integer.parseInt(t[1].replace("%", "")));
        } catch (NumberFormatException e) {
            return "§c/bet size " + s.key + " <percent>";
        }
        // Reads the value back so the reply shows it after clamping.
        return "§6" + s.label + " §8· §f" + pct(s) + "%";
    }
}
