package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fc.ec3.Config;
import net.fc.ec3.License;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.ui.GamblingScreen;
import net.fc.ec3.ui.OverlayMoveScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Movable stream overlays: top wins, given away, balance, and the scoreboard's position. */
public final class StreamOverlays implements HudElement {
    public static StreamOverlays INSTANCE;

    public enum Id {
        TOP,
        GIVEN,
        BAL,
        BOARD
    }

    public static final int[] PALETTE = {-11702, -18358, -9709174, -10496828, -10827552, -8734465, -3557121, -1541690,
            -1545638, -1};

    public static final class W {
        public final Id id;
        public boolean on = false;
        public Config.Anchor anchor;
        public int x;
        public int y;
        /** Size as a percentage, 50..300. */
        public int scale = 100;
        /** True once the widget has been moved, so its default spot no longer applies. */
        public boolean placed = false;

        public boolean shadow = true;
        /** Bold per part as a bitmask, in {@link #boldParts} order. */
        public int bold;

        /**
         * part is a bit (1, 2, 4, ...), not an index.
         */
        public boolean bold(int part) {
            return (bold & part) != 0;
        }

        int boldDefault() {
            // In boldParts order: TOP bolds title, amounts and title2; BAL bolds name, balance and
            // dollar; GIVEN bolds both numbers.
            return id == Id.TOP ? 0b11001 : id == Id.BAL ? 0b111 : 0b1010;
        }

        public int font = 2;

        /**
         * -1 means auto, drawn as 1 pixel of letter spacing; otherwise 0..6.
         */
        public int track = -1;
        public int gap = 3;
        public int tgap, sgap, cgap = 5, head = 10;
        /** Row text size 50..300%. Grows around the row's centreline. */
        public int rowScale = 100;
        /** Animated display values of the layout constants, eased toward their targets. */
        final float[] av = new float[10];

        /**
         * False until the first frame copies the stored values, so nothing eases in from zero on
         * first show.
         */
        boolean avSet;
        long avAt;

        /** Text alignment: 0 left, 1 centred, 2 right. */
        public int align = 0;

        /** Number size as a percentage, 100..400. */
        public int numScale = 200;

        /** Overlay opacity as a percentage, 10..100. */
        public int opacity = 100;

        /** Header text size as a percentage, 50..300, applied to the banner and label lines. */
        public int titleScale = 100;

        /** Colour of the empty-board line. */
        public int c6 = 0xB0FFFFFF;

        /**
         * Bit 0 shows the coin on the totals line, bit 1 the dot on the session line.
         */
        public int icons = 0b11;
        public String title = "TOP WINS THIS STREAM";
        public String title2 = "TOP WINS ALL TIME";

        /** Which tables TOP shows, as a bitmask: bit0 all time, bit1 this stream. */
        public int scope = 0b10;

        public int rows = 3;
        public boolean heads = true;
        public boolean biggest = false;
        public String label1 = "TOTAL GIVEN AWAY";
        public String label2 = "GIVEN AWAY THIS STREAM";

        /** Which GIVEN lines show, as a bitmask: bit0 totals, bit1 session. */
        public int lines = 3;

        public int c1, c2, c3, c4, c5 = 0xFFE8413A;
        public boolean showName = true, dollar = true, full = false;

        /** Balance shape:
         *  0 stacked  - name over number
         *  1 inline   - name, head, number and change in a single row */
        public int layout = 0;

        /** Show a gain/loss figure when the balance changes. */
        public boolean pop = false;

        public boolean flash = false;
        public int popStyle = 0;

        /** Where the gain/loss figure sits:
         *  0 in place of the name, 1 left of the number, 2 right of the number,
         *  3 above, 4 below, 5 next to the number on the side its alignment gives. */
        public int chgPos = 5;

        /** How long a gain/loss figure holds at full, then fades, in ms. */
        public int chgMs = 2600;

        /** Head side: false (default) sits left of name + number, true sits to the right. */
        public boolean headRight = false;

        /** Head's alignment across the group's height: 0 middle, 1 top, 2 bottom. */
        public int headV = 0;

        /** Gap, in pixels, between "$" and the number, so it can breathe. */
        public int dolGap = 1;

        /** Gain/loss size vs the numbers, as a percentage. */
        public int chgScale = 50;

        /** Gap, in pixels, between the number and the gain/loss figure. */
        public int chgGap = 4;

        /** Custom name. Blank shows the IGN. */
        public String nameText = "";

        /** Balance readout: how long the shown number rolls to a new total, ms. 0 = snap. */
        public int roll = 450;

        /** Balance readout: seconds between server balance checks. */
        public int poll = 120;

        /** Server chat replies are hidden from chat while this is on. */
        public boolean hideReplies = true;

        /** Hide the vanilla sidebar scoreboard while this is on. */
        public boolean hideBoard = false;

        /** The widget's last drawn footprint in GUI pixels, for hit-testing. */
        public int bx, by, bw, bh;

        /**
         * Each widget gets its own corner and colours. Only BOARD starts on.
         */
        W(Id id) {
            this.id = id;
            bold = boldDefault();
            if (id == Id.TOP) {
                anchor = Config.Anchor.TOP_RIGHT;
                x = 10;
                y = 70;
                c1 = 0xFFFFD24A;
                c2 = 0xFF6BD98A;
                c3 = 0xFFFFB84A;
                c4 = 0xFFFFFFFF;
            } else if (id == Id.BAL) {
                anchor = Config.Anchor.TOP_LEFT;
                x = 10;
                y = 10;
                c1 = 0xFFFFFFFF;
                c2 = 0xFFFFD24A;
                c3 = 0xFF6BD98A;
                c4 = 0xFFE86A5A;
                c5 = 0xFF6BD98A;
                head = 16;
                numScale = 175;
                cgap = 5;
            } else if (id == Id.BOARD) {
                on = true;
                anchor = Config.Anchor.TOP_RIGHT;
                x = 1;
                y = 10;
            } else {
                anchor = Config.Anchor.BOTTOM_RIGHT;
                x = 10;
                y = 40;
                c1 = 0xFFC9B8FF;
                c2 = 0xFFFFD24A;
                c3 = 0xFF6BD98A;
                c4 = 0xFFFFD24A;
            }
            gapDefaults();
        }

        /** The gaps default to being tied to the main line gap; explicit saved values override this. */
        void gapDefaults() {
            // Example with gap 3: TOP gives tgap 6 and sgap 14; the others give tgap 2 and sgap
            // 10.
            tgap = id == Id.TOP ? gap + 3 : Math.max(1, gap / 2 + 1);
            sgap = id == Id.TOP ? gap * 2 + 8 : gap * 2 + 4;
        }

        /** Scale factor, from a 50..300 percent. */
        public float sc() {
            return Math.max(50, Math.min(300, scale)) / 100f;
        }

        String encode() {
            // Flat "key=value;" record. ';' and '=' are the separators, so every free-text value
            // goes through clean(). v=2 and bv=6 mark the format so decode skips its upgrade
            // steps.
            return "on=" + (on ? 1 : 0) + ";a=" + anchor.name() + ";x=" + x + ";y=" + y + ";s=" + scale + ";v=2;sh="
                    + (shadow ? 1 : 0) + ";bm=" + bold + ";tr=" + track + ";gp=" + gap + ";al=" + align + ";ns="
                    + numScale + ";ic=" + icons + ";t=" + clean(title) + ";r=" + rows + ";t2=" + clean(title2) + ";sc="
                    + scope + ";hd=" + (heads ? 1 : 0) + ";bg=" + (biggest ? 1 : 0) + ";l1=" + clean(label1) + ";l2="
                    + clean(label2) + ";ln=" + lines + ";c1=" + Integer.toHexString(c1) + ";c2="
                    + Integer.toHexString(c2) + ";c3=" + Integer.toHexString(c3) + ";c4=" + Integer.toHexString(c4)
                    + ";c5=" + Integer.toHexString(c5) + ";op=" + opacity + ";ls=" + titleScale + ";c6="
                    + Integer.toHexString(c6) + ";tg=" + tgap + ";sg=" + sgap + ";cg=" + cgap + ";hs=" + head + ";rs="
                    + rowScale + ";nm=" + (showName ? 1 : 0) + ";dl=" + (dollar ? 1 : 0) + ";fu=" + (full ? 1 : 0)
                    + ";ly=" + layout + ";pp=" + (pop ? 1 : 0) + ";fl=" + (flash ? 1 : 0) + ";ro=" + roll + ";po="
                    + poll + ";hr=" + (hideReplies ? 1 : 0) + ";hb=" + (hideBoard ? 1 : 0) + ";ps=" + popStyle + ";hsd="
                    + (headRight ? 1 : 0) + ";hv=" + headV + ";dg=" + dolGap + ";cs=" + chgScale + ";cgp=" + chgGap
                    + ";nt=" + clean(nameText) + ";cps=" + chgPos + ";cms=" + chgMs + ";pl=" + (placed ? 1 : 0)
                    + ";bv=6";
        }

