package net.fc.ec3.ui;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.HudKeys;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * The betting host screen: ledger pages, settings forms laid out as cards, and the sidebar that switches
 * between them.
 */
public final class GamblingScreen extends Panel {

    private String rowName = "";
    private double pressX = 0.0;
    private float ghost = 0f;
    private static boolean slideBackIn = false;
    /**
     * Static, so remembered scroll positions outlive the screen instance, keyed by page.
     */
    private static final Map<Page, Double> scrollMemo = new HashMap<>();
    private BetTheme.C lookHover;
    private String lookHoverGame;

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATECLOCK = DateTimeFormatter.ofPattern("MMM d HH:mm:ss").withZone(ZoneId.systemDefault());

    private static final int SIDE_W = 124;
    private static final int SIDE_GAP = 12;
    private static final int GRAPH_H = 92;
    private static final int ROW_H = 22;
    private static final int LINE_H = 15;
    private static final int FR = 28;
    private static final int CARD_HEAD = 24;
    private static final int CARD_GAP = 10;
    private static int REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
    private static int DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);

    private final Config config;

    /**
     * {@code true} views data for a single session (the default); {@code false} sums every session.
     */
    private static boolean sessionScope = true;

    /** The session viewed in session scope; 0 means the live one. */
    private static int viewSess = 0;

    /** The session the totals are read for, or 0 for all-time. */
    private static int scope() {
        // Session scope with no chosen session reads the live one; all-time reads 0.
        return !sessionScope ? 0 : viewSess > 0 ? viewSess : Betting.session();
    }

    /** Is an earlier session than the live one being viewed. */
    private static boolean pastSession() {
        // Choosing the live session's own number does not count as looking back.
        return sessionScope && viewSess > 0 && viewSess != Betting.session();
    }

    private String expanded = null;
    private String expandedPay = null;
    private String expandedAuc = null;
    private String search = "";
    private boolean searching = false;
    private String gameName = "";
    private String gameEditing = null;
    private String gameAmount = "";
    private Betting.Kind gameKind = Betting.Kind.EXTRA;
    private Betting.AddOn gameAddOn = Betting.AddOn.REFUND;
    private String selUser = null;
    private long selEntry = -1L;
    private boolean scrollToSel = false;
    private int selY = -1;
    private final Map<Long, String> refundOld = new HashMap<>();
    private final Map<Long, Long> refundAt = new HashMap<>();
    private String aucRefundArmed = null;
    private long aucRefundArmedAt = 0L;
    private static final long AUC_ARM_MS = 3000L;
    private static final long REFUND_FX_MS = 1100L;
    /**
     * Stands as the scroll height until the first frame has been measured.
     */
    private int lastContentH = 2000;

    private enum Page {
        BETS("Bets"), AUCTIONS("Auctions"), PAYMENTS("Payments"), HOUSE("House rules"), GAMES("Games"), AUCTION("Auction"),
        SESSIONS("Sessions"), CARD("Betting card"), OVERLAYS("Stream overlays"), EFFECTS("Messages & effects"), REMOTE("Remote"),
        BATTERY("Battery");

        final String label;

        Page(String l) {
            label = l;
        }

        /** Is this page a scrollable list of betting book rows (vs a form). */
        boolean ledger() {
            return this == BETS || this == AUCTIONS || this == PAYMENTS;
        }

        /** Is this page shown in the sidebar. Every page is. */
        boolean shown() {
            return true;
        }
    }

    /**
     * Static, so reopening the screen returns to the last page.
     */
    private static Page page = Page.BETS;

    private enum Sort {
        BIGGEST("Biggest"),
        SMALLEST("Smallest"),
        LATEST("Latest"),
        OLDEST("Oldest");
        final String label;

        Sort(String l) {
            label = l;
        }
    }

    private static Sort sort = Sort.BIGGEST;

    /** Ms for a content page to ease in after the page changes. */
    private static final long PAGE_IN_MS = 200L;

    @Override protected boolean showSelfCoords() { return false; }
    @Override protected String brand() { return "NACHOLABS"; }

    private long pageAt = System.currentTimeMillis();

    /**
     * Per-widget hover intensity 0..1, eased per frame by {@link Panel#frameDt} rather than snapping on /
     * off under the cursor. Stamped each frame so entries for controls that are no longer drawn get dropped.
     */
    private final Map<String, float[]> hov = new HashMap<>();

    private float sideHiY = -1f;
    private int sideHiTarget = -1;
    private double sideScroll = 0.0;
    private double sideScrollShown = 0.0;
    private int sideContentH = 0;

    private float hover(String key, boolean on) {
        // A new entry starts at its current state, so a control that first appears hovered or lit
        // does not fade in. v[1] marks the entry as drawn this frame.
        float[] v = hov.computeIfAbsent(key, k -> new float[]{on ? 1f : 0f, 0f});
        float dt = Math.max(frameDt, 0.001f);
        // Full fade-in takes 0.09 s and fade-out 0.14 s. At 60 fps, dt ≈ 0.0167 s raises v[0] by
        // about 0.19 per frame. The 0.001 floor keeps it moving when frameDt is 0.
        v[0] = on ? Math.min(1f, v[0] + dt / 0.09f) : Math.max(0f, v[0] - dt / 0.14f);
        v[1] = 1f;
        return v[0];
    }

    private static int fadeA(int argb, float t) {
        // Scales the colour's own alpha rather than replacing it. For example, alpha 0x80 at t =
        // 0.5 gives about 0.25.
        return Theme.alpha(argb, (argb >>> 24) / 255f * clamp01(t));
    }

    private static int mix(int a, int b, float t) {
        // The endpoints return the input unchanged. In between, each channel including alpha is
        // interpolated, with alpha read unsigned.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        int aa = a >>> 24, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = b >>> 24, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return Math.round(aa + (ba - aa) * t) << 24 | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8 | Math.round(ab + (bb - ab) * t);
    }

    public GamblingScreen(Config config) {
        super("Betting");
        this.config = config;
        addButton("Close", this::onClose);
        // slideBackIn is static and consumed by the first screen built after it is set. pageAt = 0
        // makes the page ease-in count as already finished.
        if (slideBackIn) {
            slideBackIn = false;
            ghost = 1f;
            // Carry the page's scroll across the return, so a scrolled list does not snap to the top.
            Double sc = scrollMemo.get(page);
            if (sc != null) scroll = sc;
            // scrollShown is set too, so the restored scroll shows at once instead of animating
            // from the top.
            scrollShown = sc == null ? scrollShown : sc;
            pageAt = 0L;
        }
    }

    /** A clickable rect, its y kept relative to the content origin. */
    private record Hit(int x, int y, int w, int h, Runnable run, boolean input) {}

    private final List<Hit> hits = new ArrayList<>();
    /** Content origin y of this frame, which hit rects are stored relative to. */
    private int originY;
    /**
     * Set while the sidebar is drawn. Its hover keys are offset by a large constant so they never collide
     * with the main column's.
     */
    private boolean inSidebar;
    private int lastMx, lastMy;

    /** A row's hover key from a screen y; the sidebar band shares the main column's y range, so it is split off. */
    private int keyY(int y) {
        // The large offset keeps sidebar hover keys apart from main-column keys that share the
        // same screen y.
        return inSidebar ? y - 100000 : y - originY;
    }

    /** The field being edited, or null. Its text lives in {@link #ed}. */
    private String editKey = null;
    /** The active field's editbox. */
    private final TextEdit ed = new TextEdit();

    private final TextEdit sed = new TextEdit();
    private String editStart = "";
    /** Draw x of the active field's text, set at render. */
    private int editTx;
    /** Pixel x of the search text. */
    private int searchTx;

    /** A mouse button is held inside an edit field and dragging out a selection. */
    private boolean selDrag;
    private Consumer<String> editCommit = null;
    /** Optional Enter callback for the active field. */
    private Runnable editEnter = null;

    private static final int COL_MIN = 400;
    private static final int COL_GAP = 12;
    private int flowX0;
    private int flowY0;
    private int flowW;

    private void hit(int x, int screenY, int w, int h, Runnable r) {
        // Stored relative to the content origin, unlike the screen y that drawing uses.
        hits.add(new Hit(x, screenY - originY, w, h, r, false));
    }

    private void button(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my) {
        float h = hover("b" + x + ":" + keyY(y), hovering(x, y, w, 14, mx, my));
        g.fill(x, y, x + w, y + 14, mix(0x0DFFFFFF, 0x1AFFFFFF, h));
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - tw) / 2, y + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, h));
    }

    private void btn(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my, Runnable r) {
        button(g, x, y, w, label, mx, my);
        hit(x, y, w, 14, r);
    }

    private int btnAuto(GuiGraphicsExtractor g, int x, int y, String label, int mx, int my, Runnable r) {
        int w = Theme.width(font, label) + 16;
        btn(g, x, y, w, label, mx, my, r);
        return x + w;
    }

    private void toggle(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean on, int mx, int my, Runnable r) {
        float h = hover("t" + x + ":" + keyY(y), hovering(x, y, w, 14, mx, my));
        float lit = hover("o" + x + ":" + keyY(y), on);
        g.fill(x, y, x + w, y + 14, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, h), 0x26FFB84A, lit));
        // A slim amber bar under a lit toggle, growing with its light.
        if (lit > 0.02f) {
            // The bar grows from 40% to 100% of the width as the light rises.
            int bw = Math.round(w * (0.4f + 0.6f * lit));
            g.fill(x + (w - bw) / 2, y + 14 - 2, x + (w + bw) / 2, y + 14, Theme.alpha(0xFFFFD24A, lit));
        }
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - tw) / 2, y + 3, mix(mix(0xFFAAB0BC, 0xFFFFFFFF, h), 0xFFFFD24A, lit));
        hit(x, y, w, 14, r);
    }

    /** @return the x just past the last segment, for laying out whatever follows. */
    private int seg(GuiGraphicsExtractor g, int x, int y, String[] labels, int on, int mx, int my, IntConsumer pick) {
        int cx = x;
        for (int i = 0; i < labels.length; i++) {
            int w = Theme.width(font, labels[i]) + 16;
            final int idx = i;
            toggle(g, cx, y, w, labels[i], i == on, mx, my, () -> pick.accept(idx));
            cx += w + 2;
        }
        // Drops the trailing 2 px gap after the last segment.
        return cx - 2;
    }

    private void segFixed(GuiGraphicsExtractor g, int x, int y, int w, String[] labels, int on, int mx, int my, IntConsumer pick) {
        // n = 3, w = 200 gives (200 - 4) / 3 = 65 px each. The pixels lost to integer division
        // stay at the right end.
        int each = (w - (labels.length - 1) * 2) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            toggle(g, x + i * (each + 2), y, each, labels[i], i == on, mx, my, () -> pick.accept(idx));
        }
    }

    private void input(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, String placeholder, boolean amount, Consumer<String> commit) {
        input(g, x, y, w, key, value, placeholder, amount, commit, null);
    }

    private void input(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, String placeholder, boolean amount, Consumer<String> commit, Runnable onEnter) {
        boolean on = key.equals(editKey);
        field(g, x, y, w, value, placeholder, on);
        if (on) editTx = x + 5;
        hits.add(new Hit(x, y - originY, w, 14, () -> {
            // Clicking a different field commits the open edit first. Clicking the focused field
            // only moves the caret, relative to the text start at x + 5.
            if (!key.equals(editKey)) {
                commitEdit();
                beginEdit(key, value, amount);
                editCommit = commit;
                editEnter = onEnter;
                searching = false;
            }
            ed.click(font, pressX - (x + 5), shiftHeld());
            selDrag = true;
        }, true));
    }

    /** Is a text field or the search box focused. */
    public static boolean typing(Screen s) {
        return s instanceof GamblingScreen gs && (gs.editKey != null || gs.searching);
    }

    /** Focus a field and hand the editbox its filter. Amount fields take digits, a decimal point, letters, a colon or a multiply sign. */
    private void beginEdit(String key, String value, boolean amount) {
        editKey = key;
        // Amount fields cap at 14 characters. Other fields cap at 32 and accept any character but
        // '|'.
        ed.open(value, amount ? 14 : 32, amount ? c -> c.matches("[0-9.kKmMbBtTxX×a-zA-Z:]") : c -> !c.equals("|"));
        editStart = ed.text();
    }

    private boolean shiftHeld() {
        return minecraft != null && HudKeys.shiftDown(minecraft);
    }

    /**
     * The text is stripped before use, but the unchanged check compares the unstripped text. Blank
     * or unchanged input never reaches the callback, so a commit cannot clear a value.
     */
    private void commitEdit() {
        if (editKey == null) return;
        String v = ed.text().strip();
        boolean same = ed.text().equals(editStart);
        // The callback is taken before the edit state is cleared.
        Consumer<String> c = editCommit;
        // Edit state is cleared before the callback runs, so the callback may start another edit.
        editKey = null;
        editCommit = null;
        editEnter = null;
        if (v.isEmpty() || same) return;
        if (c != null) c.accept(v);
    }

    /**
     * A settings value field. Editable in place, and with nothing in it it shows its placeholder.
     */
    private void field(GuiGraphicsExtractor g, int x, int y, int w, String value, String placeholder, boolean focused) {
        int h = 14;
        String k = x + ":" + keyY(y);
        // field is not passed the mouse position, so it uses the position saved at the start of
        // the frame.
        float hv = hover("fh" + k, hovering(x, y, w, h, lastMx, lastMy));
        float f = hover("ff" + k, focused);
        g.fill(x, y, x + w, y + h, mix(mix(0x22FFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, f));
        // Amber bottom bar on focus, growing out from the centre as the focus eases in.
        int uw = Math.round(w * f);
        // The dim line is always drawn; the bright one grows over it from the centre.
        g.fill(x, y + h - 1, x + w, y + h, 0x80FFB84A);
        if (uw > 0) g.fill(x + (w - uw) / 2, y + h - 1, x + (w + uw) / 2, y + h, 0xFFFFD24A);
        if (focused) {
            ed.render(g, font, x + 5, y + 3, y + 2, y + h - 2, w - 10, 0x80FFB84A, 0xFFFFD24A);
        } else if (value.isEmpty()) {
            Theme.text(g, font, "§8" + placeholder, x + 5, y + 3, 0xFF6A7078);
        } else {
            Theme.text(g, font, "§f" + Theme.fit(font, value, w - 10), x + 5, y + 3, 0xFFFFFFFF);
        }
    }

    /**
     * The card a section opens with: a tinted box whose edge carries the section's colour, and a title, so
     * the page names its own parts instead of just listing controls.
     *
     * @return the y the first row goes at.
     */
    private int card(GuiGraphicsExtractor g, int x, int y, int w, int rows, int extra, String title, String right) {
        // rows = 3, extra = 0 gives 24 + 84 + 4 = 112 px. cardH adds the 10 px gap, giving 122.
        int h = CARD_HEAD + rows * FR + extra + 4;
        g.fill(x, y, x + w, y + h, 0x66000000);
        g.fill(x, y, x + 2, y + h, 0xFFFFB84A);
        Theme.text(g, font, "§6§l" + title, x + 12, y + 8, 0xFFFFB84A);
        int room = w - 24 - Theme.width(font, "§l" + title) - Theme.strip(title).length() - 16;
        // The right-hand note is left out when 30 px or less remains beside the title.
        if (right != null && room > 30) Theme.textRight(g, font, "§8" + Theme.fit(font, right, room), x + w - 12, y + 8, 0xFF6A7078);
        g.fill(x + 12, y + CARD_HEAD - 3, x + w - 12, y + CARD_HEAD - 2, 0x1AFFFFFF);
        return y + CARD_HEAD;
    }

    private static int cardH(int rows, int extra) {
        return CARD_HEAD + rows * FR + extra + 4 + CARD_GAP;
    }

    /** The columns the cards pack into, one to three depending on the width. */
    private int flowCols = 1;
    private int[] flowColY = new int[1];
    private int fx;
    private int fw;

    /** The card being drawn, and where it starts, so {@link #closeCard} can record its height. */
    private String flowCur;
    private int flowCurY;
    /** A card was met with no remembered height, so this pass is a measure and must be redrawn the real height. */
    private boolean flowUnknown;
    /** Where each card last stood, from which it eases to a new spot when the arrangement changes. */
    private final Map<String, float[]> flowPos = new HashMap<>();

    /** A card's measured height from last frame, so placement can know it without drawing first. */
    private final Map<String, Integer> cardHeights = new HashMap<>();

    private void flowBegin(int x, int y, int w) {
        // One column per 400 px plus a 12 px gap, clamped to 1..3. For example, w = 812 gives (824
        // / 412) = 2 columns, each (812 - 12) / 2 = 400 px wide.
        flowCols = Math.max(1, Math.min(3, (w + COL_GAP) / (COL_MIN + COL_GAP)));
        flowW = (w - (flowCols - 1) * COL_GAP) / flowCols;
        flowX0 = x;
        flowY0 = y;
        flowColY = new int[flowCols];
        Arrays.fill(flowColY, y);
        // flowSnap stays set until drawContent clears it after the visible pass, so the whole
        // first frame lands in place.
        if (flowPage != page || flowColsLast != flowCols) {
            flowSnap = true; // a new page or column count lands in place instead of sliding
        }
        flowPage = page;
        flowColsLast = flowCols;
        flowCur = null;
        flowUnknown = false;
        fx = x;
        fw = flowW;
    }

    private Page flowPage;
    private int flowColsLast = -1;
    private boolean flowSnap = true;

    /**
     * Start a card, place it, and return the y for its rows. A {@code wide} card takes the full width below
     * every column; a normal card takes the shortest column.
     */
    private int next(String key, int prevEnd) {
        return next(key, prevEnd, false);
    }

    /**
     * Closes the previous card first, so its height is recorded before this one is placed. A card
     * with no recorded height is placed as 0 px tall, so later cards may overlap it in this pass;
     * flowUnknown then makes the next frame measure again.
     */
    private int next(String key, int prevEnd, boolean wide) {
        closeCard(prevEnd);
        // Placement uses last frame's measured height, never this frame's drawing.
        Integer hh_ = cardHeights.get(key);
        int hh = hh_ == null ? 0 : hh_;
        int ty, tx;
        if (wide || flowCols == 1) {
            // A full-width card starts below every column, so it never overlaps the short ones above it.
            int start = flowY0;
            for (int v : flowColY) start = Math.max(start, v);
            ty = start;
            tx = flowX0;
            // A wide card spans every column and the gaps between them, e.g. 2 × 400 + 12 = 812.
            fw = wide ? flowCols * flowW + (flowCols - 1) * COL_GAP : flowW;
            // A wide card pushes every column down to its bottom edge.
            if (wide) Arrays.fill(flowColY, start + hh);
            else flowColY[0] = start + hh;
        } else {
            int col = 0;
            // Picks the shortest column; on a tie, the leftmost wins.
            for (int i = 1; i < flowCols; i++) if (flowColY[i] < flowColY[col]) col = i;
            tx = flowX0 + col * (flowW + COL_GAP);
            ty = flowColY[col];
            flowColY[col] += hh;
            fw = flowW;
        }
        if (hh_ == null) flowUnknown = true;

        // Ease the card from where it stood last frame toward its new spot, unless the layout snaps.
        float px = tx - flowX0, py = ty - flowY0;
        float[] p = flowPos.get(key);
        // Eases only when the card's height is known and the layout is not snapping. k = 1 -
        // e^(-dt/0.09) keeps the speed independent of frame rate: at 60 fps, dt ≈ 0.0167 gives k ≈
        // 0.17 of the remaining distance per frame. Within 0.3 px it lands exactly.
        if (p != null && !flowSnap && hh_ != null) {
            float k = frameDt <= 0f ? 1f : 1f - (float) Math.exp(-frameDt / 0.09f);
            p[0] += (px - p[0]) * k;
            p[1] += (py - p[1]) * k;
            if (Math.abs(px - p[0]) < 0.3f) p[0] = px;
            if (Math.abs(py - p[1]) < 0.3f) p[1] = py;
        } else {
            p = new float[]{px, py};
            flowPos.put(key, p);
        }
        fx = flowX0 + Math.round(p[0]);
        flowCur = key;
        flowCurY = flowY0 + Math.round(p[1]);
        return flowCurY;
    }

    /** Close the open card at its end, recording its height for the next frame. */
    private void closeCard(int end) {
        // A height is never recorded below 0.
        if (flowCur != null) cardHeights.put(flowCur, Math.max(0, end - flowCurY));
        flowCur = null;
    }

    /** The y to continue the page at after the flowed cards. */
    private int flowEnd(int lastEnd) {
        closeCard(lastEnd);
        int m = lastEnd;
        for (int v : flowColY) m = Math.max(m, v);
        return m;
    }

    /** The x a form row's control column starts at: 38% along the card, kept between 150 and 300 px. */
    private static int ctl(int x, int w) {
        // w = 500 gives 190. Narrow cards floor at 150 and wide ones cap at 300.
        return x + Math.max(150, Math.min(300, w * 38 / 100));
    }

    /**
     * One row of a form. The name is drawn in full and the description is fitted to the room left before
     * the control column.
     *
     * @return the y to draw the control at. The caller draws it and carries on at {@link #FR} from here.
     */
    private int formRow(GuiGraphicsExtractor g, int x, int y, int w, String name, String desc, boolean last) {
        rowName = name;
        int maxW = ctl(x, w) - x - 24;
        Theme.text(g, font, "§f" + name, x + 12, y + 5, 0xFFFFFFFF);
        if (desc != null && !desc.isEmpty()) Theme.text(g, font, "§8" + Theme.fit(font, desc, maxW), x + 12, y + 16, 0xFF6A7078);
        if (!last) g.fill(x + 12, y + FR - 1, x + w - 12, y + FR, 0x0CFFFFFF);
        // (28 - 14) / 2 = 7 centres the 14 px control in the 28 px row.
        return y + (FR - 14) / 2;
    }

    /** A dim note, left out when it would run past the right edge. */
    private void note(GuiGraphicsExtractor g, String s, int x, int y, int right) {
        // The note is dropped whole rather than truncated.
        if (x + Theme.width(font, s) > right - 12) return;
        Theme.text(g, font, "§8" + s, x, y + 3, 0xFF6A7078);
    }

    private String amt(long v) {
        // Zero and negative amounts both read "none".
        return v > 0L ? Betting.fmt(v).toLowerCase(Locale.ROOT) : "none";
    }

    private static String trimMult(double d) {
        // Whole numbers print without a decimal, e.g. 2.0 gives "2". Otherwise one decimal is
        // kept: 2.25 gives "2.3".
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(Math.round(d * 10.0) / 10.0);
    }

    @Override protected int pageIndex() { return -1; }

    @Override protected void flipPage(int dir) {}

    @Override
    protected String subtitle() {
        return "§7" + (!sessionScope ? "All-time"
                : pastSession()
                    ? "§eLooking back §8· §fsession #" + viewSess
                        + (Betting.sessionName(viewSess).isEmpty() ? "" : " §8· §f" + Betting.sessionName(viewSess))
                    : "This session §8· §f#" + Betting.session())
                + " §8· §7" + (Betting.mode() == Betting.Mode.AUCTION ? "auction host" : "gamble host")
                + (config.bettingEnabled ? "" : " §8· §cbetting is OFF");
    }

    @Override
    protected String headerStatus() {
        long p = Betting.profit(scope());
        long paid = Betting.paidOut(scope());
        String base = (p >= 0L ? "§aprofit +" : "§cprofit ") + Betting.fmt(p)
                + " §8· §7in §f" + Betting.fmt(Betting.grossIn(scope()))
                + " §8· §7out §f" + Betting.fmt(Betting.grossOut(scope()));
        if (paid > 0L) {
            long net = Betting.netProfit(scope());
            base = base + " §8· §7paid §c" + Betting.fmt(paid) + " §8· §7net "
                    + (net >= 0L ? "§a+" : "§c") + Betting.fmt(net);
        }
        return base;
    }

    @Override protected int contentHeight() {
        // Last frame's measured height, so the scroll limit never trails what was drawn.
        return Math.max(1, lastContentH);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        hits.clear();
        originY = y;
        lastMx = mx;
        lastMy = my;
        selY = -1;
        REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
        DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);
        // Hover entries are unmarked before drawing and swept after it, so only controls drawn
        // this frame keep their entries.
        hov.values().forEach(v -> v[1] = 0f);
        // The look hover recorded during the previous frame is published now, then cleared, so it
        // must be set again this frame to stay lit.
        BetTheme.highlight = lookHover;
        BetTheme.highlightGame = lookHoverGame;
        lookHover = null;
        lookHoverGame = null;
        inSidebar = true;
        // The finally block keeps the sidebar flag from leaking into the main column if drawing
        // the sidebar throws.
        try {
            drawSidebar(g, x, mx, my);
        } finally {
            inSidebar = false;
        }
        int mx0 = x + SIDE_W + SIDE_GAP;
        int mw = w - SIDE_W - SIDE_GAP;
        // pin runs from 0 to 1 over 200 ms. The content rises 6 px into place while the dark veil
        // fades out.
        float pin = clamp01((System.currentTimeMillis() - pageAt) / (float) PAGE_IN_MS);
        float ease = easeOutCubic(pin);
        int rise = Math.round(6f * (1f - ease));
        if (rise != 0) {
            g.pose().pushMatrix();
            g.pose().translate(0f, rise);
        }
        // A form page whose card heights are not known yet is drawn once far off-screen to measure them,
        // and the hit rects from that pass are dropped.
        if (!page.ledger() && (flowPage != page || flowUnknown)) {
            int h0 = hits.size();
            g.pose().pushMatrix();
            g.pose().translate(0f, 40000f);
            drawPage(g, mx0, y, mw, mx, my);
            g.pose().popMatrix();
            while (hits.size() > h0) hits.remove(hits.size() - 1);
        }
        int end = drawPage(g, mx0, y, mw, mx, my);
        flowSnap = false;
        if (rise != 0) g.pose().popMatrix();
        if (pin < 1f) {
            g.fill(mx0 - 2, bodyTop, x + w + 2, bodyBottom, Theme.alpha(0xFF000000, 0.78f * (1f - ease)));
        }
        // An entry is dropped only once it was not drawn this frame and has fully faded out.
        hov.values().removeIf(v -> v[1] == 0f && v[0] <= 0f);
        // The measured height, plus 6 px, becomes next frame's scroll limit.
        lastContentH = end - y + 6;
        // Bring the selected row into view when asked.
        if (scrollToSel && selY >= 0) {
            int viewH = bodyBottom - bodyTop;
            if (selY < scroll + 4.0) {
                scroll = Math.max(0, selY - 30);
            } else if (selY + ROW_H > scroll + viewH - 4.0) {
                scroll = selY + ROW_H - viewH + 30;
            }
        }
        scrollToSel = false;
    }
}