        void decode(String s) {
            if (s == null || s.isBlank()) return;
            // In v=2 saves without a bold mask, "bd=0" meant bold off.
            boolean v2 = s.contains(";v=2;");
            // Older saves stored "bd=0/1" where 1 meant bold, unless a bm mask is present.
            boolean oldOff = false;
            boolean hasMask = false;
            boolean hasTg = false, hasSg = false;
            int balV = 1; // saves without a bv key count as version 1
            for (String kv : s.split(";")) {
                int e = kv.indexOf('=');
                // Skips pieces with no '=' or with an empty key.
                if (e <= 0) continue;
                String k = kv.substring(0, e), v = kv.substring(e + 1);
                // A value that fails to parse or names an unknown anchor is skipped, so that field
                // keeps whatever it held before. Unknown keys fall through the switch and change
                // nothing.
                try {
                    switch (k) {
                        case "on" -> on = v.equals("1");
                        case "a" -> anchor = Config.Anchor.valueOf(v);
                        case "x" -> x = Integer.parseInt(v);
                        case "y" -> y = Integer.parseInt(v);
                        case "s" -> scale = Math.max(50, Math.min(300, Integer.parseInt(v)));
                        case "mf" -> {
                            // Legacy font toggle.
                            if (v.equals("1")) font = 1;
                        }
                        case "fo" -> font = Math.max(0, Math.min(2, Integer.parseInt(v)));
                        case "tr" -> track = Math.max(-1, Math.min(6, Integer.parseInt(v)));
                        case "gp" -> gap = Math.max(0, Math.min(24, Integer.parseInt(v)));
                        case "al" -> align = Math.max(0, Math.min(2, Integer.parseInt(v)));
                        case "ns" -> numScale = Math.max(100, Math.min(400, Integer.parseInt(v)));
                        case "ic" -> icons = Math.max(0, Math.min(3, Integer.parseInt(v)));
                        case "bd" -> oldOff = v.equals("0");
                        case "bm" -> {
                            bold = Integer.parseInt(v) & 0b11111; // at most five parts
                            hasMask = true;
                        }
                        case "sh" -> shadow = v.equals("1");
                        case "t" -> title = v;
                        case "t2" -> title2 = v;
                        case "sc" -> scope = Math.max(1, Math.min(3, Integer.parseInt(v)));
                        case "r" -> rows = Math.max(1, Math.min(10, Integer.parseInt(v)));
                        case "hd" -> heads = v.equals("1");
                        case "bg" -> biggest = v.equals("1");
                        case "l1" -> label1 = v;
                        case "l2" -> label2 = v;
                        case "ln" -> lines = Math.max(1, Math.min(3, Integer.parseInt(v)));
                        // Parsed as a long because encode writes the unsigned hex of the int:
                        // "ffe8413a" is above Integer.MAX_VALUE. The cast then restores the
                        // negative int.
                        case "c1" -> c1 = (int) Long.parseLong(v, 16);
                        case "c2" -> c2 = (int) Long.parseLong(v, 16);
                        case "c3" -> c3 = (int) Long.parseLong(v, 16);
                        case "c4" -> c4 = (int) Long.parseLong(v, 16);
                        case "c5" -> c5 = (int) Long.parseLong(v, 16);
                        case "c6" -> c6 = (int) Long.parseLong(v, 16);
                        case "op" -> opacity = Math.max(10, Math.min(100, Integer.parseInt(v)));
                        case "ls" -> titleScale = Math.max(50, Math.min(300, Integer.parseInt(v)));
                        case "tg" -> {
                            tgap = Math.max(0, Math.min(40, Integer.parseInt(v)));
                            hasTg = true;
                        }
                        case "sg" -> {
                            sgap = Math.max(0, Math.min(60, Integer.parseInt(v)));
                            hasSg = true;
                        }
                        case "cg" -> cgap = Math.max(0, Math.min(20, Integer.parseInt(v)));
                        case "hs" -> head = Math.max(6, Math.min(32, Integer.parseInt(v)));
                        case "rs" -> rowScale = Math.max(50, Math.min(300, Integer.parseInt(v)));
                        case "nm" -> showName = v.equals("1");
                        case "dl" -> dollar = v.equals("1");
                        case "fu" -> full = v.equals("1");
                        case "ly" -> layout = Math.max(0, Math.min(1, Integer.parseInt(v)));
                        case "pp" -> pop = v.equals("1");
                        case "fl" -> flash = v.equals("1");
                        case "ro" -> roll = Math.max(0, Math.min(3000, Integer.parseInt(v)));
                        case "po" -> poll = Math.max(5, Math.min(600, Integer.parseInt(v)));
                        case "hr" -> hideReplies = v.equals("1");
                        case "hb" -> hideBoard = v.equals("1");
                        case "hsd" -> headRight = v.equals("1");
                        case "hv" -> headV = Math.max(0, Math.min(2, Integer.parseInt(v)));
                        case "dg" -> dolGap = Math.max(0, Math.min(20, Integer.parseInt(v)));
                        case "cs" -> chgScale = Math.max(20, Math.min(150, Integer.parseInt(v)));
                        case "cgp" -> chgGap = Math.max(0, Math.min(40, Integer.parseInt(v)));
                        case "nt" -> nameText = v;
                        case "ps" -> popStyle = Math.max(0, Math.min(2, Integer.parseInt(v)));
                        case "cps" -> chgPos = Math.max(0, Math.min(5, Integer.parseInt(v)));
                        case "cms" -> chgMs = Math.max(800, Math.min(10000, Integer.parseInt(v)));
                        case "pl" -> placed = v.equals("1");
                        case "bv" -> balV = Integer.parseInt(v);
                    }
                } catch (Exception ignored) {
                }
            }
            // With no bm mask in the save, a v=2 save that has "bd=0" keeps every part plain. Any
            // other save gets the per-widget default mask.
            if (!hasMask) bold = v2 && oldOff ? 0 : boldDefault();
            // The gap defaults follow the stored line gap; explicit values win.
            int tg = tgap, sg = sgap;
            // gapDefaults must run after the loop so the tied gaps follow the gap just read; only
            // tg/sg values actually present in the save are put back on top. Example: TOP with
            // gp=4 and no tg gives tgap 7 and sgap 16.
            gapDefaults();
            if (hasTg) tgap = tg;
            if (hasSg) sgap = sg;
            // Overrides any value set by "fo" or "mf" above.
            font = 2; // only one face is used
            // Older balance saves predate these defaults, so step them forward once.
            if (id == Id.BAL && balV < 2) {
                // Runs for saves with no bv key or bv=1. A bv=6 save (what encode writes) skips
                // every balance step below.
                flash = false; // v2 defaults
                roll = 450;
            }
            if (id == Id.BAL && balV < 3) pop = false; // v3 default
            // Only an old poll of exactly 30 moves to 120; any other stored poll is kept.
            if (id == Id.BAL && balV < 5 && poll == 30) poll = 120; // v5 default
            if (id == Id.BAL && balV < 6) {
                // v6: the old name slot moves next to the number.
                if (chgPos == 0) chgPos = 5;
                // The chgPos step runs before the v4 step below. Both steps act only on BAL.
                popStyle = 0;
            }
            // v4 split out the dollar and change bold bits and took the head side from right alignment.
            if (id == Id.BAL && balV < 4 && hasMask) {
                // Before v4 the balance bit also covered the dollar, so a set balance bit turns on
                // the dollar bit too. The change figure's bit is turned on, and right alignment
                // becomes a head on the right.
                if ((bold & 0b010) != 0) bold |= 0b100;
                bold |= 0b1000;
                headRight = align == 2;
            }
        }

        private static String clean(String s) {
            // Replaces the separators with spaces so a title cannot split or forge a key. Null is
            // stored as "".
            return s == null ? "" : s.replace(";", " ").replace("=", " ");
        }
    }

    public final W top, given, bal, board;
    private final Config config;
    private String loadedTop, loadedGiven, loadedBal, loadedBoard;
    /** Saves from before the board widget have no board entry; mirror the old
     *  hideBoard setting into its visibility once, then let the board own it. */
    private boolean boardMigrated;

    public StreamOverlays(Config config) {
        top = new W(Id.TOP);
        given = new W(Id.GIVEN);
        bal = new W(Id.BAL);
        board = new W(Id.BOARD);
        this.config = config;
        INSTANCE = this;
        // Every supplier that reads config-backed state calls sync() first, so BalanceFeed sees
        // edits made straight to Config. INSTANCE always points at the last StreamOverlays built.
        BalanceFeed.wanted = () -> {
            sync();
            return bal.on && live();
        };
        BalanceFeed.pollSeconds = () -> bal.poll;
        BalanceFeed.hideReplies = () -> bal.hideReplies;
        BalanceFeed.hideBoard = () -> {
            sync();
            // Only while the betting overlays are live, so the vanilla sidebar
            // is not hidden when betting is off.
            return bal.hideBoard && live();
        };
    }

    /** Everything a part of the GUI needs: the feature on, not hidden here, licensed. */
    private boolean live() {
        return config != null
                && config.bettingEnabled
                && !RemoteBet.hideHere(RemoteBet.Part.OVERLAYS)
                && License.isUnlocked();
    }

    public void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("entityculling3", "stream_overlays"), this);
        BalanceFeed.register(); // server-truth balance
        CommandPacer.register();
    }

    public W get(Id id) {
        sync();
        return id == Id.TOP ? top : id == Id.BAL ? bal : id == Id.BOARD ? board : given;
    }

    private void sync() {
        if (config == null) return;
        // Decodes only when the config string differs from the last one seen. decode writes over
        // the current fields, so keys missing from the string keep their current values rather
        // than defaults.
        if (!Objects.equals(loadedTop, config.betOverlayTop)) {
            top.decode(config.betOverlayTop);
            loadedTop = config.betOverlayTop;
        }
        if (!Objects.equals(loadedGiven, config.betOverlayGiven)) {
            given.decode(config.betOverlayGiven);
            loadedGiven = config.betOverlayGiven;
        }
        if (!Objects.equals(loadedBal, config.betOverlayBal)) {
            bal.decode(config.betOverlayBal);
            loadedBal = config.betOverlayBal;
        }
        // Read before the board string is decoded. The one-time step below needs to know whether
        // the config had a board entry at all.
        boolean boardBlank = config.betOverlayBoard == null || config.betOverlayBoard.isBlank();
        if (!Objects.equals(loadedBoard, config.betOverlayBoard)) {
            board.decode(config.betOverlayBoard);
            loadedBoard = config.betOverlayBoard;
        }
        // Must run after bal is decoded, since it copies bal.hideBoard. After this, board.on is
        // only changed by decode, commands or the move screen.
        if (boardBlank && !boardMigrated) {
            board.on = !bal.hideBoard;
            boardMigrated = true;
        }
    }

    public void save() {
        // The loaded* copies are set to the written strings, so the next sync sees no change and
        // does not decode the same state again.
        config.betOverlayTop = loadedTop = top.encode();
        config.betOverlayGiven = loadedGiven = given.encode();
        config.betOverlayBal = loadedBal = bal.encode();
        config.betOverlayBoard = loadedBoard = board.encode();
        boardMigrated = true; // even a toggle counts as the player speaking
        config.save();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker dt) {
        // Drawing needs betting on, overlays not hidden here, a license, and a player in the
        // world.
        if (!live()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        // Skipped while the move screen is open.
        if (mc.gui != null && mc.gui.screen() instanceof OverlayMoveScreen) return;
        // Hidden while the gambling screen covers the view.
        if (GamblingScreen.covers() > 0.9f) return;
        sync();
        if (top.on) draw(g, mc, top, false);
        if (given.on) draw(g, mc, given, false);
        // Eases in on show; keeps drawing while fading out on hide.
        balShown = ease(balShown, bal.on ? 1f : 0f, 160f);
        // Keeps drawing after bal is switched off until the fade reaches about zero. draw()
        // multiplies the balance alpha by balShown.
        if (balShown > 0.01f) {
            draw(g, mc, bal, false);
        }
        // The board widget never draws here; see placeBoard().
    }

    /** Eased on/off for the balance overlay, 0..1. */
    private float balShown = 0f;

    private long balShownAt = 0;

    /**
     * Exponential ease toward {@code target}; {@code ms} roughly sets the travel
     * time. Called every frame.
     */
    private float ease(float v, float target, float ms) {
        long now = System.currentTimeMillis();
        float dt = balShownAt == 0 ? 0 : Math.min(200, now - balShownAt); // caps a long frame gap
        balShownAt = now;
        // With frames 16 ms apart and ms = 160: k = 1 - exp(-16 / 53.3) ≈ 0.26 of the remaining
        // distance per frame. The first call has dt = 0, so nothing moves.
        float k = 1f - (float) Math.exp(-dt / (ms / 3f));
        v += (target - v) * k;
        return Math.abs(target - v) < 0.005f ? target : v; // settle exactly once quiet
    }

    /** One ranked line of the top-wins board. */
    public record Winner(String user, long amount) {
    }

    /**
     * Top winners - biggest single win or winnings summed, descending.
     * The session/stream scope is chosen where the lines are built: both tables
     * can show together ({@link W#scope}), each with its own heading.
     */
    public static List<Winner> topWins(int limit, boolean biggest, boolean sessionOnly) {
        // Keyed by lower-cased name so case variants merge. The shown spelling is the first one
        // seen.
        Map<String, Long> byUser = new LinkedHashMap<>(); // user-key -> stat
        Map<String, String> display = new HashMap<>();
        int s = Betting.session();
        for (Betting.Entry e : Betting.all()) {
            if (sessionOnly && e.session != s) continue;
            if (e.status != Betting.Status.WIN) continue;
            // Item wins count the payout whole. Money wins net the fee, never below 0: payout
            // 1000, fee 50 gives 950.
            long won = e.item > 0 ? e.payout : Math.max(0, e.payout - e.fee);
            String k = e.user.toLowerCase(Locale.ROOT);
            display.putIfAbsent(k, e.user);
            byUser.merge(k, won, biggest ? Math::max : Long::sum);
        }
        List<Winner> out = new ArrayList<>();
        for (var en : byUser.entrySet()) out.add(new Winner(display.get(en.getKey()), en.getValue()));
        // List.sort is stable, so equal amounts keep first-seen order.
        out.sort((a, b) -> Long.compare(b.amount(), a.amount()));
        // Returns a view of the list when it is cut to limit.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /** Everything handed out - win payouts (less the fee) plus payout entries. */
    public static long givenAway(boolean sessionOnly) {
        long t = 0;
        int s = Betting.session();
        for (Betting.Entry e : Betting.all()) {
            if (sessionOnly && e.session != s) continue;
            // Both sums skip entries from other sessions when sessionOnly is set.
            if (e.status == Betting.Status.WIN)
                t += e.item > 0 ? e.payout : Math.max(0, e.payout - e.fee); // items carry their payout; money nets the fee
            else if (e.status == Betting.Status.PAYOUT) t += e.amount;
        }
        return t;
    }

    /** A rendered line: its un-scaled size, the gap after it, and how to draw it. */
    private record Line(int w, int h, float gapAfter, Drawer drawer) {
    }

    private interface Drawer {
        void at(int x, int y);
    }

    /**
     * Eases the widget's layout constants toward this frame's values before any
     * line measures, so every metric of one frame is one consistent state.
     */
    private void easeStart(W w) {
        long now = System.currentTimeMillis();
        // Order must match the A_* slot constants below. Opacity is clamped before easing so the
        // eased value stays in 10..100.
        float[] t = {
            w.scale,
            w.titleScale,
            w.numScale,
            w.rowScale,
            Math.max(10, Math.min(100, w.opacity)),
            w.gap,
            w.tgap,
            w.sgap,
            w.cgap,
            w.head
        };
        if (!w.avSet) { // first frame shows the stored size exactly
            System.arraycopy(t, 0, w.av, 0, t.length);
            w.avSet = true;
            w.avAt = now;
        }
        // Capped at 200 ms, so a stall or a long-hidden widget catches up in one eased step rather
        // than a jump.
        float dt = Math.min(200, now - w.avAt);
        w.avAt = now;
        // Time constant 60 ms. At 16 ms per frame, k ≈ 0.23 of the remaining distance per frame.
        float k = 1f - (float) Math.exp(-dt / 60f);
        for (int i = 0; i < t.length; i++) {
            float v = w.av[i] + (t[i] - w.av[i]) * k;
            w.av[i] = Math.abs(t[i] - v) < 0.02f ? t[i] : v;
        }
        // ev() reads this widget's values, so easeStart must run before any line of the widget is
        // measured.
        cur = w;
    }

    private W cur;
    private static final int A_SCALE = 0, A_TSCALE = 1, A_NSCALE = 2, A_RSCALE = 3, A_OPACITY = 4;
    private static final int A_GAP = 5, A_TGAP = 6, A_SGAP = 7, A_CGAP = 8, A_HEAD = 9;

    /** The eased value of one layout constant of the current widget. */
    private float ev(int slot) {
        // Only valid after easeStart() for the widget being drawn.
        return cur.av[slot];
    }

    /** @return the font the overlays draw with */
    public static Identifier fontFor(W w) {
        return NachoFont.available() ? NachoFont.ID : NachoFont.nacho();
    }

    /**
     * Draws one widget and stores its footprint on it for hit-testing. While
     * {@code editing}, empty widgets show sample data so they stay visible and movable.
     */
    public void draw(GuiGraphicsExtractor g, Minecraft mc, W w, boolean editing) {
        if (w.id == Id.BOARD) {
            // The board never draws itself - the vanilla sidebar does. Only its
            // footprint is kept, for hit-testing.
            var p = placeBoard(g.guiWidth(), g.guiHeight());
            // When the vanilla sidebar has no objective or no visible scores, the footprint
            // collapses to zero size.
            if (p.present) {
                w.bx = p.bx;
                w.by = p.by;
                w.bw = p.bw;
                w.bh = p.bh;
            } else {
                w.bw = 0;
                w.bh = 0;
            }
            return;
        }
        // Every text routine underneath reads this.
        Theme.activeFont = fontFor(w);
        easeStart(w); // ease the size/gap knobs toward this frame's values first
        curAlpha = ev(A_OPACITY) / 100f; // 10%..100%, the whole widget fades together
        curTrack = w.track >= 0 ? w.track : 1;
        Font font = mc.font;
        // The eased scale is clamped again because a stored scale could lie outside 50..300 before
        // decode.
        float sc = Math.max(50, Math.min(300, ev(A_SCALE))) / 100f;
        // The balance panel fades in/out on show/hide.
        if (w.id == Id.BAL && !editing) curAlpha *= balShown;

        List<Line> lines = w.id == Id.TOP
                ? topLines(g, font, w, editing)
                : w.id == Id.BAL ? balLines(g, mc, font, w, editing) : givenLines(g, font, w);
        // cw is the widest line. ch adds every line's height plus the gap after each line except
        // the last.
        int cw = 0;
        float ch = 0;
        for (int i = 0; i < lines.size(); i++) {
            cw = Math.max(cw, lines.get(i).w());
            ch += lines.get(i).h() + (i < lines.size() - 1 ? lines.get(i).gapAfter() : 0);
        }
        int sw = Math.round(cw * sc), sh = Math.round(ch * sc);

        int gw = g.guiWidth(), gh = g.guiHeight();
        boolean right = w.anchor == Config.Anchor.TOP_RIGHT || w.anchor == Config.Anchor.BOTTOM_RIGHT;
        boolean bottom = w.anchor == Config.Anchor.BOTTOM_LEFT || w.anchor == Config.Anchor.BOTTOM_RIGHT;
        // Right anchors count x from the right edge. Example: gw 480, x 10, scaled width 100 gives
        // left 370. Bottom anchors do the same with y.
        int left = right ? gw - w.x - sw : w.x;
        int topY = bottom ? gh - w.y - sh : w.y;
        w.bx = left;
        w.by = topY;
        w.bw = sw;
        w.bh = sh;

        g.pose().pushMatrix();
        g.pose().translate(left, topY);
        g.pose().scale(sc, sc);
        float y = 0;
        for (Line ln : lines) {
            // Column alignment across the whole figure, selected with al.
            int x = w.align == 1 ? (cw - ln.w()) / 2 : w.align == 2 ? cw - ln.w() : 0;
            ln.drawer().at(x, Math.round(y));
            y += ln.h() + ln.gapAfter();
        }
        g.pose().popMatrix();

        // Text routines read Theme.activeFont, so it is cleared once this widget is done.
        Theme.activeFont = null;
    }

    /** Height of one line of text. */
    private int lineH(Font f) {
        // Always 8, whatever the font. Heights are scaled from this.
        return 8;
    }

    /**
     * Where the scoreboard lands on screen: its footprint, scale, and the
     * translation ({@link #tx}/{@link #ty}) that carries the vanilla sidebar's
     * box onto it.
     */
    public static final class BoardPlace {
        public boolean present, show;
        public int bx, by, bw, bh; // footprint in GUI coordinates
        public float sc = 1f;
        public float tx, ty; // translate(local) * sc = the box, then move by (tx, ty)
    }

    /** @return whether the betting overlays own the scoreboard's placement */
    public boolean boardManaged() {
        return live();
    }

    /** @return the board widget */
    public W boardWidget() {
        sync();
        return board;
    }

    /**
     * The vanilla sidebar's measured box, in GUI pixels: origin and size.
     * Width mirrors {@code Gui.displayScoreboardSidebar}; height counts up to
     * 15 rows. Anything that throws yields null, so it never breaks the frame.
     */
    private static int[] boardGeom(Minecraft mc, int gw, int gh) {
        try {
            // No level, font or sidebar objective means no box; placeBoard then reports present =
            // false.
            if (mc == null || mc.level == null || mc.font == null) return null;
            Scoreboard sb = mc.level.getScoreboard();
            Objective obj = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (obj == null) return null;
            NumberFormat fmt = obj.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
            Font font = mc.font;
            // Same selection as the sidebar: hidden entries dropped, highest value first, at most
            // 15 rows.
            var scores = sb.listPlayerScores(obj).stream()
                    .filter(e -> !e.isHidden())
                    .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed())
                    .limit(15)
                    .toList();
            int n = scores.size();
            if (n == 0) return null;
            int maxW = font.width(obj.getDisplayName());
            int colon = font.width(": ");
            for (var e : scores) {
                PlayerTeam team = sb.getPlayersTeam(e.owner());
                Component name = PlayerTeam.formatNameForTeam(team, e.ownerName());
                int scoreW = font.width(e.formatValue(fmt));
                // A row's width is name + ": " + score. An empty formatted score adds neither the
                // colon nor the score.
                int w = font.width(name) + (scoreW > 0 ? colon + scoreW : 0);
                if (w > maxW) maxW = w;
            }
            int nw = maxW + 4; // 2px edge margins each side
            int nh = n * 9 + 10; // 9px rows plus the title
            // Right flush, and the stock vertical centring.
            int nx1 = gw - maxW - 5, ny1 = gh / 2 - 6 * n - 10;
            // {x, y, width, height, rows}. Example: maxW 80 on a 480x270 GUI with 5 rows gives
            // {395, 95, 84, 55, 5}.
            return new int[] {nx1, ny1, nw, nh, n};
        } catch (Throwable t) {
            return null;
        }
    }

    public BoardPlace placeBoard(int gw, int gh) {
        sync();
        BoardPlace p = new BoardPlace();
        int[] geom = boardGeom(Minecraft.getInstance(), gw, gh);
        // present stays false, so callers leave the sidebar alone and the board widget reports no
        // footprint.
        if (geom == null) return p;
        p.present = true;
        p.show = board.on;
        int nx1 = geom[0], ny1 = geom[1], nw = geom[2], nh = geom[3];
        float sc = Math.max(50, Math.min(300, board.scale)) / 100f;
        int sw = Math.round(nw * sc), sh = Math.round(nh * sc);
        int left, topY;
        // Until the board is moved, it keeps the stock box's top-right corner and grows left and
        // down with its scale.
        if (!board.placed) {
            // Sits where the stock box sits: anchored at its top-right corner.
            int nx2 = nx1 + nw;
            left = nx2 - sw;
            topY = ny1;
            // Written back so a drag starts from the spot actually shown. This alone does not
            // save.
            board.anchor = Config.Anchor.TOP_RIGHT;
            board.x = gw - left - sw;
            board.y = topY;
        } else {
            boolean right = board.anchor == Config.Anchor.TOP_RIGHT || board.anchor == Config.Anchor.BOTTOM_RIGHT;
            boolean bottom = board.anchor == Config.Anchor.BOTTOM_LEFT || board.anchor == Config.Anchor.BOTTOM_RIGHT;
            left = right ? gw - board.x - sw : board.x;
            topY = bottom ? gh - board.y - sh : board.y;
        }
        p.bx = left;
        p.by = topY;
        p.bw = sw;
        p.bh = sh;
        p.sc = sc;
        // A stock point (px, py) lands at (tx + sc*px, ty + sc*py). Example: sc 1.5, nx1 395, left
        // 353 gives tx = 353 - 592.5 = -239.5, so nx1 maps onto left.
        p.tx = left - sc * nx1;
        p.ty = topY - sc * ny1;
        return p;
    }

    private List<Line> topLines(GuiGraphicsExtractor g, Font font, W w, boolean editing) {
        List<Line> out = new ArrayList<>();
        // Bit 1 (this stream) is always built first, then bit 0 (all time).
        if ((w.scope & 0b010) != 0)
            board(out, g, font, w, editing, w.title, true); // this stream
        if ((w.scope & 0b001) != 0) {
            if (!out.isEmpty()) { // second board carries the section gap above its heading
                // Line is immutable, so the stream board's last line is replaced to carry the
                // section gap instead of 0.
                Line last = out.remove(out.size() - 1);
                out.add(new Line(last.w(), last.h(), ev(A_SGAP), last.drawer()));
            }
            board(out, g, font, w, editing, w.title2, false);
        }
        return out;
    }

    private void board(
            List<Line> out, GuiGraphicsExtractor g, Font font, W w, boolean editing, String heading, boolean session) {
        List<Winner> wins = topWins(w.rows, w.biggest, session);
        if (wins.isEmpty() && editing) // demo board, only when the overlay is being moved
        wins = (session
                        ? List.of(
                                new Winner("SampleHero", 362_700_000L),
                                new Winner("DemoWinner7", 100_000_000L),
                                new Winner("TestPilot", 45_000_000L))
                        : List.of(
                                new Winner("DemoWinner7", 2_400_000_000L),
                                new Winner("SampleHero", 1_100_000_000L),
                                new Winner("TestPilot", 640_000_000L)))
                .subList(0, Math.min(3, w.rows));
        int th = lineH(font);
        // The stream heading uses bold bit 0 (title) and the all-time heading bit 4 (title2), in
        // boldParts order.
        String title = bolded((w.bold(session ? 0b00001 : 0b10000)), heading);
        float ts = ev(A_TSCALE) / 100f;
        out.add(new Line(
                Math.round(width(font, title) * ts),
                Math.round(th * ts),
                ev(A_TGAP),
                (x, y) -> big(g, font, title, x, y, w.c1, w.shadow, ts)));
        if (wins.isEmpty()) {
            out.add(new Line(width(font, "NO WINS YET"), th, 0, (x, y) -> text(g, font, "NO WINS YET", x, y, w.c6, w.shadow)));
            return;
        }
        float rs = ev(A_RSCALE) / 100f; // row scale, around the row centreline
        float cg = ev(A_CGAP);
        int hs = Math.round(ev(A_HEAD));
        int tth = Math.round(th * rs);
        // Sized from the widest rank label, "#" + the row count, so every name starts in the same
        // column.
        int rankW = Math.round(width(font, bolded((w.bold(0b00010)), "#" + wins.size())) * rs + cg);
        // The head's cell takes one pixel less of the column gap, never less than the head size
        // itself.
        int headW = w.heads ? Math.round(hs + Math.max(0, cg - 1)) : 0;
        int nameGap = Math.round(cg + 1);
        // A row is as tall as the larger of scaled text and head. Example: th 8, rs 1, hs 10 gives
        // rowH 10, and text sits ty = 1 down.
        int rowH = Math.max(tth, w.heads ? hs : 0);
        for (int i = 0; i < wins.size(); i++) {
            Winner v = wins.get(i);
            String rank = bolded((w.bold(0b00010)), "#" + (i + 1));
            String name = bolded((w.bold(0b00100)), v.user());
            String amt = bolded((w.bold(0b01000)), Betting.fmt(v.amount()));
            int nameW = Math.round(width(font, name) * rs), rw = rankW + headW + nameW + nameGap + Math.round(width(font, amt) * rs);
            int ty = (rowH - tth) / 2;
            out.add(new Line(rw, rowH, i < wins.size() - 1 ? ev(A_GAP) : 0, (x, y) -> {
                big(g, font, rank, x, y + ty, w.c3, w.shadow, rs);
                int cx = x + rankW;
                if (w.heads) {
                    face(g, v.user(), cx, y + (rowH - hs) / 2, hs);
                    cx += headW;
                }
                big(g, font, name, cx, y + ty, w.c4, w.shadow, rs);
                big(g, font, amt, cx + nameW + nameGap, y + ty, w.c2, w.shadow, rs);
            }));
        }
    }

    /** @return the result line of a {@code /bet overlays board} command */
    private String boardCommand(W w, String[] t) {
        // With no setting named, replies with the board's state and usage and saves nothing.
        if (t.length < 2) {
            return "\u00a76Scoreboard \u00a78\u00b7 \u00a77" + (w.on ? "shown" : "hidden") + " \u00b7 size "
                    + w.scale + "%" + (w.placed ? " \u00b7 moved" : " \u00b7 default spot")
                    + "\n \u00a77/bet overlays board \u00a7fon off size <%> reset"
                    + " \u00a78\u00b7 drag & scroll it in \u00a7f/bet overlays";
        }
        String k = t[1].toLowerCase(Locale.ROOT), v = t.length > 2 ? t[2] : "";
        switch (k) {
            case "on", "show" -> w.on = true;
            case "off", "hide" -> w.on = false;
            case "size" -> {
                // A bad number replies with the usage line and saves nothing, as command() does.
                try { w.scale = Math.max(50, Math.min(300, pct(v))); }
                catch (NumberFormatException e) { return "\u00a7cScoreboard: \u00a7fon off size <%> reset"; }
            }
            case "reset", "default" -> w.placed = false; // back to the stock spot
            default -> {
                return "\u00a7cScoreboard: \u00a7fon off size <%> reset";
            }
        }
        save();
        return "\u00a76Scoreboard \u00a78\u00b7 \u00a7f" + k + (v.isEmpty() ? "" : " \u00a77" + v)
                + " \u00a78\u00b7 \u00a77saved";
    }

    /** @return the result line of {@code /bet overlays} */
    public String command(String args) {
        // An empty or blank args still yields one empty token, which the check below catches.
        String[] t = (args == null ? "" : args.strip()).split("\\s+");
        if (t.length == 0 || t[0].isEmpty()) {
            return "\u00a76Stream overlays \u00a78\u00b7 \u00a7f/bet overlays <top|given> <setting> <value>\n"
                    + " \u00a77settings: \u00a7fon off size titlesize opacity spacing"
                    + " titlegap sectiongap align shadow bold color\n"
                    + " \u00a77bold: \u00a7fbold <part> on|off \u00a78(top: title rank names amounts title2 \u00b7 given: label1 total label2 stream)\n"
                    + " \u00a77top only: \u00a7fstream alltime both rows rowgap rowsize colgap heads headsize rank title title2\n"
                    + " \u00a77given only: \u00a7ftotal stream both numsize icongap label1 label2 headstart\n"
                    + " \u00a77bal only: \u00a7fname dollar full layout stacked|inline change off|fade|float|slide"
                    + " changepos next|name|left|right|above|below changetime <ms> changesize changegap"
                    + " flash roll <ms> poll <s> hidereplies hideboard heads headsize numsize namesize gap refresh";
        }
        Id id = t[0].equalsIgnoreCase("top")
                ? Id.TOP
                : t[0].equalsIgnoreCase("given")
                        ? Id.GIVEN
                        : t[0].equalsIgnoreCase("bal") || t[0].equalsIgnoreCase("balance")
                                ? Id.BAL
                                : t[0].equalsIgnoreCase("board") || t[0].equalsIgnoreCase("scoreboard") ? Id.BOARD : null;
        if (id == null)
            return "\u00a7cPick \u00a7ftop\u00a7c, \u00a7fgiven\u00a7c, \u00a7fbal \u00a7cor \u00a7fboard"
                    + " \u00a78\u00b7 \u00a7f/bet overlays \u00a77lists the settings";
        W w = get(id);
        String name = id == Id.TOP ? "Top wins" : id == Id.BAL ? "Balance" : id == Id.BOARD ? "Scoreboard" : "Given away";
        // Board commands have their own reply and setting set. Only t[1] and t[2] are read there.
        if (id == Id.BOARD) return boardCommand(w, t);
        if (t.length < 2)
            return "\u00a76" + name + " \u00a78\u00b7 \u00a77" + (w.on ? "on" : "off") + " \u00b7 size "
                    + w.scale + "% \u00b7 opacity " + w.opacity + "%"
                    + (id == Id.TOP ? " \u00b7 shows " + scopeName(w.scope) : "");

        String k = t[1].toLowerCase(Locale.ROOT);
        // Everything after the setting name, rejoined with single spaces, so titles and labels can
        // hold spaces.
        String v = t.length > 2 ? String.join(" ", Arrays.copyOfRange(t, 2, t.length)) : "";
        try {
            switch (k) {
                case "on" -> w.on = true;
                case "off" -> w.on = false;
                case "size" -> w.scale = Math.max(50, Math.min(300, pct(v)));
                case "titlesize", "labelsize" -> w.titleScale = Math.max(50, Math.min(300, pct(v)));
                case "numsize" -> w.numScale = Math.max(100, Math.min(400, pct(v)));
                case "opacity" -> w.opacity = Math.max(10, Math.min(100, pct(v)));
                // "auto" stores -1. draw() then uses 1 pixel of letter spacing.
                case "spacing" -> w.track = v.equalsIgnoreCase("auto") ? -1 : Math.max(0, Math.min(6, Integer.parseInt(v)));
                case "linegap", "rowgap" -> w.gap = Math.max(0, Math.min(24, Integer.parseInt(v)));
                case "titlegap", "labelgap" -> w.tgap = Math.max(0, Math.min(40, Integer.parseInt(v)));
                case "sectiongap", "boardgap", "blockgap" ->
                        // Between boards in top; in given it is the space after each number line.
                        w.sgap = Math.max(0, Math.min(60, Integer.parseInt(v)));
                case "colgap", "icongap" -> w.cgap = Math.max(0, Math.min(20, Integer.parseInt(v)));
                case "headsize" -> w.head = Math.max(6, Math.min(32, Integer.parseInt(v)));
                case "rowsize" -> w.rowScale = Math.max(50, Math.min(300, pct(v)));
                case "align" -> w.align = switch (v.toLowerCase(Locale.ROOT)) {
                    case "center", "centre", "c" -> 1;
                    case "right", "r" -> 2;
                    default -> 0;
                };
                case "shadow" -> w.shadow = !v.equalsIgnoreCase("off");
                case "bold" -> {
                    return boldCmd(w, id, t);
                }
                case "stream" -> {
                    // top: which tables show; given: which lines show
                    if (id == Id.TOP) w.scope = 0b10;
                    else w.lines = 0b10;
                }
                case "alltime", "all", "total", "lifetime" -> {
                    if (id == Id.TOP) w.scope = 0b01;
                    else w.lines = 0b01;
                }
                case "both" -> {
                    if (id == Id.TOP) w.scope = 0b11;
                    else w.lines = 0b11;
                }
                case "rows" -> w.rows = Math.max(1, Math.min(10, Integer.parseInt(v)));
                case "heads" -> w.heads = !v.equalsIgnoreCase("off");
                case "rank" -> w.biggest = v.equalsIgnoreCase("best");
                case "title" -> {
                    if (!v.isBlank()) w.title = v.replace(";", " ").replace("=", " ");
                }
                case "title2" -> {
                    if (!v.isBlank()) w.title2 = v.replace(";", " ").replace("=", " ");
                }
                case "label1" -> {
                    if (!v.isBlank()) w.label1 = v.replace(";", " ").replace("=", " ");
                }
                case "label2" -> {
                    if (!v.isBlank()) w.label2 = v.replace(";", " ").replace("=", " ");
                }
                case "name" -> w.showName = !v.equalsIgnoreCase("off");
                case "dollar" -> w.dollar = !v.equalsIgnoreCase("off");
                case "full" -> w.full = !v.equalsIgnoreCase("off");
                case "layout" -> w.layout = v.toLowerCase(Locale.ROOT).startsWith("i") || v.equals("1") ? 1 : 0;
                case "pop", "change" -> {
                    // Styles: fade, float, slide; off turns it off.
                    String o = v.toLowerCase(Locale.ROOT);
                    if (o.startsWith("fl")) {
                        w.pop = true;
                        w.popStyle = 1;
                    } else if (o.startsWith("fa")) {
                        w.pop = true;
                        w.popStyle = 0;
                    } else if (o.startsWith("sl")) {
                        w.pop = true;
                        w.popStyle = 2;
                    } else w.pop = !o.equals("off");
                }
                case "changepos", "changewhere" -> {
                    String o = v.toLowerCase(Locale.ROOT);
                    // "n" means next to the number, except "na..." (name), which falls to 0.
                    // "ab"/"u" means above and "b"/"d" means below; the "ab" test must come before
                    // "b". Any other word becomes 0, in place of the name.
                    w.chgPos = o.startsWith("n") && !o.startsWith("na") ? 5
                            : o.startsWith("l") ? 1 : o.startsWith("r") ? 2
                            : o.startsWith("ab") || o.startsWith("u") ? 3
                            : o.startsWith("b") || o.startsWith("d") ? 4 : 0;
                }
                case "changetime" -> w.chgMs = Math.max(800, Math.min(10000, Integer.parseInt(v.replace("ms", "").strip())));
                case "flash" -> w.flash = !v.equalsIgnoreCase("off");
                case "roll" -> w.roll = Math.max(0, Math.min(3000, Integer.parseInt(v.replace("ms", "").strip())));
                case "poll" -> w.poll = Math.max(5, Math.min(600, Integer.parseInt(v.replace("s", "").strip())));
                case "hidereplies" -> w.hideReplies = !v.equalsIgnoreCase("off");
                // Changes the board widget, not the one named in the command. The save below
                // writes every widget anyway.
                case "hideboard", "scoreboard" ->
                        // Symmetric: "on" means the vanilla board is visible again.
                        board.on = k.equals("scoreboard") ? !v.equalsIgnoreCase("off") : v.equalsIgnoreCase("off");
                case "namesize" -> w.titleScale = Math.max(50, Math.min(300, pct(v))); // the balance name's own size
                case "gap" -> w.tgap = Math.max(0, Math.min(40, Integer.parseInt(v))); // name -> number
                case "headside" -> w.headRight = v.toLowerCase(Locale.ROOT).startsWith("r");
                case "headpos" -> w.headV = v.toLowerCase(Locale.ROOT).startsWith("t") ? 1
                        : v.toLowerCase(Locale.ROOT).startsWith("b") ? 2 : 0;
                case "headgap" -> w.cgap = Math.max(0, Math.min(20, Integer.parseInt(v)));
                case "dollargap" -> w.dolGap = Math.max(0, Math.min(20, Integer.parseInt(v)));
                case "changesize" -> w.chgScale = Math.max(20, Math.min(150, pct(v)));
                case "changegap" -> w.chgGap = Math.max(0, Math.min(40, Integer.parseInt(v)));
                case "text" -> w.nameText = v.equalsIgnoreCase("ign")
                        ? "" : v.replace(";", " ").replace("=", " ");
                // Returns before save(), so nothing stored changes.
                case "refresh" -> {
                    BalanceFeed.refreshNow();
                    return "\u00a76Balance \u00a78\u00b7 \u00a77asking the server now";
                }
                // Stored in Config and added to the all-time given total in givenLines. Negative
                // amounts become 0.
                case "headstart" -> config.betGivenBase = v.equalsIgnoreCase("none") ? 0 : Math.max(0, Betting.parseAmount(v));
                case "color", "colour" -> {
                    return colour(w, id, t);
                }
                default -> {
                    return "\u00a7cNo overlay setting \u00a7f" + k + " \u00a78\u00b7 \u00a7f/bet overlays \u00a77lists them";
                }
            }
        } catch (NumberFormatException e) {
            // A bad number replies with the usage line and skips save(), so nothing changes on
            // disk.
            return "\u00a7c/bet overlays " + t[0] + " " + k + " <number>";
        }
        save();
        return "\u00a76" + name + " \u00a78\u00b7 \u00a7f" + k + (v.isEmpty() ? "" : " \u00a77" + v)
                + " \u00a78\u00b7 \u00a77saved";
    }

    /** @return the bold-able parts of one overlay, in mask order */
    public static String[] boldParts(Id id) {
        // Index i in each array is bold bit 1 << i. boldDefault, boldCmd and the draw code all
        // rely on this order.
        return id == Id.TOP
                ? new String[] {"title", "rank", "names", "amounts", "title2"}
                : id == Id.BAL ? new String[] {"name", "balance", "dollar", "change"}
                        : new String[] {"label1", "total", "label2", "stream"};
    }

    private String boldCmd(W w, Id id, String[] t) {
        String[] parts = boldParts(id);
        String usage = "\u00a7c/bet overlays " + t[0] + " bold <" + String.join("|", parts) + "|all|reset> on|off";
        if (t.length < 3) {
            StringBuilder sb = new StringBuilder("\u00a76Bold \u00a78\u00b7");
            for (int i = 0; i < parts.length; i++)
                sb.append(' ')
                        .append(w.bold(1 << i) ? "\u00a7f\u00a7l" : "\u00a77")
                        .append(parts[i])
                        .append("\u00a7r");
            return sb.toString();
        }
        String p = t[2].toLowerCase(Locale.ROOT);
        // Restores the widget's default mask rather than clearing it.
        if (p.equals("reset")) w.bold = w.boldDefault();
        else {
            if (t.length < 4) return usage;
            // Any word but "off" turns the part on.
            boolean on = !t[3].equalsIgnoreCase("off");
            // "all" covers every listed part. Example: GIVEN's four parts give 0b1111.
            int mask = p.equals("all") ? (1 << parts.length) - 1 : 0;
            int i = Arrays.asList(parts).indexOf(p);
            if (i >= 0) mask = 1 << i;
            // Neither "all" nor a part name: reply with usage and keep the mask as it was.
            if (mask == 0) return usage;
            w.bold = on ? w.bold | mask : w.bold & ~mask;
        }
        save();
        return "\u00a76Bold \u00a78\u00b7 \u00a7f" + p + (t.length > 3 ? " \u00a77" + t[3] : "")
                + " \u00a78\u00b7 \u00a77saved";
    }

    private String colour(W w, Id id, String[] t) {
        // The part's index picks the colour field: 0 c1, 1 c2, 2 c3, 3 c4, 4 as below.
        String[] parts = id == Id.TOP
                ? new String[] {"title", "amounts", "rank", "names", "empty"}
                : id == Id.BAL
                        ? new String[] {"name", "balance", "up", "down", "dollar"}
                        : new String[] {"labels", "total", "stream", "coin", "dot"};
        if (t.length < 4)
            return "\u00a7c/bet overlays " + t[0] + " color <" + String.join("|", parts) + "> <#hex>";
        // A null result means the text was not a colour; nothing changes.
        Integer c = BetTheme.parseHex(t[3]);
        if (c == null)
            return "\u00a7cThat isn't a colour \u00a78\u00b7 \u00a77try \u00a7f#FF8800 \u00a77or \u00a7f#80FF8800 \u00a77(see-through)";
        switch (Arrays.asList(parts).indexOf(t[2].toLowerCase(Locale.ROOT))) {
            case 0 -> w.c1 = c;
            case 1 -> w.c2 = c;
            case 2 -> w.c3 = c;
            case 3 -> w.c4 = c;
            case 4 -> {
                // TOP's fifth colour is the empty-board line (c6); BAL and GIVEN use c5.
                if (id == Id.TOP) w.c6 = c;
                else w.c5 = c;
            }
            default -> {
                return "\u00a7cParts: \u00a7f" + String.join(", ", parts);
            }
        }
        save();
        return "\u00a76" + t[2] + " \u00a78\u00b7 \u00a7f" + BetTheme.hex(c);
    }

    private static int pct(String v) {
        // Accepts "150" and "150%". Anything else throws NumberFormatException, which command()
        // catches.
        return Integer.parseInt(v.replace("%", "").strip());
    }

    /** @return a readable name of a TOP scope */
    public static String scopeName(int scope) {
        // Any value but 0b11 or 0b01, including 0b10, reads as "this stream".
        return scope == 0b11 ? "this stream + all-time" : scope == 0b01 ? "all-time" : "this stream";
    }

    /**
     * An eased value: slides from where it was to the current target over
     * {@code ms}, with a cubic ease-out. Each change to the target restarts
     * the slide from the current value, so it never jumps.
     */
    private static final class Rolling {
        private long from, to, start;
        private boolean set;
        private int ms = 700;

        /**
         * Changing ms also stretches or shortens a slide already under way.
         */
        long at(long target, int ms) {
            this.ms = ms;
            return at(target);
        }

        long at(long target) {
            long now = System.currentTimeMillis();
            // The first value snaps so the overlay does not count up from zero on load.
            if (!set) {
                from = to = target;
                set = true;
            }
            // A new target restarts from the current in-between value, so a mid-slide change never
            // jumps.
            if (target != to) {
                from = value(now);
                to = target;
                start = now;
            }
            return value(now);
        }

        private long value(long now) {
            // A ms of 0 or less snaps to the target.
            float p = ms <= 0 ? 1f : Math.min(1f, (now - start) / (float) ms);
            // Cubic ease-out. Example: halfway through (p = 0.5), k = 1 - 0.125 = 0.875 of the
            // distance.
            float k = 1f - (1f - p) * (1f - p) * (1f - p);
            return from + Math.round((to - from) * (double) k);
        }
    }

    /**
     * Static, so every StreamOverlays shares these slides.
     */
    private static final Rolling ALL = new Rolling();
    private static final Rolling STREAM = new Rolling();
    private static final Rolling BALANCE = new Rolling();

    /** Amount, full or short, with "$" if the card asks for it. */
    private static String money(W w, long v) {
        String n = w.full ? String.format(Locale.ROOT, "%,d", v) : Betting.fmt(v);
        return w.dollar ? "$" + n : n;
    }

    /** Arithmetic blend of two RGB colours (alpha byte preserved from {@code a}). */
    private static int mixC(int a, int b, float t) {
        // The ends return a or b exactly; between them only RGB blends.
        if (t <= 0) return a;
        if (t >= 1) return b;
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        // Example: white to black at t = 0.5 gives RGB 128 in each channel, with a's alpha kept.
        return (a & 0xFF000000) | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    private List<Line> balLines(GuiGraphicsExtractor g, Minecraft mc, Font font, W w, boolean editing) {
        List<Line> out = new ArrayList<>();
        int th = lineH(font);
        // While viewing a peer's HUD, show their name.
        String ign = RemoteBet.viewing()
                ? RemoteBet.peerName()
                : mc.getUser() != null ? mc.getUser().getName() : "you";
        // -1 means unknown, shown as an em dash. While editing, a sample value stands in.
        long raw = BalanceFeed.value();
        // Only the move screen gets the sample. Outside it an unknown balance shows the em dash.
        if (raw < 0 && editing) raw = 16_181_200_629L;
        boolean have = raw >= 0;
        // The shown number rolls toward the latest value.
        double nowMs = System.nanoTime() / 1e6;
        // The roll is advanced only while a value is known. While unknown, the text is the em dash
        // and this 0 is never shown.
        long shown = have ? BAL_ROLL.at(raw, w.roll, nowMs) : 0;

        // Gain/loss figure: the last balance change, shown for chgMs.
        long d = BalanceFeed.lastDelta();
        // Never shorter than 800 ms, even if a save held less.
        int total = Math.max(800, w.chgMs);
        double age = System.currentTimeMillis() - BalanceFeed.deltaAt();
        // While editing with pop on, a fake +3,000,000 change loops every total + 400 ms so its
        // place and style can be judged.
        if (editing && w.pop && (d == 0 || age > total + 400)) {
            d = 3_000_000;
            age = System.currentTimeMillis() % (total + 400); // cycle so it shows
        }
        // Fades in over 250 ms, holds, then fades out towards the end of the window.
        double outAt = Math.max(250, total - 700);
        // Example with total 2600: outAt 1900. Age 100 gives 0.4 on the way in, age 1000 gives 1,
        // age 2250 gives 0.5 on the way out, and from 2600 on it is 0.
        float pa = (w.pop && d != 0 && !(age >= total))
                ? (age < 250 ? (float) (age / 250) : age > outAt ? (float) ((total - age) / (total - outAt)) : 1f)
                : 0f;
        pa = Math.max(0f, Math.min(1f, pa));
        // Smoothstep of the linear ramp, so the fade starts and ends gently.
        pa = pa * pa * (3f - 2f * pa);
        // Flash: tint the number toward the gain/loss colour, easing back over 1.2 s.
        float fl = (w.flash && d != 0 && age < 1200) ? (float) (1.0 - age / 1200.0) : 0f;
        // At most 60% toward the up or down colour, at the moment of change, easing to none over
        // 1.2 s.
        int numC = mixC(w.c2, d > 0 ? w.c3 : w.c4, fl * fl * 0.6f);

        // Roll and target render with the same suffix and decimals, so the
        // rolling number keeps the target's shape.
        String target = have ? digits(w, raw) : "\u2014";
        String now = have ? digitsLike(w, shown, target) : "\u2014";
        String bp = w.bold(0b010) ? "\u00a7l" : "";
        String dol = bolded((w.bold(0b100)), "$");
        float ns = ev(A_NSCALE) / 100f, ls = ev(A_TSCALE) / 100f;
        int hs = Math.round(ev(A_HEAD)), cg = Math.round(ev(A_CGAP));
        int dolW = w.dollar ? Math.round(width(font, dol) * ns) + w.dolGap : 0;
        int digW = Math.round(tabWidth(font, bp, target) * ns);
        int nw = dolW + digW, nh = Math.round(th * ns);
        String label = w.nameText == null || w.nameText.isBlank() ? ign : w.nameText;
        String name = bolded((w.bold(0b001)), label);
        int namew = w.showName ? Math.round(width(font, name) * ls) : 0, nameh = Math.round(th * ls);
        boolean head = w.heads, hr = w.headRight;
        int headW = head ? hs + cg : 0;

        // The sign comes only from d > 0, so zero reads "-". Zero is never drawn because pa and
        // the flash are 0 when d is 0.
        String chg = (d > 0 ? "+" : "-") + (w.dollar ? "$" : "") + digits(w, Math.abs(d));
        String cp = w.bold(0b01000) ? "\u00a7l" : "";
        // The figure's scale follows the number size; a floor of 0.2 keeps it measurable.
        float cs = Math.max(0.2f, ns * w.chgScale / 100f);
        float chgW = tabWidth(font, cp, chg) * cs;
        int chgH = Math.round(th * cs);
        // chgPos 0 puts the figure in place of the name.
        int pos = w.chgPos;
        if (pos == 0 && !w.showName) pos = 4; // no name to replace: below
        boolean free = pos == 5;
        if (free) pos = w.align == 2 ? 1 : 2; // the side its alignment gives
        int side = pos;
        boolean beside = side == 1 || side == 2;
        // Beside + popping reserves room for the widest figure, so the number's
        // own edge never jumps when one appears.
        int room = (w.pop && beside && !free)
                ? Math.round(tabWidth(font, cp, "+" + (w.dollar ? "$" : "") + target) * cs) : 0;
        // The box is widened only for a fixed left/right place, not for free placement (chgPos 5).
        int boxW = beside && w.pop && !free ? nw + w.chgGap + room : nw;
        int boxH = nh;
        int chgC0 = d > 0 ? w.c3 : w.c4;
        float paF = pa;
        double ageF = age;
        // Whether the digits start at the left of their box or end at its right.
        boolean leftAlignDigits = side != 1 && (w.align != 2 || beside);
        float in = (float) Math.min(1.0, age / 250.0);
        float kIn = 1f - (1f - in) * (1f - in) * (1f - in); // cubic ease-out slide-in
        // Example: ns 1.75 gives 4 pixels of motion, ns 4 gives 8.
        float travel = 4f * Math.max(1f, ns / 2f); // modest: a visible pop, not a flight
        // The figure's alpha follows pa, so it fades with the same curve.
        int chgC = (Math.round((chgC0 >>> 24) * paF) << 24) | (chgC0 & 0xFFFFFF);
        // Places the change figure across a column of width cwid by the widget's alignment.
        BiFunction<Integer, Integer, Float> alignX = (l, cwid) ->
                w.align == 0 ? (float) l
                        : w.align == 1 ? l + (cwid - chgW) / 2 : l + cwid - chgW;
        // Vertical offset of the figure: float rises over its lifetime, slide eases in from dir.
        IntFunction<Float> drift = dir ->
                w.popStyle == 1 ? (float) (-Math.min(1.0, ageF / total) * travel)
                : w.popStyle == 2 ? dir * (1f - kIn) * travel : 0f;

        Drawer number = (x, y) -> {
            // With the figure on the left, the number sits at the box's right edge.
            int nx = side == 1 ? x + boxW - nw : x;
            if (paF > 0.01f && beside) {
                float cx = side == 1 ? nx - w.chgGap - chgW : nx + nw + w.chgGap;
                float cy = y + (nh - th * cs) / 2f;
                // Slide comes in sideways from the number; the other styles shift vertically
                // through drift.
                if (w.popStyle == 2) cx += (side == 1 ? 1 : -1) * (1f - kIn) * travel;
                else cy += drift.apply(0);
                tabText(g, font, cp, chg, cx, cy, chgC, w.shadow, cs);
            }
            if (w.dollar) big(g, font, dol, nx, y, w.c5, w.shadow, ns);
            // Digits sit in tabular cells so the number doesn't jitter while rolling.
            float nowW = tabWidth(font, bp, now) * ns;
            // When the digits end at the box's right edge, the shrinking or growing rolled text
            // stays flush right.
            float dx = nx + dolW + (leftAlignDigits ? 0 : digW - nowW);
            tabText(g, font, bp, now, dx, y, numC, w.shadow, ns);
        };
        IntBinaryOperator headY = (y, bh) -> // headV: 0 centred, 1 top, 2 bottom
                w.headV == 1 ? y : w.headV == 2 ? y + bh - hs : y + (bh - hs) / 2;
        // chgPos 0: the figure takes the name's place while it shows.
        float swap = side == 0 ? paF : 0f;
        float nameChgW = tabWidth(font, cp, chg) * ls;
        Drawer nameLine = (x, y) -> {
            if (swap < 0.99f) {
                // The name fades out as the figure fades in when chgPos is 0.
                int c1 = Math.round((w.c1 >>> 24) * (1f - swap)) << 24 | (w.c1 & 0xFFFFFF);
                g.pose().pushMatrix();
                g.pose().translate(0, w.popStyle == 0 ? 0 : -swap * travel); // fade holds, others ride up
                big(g, font, name, x, y, c1, w.shadow, ls);
                g.pose().popMatrix();
            }
        };
        BiConsumer<Float, Integer> nameChange = (xx, yy) -> {
            if (swap <= 0.01f) return;
            float cy = yy + (w.popStyle == 0 ? 0 : (1f - swap) * travel); // the figure rides in from below
            tabText(g, font, cp, chg, xx, cy, chgC, w.shadow, ls);
        };
        // Stacked: name over number in one column.
        if (w.layout != 1 && w.showName) {
            // Stacked layout applies only when the name shows; with no name, the inline row below
            // is used even in stacked mode.
            int tg = Math.round(ev(A_TGAP));
            int textH = nameh + tg + boxH;
            int colW = Math.max(namew, boxW);
            // The block takes the taller of text and head, with the text centred in it.
            int blockH = Math.max(textH, head ? hs : 0);
            out.add(new Line(headW + colW, blockH, 0, (x, y) -> {
                int col = head && !hr ? x + headW : x;
                // The face always belongs to the IGN or peer, even when a custom name is shown.
                if (head) face(g, ign, hr ? x + colW + cg : x, headY.applyAsInt(y, blockH), hs);
                int ty = y + (blockH - textH) / 2;
                int nx = w.align == 0 ? col : w.align == 1 ? col + (colW - namew) / 2 : col + colW - namew;
                int bx = w.align == 0 ? col : w.align == 1 ? col + (colW - boxW) / 2 : col + colW - boxW;
                nameLine.at(nx, ty);
                float sx = w.align == 0 ? col : w.align == 1 ? col + (colW - nameChgW) / 2f : col + colW - nameChgW;
                nameChange.accept(sx, ty);
                number.at(bx, ty + nameh + tg);
                // Above or below the column.
                if (paF > 0.01f && (side == 3 || side == 4)) {
                    float sy = side == 3 ? ty - w.chgGap - chgH + drift.apply(1)
                            : ty + nameh + tg + boxH + w.chgGap + drift.apply(-1);
                    tabText(g, font, cp, chg, alignX.apply(col, colW), sy, chgC, w.shadow, cs);
                }
            }));
            return out;
        }
        // Inline / no name: elements run in a row, head and text centred.
        int gap = w.showName ? Math.round(ev(A_TGAP)) + 4 : 0;
        // Name and number are set tgap + 4 apart; with no name there is no gap.
        int textW = namew + gap + boxW;
        int rowH = Math.max(Math.max(boxH, nameh), head ? hs : 0);
        out.add(new Line(headW + textW, rowH, 0, (x, y) -> {
            int tx = head && !hr ? x + headW : x;
            if (head) face(g, ign, hr ? x + textW + cg : x, headY.applyAsInt(y, rowH), hs);
            int ny = y + (rowH - nameh) / 2;
            if (w.showName) {
                nameLine.at(tx, ny);
                nameChange.accept(w.align == 2 ? tx + namew - nameChgW : (float) tx, ny);
            }
            int by = y + (rowH - boxH) / 2;
            number.at(tx + namew + gap, by);
            if (paF > 0.01f && (side == 3 || side == 4)) {
                float sy = side == 3 ? y - w.chgGap - chgH + drift.apply(1) : y + rowH + w.chgGap + drift.apply(-1);
                tabText(g, font, cp, chg, alignX.apply(tx, textW), sy, chgC, w.shadow, cs);
            }
        }));
        return out;
    }

    /** Short amount, or every digit with thousands commas. */
    private static String digits(W w, long v) {
        return w.full ? String.format(Locale.ROOT, "%,d", v) : Betting.fmt(v);
    }

    /**
     * {@code v} formatted with the same suffix and the same number of decimals
     * as {@code target}, so a rolling value keeps the target's shape.
     */
    private static String digitsLike(W w, long v, String target) {
        // Full mode has no suffix, so plain digits are exact.
        if (w.full || target.isEmpty()) return digits(w, v);
        char u = target.charAt(target.length() - 1);
        double d = switch (u) {
            case 'T' -> 1e12;
            case 'B' -> 1e9;
            case 'M' -> 1e6;
            case 'K' -> 1e3;
            default -> 1;
        };
        // Targets without a K/M/B/T suffix show the exact value.
        if (d == 1) return String.valueOf(v); // no suffix: exact
        int dot = target.indexOf('.');
        int dec = dot < 0 ? 0 : target.length() - 1 - dot - 1; // e.g. "4.06M" -> 2
        // Example: target "4.06M" and v 3,512,345 give "3.51M".
        return String.format(Locale.ROOT, "%." + dec + "f", v / d) + u;
    }

    /** Animated-number state: the last shown value, eased toward each new target. */
    private static final class Roll {
        /**
         * Times are milliseconds from System.nanoTime, so a wall-clock change does not disturb a
         * roll.
         */
        private double from, to, start, ms;
        private boolean set;

        long at(long target, int dur, double now) {
            if (!set) {
                from = to = target;
                set = true;
            }
            // Compared against the long target, so an unchanged balance never restarts the roll.
            if (target != (long) to) {
                from = value(now);
                to = target;
                start = now;
                // The duration is taken only when the target changes; a slide under way keeps its
                // own.
                ms = dur;
            }
            return Math.round(value(now));
        }

        private double value(double now) {
            // A duration of 0 snaps straight to the target.
            if (ms <= 0) return to;
            double p = Math.min(1, (now - start) / ms);
            double k = 1 - Math.pow(1 - p, 3); // ease-out cubic
            return from + (to - from) * k;
        }
    }

    private static final Roll BAL_ROLL = new Roll();

    /** Widest digit in the face, so tabular cells can hold any of them centred. */
    private int digitCell(Font f, String pre) {
        int m = 0;
        // Measured with the same format prefix, since bold digits are wider.
        for (char c = '0'; c <= '9'; c++) m = Math.max(m, Theme.width(f, pre + c));
        return m;
    }

    /** Advance width with digits cell-centred: other characters keep their natural step. */
    private int tabWidth(Font f, String pre, String s) {
        int cell = digitCell(f, pre), w = 0, n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += Character.isDigit(c) ? cell : Theme.width(f, pre + c);
            n++;
        }
        // Letter spacing goes between characters, never after the last. Example: "1,234" with 6 px
        // cells adds 4 digits × 6, the comma, and 4 × curTrack.
        return w + Math.max(0, n - 1) * curTrack;
    }

    /**
     * Draws a run with every digit centred in a fixed-width cell. When the
     * colour is partly transparent, the shadow is drawn as a separate dimmed
     * pass offset by one pixel instead of the font's own shadow.
     */
    private void tabText(GuiGraphicsExtractor g, Font f, String pre, String s, float x, float y, int color, boolean shadow, float scale) {
        color = fade(color);
        int a = color >>> 24;
        if (a < 5) return; // fully faded during a pop
        // The font's own shadow is used only for nearly opaque text; fainter text draws its own
        // dimmed shadow pass.
        boolean ownShadow = shadow && a < 250;
        // Shadow is RGB/4 with alpha a²/255. Example: a 200 gives shadow alpha 157, so it fades
        // faster than the text.
        int shadowC = (Math.round(a * a / 255f) << 24) | (((color >> 16 & 255) / 4) << 16)
                | (((color >> 8 & 255) / 4) << 8) | ((color & 255) / 4);
        int cell = digitCell(f, pre);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Pass 0 is the self-drawn shadow, skipped unless it is needed and visible.
        for (int pass = ownShadow && (shadowC >>> 24) >= 5 ? 0 : 1; pass < 2; pass++) {
            // Pass 0 is the shadow, offset one pixel right and down; pass 1 is the text.
            int cx = 0, off = pass == 0 ? 1 : 0, col = pass == 0 ? shadowC : color;
            boolean sh = shadow && !ownShadow;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                String ch = pre + c;
                int cw = Theme.width(f, ch);
                if (Character.isDigit(c)) {
                    Theme.text(g, f, ch, cx + (cell - cw) / 2 + off, off, col, sh);
                    cx += cell;
                } else {
                    Theme.text(g, f, ch, cx + off, off, col, sh);
                    cx += cw;
                }
                cx += curTrack;
            }
        }
        g.pose().popMatrix();
    }

    private List<Line> givenLines(GuiGraphicsExtractor g, Font font, W w) {
        // The all-time figure includes the headstart from config; the stream figure does not.
        long all = ALL.at(config.betGivenBase + givenAway(false));
        long stream = STREAM.at(givenAway(true));
        List<Line> out = new ArrayList<>();
        int th = lineH(font);
        float ns = ev(A_NSCALE) / 100f;
        // Counts an icon only on a line that is shown.
        boolean anyIcon = ((w.lines & 0b01) != 0 && (w.icons & 0b01) != 0)
                || ((w.lines & 0b10) != 0 && (w.icons & 0b10) != 0);
        // Icon width plus whatever the cgap slider adds beyond 2 px.
        int iconW = Math.round(7f + Math.max(0, ev(A_CGAP) - 2));
        // Left-aligned, every line gets a shared icon column so labels and numbers line up.
        int gutter = (w.align == 0 && anyIcon) ? iconW : 0;
        // b 0 is the totals line and b 1 the session line, matching the bits of lines and icons.
        for (int b = 0; b < 2; b++) {
            if ((w.lines & (1 << b)) == 0) continue;
            boolean icon = (w.icons & (1 << b)) != 0;
            // Bold bits follow boldParts(GIVEN): label1 0b0001, total 0b0010, label2 0b0100,
            // stream 0b1000.
            String label = bolded((w.bold(b == 0 ? 0b0001 : 0b0100)), b == 0 ? w.label1 : w.label2);
            String num = bolded((w.bold(b == 0 ? 0b0010 : 0b1000)), Betting.fmt(b == 0 ? all : stream));
            int numC = b == 0 ? w.c2 : w.c3;
            final int blk = b;
            float ls = ev(A_TSCALE) / 100f;
            int lw = Math.round(width(font, label) * ls), lh = Math.round(th * ls);
            // Label: the icon column (if any) then the text.
            int inlineIcon = w.align == 0 ? gutter : (icon ? iconW : 0);
            // Left-aligned lines all reserve the shared gutter, even without their own icon; other
            // alignments reserve room only for a drawn icon.
            out.add(new Line(inlineIcon + lw, lh, ev(A_TGAP), (x, y) -> {
                if (icon) {
                    // Coin for the total line, dot for the stream line.
                    if (blk == 0) coin(g, x, y + (lh - 7) / 2, fade(w.c4));
                    else dot(g, x + 1, y + (lh - 5) / 2, fade(w.c5));
                }
                big(g, font, label, x + inlineIcon, y, w.c1, w.shadow, ls);
            }));
            // Number line, followed by the section gap.
            int nw = Math.round(width(font, num) * ns), nh = Math.round(th * ns);
            int pad = w.align == 0 ? gutter : 0;
            out.add(new Line(pad + nw, nh, ev(A_SGAP), (x, y) -> big(g, font, num, x + pad, y, numC, w.shadow, ns)));
        }
        return out;
    }

    /** Small shaded coin icon in the given colour. */
    private static void coin(GuiGraphicsExtractor g, int x, int y, int face) {
        // The rim is 62% of the face colour and the shine 135%, clamped. The face fill drawn over
        // the rim leaves a one-pixel outline.
        int rim = shade(face, 0.62f), shine = shade(face, 1.35f);
        // outline
        g.fill(x + 2, y, x + 5, y + 7, rim); // V
        g.fill(x, y + 2, x + 7, y + 5, rim); // H
        g.fill(x + 1, y + 1, x + 6, y + 6, rim); // diagonals + corners
        // fill
        g.fill(x + 2, y + 1, x + 5, y + 6, face);
        g.fill(x + 1, y + 2, x + 6, y + 5, face);
        // shine
        g.fill(x + 2, y + 2, x + 3, y + 3, shine);
    }

    /** An argb colour with its rgb scaled by {@code f} (alpha kept). */
    private static int shade(int c, float f) {
        // Brightening past 255 clamps per channel.
        int r = Math.min(255, Math.round((c >> 16 & 0xFF) * f));
        int gg = Math.min(255, Math.round((c >> 8 & 0xFF) * f));
        int b = Math.min(255, Math.round((c & 0xFF) * f));
        return (c & 0xFF000000) | (r << 16) | (gg << 8) | b;
    }

    private static void dot(GuiGraphicsExtractor g, int x, int y, int color) {
        // Two crossed bars give a 5×5 dot with its corners cut.
        g.fill(x + 1, y, x + 4, y + 5, color); // V
        g.fill(x, y + 1, x + 5, y + 4, color); // H
    }

    // Profiles for players not in the tab list, cached per lower-cased name.
    private final Map<String, ResolvableProfile> profiles = new HashMap<>();

    /**
     * Draws {@code user}'s face. Prefers the skin from the connection's player
     * info; players not in the tab list fall back to a cached profile resolved
     * by name, and names starting with "." use the default skin.
     */
    private void face(GuiGraphicsExtractor g, String user, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // The widget's fade rides this tint.
            int tint = fade(-1);
            // White tinted only by the widget's current alpha.
            if (mc.getConnection() != null) {
                // A player in the tab list uses the skin the connection already has.
                PlayerInfo pi = mc.getConnection().getPlayerInfoIgnoreCase(user);
                if (pi != null) {
                    PlayerFaceExtractor.extractRenderState(g, pi.getSkin(), x, y, size, tint);
                    return;
                }
            }
            // Names starting with "." map to an empty key, which gives no profile and so the
            // default skin.
            String key = user.startsWith(".") ? "" : user;
            // Keyed lower-case, so different spellings of one name share the first profile made. A
            // null result is not stored, so the default-skin case is worked out again each call.
            ResolvableProfile p = profiles.computeIfAbsent(
                    key.toLowerCase(Locale.ROOT), k -> k.isEmpty() ? null : ResolvableProfile.createUnresolved(user));
            PlayerSkin skin = p != null
                    ? mc.playerSkinRenderCache().getOrDefault(p).playerSkin()
                    : DefaultPlayerSkin.getDefaultSkin();
            PlayerFaceExtractor.extractRenderState(g, skin, x, y, size, tint);
        } catch (Throwable t) {
            // Never let a face break the overlay - draw a flat grey cell instead.
            g.fill(x, y, x + size, y + size, fade(0xFF555555));
        }
    }

    /** Opacity of the widget being drawn. */
    private float curAlpha = 1f;

    private int fade(int c) {
        // At full opacity the colour passes through unchanged.
        if (curAlpha >= 1f) return c;
        // Scales only the alpha byte; the RGB is kept.
        return (Math.round((c >>> 24) * curAlpha) << 24) | (c & 0xFFFFFF);
    }

    /** Letter spacing of the widget being drawn, added between characters. */
    private int curTrack = 1;

    private static String bolded(boolean on, String s) {
        // "§l" is the bold format code; width and text peel it off as the prefix.
        return on ? "\u00a7l" + s : s;
    }

    private String fmtPrefix(String s) {
        StringBuilder p = new StringBuilder();
        // Collects only the leading "§x" pairs; codes later in the string stay in the body.
        for (int i = 0; i + 1 < s.length() && s.charAt(i) == '\u00a7'; i += 2) {
            char c = s.charAt(i + 1);
            p.append('\u00a7').append(c);
        }
        return p.toString();
    }

    private static String body(String s) {
        int i = 0;
        while (i + 1 < s.length() && s.charAt(i) == '\u00a7') i += 2;
        return s.substring(i);
    }

    private int width(Font f, String s) {
        String pre = fmtPrefix(s);
        String b = body(s);
        int w = 0, n = 0;
        for (int i = 0; i < b.length(); ) {
            int cp = b.codePointAt(i);
            // Each code point is measured with the prefix, so bold widens every glyph. Spacing is
            // added between characters only.
            w += Theme.width(f, pre + new String(Character.toChars(cp)));
            i += Character.charCount(cp);
            n++;
        }
        return w + Math.max(0, n - 1) * curTrack;
    }

    private void text(GuiGraphicsExtractor g, Font f, String s, int x, int y, int color, boolean shadow) {
        color = fade(color);
        if (color >>> 24 < 5) return; // fully faded
        String pre = fmtPrefix(s);
        String b = body(s);
        // With no spacing, the run is drawn in one call; otherwise each code point is placed by
        // hand.
        if (curTrack == 0) {
            Theme.text(g, f, pre + b, x, y, color, shadow);
            return;
        }
        for (int i = 0; i < b.length(); ) {
            int cp = b.codePointAt(i);
            String ch = pre + new String(Character.toChars(cp));
            Theme.text(g, f, ch, x, y, color, shadow);
            x += Theme.width(f, ch) + curTrack;
            i += Character.charCount(cp);
        }
    }

    /** Draws text scaled by {@code scale}, top-left anchored at (x, y). */
    private void big(GuiGraphicsExtractor g, Font f, String s, int x, int y, int color, boolean shadow, float scale) {
        // Scales about the text's top-left, so (x, y) is the scaled text's corner.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        text(g, f, s, 0, 0, color, shadow);
        g.pose().popMatrix();
    }
}
