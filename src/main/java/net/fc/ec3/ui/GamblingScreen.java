/*
 * Draws the betting host's control screen once per frame in immediate mode and handles its input.
 * drawContent paints the sidebar and then the current page; every draw helper paints and also
 * stores a Hit rect with a callback. clickContent later tests those rects against the click and
 * runs the first one that matches. Form pages pack their cards into one to three columns using
 * card heights measured on the previous frame, and add a hidden measuring pass when a height is
 * not yet known. Hover, reveal and easing values share one string-keyed map that is pruned every
 * frame, and text input goes through a field editbox and a separate search editbox that commitEdit
 * resolves. Opening a sub-screen slides this one away and keeps the page and scroll in static
 * state so the next instance can slide back in place.
 */
package net.fc.ec3.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.BetHudParts;
import net.fc.ec3.betting.BetMarker;
import net.fc.ec3.betting.BetNotices;
import net.fc.ec3.betting.BetPower;
import net.fc.ec3.betting.BetPrefs;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.BettingHud;
import net.fc.ec3.betting.CardSpot;
import net.fc.ec3.betting.CommandPacer;
import net.fc.ec3.betting.GamesCard;
import net.fc.ec3.betting.GuardBrain;
import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.NachoSetup;
import net.fc.ec3.betting.RemoteBet;
import net.fc.ec3.betting.RemoteGuard;
import net.fc.ec3.betting.StreamOverlays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The betting host screen: ledger pages, settings forms laid out as cards, and the sidebar that switches
 * between them.
 */
public final class GamblingScreen extends Panel {

    /**
     * Name of the form row drawn most recently. slider copies it into its Drag so the floating
     * readout during a drag can say which setting is changing.
     */
    private String rowName = "";
    /**
     * Content x of the last mouse press. clickContent sets it before running a hit, so input
     * fields can place the caret and sliders can jump the knob to where the press landed.
     */
    private double pressX = 0.0;
    /**
     * How far the screen has slid away, from 0 to 1. render raises it while ghostWanted is true
     * and lowers it otherwise, and covers() reports 1 - ghost to other code.
     */
    private float ghost = 0f;
    /**
     * Set by openOver, so the first instance built after a sub-screen closes starts fully slid
     * away and eases back. It is static because the returning screen is a new object.
     */
    private static boolean slideBackIn = false;
    /**
     * Scroll offset per page, saved by openOver and read back by the constructor so a list the
     * user had scrolled does not reopen at the top.
     */
    private static final Map<Page, Double> scrollMemo = new HashMap<>();
    /**
     * Theme slot and game name under the cursor in a colour grid this frame. drawContent moves
     * them into BetTheme's highlight at the start of the next frame and then clears them, so the
     * highlight follows the cursor one frame late.
     */
    private BetTheme.C lookHover;
    private String lookHoverGame;

    /**
     * Time of day only, used while the live session is shown and every row falls on the same
     * stretch of time.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Adds the month and day. It is used for all-time and past-session views, where rows can span
     * many days.
     */
    private static final DateTimeFormatter DATECLOCK = DateTimeFormatter.ofPattern("MMM d HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Sidebar width in px. mouseScrolled uses a matching hard-coded boundary of 138 px to decide
     * whether the wheel scrolls the sidebar.
     */
    private static final int SIDE_W = 124;
    private static final int SIDE_GAP = 12;
    private static final int GRAPH_H = 92;
    /**
     * Height of a ledger header row. The keyboard scroll-into-view logic in drawContent also uses
     * it.
     */
    private static final int ROW_H = 22;
    /**
     * Height of one expanded bet or payout line under a header.
     */
    private static final int LINE_H = 15;
    /**
     * Height of one form row inside a card. Page code steps row y by 28 and formRow centres a 14
     * px control in it.
     */
    private static final int FR = 28;
    /**
     * Card header height, and the space left under each card before the next one in its column.
     */
    private static final int CARD_HEAD = 24;
    private static final int CARD_GAP = 10;
    /**
     * Refund and donation colours cached from the theme. drawContent refreshes both at the start
     * of every frame, so a colour change shows on the next frame.
     */
    private static int REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
    private static int DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);

    /**
     * Settings store shared with the rest of the client. Every control that changes a setting
     * writes a field here and then calls save().
     */
    private final Config config;

    /**
     * {@code true} views data for a single session (the default); {@code false} sums every session.
     */
    private static boolean sessionScope = true;

    /** The session viewed in session scope; 0 means the live one. */
    private static int viewSess = 0;

    /** The session the totals are read for, or 0 for all-time. */
    private static int scope() {
        // Example: in session scope with viewSess 0 and live session 7 this returns 7; with
        // viewSess 4 it returns 4. All-time returns 0 whatever viewSess holds.
        return !sessionScope ? 0 : viewSess > 0 ? viewSess : Betting.session();
    }

    /** Is an earlier session than the live one being viewed. */
    private static boolean pastSession() {
        // A viewSess equal to the live session counts as live, so picking the live session from
        // the Sessions page needs no separate reset.
        return sessionScope && viewSess > 0 && viewSess != Betting.session();
    }

    /**
     * Key of the open accordion row on each ledger page: a player name on Bets and Payments, "a"
     * plus the round number on Auctions. null means none is open.
     */
    private String expanded = null;
    private String expandedPay = null;
    private String expandedAuc = null;
    /**
     * Name filter shared by all three ledgers. It is updated on every typed character, so lists
     * refilter while typing.
     */
    private String search = "";
    /**
     * True while the search box has focus. Key and character input then go to searchEd instead of
     * the page.
     */
    private boolean searching = false;
    /**
     * Text typed into the game form's name box. It is kept as typed and stripped only when used.
     */
    private String gameName = "";
    /**
     * Name of the existing game being edited, or null when the form adds a new game. drawGames
     * clears it if that game disappears.
     */
    private String gameEditing = null;
    /**
     * Amount text of the game form, stored as typed, such as "2m". It is parsed on submit and for
     * the add-on example.
     */
    private String gameAmount = "";
    private Betting.Kind gameKind = Betting.Kind.EXTRA;
    private Betting.AddOn gameAddOn = Betting.AddOn.REFUND;
    /**
     * Selection shared by keyboard and mouse. selUser is the group key (player name or auction
     * key); selEntry is one entry id, or -1 when the group header itself is selected.
     */
    private String selUser = null;
    private long selEntry = -1L;
    /**
     * Asks drawContent to bring the selected row into view once. selY is that row's
     * content-relative y found while drawing, and stays -1 if the row was not drawn.
     */
    private boolean scrollToSel = false;
    private int selY = -1;
    /**
     * Outcome text each entry showed before the latest refund, keyed by entry id. drawBetLine uses
     * it to animate the change to refunded.
     */
    private final Map<Long, String> refundOld = new HashMap<>();
    /**
     * When each entry's refund reveal starts. It can lie in the future for staggered auction
     * refunds.
     */
    private final Map<Long, Long> refundAt = new HashMap<>();
    /**
     * Round key whose Refund all button was clicked once. A second click on the same round within
     * AUC_ARM_MS runs the refund.
     */
    private String aucRefundArmed = null;
    private long aucRefundArmedAt = 0L;
    /**
     * Window in ms between arming and confirming a round's Refund all.
     */
    private static final long AUC_ARM_MS = 3000L;
    /**
     * Length in ms of a line's refund reveal: tint sweep, flash, fade and text cross-fade all
     * finish within it.
     */
    private static final long REFUND_FX_MS = 1100L;
    /**
     * Content height measured on the last frame. It starts large so the first frame's scroll limit
     * is not clamped before anything has been measured.
     */
    private int lastContentH = 2000;

    /**
     * Every sidebar page, in the order Shift+Up and Shift+Down walk through them by ordinal.
     */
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
            // Ledger pages draw their lists directly. Every other page goes through the card flow
            // and may need drawContent's hidden measuring pass.
            return this == BETS || this == AUCTIONS || this == PAYMENTS;
        }

        /** Is this page shown in the sidebar. Every page is. */
        boolean shown() {
            // keyPressed skips pages for which this is false while cycling with Shift.
            return true;
        }
    }

    /**
     * Static, so the open page survives closing and reopening the screen and is still current when
     * a sub-screen returns.
     */
    private static Page page = Page.BETS;

    /**
     * Sort orders offered above each ledger. The ordinal doubles as the lit segment index in
     * drawSearchSort.
     */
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

    /**
     * One sort shared by all three ledgers and kept across reopenings.
     */
    private static Sort sort = Sort.BIGGEST;

    /** Ms for a content page to ease in after the page changes. */
    private static final long PAGE_IN_MS = 200L;

    /**
     * Hides the base panel's own coordinate readout on this screen.
     */
    @Override protected boolean showSelfCoords() { return false; }
    @Override protected String brand() { return "NACHOLABS"; }

    /**
     * Time of the last page change. drawContent eases the page in over PAGE_IN_MS from it, and 0
     * puts that change far in the past.
     */
    private long pageAt = System.currentTimeMillis();

    /**
     * Per-widget hover intensity 0..1, eased per frame by {@link Panel#frameDt} rather than snapping on /
     * off under the cursor. Stamped each frame so entries for controls that are no longer drawn get dropped.
     */
    private final Map<String, float[]> hov = new HashMap<>();

    /**
     * Eased y of the sidebar highlight bar, in unscrolled sidebar coordinates. -1 means not shown
     * yet, so the first frame snaps it straight to place.
     */
    private float sideHiY = -1f;
    /**
     * Unscrolled y of the active sidebar item, recorded by sideItem during the previous frame.
     */
    private int sideHiTarget = -1;
    /**
     * Sidebar scroll target, clamped by drawSidebar to the content that overflows the body.
     */
    private double sideScroll = 0.0;
    /**
     * Sidebar scroll actually drawn. It eases toward sideScroll every frame.
     */
    private double sideScrollShown = 0.0;
    /**
     * Height the sidebar content needed last frame. It sets next frame's scroll limit and the size
     * of the scroll thumb.
     */
    private int sideContentH = 0;

    /**
     * Hover values live in hov as {value, used}. The value climbs to 1 over 0.09 s while on and
     * falls over 0.14 s while off, linear in time. A new key starts at its end value, so a control
     * that appears already hovered or lit does not fade in. Marking slot 1 keeps the entry alive
     * through drawContent's end-of-frame pruning.
     */
    private float hover(String key, boolean on) {
        float[] v = hov.computeIfAbsent(key, k -> new float[]{on ? 1f : 0f, 0f});
        // A floor of 1 ms keeps values moving on frames where frameDt reports 0.
        float dt = Math.max(frameDt, 0.001f);
        v[0] = on ? Math.min(1f, v[0] + dt / 0.09f) : Math.max(0f, v[0] - dt / 0.14f);
        v[1] = 1f;
        return v[0];
    }

    /**
     * Scales the colour's own alpha rather than replacing it. An alpha of 0x80 at t 0.5 becomes
     * about 0x40, so translucent colours stay proportionally translucent.
     */
    private static int fadeA(int argb, float t) {
        return Theme.alpha(argb, (argb >>> 24) / 255f * clamp01(t));
    }

    /**
     * Blends two ARGB colours channel by channel, alpha included. The early returns also serve as
     * clamping: t below 0 gives a and t above 1 gives b.
     */
    private static int mix(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set, as it is for any
        // colour with alpha above 0x7F.
        int aa = a >>> 24, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = b >>> 24, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return Math.round(aa + (ba - aa) * t) << 24 | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8 | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Adds the base panel's Close button. When returning from a sub-screen it also restores the
     * slid-away state and the saved scroll of the current page.
     */
    public GamblingScreen(Config config) {
        super("Betting");
        this.config = config;
        addButton("Close", this::onClose);
        // The flag is consumed here, so only the first screen built after openOver starts hidden.
        if (slideBackIn) {
            slideBackIn = false;
            ghost = 1f;
            // Carry the page's scroll across the return, so a scrolled list does not snap to the top.
            Double sc = scrollMemo.get(page);
            // Setting both the scroll target and the shown scroll avoids a visible glide from the
            // top to the saved offset.
            if (sc != null) scroll = sc;
            scrollShown = sc == null ? scrollShown : sc;
            // Puts the page fade-in in the past, so the restored page shows at once instead of
            // fading in again.
            pageAt = 0L;
        }
    }

    /** A clickable rect, its y kept relative to the content origin. */
    private record Hit(int x, int y, int w, int h, Runnable run, boolean input) {}

    /**
     * Rebuilt from scratch every frame by drawContent. clickContent tests the rects in the order
     * they were added, so where rects overlap the first one drawn wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Content origin y of this frame, which hit rects are stored relative to. */
    private int originY;
    /**
     * Set while the sidebar is drawn. Its hover keys are offset by a large constant so they never collide
     * with the main column's.
     */
    private boolean inSidebar;
    /**
     * Mouse position of this frame, for helpers such as field() that are not passed the mouse.
     */
    private int lastMx, lastMy;

    /** A row's hover key from a screen y; the sidebar band shares the main column's y range, so it is split off. */
    private int keyY(int y) {
        // Example: with originY 40, a row at screen y 100 keys as 60 in the main column, while a
        // sidebar row at the same y keys as -99900. The two bands can never share a key.
        return inSidebar ? y - 100000 : y - originY;
    }

    /** The field being edited, or null. Its text lives in {@link #ed}. */
    private String editKey = null;
    /** The active field's editbox. */
    private final TextEdit ed = new TextEdit();

    /**
     * Separate editbox for the search text, so focusing a form field leaves the search text and
     * caret alone.
     */
    private final TextEdit searchEd = new TextEdit();
    /**
     * Field text at the moment focus began. commitEdit compares against it to skip commits that
     * change nothing.
     */
    private String editStart = "";
    /** Draw x of the active field's text, set at render. */
    private int editTx;
    /** Pixel x of the search text. */
    private int searchTx;

    /** A mouse button is held inside an edit field and dragging out a selection. */
    private boolean selDrag;
    /**
     * Callback that receives the stripped text when the active field is committed with a change.
     * It is taken from the field's input() call on focus.
     */
    private Consumer<String> editCommit = null;
    /** Optional Enter callback for the active field. */
    private Runnable editEnter = null;

    /**
     * Narrowest card column in px. flowBegin only adds a second or third column when each can be
     * at least this wide.
     */
    private static final int COL_MIN = 400;
    /**
     * Horizontal gap between card columns.
     */
    private static final int COL_GAP = 12;
    /**
     * Left edge and top of the card flow for the current page pass.
     */
    private int flowX0;
    private int flowY0;
    /**
     * Width of one card column in the current flow.
     */
    private int flowW;

    /**
     * Stores y relative to originY, the same frame of reference clickContent uses for its content
     * y.
     */
    private void hit(int x, int screenY, int w, int h, Runnable r) {
        hits.add(new Hit(x, screenY - originY, w, h, r, false));
    }

    /**
     * Draws only. Callers that want the button to do something use btn, which also registers the
     * hit. Height is fixed at 14 px and the label is centred.
     */
    private void button(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my) {
        // The hover key holds x and the content y, so every button position keeps its own eased
        // hover value.
        float h = hover("b" + x + ":" + keyY(y), hovering(x, y, w, 14, mx, my));
        g.fill(x, y, x + w, y + 14, mix(0x0DFFFFFF, 0x1AFFFFFF, h));
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - tw) / 2, y + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, h));
    }

    /**
     * The usual way to make a clickable 14 px button: draw it, then register a hit of the same
     * size.
     */
    private void btn(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my, Runnable r) {
        button(g, x, y, w, label, mx, my);
        hit(x, y, w, 14, r);
    }

    /**
     * Sizes the button to its label plus 16 px and returns its right edge for chaining. Example: x
     * 100 with a 40 px label gives a 56 px button and returns 156.
     */
    private int btnAuto(GuiGraphicsExtractor g, int x, int y, String label, int mx, int my, Runnable r) {
        int w = Theme.width(font, label) + 16;
        btn(g, x, y, w, label, mx, my, r);
        return x + w;
    }

    /**
     * A button with an on state. The fill blends from the hover shade to amber by lit, which is
     * itself an eased value of on, so switching state fades instead of snapping.
     */
    private void toggle(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean on, int mx, int my, Runnable r) {
        float h = hover("t" + x + ":" + keyY(y), hovering(x, y, w, 14, mx, my));
        float lit = hover("o" + x + ":" + keyY(y), on);
        g.fill(x, y, x + w, y + 14, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, h), 0x26FFB84A, lit));
        // A slim amber bar under a lit toggle, growing with its light.
        if (lit > 0.02f) {
            // The bar's width grows with lit: at 0.5 it spans 70% of the toggle, and at full light
            // the whole toggle.
            int bw = Math.round(w * (0.4f + 0.6f * lit));
            g.fill(x + (w - bw) / 2, y + 14 - 2, x + (w + bw) / 2, y + 14, Theme.alpha(0xFFFFD24A, lit));
        }
        int tw = Theme.width(font, label);
        // The label also blends from grey or white to amber as the toggle lights.
        Theme.text(g, font, label, x + (w - tw) / 2, y + 3, mix(mix(0xFFAAB0BC, 0xFFFFFFFF, h), 0xFFFFD24A, lit));
        hit(x, y, w, 14, r);
    }

    /** @return the x just past the last segment, for laying out whatever follows. */
    private int seg(GuiGraphicsExtractor g, int x, int y, String[] labels, int on, int mx, int my, IntConsumer pick) {
        // Lays out one toggle per label at label width + 16 px with a 2 px gap. Only index on is
        // lit, so passing -1 lights none. A click passes the segment's index to pick.
        int cx = x;
        for (int i = 0; i < labels.length; i++) {
            int w = Theme.width(font, labels[i]) + 16;
            final int idx = i;
            toggle(g, cx, y, w, labels[i], i == on, mx, my, () -> pick.accept(idx));
            cx += w + 2;
        }
        // Drops the trailing gap. Example: segments 40, 50 and 60 wide starting at x 0 end at 154.
        return cx - 2;
    }

    private void segFixed(GuiGraphicsExtractor g, int x, int y, int w, String[] labels, int on, int mx, int my, IntConsumer pick) {
        // Splits the width evenly. Example: 108 px with two labels gives 53 each plus one 2 px
        // gap; any pixels lost to integer division are left empty at the right.
        int each = (w - (labels.length - 1) * 2) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            toggle(g, x + i * (each + 2), y, each, labels[i], i == on, mx, my, () -> pick.accept(idx));
        }
    }

    private void input(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, String placeholder, boolean amount, Consumer<String> commit) {
        // Same field with no Enter callback.
        input(g, x, y, w, key, value, placeholder, amount, commit, null);
    }

    /**
     * Draws the field and registers an input Hit. Focus moves inside the hit's callback, not while
     * drawing, so a field only gains focus when clicked.
     */
    private void input(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, String placeholder, boolean amount, Consumer<String> commit, Runnable onEnter) {
        boolean on = key.equals(editKey);
        field(g, x, y, w, value, placeholder, on);
        // Records where the focused field's text starts, for mouseDragged to turn mouse x into a
        // selection.
        if (on) editTx = x + 5;
        // A click on a different field commits the open one, opens this one with its current
        // value, and takes its commit and Enter callbacks. A click on the field already focused
        // only moves the caret.
        hits.add(new Hit(x, y - originY, w, 14, () -> {
            if (!key.equals(editKey)) {
                commitEdit();
                beginEdit(key, value, amount);
                editCommit = commit;
                editEnter = onEnter;
                // Focusing a field ends search focus, so keystrokes cannot reach both boxes.
                searching = false;
            }
            // pressX is in content x; subtracting the text start gives the caret offset inside the
            // field. Shift extends the selection.
            ed.click(font, pressX - (x + 5), shiftHeld());
            // Lets mouseDragged extend the selection until the button is released.
            selDrag = true;
        }, true));
    }

    /** Is a text field or the search box focused. */
    public static boolean typing(Screen s) {
        // Lets outside key handling know the keyboard belongs to a text box on this screen.
        return s instanceof GamblingScreen gs && (gs.editKey != null || gs.searching);
    }

    /** Focus a field and hand the editbox its filter. Amount fields take digits, a decimal point, letters, a colon or a multiply sign. */
    private void beginEdit(String key, String value, boolean amount) {
        // Amount fields are capped at 14 characters, other fields at 32. Other fields reject only
        // the pipe character.
        editKey = key;
        ed.open(value, amount ? 14 : 32, amount ? c -> c.matches("[0-9.kKmMbBtTxX×a-zA-Z:]") : c -> !c.equals("|"));
        // Taken after open() so it matches what the editbox holds.
        editStart = ed.text();
    }

    private boolean shiftHeld() {
        // Shift state is read through HudKeys, and reads as not held when minecraft is not set.
        return minecraft != null && HudKeys.shiftDown(minecraft);
    }

    /**
     * Clears focus in every case. It calls the commit callback only when the stripped text is not
     * empty and the raw text differs from what the field opened with; Escape in keyPressed drops
     * the edit without calling this.
     */
    private void commitEdit() {
        if (editKey == null) return;
        String v = ed.text().strip();
        // Unchanged text is never committed, so clicking into and out of a field does not rewrite
        // its setting.
        boolean same = ed.text().equals(editStart);
        // The callback is taken before the edit state is cleared.
        Consumer<String> c = editCommit;
        editKey = null;
        editCommit = null;
        editEnter = null;
        // An emptied field is dropped rather than committed, so clearing a box keeps the old value
        // instead of saving an empty one.
        if (v.isEmpty() || same) return;
        if (c != null) c.accept(v);
    }

    /**
     * A settings value field. Editable in place, and with nothing in it it shows its placeholder.
     */
    private void field(GuiGraphicsExtractor g, int x, int y, int w, String value, String placeholder, boolean focused) {
        int h = 14;
        String k = x + ":" + keyY(y);
        // Hover uses this frame's stored mouse position, since callers do not pass it in.
        float hv = hover("fh" + k, hovering(x, y, w, h, lastMx, lastMy));
        float f = hover("ff" + k, focused);
        // Base fill blends toward a lighter shade on hover and toward amber with focus.
        g.fill(x, y, x + w, y + h, mix(mix(0x22FFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, f));
        // Amber bottom bar on focus, growing out from the centre as the focus eases in.
        int uw = Math.round(w * f);
        // A dim full-width underline is always there; the bright one grows over it from the centre
        // as focus eases in.
        g.fill(x, y + h - 1, x + w, y + h, 0x80FFB84A);
        if (uw > 0) g.fill(x + (w - uw) / 2, y + h - 1, x + (w + uw) / 2, y + h, 0xFFFFD24A);
        if (focused) {
            // While focused, the TextEdit draws the text, caret and selection within the field's
            // inner width.
            ed.render(g, font, x + 5, y + 3, y + 2, y + h - 2, w - 10, TextEdit.SEL, 0xFFFFD24A);
        } else if (value.isEmpty()) {
            Theme.text(g, font, "§8" + placeholder, x + 5, y + 3, 0xFF6A7078);
        } else {
            // Unfocused values are fitted to the box, so long text is cut short.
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
        // Height is header + rows * FR + extra + 4, which is cardH without the gap. Example: 4
        // rows and no extra give 24 + 112 + 4 = 140.
        int h = CARD_HEAD + rows * FR + extra + 4;
        g.fill(x, y, x + w, y + h, 0x66000000);
        g.fill(x, y, x + 2, y + h, 0xFFFFB84A);
        Theme.text(g, font, "§6§l" + title, x + 12, y + 8, 0xFFFFB84A);
        // Room for the right-hand note after the bold title; the title's character count is taken
        // off as extra margin for the bold text. The note is left out when 30 px or less remain.
        int room = w - 24 - Theme.width(font, "§l" + title) - Theme.strip(title).length() - 16;
        if (right != null && room > 30) Theme.textRight(g, font, "§8" + Theme.fit(font, right, room), x + w - 12, y + 8, 0xFF6A7078);
        // Thin rule under the title, 2 px above where the rows begin.
        g.fill(x + 12, y + CARD_HEAD - 3, x + w - 12, y + CARD_HEAD - 2, 0x1AFFFFFF);
        return y + CARD_HEAD;
    }

    /**
     * Vertical space a card takes including the gap under it. Example: 1 row with no extra gives
     * 24 + 28 + 0 + 4 + 10 = 66.
     */
    private static int cardH(int rows, int extra) {
        return CARD_HEAD + rows * FR + extra + 4 + CARD_GAP;
    }

    /** The columns the cards pack into, one to three depending on the width. */
    private int flowCols = 1;
    /**
     * Next free y of each column, advanced by next() as cards are placed.
     */
    private int[] flowColY = new int[1];
    /**
     * x of the card just placed by next(). Page code reads it after every next() call before
     * drawing that card.
     */
    private int fx;
    /**
     * Width of the card just placed: one column, or the full span for a wide card.
     */
    private int fw;

    /** The card being drawn, and where it starts, so {@link #closeCard} can record its height. */
    private String flowCur;
    /**
     * Drawn top of the open card. closeCard subtracts it from the end y to measure the card's
     * height.
     */
    private int flowCurY;
    /** A card was met with no remembered height, so this pass is a measure and must be redrawn the real height. */
    private boolean flowUnknown;
    /** Where each card last stood, from which it eases to a new spot when the arrangement changes. */
    private final Map<String, float[]> flowPos = new HashMap<>();

    /** A card's measured height from last frame, so placement can know it without drawing first. */
    private final Map<String, Integer> cardHeights = new HashMap<>();

    /**
     * Starts the card flow for a page. Example: width 1236 gives (1236 + 12) / 412 = 3 columns,
     * each (1236 - 24) / 3 = 404 px; width 800 gives 1 column. Column tops reset to y, and the
     * flow remembers the page and column count for the next frame.
     */
    private void flowBegin(int x, int y, int w) {
        flowCols = Math.max(1, Math.min(3, (w + COL_GAP) / (COL_MIN + COL_GAP)));
        flowW = (w - (flowCols - 1) * COL_GAP) / flowCols;
        flowX0 = x;
        flowY0 = y;
        flowColY = new int[flowCols];
        Arrays.fill(flowColY, y);
        if (flowPage != page || flowColsLast != flowCols) {
            flowSnap = true; // a new page or column count lands in place instead of sliding
        }
        flowPage = page;
        flowColsLast = flowCols;
        flowCur = null;
        // Cleared for each pass; next() sets it again if any card on the page has no height
        // recorded yet.
        flowUnknown = false;
        fx = x;
        fw = flowW;
    }

    /**
     * Page of the previous flow pass, compared in flowBegin to spot a page change.
     */
    private Page flowPage;
    /**
     * Column count of the previous flow pass. -1 ensures the first pass counts as a change.
     */
    private int flowColsLast = -1;
    /**
     * When true, cards land at their spot without easing. drawContent clears it after the real
     * drawing pass, so a snap lasts one frame.
     */
    private boolean flowSnap = true;

    /**
     * Start a card, place it, and return the y for its rows. A {@code wide} card takes the full width below
     * every column; a normal card takes the shortest column.
     */
    private int next(String key, int prevEnd) {
        // Normal single-column card.
        return next(key, prevEnd, false);
    }

    private int next(String key, int prevEnd, boolean wide) {
        // The previous card is closed here at prevEnd, so callers pass the end y of the card they
        // just drew.
        closeCard(prevEnd);
        // Placement uses last frame's measured height, never this frame's drawing.
        Integer measured = cardHeights.get(key);
        // A card never measured counts as 0 high, so the next card stacks onto it in the same
        // column until the height is known. flowUnknown then makes drawContent run its measuring
        // pass.
        int hh = measured == null ? 0 : measured;
        int ty, tx;
        if (wide || flowCols == 1) {
            // A full-width card starts below every column, so it never overlaps the short ones above it.
            int start = flowY0;
            // The lowest column bottom found so far.
            for (int v : flowColY) start = Math.max(start, v);
            ty = start;
            tx = flowX0;
            // A wide card spans every column and the gaps between them. Example: 3 columns of 404
            // with two 12 px gaps make 1236.
            fw = wide ? flowCols * flowW + (flowCols - 1) * COL_GAP : flowW;
            // Only a wide card raises every column. The single-column branch has only column 0.
            if (wide) Arrays.fill(flowColY, start + hh);
            else flowColY[0] = start + hh;
        } else {
            // Picks the shortest column, the lowest index on a tie, so cards fill from left to
            // right.
            int col = 0;
            for (int i = 1; i < flowCols; i++) if (flowColY[i] < flowColY[col]) col = i;
            tx = flowX0 + col * (flowW + COL_GAP);
            ty = flowColY[col];
            flowColY[col] += hh;
            fw = flowW;
        }
        if (measured == null) flowUnknown = true;

        // Ease the card from where it stood last frame toward its new spot, unless the layout snaps.
        float px = tx - flowX0, py = ty - flowY0;
        // Spot relative to the flow origin, so scrolling the page does not count as the card
        // moving.
        float[] p = flowPos.get(key);
        // Easing needs a stored spot, no snap this frame and a measured height; otherwise the card
        // jumps straight to place and the spot is reset.
        if (p != null && !flowSnap && measured != null) {
            // Exponential ease with a 0.09 s time constant. At 60 fps k is about 0.17 of the
            // remaining distance per frame.
            float k = frameDt <= 0f ? 1f : 1f - (float) Math.exp(-frameDt / 0.09f);
            p[0] += (px - p[0]) * k;
            p[1] += (py - p[1]) * k;
            // The tail of an exponential never arrives, so each axis snaps once within 0.3 px.
            if (Math.abs(px - p[0]) < 0.3f) p[0] = px;
            if (Math.abs(py - p[1]) < 0.3f) p[1] = py;
        } else {
            p = new float[]{px, py};
            flowPos.put(key, p);
        }
        // fx and the returned y come from the eased spot, so a card draws where it is sliding to,
        // not at its final place.
        fx = flowX0 + Math.round(p[0]);
        flowCur = key;
        flowCurY = flowY0 + Math.round(p[1]);
        return flowCurY;
    }

    /** Close the open card at its end, recording its height for the next frame. */
    private void closeCard(int end) {
        // Height is the end y minus the drawn top, clamped at 0 so an end above the top records
        // nothing negative.
        if (flowCur != null) cardHeights.put(flowCur, Math.max(0, end - flowCurY));
        flowCur = null;
    }

    /** The y to continue the page at after the flowed cards. */
    private int flowEnd(int lastEnd) {
        // Returns the lowest bottom of all columns, or lastEnd if that is lower. Pages return this
        // as their content end.
        closeCard(lastEnd);
        int m = lastEnd;
        for (int v : flowColY) m = Math.max(m, v);
        return m;
    }

    /** The x a form row's control column starts at: 38% along the card, kept between 150 and 300 px. */
    private static int ctl(int x, int w) {
        // Example: card width 500 gives x + 190; width 300 gives x + 150 from the floor; width
        // 1000 gives x + 300 from the cap.
        return x + Math.max(150, Math.min(300, w * 38 / 100));
    }

    /**
     * One row of a form. The name is drawn in full and the description is fitted to the room left before
     * the control column.
     *
     * @return the y to draw the control at. The caller draws it and carries on at {@link #FR} from here.
     */
    private int formRow(GuiGraphicsExtractor g, int x, int y, int w, String name, String desc, boolean last) {
        // Remembered so a slider drawn in this row can label its drag readout.
        rowName = name;
        // The description may run up to 24 px short of the control column.
        int maxW = ctl(x, w) - x - 24;
        Theme.text(g, font, "§f" + name, x + 12, y + 5, 0xFFFFFFFF);
        if (desc != null && !desc.isEmpty()) Theme.text(g, font, "§8" + Theme.fit(font, desc, maxW), x + 12, y + 16, 0xFF6A7078);
        // The divider is skipped on the last row, so the card's bottom edge is not doubled.
        if (!last) g.fill(x + 12, y + FR - 1, x + w - 12, y + FR, 0x0CFFFFFF);
        // (28 - 14) / 2 = 7 centres a 14 px control in the 28 px row.
        return y + (FR - 14) / 2;
    }

    /** A dim note, left out when it would run past the right edge. */
    private void note(GuiGraphicsExtractor g, String s, int x, int y, int right) {
        // Left out entirely unless it fits 12 px inside right. An empty note draws nothing
        // visible.
        if (x + Theme.width(font, s) > right - 12) return;
        Theme.text(g, font, "§8" + s, x, y + 3, 0xFF6A7078);
    }

    private String amt(long v) {
        // 0 or below shows as "none". The min and max bet handlers accept "none" back as 0.
        return v > 0L ? Betting.fmt(v).toLowerCase(Locale.ROOT) : "none";
    }

    private static String trimMult(double d) {
        // Whole values print without a decimal. Example: 2.0 gives "2", 2.25 gives "2.3" (half
        // rounds up), 1.04 gives "1.0".
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(Math.round(d * 10.0) / 10.0);
    }

    /**
     * The base panel's page numbering is not used; this screen switches pages through its own
     * sidebar.
     */
    @Override protected int pageIndex() { return -1; }

    @Override protected void flipPage(int dir) {}

    @Override
    protected String subtitle() {
        // Shows the scope (all-time, a past session with its name, or the live session), the host
        // mode, and a warning while betting is off.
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
        // Profit, money in and money out for the current scope. The payout and net figures are
        // added only once something has been paid out.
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
        // Each frame clears the hit rects, records origin and mouse, refreshes theme colours and
        // hover marks, draws the sidebar and then the page. Afterwards it prunes unused hover
        // entries, stores the content height and scrolls to a requested selection.
        hits.clear();
        originY = y;
        lastMx = mx;
        lastMy = my;
        selY = -1;
        REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
        DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);
        // Clears the used mark of every hover entry. Entries not touched again this frame and
        // already at 0 are removed at the end.
        hov.values().forEach(v -> v[1] = 0f);
        // Hands last frame's colour-grid hover to the theme, so the live HUD can highlight the
        // part being pointed at.
        BetTheme.highlight = lookHover;
        BetTheme.highlightGame = lookHoverGame;
        lookHover = null;
        lookHoverGame = null;
        // The finally block resets inSidebar even if the sidebar draw throws, so main-column hover
        // keys are never left offset.
        inSidebar = true;
        try {
            drawSidebar(g, x, mx, my);
        } finally {
            inSidebar = false;
        }
        // The page column starts right of the sidebar and its gap, and takes the remaining width.
        int mx0 = x + SIDE_W + SIDE_GAP;
        int mw = w - SIDE_W - SIDE_GAP;
        // Page fade-in progress: 0 at a page change, 1 after 200 ms. The content rises 6 px into
        // place and a dark veil lifts as it eases.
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
        // The real pass, using heights recorded by the measuring pass or by last frame. Its end y
        // gives the content height.
        int end = drawPage(g, mx0, y, mw, mx, my);
        // Cleared only after the real pass, so the first frame of a new page or column count
        // places every card without sliding.
        flowSnap = false;
        if (rise != 0) g.pose().popMatrix();
        if (pin < 1f) {
            // Veil over the page column, fading from 78% black to nothing as the page eases in.
            g.fill(mx0 - 2, bodyTop, x + w + 2, bodyBottom, Theme.alpha(0xFF000000, 0.78f * (1f - ease)));
        }
        // Drops hover entries that were not drawn this frame and have faded to 0, so the map does
        // not grow with controls that are gone.
        hov.values().removeIf(v -> v[1] == 0f && v[0] <= 0f);
        // A 6 px bottom margin. contentHeight reads this on the next frame.
        lastContentH = end - y + 6;
        // Bring the selected row into view when asked.
        if (scrollToSel && selY >= 0) {
            int viewH = bodyBottom - bodyTop;
            // Example: with a 300 px view and scroll 100, a row at 80 scrolls to 50; a row at 390
            // (bottom 412 past 396) scrolls to 142, leaving 30 px of room.
            if (selY < scroll + 4.0) {
                scroll = Math.max(0, selY - 30);
            } else if (selY + ROW_H > scroll + viewH - 4.0) {
                scroll = selY + ROW_H - viewH + 30;
            }
        }
        // The request lasts one frame. If the selected row was not drawn, the request is simply
        // dropped.
        scrollToSel = false;
    }

    private int drawPage(GuiGraphicsExtractor g, int mx0, int y, int mw, int mx, int my) {
        // Each page draw returns the y its content ended at.
        return switch (page) {
            case BETS -> drawBets(g, mx0, y, mw, mx, my);
            case AUCTIONS -> drawAuctions(g, mx0, y, mw, mx, my);
            case PAYMENTS -> drawPaymentsPage(g, mx0, y, mw, mx, my);
            case HOUSE -> drawHouse(g, mx0, y, mw, mx, my);
            case GAMES -> drawGames(g, mx0, y, mw, mx, my);
            case AUCTION -> drawAuction(g, mx0, y, mw, mx, my);
            case SESSIONS -> drawSessions(g, mx0, y, mw, mx, my);
            case CARD -> drawCardPage(g, mx0, y, mw, mx, my);
            case OVERLAYS -> drawOverlaysPage(g, mx0, y, mw, mx, my);
            case EFFECTS -> drawEffectsPage(g, mx0, y, mw, mx, my);
            case REMOTE -> drawRemote(g, mx0, y, mw, mx, my);
            case BATTERY -> drawBattery(g, mx0, y, mw, mx, my);
        };
    }

    /**
     * Draws the page list grouped under headings with live badges, then switches for betting
     * on/off, host mode and scope, an optional back-to-live button, and a key list if it fits. The
     * height it reaches becomes next frame's scroll limit.
     */
    private void drawSidebar(GuiGraphicsExtractor g, int x, int mx, int my) {
        int top = bodyTop, bot = bodyBottom;
        g.fill(x, top, x + SIDE_W, bot, 0x66000000);
        // Maximum sidebar scroll, from last frame's content height.
        double sideMax = Math.max(0, sideContentH - (bot - top));
        sideScroll = Math.max(0, Math.min(sideMax, sideScroll));
        // The shown scroll eases toward the target with a 45 ms time constant and snaps within 0.3
        // px.
        sideScrollShown += (sideScroll - sideScrollShown)
                * (frameDt <= 0 ? 1.0 : 1.0 - Math.exp(-frameDt / 0.045));
        if (Math.abs(sideScroll - sideScrollShown) < 0.3) sideScrollShown = sideScroll;
        int off = (int) Math.round(sideScrollShown);

        // The highlight eases toward the active item's y, which sideItem recorded on the previous
        // frame, and snaps when first shown or when frameDt is 0.
        if (sideHiTarget >= 0) {
            float k = frameDt <= 0 || sideHiY < 0 ? 1f : 1f - (float) Math.exp(-frameDt / 0.05f);
            sideHiY = sideHiY < 0 ? sideHiTarget : sideHiY + (sideHiTarget - sideHiY) * k;
            if (Math.abs(sideHiY - sideHiTarget) < 0.3f) sideHiY = sideHiTarget;
            // The target is stored unscrolled, so the current offset is taken off when drawing.
            int hy = Math.round(sideHiY) - off;
            g.fill(x, hy, x + SIDE_W, hy + 16, 0x26FFB84A);
            g.fill(x, hy, x + 2, hy + 16, 0xFFFFD24A);
        }
        int sy = top + 8 - off;
        sy = sideHead(g, x, sy, "LEDGER");
        // Badges show how many groups each ledger holds in the current scope and search.
        sy = sideItem(g, x, sy, Page.BETS, String.valueOf(aggregate().size()), mx, my);
        // Auctions shows LIVE in red while an auction runs instead of a count.
        sy = sideItem(g, x, sy, Page.AUCTIONS, Betting.auctionRunning() ? "\u00a7cLIVE" : String.valueOf(aggregateAuctions().size()), mx, my);
        sy = sideItem(g, x, sy, Page.PAYMENTS, String.valueOf(aggregatePayouts().size()), mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "SET UP");
        sy = sideItem(g, x, sy, Page.HOUSE, null, mx, my);
        sy = sideItem(g, x, sy, Page.GAMES, String.valueOf(Betting.gameFees().size()), mx, my);
        sy = sideItem(g, x, sy, Page.AUCTION, Betting.auctionRunning() ? "\u00a7cLIVE" : null, mx, my);
        // Sessions shows the past session being viewed in yellow, else the live session number.
        sy = sideItem(g, x, sy, Page.SESSIONS, pastSession() ? "\u00a7e#" + viewSess : "#" + Betting.session(), mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "ON STREAM");
        sy = sideItem(g, x, sy, Page.CARD, null, mx, my);
        sy = sideItem(g, x, sy, Page.OVERLAYS, null, mx, my);
        sy = sideItem(g, x, sy, Page.EFFECTS, null, mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "THIS PC");
        // A dot on Remote: one colour when linked, another while the remote is active but not yet
        // linked.
        sy = sideItem(g, x, sy, Page.REMOTE, RemoteBet.linked() ? "\u00a7a\u25cf" : RemoteBet.active() ? "\u00a7e\u25cf" : null, mx, my);
        // Battery shows "off" when the saver is off, the held frame rate while it is holding, else
        // no badge.
        sy = sideItem(g, x, sy, Page.BATTERY, !BetPower.on ? "\u00a78off" : BetPower.holding() ? "\u00a7a" + BetPower.fps() : null, mx, my);

        sy += 6;
        g.fill(x + 8, sy, x + SIDE_W - 8, sy + 1, 0x1AFFFFFF);
        sy += 7;
        // Width of the switches: the 124 px sidebar less 8 px margins on each side.
        int iw = 108;
        Theme.text(g, font, "\u00a78BETTING", x + 8, sy, 0xFF6A7078);
        sy += 10;
        // Betting on/off goes through EC3Client instead of writing the config field directly.
        segFixed(g, x + 8, sy, iw, new String[]{"On", "Off"}, config.bettingEnabled ? 0 : 1, mx, my,
                i -> EC3Client.setBettingEnabled(i == 0));
        sy += 19;
        Theme.text(g, font, "\u00a78MODE", x + 8, sy, 0xFF6A7078);
        sy += 10;
        // Mode writes the string form into config and saves. The lit segment comes from
        // Betting.mode().
        segFixed(g, x + 8, sy, iw, new String[]{"Gamble", "Auction"}, Betting.mode() == Betting.Mode.AUCTION ? 1 : 0, mx, my, i -> {
            config.bettingMode = i == 1 ? "AUCTION" : "GAMBLE";
            config.save();
        });
        sy += 19;

        Theme.text(g, font, "\u00a78SHOWING", x + 8, sy, 0xFF6A7078);
        sy += 10;
        // Switching scope closes every open row and drops the selection, since group keys can
        // differ in the other scope.
        segFixed(g, x + 8, sy, iw, new String[]{pastSession() ? "#" + viewSess : "Session", "All-time"},
                sessionScope ? 0 : 1, mx, my, i -> {
                    sessionScope = i == 0;
                    expanded = null;
                    expandedPay = null;
                    expandedAuc = null;
                    clearSel();
                });

        // The back-to-live strip grows to 16 px by its eased value and is scissored while growing
        // or shrinking. It only takes clicks while a past session is actually being viewed.
        float back = hover("sidePast", pastSession());
        if (back > 0.01f) {
            int bh = Math.round(16 * back);
            g.enableScissor(x, sy + 16, x + SIDE_W, sy + 16 + bh);
            String lb = "\u21a9 back to live #" + Betting.session();
            boolean bhv = hovering(x + 8, sy + 17, iw, 14, mx, my);
            g.fill(x + 8, sy + 17, x + 8 + iw, sy + 31, bhv ? 0x1AFFFFFF : 0x0DFFFFFF);
            Theme.text(g, font, lb, x + 8 + (iw - Theme.width(font, lb)) / 2, sy + 20, fadeA(0xFFFFD24A, back));
            g.disableScissor();
            if (pastSession())
                hit(x + 8, sy + 17, iw, 14, () -> {
                    viewSess = 0;
                    expanded = null;
                    expandedPay = null;
                    expandedAuc = null;
                    clearSel();
                });

            sy += bh;
        }
        // Space under the last switch before the key list.
        sy += 22;
        String[][] keys = {
                {"\u2191 \u2193", "pick a bet"}, {"Shift+\u2191\u2193", "pages"},
                {"\u2190", "refund it"}, {"\u2192", "payments"},
                {"Shift+\u2190", "HUD: refund"}, {"Shift+\u2192", "HUD: item win"},
        };
        // Checked in unscrolled terms, so whether the key list shows depends on the panel height
        // rather than on how far the sidebar is scrolled.
        if (sy + off + 12 + keys.length * 10 < bot - 4) {
            g.fill(x + 8, sy, x + SIDE_W - 8, sy + 1, 0x1AFFFFFF);
            sy += 6;
            Theme.text(g, font, "\u00a78KEYS", x + 8, sy, 0xFF6A7078);
            sy += 11;
            for (String[] k : keys) {
                Theme.text(g, font, "\u00a7f" + k[0], x + 8, sy, 0xFFFFFFFF);
                Theme.text(g, font, "\u00a77" + k[1], x + 54, sy, 0xFFAAB0BC);
                sy += 10;
            }
        }
        // Unscrolled content height plus a 6 px margin.
        sideContentH = sy + off + 6 - top;

        if (sideMax > 0) {
            int trackH = bot - top;
            // Thumb height is the visible share of the track, at least 12 px. Example: a 300 px
            // track with 600 px of content gives a 150 px thumb.
            int barH = Math.max(12, trackH * trackH / Math.max(1, sideContentH));
            // Thumb position follows the shown scroll, so it glides with the content.
            int barY = top + (int) ((trackH - barH) * Math.min(sideMax, sideScrollShown) / sideMax);
            g.fill(x + SIDE_W - 3, barY, x + SIDE_W - 1, barY + barH, 0x55FFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Divides by ui so coordinates match the layout, which is sized up when the window is
        // small.
        mx /= ui;
        my /= ui;
        // While the screen is slid away, scrolling is swallowed.
        if (ghost > 0) return true;
        // A wheel over the left 138 px of the body scrolls the sidebar by 26 px per notch, clamped
        // to its overflow. Anywhere else goes to the panel's own scrolling.
        if (mx < 138 && my >= bodyTop && my < bodyBottom) {
            sideScroll = Math.max(0,
                    Math.min(Math.max(0, sideContentH - (bodyBottom - bodyTop)), sideScroll - sy * 26));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private int sideHead(GuiGraphicsExtractor g, int x, int sy, String s) {
        // Dim heading, 11 px tall.
        Theme.text(g, font, "\u00a78" + s, x + 8, sy, 0xFF6A7078);
        return sy + 11;
    }

    private int sideItem(GuiGraphicsExtractor g, int x, int sy, Page p, String badge, int mx, int my) {
        // The active page gets no hover fill, since the sliding highlight already marks it.
        boolean on = page == p;
        float h = hover("side" + p.name(), !on && hovering(x, sy, SIDE_W, 16, mx, my));
        if (h > 0) g.fill(x, sy, x + SIDE_W, sy + 16,
                Theme.alpha(0xFFFFFFFF, 0.10f * h));
        // Records the active item's unscrolled y as the highlight target.
        if (on) sideHiTarget = sy + (int) Math.round(sideScrollShown);
        Theme.text(g, font, p.label, x + 10, sy + 4, on ? 0xFFFFFFFF : mix(0xFFAAB0BC, 0xFFFFFFFF, h));
        if (badge != null)
            Theme.textRight(g, font, badge.startsWith("\u00a7") ? badge : "\u00a78" + badge, x + SIDE_W - 8, sy + 4, 0xFF6A7078);
        hit(x, sy, SIDE_W, 16, () -> goPage(p));
        // Items are 16 px tall with a 1 px gap.
        return sy + 17;
    }

    private void goPage(Page p) {
        // Any open edit is committed and search focus dropped, even when the page does not change.
        commitEdit();
        searching = false;
        // Only a real change resets scroll (with no glide), the selection and the fade-in clock.
        if (page != p) {
            page = p;
            scroll = 0;
            snapScroll();
            clearSel();
            pageAt = System.currentTimeMillis();
        }
    }

    private int drawBets(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // Top to bottom: balance chart, now-up card, search and sort bar, column heads, then one
        // header row per player, each expanding into its bet lines.
        int cy = y;

        cy = drawGraph(g, x, cy, w);

        cy = drawNowUp(g, x, cy, w, mx, my);

        cy = drawSearchSort(g, x, cy, w, mx, my);

        Theme.text(g, font, "\u00a78PLAYER", x + 12, cy + 2, 0xFF6A7078);
        Theme.text(g, font, "\u00a78BETS", x + 12 + 130, cy + 2, 0xFF6A7078);
        Theme.textRight(g, font, "\u00a78PAID IN", x + w - 8 - 92, cy + 2, 0xFF6A7078);
        Theme.textRight(g, font, "\u00a78THEY MADE", x + w - 8, cy + 2, 0xFF6A7078);
        cy += 14;

        List<Agg> aggs = aggregate();
        if (aggs.isEmpty()) {
            // The empty message differs depending on whether a search is filtering the list.
            g.centeredText(font, search.isEmpty() ? "\u00a78nobody has paid yet in this view"
                    : "\u00a78no players match \"" + search + "\"", x + w / 2, cy + 8, 0xFF6A7078);
            return cy + 22;
        }
        long now = System.currentTimeMillis();
        for (Agg a : aggs) {
            boolean open = a.user().equalsIgnoreCase(expanded);
            // A header counts as selected only while no single entry is selected.
            boolean sel = selEntry == -1 && a.user().equalsIgnoreCase(selUser);
            boolean hover = hovering(x, cy, w, ROW_H, mx, my);

            // toMe is the house's realised total from this player, so its negation is what the
            // player made. The stripe is green when the player is even or ahead.
            long theyMade = -a.toMe();
            rowE(g, "b" + a.user(), x, cy, w, ROW_H, hover, open || sel, theyMade >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            if (sel) {
                // selY is recorded relative to originY so drawContent can compare it with the
                // scroll offset.
                Theme.outline(g, x, cy, x + w, cy + ROW_H, 0xFFFFD24A);
                selY = cy - originY;
            }

            Theme.text(g, font, (open ? "\u00a7f\u25be " : "\u00a77\u25b8 ") + a.user(), x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            String betsStr = "\u00a78" + a.bets() + " bet" + (a.bets() == 1 ? "" : "s") + sortTime(a.firstTs(), a.lastTs());
            Theme.text(g, font, betsStr, x + 12 + 130, cy + 7, 0xFF6A7078);
            // A chip after the bet count shows the player's newest pending bet on a game and its
            // fee.
            Betting.Entry live = pendingGameBet(a.rows());
            if (live != null) chip(g, x + 12 + 130 + Theme.width(font, betsStr) + 8, cy + 7,
                    live.game + " +" + Betting.fmt(live.fee), Betting.gameColor(live.game));

            Theme.textRight(g, font, (theyMade >= 0 ? "\u00a7a+" : "\u00a7c") + Betting.fmt(theyMade), x + w - 8, cy + 7, theyMade >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            Theme.textRight(g, font, "\u00a77" + Betting.fmt(a.paidIn()), x + w - 8 - 92, cy + 7, 0xFFAAB0BC);

            String user = a.user();
            // Clicking a header toggles it open and selects the header itself.
            hit(x, cy, w, ROW_H, () -> {
                expanded = user.equalsIgnoreCase(expanded) ? null : user;
                selUser = user;
                selEntry = -1;
            });
            cy += ROW_H;
            // Lines are laid out at full height but drawn inside a scissor that grows with the
            // reveal; clipHits then drops any hit below the visible part.
            float rv = reveal("b" + a.user(), open);
            if (rv > 0.001f) {
                // Full height of the open section: one LINE_H per entry plus 4 px.
                int full = a.rows().size() * LINE_H + 4;
                int shown = Math.round(full * rv);
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                int ly = cy;
                int h0 = hits.size();
                for (Betting.Entry e : a.rows()) ly = drawBetLine(g, x, ly, w, e, mx, my, now);
                if (rv < 1f) {
                    g.disableScissor();
                    clipHits(h0, cy + shown);
                }
                cy += shown;
            }
        }
        return cy;
    }

    /**
     * Per entry id: {previous text, previous colour, current text, current colour, time of last
     * change}.
     */
    private final Map<Long, Object[]> statusXf = new HashMap<>();

    /** Cross-fades a row's status text when it changes: {old text, old color, text, color, changed at}. */
    private void statusText(GuiGraphicsExtractor g, long id, String text, int color, int x, int y, long now) {
        // A new entry starts with change time 0, which makes k 1, so it shows without animating.
        // On a text change the old text slides up and fades while the new text slides into place
        // over 220 ms. Colour codes are stripped while fading so the alpha applies to the whole
        // line.
        Object[] st = statusXf.get(id);
        if (st == null) statusXf.put(id, st = new Object[]{text, color, text, color, 0L});
        if (!text.equals(st[2])) {
            st[0] = st[2];
            st[1] = st[3];
            st[2] = text;
            st[3] = color;
            st[4] = now;
        }
        // Colour follows the entry every frame without restarting the fade when only the colour
        // changes.
        st[3] = color;
        float k = easeOutCubic(clamp01((now - (long) st[4]) / 220f));
        if (k < 0.97f) {
            g.pose().pushMatrix();
            g.pose().translate(0, -2f * k);
            Theme.text(g, font, Theme.strip((String) st[0]), x, y, Theme.alpha((int) st[1], 1f - k));
            g.pose().popMatrix();
        }
        if (k > 0.03f) {
            // Once settled, the text is drawn with its own colour codes.
            if (k >= 0.999f) Theme.text(g, font, text, x, y, color);
            else {
                g.pose().pushMatrix();
                g.pose().translate(0, 2f * (1f - k));
                Theme.text(g, font, Theme.strip(text), x, y, Theme.alpha(color, k));
                g.pose().popMatrix();
            }
        }
    }

    private int drawBetLine(GuiGraphicsExtractor g, int x, int cy, int w, Betting.Entry e, int mx, int my, long now) {
        // One line: time, the player on Auctions, amount, outcome with game details, and a Refund
        // or Undo button on the right when the entry allows one. Returns cy + LINE_H.
        boolean sel = selEntry == e.id;
        boolean hover = hovering(x + 8, cy, w - 8, LINE_H, mx, my);
        float sl = lineTint(g, "e" + e.id, x + 8, cy, x + w, LINE_H, hover, sel);
        if (sl > 0f) g.fill(x + 8, cy, x + 10, cy + LINE_H, Theme.alpha(0xFFFFD24A, sl));
        // Feeds drawContent's scroll-into-view for keyboard selection.
        if (sel) selY = cy - originY;

        String old = refundOld.get(e.id);
        long t = now - refundAt.getOrDefault(e.id, 0L);
        // The reveal runs only within REFUND_FX_MS of its start and only if an old text was
        // recorded.
        boolean fx = old != null && t >= 0 && t < REFUND_FX_MS;
        float sw = 0f, fade = 0f;
        if (fx) {
            // The tint sweeps left to right in 300 ms and fades out between 650 and 1100 ms.
            sw = easeOutCubic(clamp01(t / 300f));
            fade = 1f - clamp01((t - 650) / 450f);
            int edge = x + 8 + Math.round((w - 8) * sw);
            g.fill(x + 8, cy, edge, cy + LINE_H, Theme.alpha(REFUND_C, 0.22f * fade));
            // A flash that rises over 60 ms and falls over the next 220 ms.
            float flash = clamp01(t / 60f) * (1f - clamp01((t - 60) / 220f));
            if (flash > 0f) g.fill(x + 8, cy, x + w, cy + LINE_H, Theme.alpha(REFUND_C, 0.14f * flash));

            // A bright edge leads the sweep and fades as the sweep completes.
            if (sw < 1f)
                g.fill(Math.max(x + 8, edge - 2), cy, edge, cy + LINE_H, Theme.alpha(REFUND_C, 0.9f * (1f - sw)));
        }
        int tx = x + 18;
        // Time of day in the live session, date and time otherwise.
        String time = (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(e.ts));
        Theme.text(g, font, "\u00a78" + time, tx, cy + 4, 0xFF6A7078);
        // Date-and-time stamps need 92 px instead of 62.
        tx += sessionScope && !pastSession() ? 62 : 92;
        if (page == Page.AUCTIONS) {

            Theme.text(g, font, "\u00a77" + Theme.fit(font, e.user, 92), tx, cy + 4, 0xFFAAB0BC);
            tx += 100;
        }
        Theme.text(g, font, "\u00a7f" + Betting.fmt(e.amount), tx, cy + 4, 0xFFFFFFFF);
        tx += 62;
        String oc = outcomeText(e);
        if (fx) {
            // The old outcome fades out and "refunded" fades in between 90 and 290 ms.
            float in = clamp01((t - 90) / 200f);
            if (in < 0.97f)
                Theme.text(g, font, Theme.strip(old), tx, cy + 4, Theme.alpha(0xFFAAB0BC, 1f - in));
            if (in > 0.03f)
                Theme.text(g, font, "\u27f2 refunded", tx, cy + 4, Theme.alpha(REFUND_C, in));
        } else {
            // Room for the outcome, leaving space for the 58 px button when one is drawn.
            int room = (Betting.refundable(e) || isCost(e) ? x + w - 62 : x + w - 8) - tx - 4;
            // A negative t means a staggered auction reveal has not begun, so the line keeps
            // showing its old text until its turn.
            if (old != null && t < 0) oc = Theme.strip(old);
            // With under 24 px of room the outcome is hidden; otherwise it is cut to fit.
            if (Theme.width(font, oc) > room) oc = room < 24 ? "" : Theme.fit(font, oc, room);
            if (old != null && t < 0) Theme.text(g, font, oc, tx, cy + 4, 0xFFAAB0BC);
            else statusText(g, e.id, oc, outcomeColor(e), tx, cy + 4, now);
        }

        // Game detail after the outcome: the fee and what happened to it, else a kept add-on, else
        // an add-on that went into the bet.
        if (e.hasGame())
            Theme.text(g, font, e.game
                            + (e.fee > 0 ? " +" + Betting.fmt(e.fee) + feeState(e)
                            : e.kept > 0 ? " +" + Betting.fmt(e.kept) + " \u00b7 kept"
                            : e.staked > 0 ? " +" + Betting.fmt(e.staked) + " \u00b7 in the bet" : ""),
                    tx + Theme.width(font, fx ? "\u27f2 refunded" : oc) + 8, cy + 4, Betting.gameColor(e.game));

        // Refund button, tinted while hovered or while its line is selected. The selected line
        // also shows the ← key hint.
        if (Betting.refundable(e)) {
            int bw = 58;
            int bx = x + w - bw - 4;
            boolean bh = hovering(bx, cy + 1, bw, 13, mx, my);
            g.fill(bx, cy + 1, bx + bw, cy + 14,
                    bh ? Theme.alpha(REFUND_C, 0.35f) : sel ? Theme.alpha(REFUND_C, 0.2f) : 0x0DFFFFFF);
            String lb = (bh || sel ? BetTheme.code(BetTheme.C.V_REFUND) : "\u00a77") + "\u27f2 Refund" + (sel ? " \u00a78\u2190" : "");
            Theme.text(g, font, lb, bx + (bw - Theme.width(font, lb)) / 2, cy + 4, 0xFFAAB0BC);
            hit(bx, cy + 1, bw, 13, () -> doRefund(e));
        }

        // Item-cost rows get an Undo or Put back button that flips the cost on or off.
        if (isCost(e)) {
            int bw = 58;
            int bx = x + w - bw - 4;
            boolean bh = hovering(bx, cy + 1, bw, 13, mx, my);
            g.fill(bx, cy + 1, bx + bw, cy + 14, bh ? 0x1AFFFFFF : 0x0DFFFFFF);
            String lb = (bh ? "\u00a7f" : "\u00a77") + (e.status == Betting.Status.COST ? "\u21a9 Undo" : "\u21a9 Put back");
            Theme.text(g, font, lb, bx + (bw - Theme.width(font, lb)) / 2, cy + 4, 0xFFAAB0BC);
            hit(bx, cy + 1, bw, 13, () -> Betting.toggleCost(e));
        }
        long id = e.id;
        // On Auctions the selection key is the round's key, matching the headers that moveSel
        // walks.
        String user = page == Page.AUCTIONS ? "a" + e.auction : e.user;
        hit(x + 8, cy, w - 8, LINE_H, () -> {
            selUser = user;
            selEntry = id;
        });
        return cy + LINE_H;
    }

    /**
     * Kept after the donation stops waiting, so its row can still draw while the now-up card
     * slides shut.
     */
    private Betting.Entry lastDon; // the last waiting donation, kept while its row slides closed

    private static boolean isCost(Betting.Entry e) {
        // Both cost states count, so one button can undo and redo.
        return e.status == Betting.Status.COST || e.status == Betting.Status.COST_UNDONE;
    }

    /** Runs a Refund and reveals the consequence on the rows it touched. */
    private void doRefund(Betting.Entry e) {
        // Snapshot the outcome text of every refundable row of this player
        // before the refund, so rows turned REFUNDED can show what they were.
        Map<Long, String> before = new HashMap<>();
        // Refunding one entry can turn several of this player's rows REFUNDED. Comparing
        // refundable rows before with REFUNDED rows after finds exactly those, and each animates
        // from its old text.
        for (Betting.Entry x : Betting.all())
            if (x.user.equalsIgnoreCase(e.user) && Betting.refundable(x))
                before.put(x.id, outcomeText(x));
        // If the refund is refused, nothing is cleared or selected.
        if (!Betting.refund(e)) return;

        // Earlier reveals are dropped so only this refund animates.
        refundOld.clear();
        refundAt.clear();
        long now = System.currentTimeMillis();
        for (Betting.Entry x : Betting.all())
            if (before.containsKey(x.id) && x.status == Betting.Status.REFUNDED) {
                refundOld.put(x.id, before.get(x.id));
                refundAt.put(x.id, now);
            }
        // Selects the refunded entry and opens its group on the page in view.
        selUser = page == Page.AUCTIONS ? "a" + e.auction : e.user;
        selEntry = e.id;
        if (page == Page.AUCTIONS) expandedAuc = "a" + e.auction;
        else expanded = e.user;
    }

    /** Refunds an auction round and reveals the consequence on its rows.
     *  Does nothing when no row was refunded. */
    private void doRefundAuction(AucAgg a) {
        // Snapshot the round's rows before the refund so refundOld keeps
        // each row's previous outcome text.
        List<Betting.Entry> rows = Betting.auctionRefundRows(a.round());
        // Outcome text of each row before the refund, so the reveal can show what it was.
        Map<Long, String> before = new HashMap<>();
        for (Betting.Entry x : rows) before.put(x.id, outcomeText(x));
        // A count of zero or less leaves every field untouched.
        if (Betting.refundAuction(a.round()) <= 0) return;

        refundOld.clear();
        refundAt.clear();
        long now = System.currentTimeMillis();
        // Stagger the reveal row by row.
        int i = 0;
        for (Betting.Entry x : a.rows()) {
            if (before.containsKey(x.id) && x.status == Betting.Status.REFUNDED) {
                refundOld.put(x.id, before.get(x.id));
                // Each refunded row starts 70 ms after the one above; drawBetLine treats a start
                // in the future as not yet begun.
                refundAt.put(x.id, now + 70L * i++);
            }
        }
        // Open the tablet so the refunded rows are visible immediately.
        expandedAuc = a.key();
        selUser = a.key();
        // Selects the round's header rather than a single line.
        selEntry = -1;
    }

    /** The "now up" card: the oldest waiting bet with its Lose / Refund / Win
     *  calls, and a second row for a waiting donation. Shows the betting-off
     *  or auction state instead when those apply. */
    private int drawNowUp(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // With betting off, a single-row card with a button that turns it back on replaces the
        // lineup.
        if (!config.bettingEnabled) {
            int r = card(g, x, y, w, 1, 0, "BETTING IS OFF", null);
            formRow(g, x, r, w, "Nothing is being tracked",
                    "payments in chat are ignored while it's off", true);
            btn(g, ctl(x, w), r + 7, 110, "§aTurn betting on", mx, my,
                    () -> EC3Client.setBettingEnabled(true));
            return y + cardH(1, 0);
        }
        // In auction mode the card shows the clock and the leading bid instead of the lineup, and
        // links to the Auction page.
        if (Betting.mode() == Betting.Mode.AUCTION) {
            int r = card(g, x, y, w, 1, 0, "AUCTION",
                    Betting.auctionRunning() ? "live" : "not running");
            if (Betting.auctionRunning()) {
                String hi = Betting.auctionHighBidder() == null ? "§8no valid bids yet"
                        : "§f" + Betting.auctionHighBidder() + " §8· §a"
                                + Betting.fmt(Betting.auctionHigh());
                Theme.text(g, font, "§f" + Betting.fmtClock(Betting.auctionMsLeft())
                        + "  §8·  " + hi, x + 12, r + 9, 0xFFFFFFFF);
            } else {
                Theme.text(g, font, "§7No auction running", x + 12, r + 9, 0xFFAAB0BC);
            }
            btnAuto(g, x + w - 120, r + 7,
                    "§fAuction page ▸", mx, my, () -> goPage(Page.AUCTION));
            return y + cardH(1, 0);
        }
        // head is the next bet to judge. target is what the HUD's refund key would act on, which
        // can be a waiting donation.
        Betting.Entry head = Betting.oldestPending();
        Betting.Entry target = Betting.hudRefundTarget();
        boolean donWaiting = target != null && target.status == Betting.Status.DONATION;
        if (donWaiting) lastDon = target; // kept so the donation row can still draw while sliding closed
        // Queue size. The note counts the bets after the head.
        int n = Betting.queue().size();
        // One row, or two while a donation waits.
        int r = slideOpen(g, "nowupH", x, y, w, (donWaiting ? 2 : 1) * FR,
                "NOW UP", n > 1 ? n - 1 + " more in the lineup" : null);
        // The card opens to two rows while a donation waits and one otherwise; the donation row is
        // clipped as it slides.
        if (head == null) {
            Theme.text(g, font, "§8no bets waiting", x + 12, r + 9, 0xFF6A7078);
        } else {
            // The three 56 px buttons with 4 px gaps need 176 px. bx sits 188 px in from the right
            // edge, so they end 12 px from it.
            int bx = x + w - 12 - 168 - 8;
            // The run of bets in the lineup that are grouped with the head.
            List<Betting.Entry> queue = Betting.queue();
            BetPrefs.Group group = BetPrefs.group();
            // With grouping on, the number of queued bets grouped with the head. It is shown only
            // once it reaches the group minimum.
            int run = group.mode != 0 ? Betting.runLength(queue, 0) : 1;
            String cnt = run >= group.min ? " §f§l" + group.count(run) + "§r" : "";
            String who = "§f" + head.user + cnt
                    + "  §e" + Betting.fmt(head.amount)
                    + (head.hasGame() ? " §8· " + head.game : "")
                    + " §8· pays §a" + Betting.fmt(Betting.previewPayout(head));
            // Too wide beside the buttons: show only name and amount, with the
            // group count drawn after them.
            String shortWho = "§f" + head.user + "  §e" + Betting.fmt(head.amount);
            // When the full line would run into the buttons, only name and amount are shown.
            boolean tooWide = Theme.width(font, who) > bx - x - 20;
            Theme.text(g, font, tooWide ? shortWho : who, x + 12, r + 9, 0xFFFFFFFF);
            if (tooWide && !cnt.isEmpty()) Theme.text(g, font, cnt.strip(),
                    x + 12 + Theme.width(font, shortWho) + 6, r + 9, 0xFFFFFFFF);
            // Lose, Refund and Win act on the head of the queue. Win passes the client so it can
            // pay.
            btn(g, bx, r + 6, 56, "§c← Lose", mx, my, Betting::markLose);
            btn(g, bx + 60, r + 6, 56, BetTheme.code(BetTheme.C.V_REFUND) + "⟲ Refund", mx, my,
                    () -> doRefund(head));
            btn(g, bx + 120, r + 6, 56, "§a→ Win", mx, my, () -> Betting.markWin(minecraft));
        }
        // Waiting donation row; also drawn while the card slides closed.
        if ((donWaiting || slideClip) && lastDon != null) {
            Betting.Entry don = lastDon;
            // The donation row sits one form row below the bet.
            int ry = r + FR;
            g.fill(x + 12, ry - 1, x + w - 12, ry, 0x0CFFFFFF);
            Theme.text(g, font, "♥ donation  §f" + don.user + "  "
                    + BetTheme.code(BetTheme.C.V_DONATION) + Betting.fmt(don.amount),
                    x + 12, ry + 5, DONATION_C);
            Theme.text(g, font, "§8Shift+← on the HUD refunds this first", x + 12, ry + 16, 0xFF6A7078);
            // The button is left out while the row only draws for the slide, since the donation is
            // no longer waiting.
            if (donWaiting) btn(g, x + w - 12 - 56, ry + 7,
                    56, BetTheme.code(BetTheme.C.V_REFUND) + "⟲ Refund", mx, my, () -> doRefund(don));
        }
        // Closes the slide: turns off the scissor, trims hidden hits and returns the y below the
        // card.
        return slideClose(g, y);
    }

    // ── Graph ────────────────────────────────────────────────────────────
    /** Balance chart: the realised gambling line, plus the net line and a
     *  marker per payout when payouts are shown. */
    private int drawGraph(GuiGraphicsExtractor g, int x, int y, int w) {
        // Draws the frame, the headline readout and, given at least two points, the scaled lines,
        // a zero line, dotted time cuts, min and max labels and a head marker.
        int h = GRAPH_H;
        g.fill(x, y, x + w, y + h, 0x66000000);
        Graph gr = buildGraph();
        List<long[]> green = gr.green;

        Theme.text(g, font, "§7Balance §8· §7" + (!sessionScope ? "all-time" : "session #" + scope()),
                x + 10, y + 7, 0xFFAAB0BC);
        // Head-line readout: gamble and net when there's a second line to plot,
        // the gamble total alone otherwise.
        long cur = green.isEmpty() ? 0 : green.get(green.size() - 1)[1];
        // The headline shows gamble and net when payouts are charted, else the gamble total alone.
        // cur is 0 when the series is empty.
        if (gr.hasPay) {
            long net = gr.net.get(gr.net.size() - 1)[1];
            Theme.textRight(g, font,
                    "§7gamble " + (cur >= 0 ? "§a+" : "§c") + Betting.fmt(cur)
                            + "  §7net " + (net >= 0 ? "§a+" : "§c") + Betting.fmt(net),
                    x + w - 10, y + 7, 0xFFAAB0BC);
        } else {
            Theme.textRight(g, font, (cur >= 0 ? "§a" : "§c") + Betting.fmtSigned(cur), x + w - 10, y + 7,
                    cur >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
        }

        // Plot area inside the frame: 10 px sides, 22 px from the top for the title, 8 px at the
        // bottom.
        int gx = x + 10, gy = y + 22, gw = w - 20, gh = h - 30;
        // Fewer than two points cannot make a line. buildGraph always adds a starting zero point
        // when there is any event, so this means nothing in scope is charted.
        if (green.size() < 2) {
            g.centeredText(font, "§8no settled money yet — it charts as bets resolve",
                    (gx + gx + gw) / 2, gy + gh / 2 - 4, 0xFF6A7078);
            return y + h + 10;
        }

        // Scale over both lines, with zero always inside the range.
        long t0 = green.get(0)[0], t1 = green.get(green.size() - 1)[0];
        // Range starts at 0, so zero always lies inside it.
        long lo = 0, hi = 0;
        for (long[] p : green) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        if (gr.hasPay) for (long[] p : gr.net) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        // A flat series gets ±1, so the value span below is never 0.
        if (hi == lo) { hi += 1; lo -= 1; }
        // Both spans are at least 1, so the divisions below never divide by zero.
        long ts = Math.max(1, t1 - t0), vs = Math.max(1, hi - lo);

        // zero line + axis labels
        int zy = (int) (gy + gh - (0 - lo) * gh / vs);
        // Example: lo -50, hi 150, gh 62, gy 22 put zero at 22 + 62 - 50 * 62 / 200 = 69.
        if (zy >= gy && zy <= gy + gh) {
            g.fill(gx, zy, gx + gw, zy + 1, 0x1AFFFFFF);
            Theme.text(g, font, "§80", gx + gw - 6, zy - 4, 0xFF6A7078);
        }
        // Dotted vertical cuts where time was left out of the x axis.
        for (long bt : gr.breaks) {
            // Break x values share the compressed time axis with the points.
            int bx = (int) (gx + (bt - t0) * gw / ts);
            for (int yy = gy; yy < gy + gh; yy += 4)
                g.fill(bx, yy, bx + 1, Math.min(gy + gh, yy + 2), 0x22FFFFFF);
        }
        // Min and max values label the top and bottom edges.
        Theme.text(g, font, "§8" + Betting.fmtSigned(hi), gx, gy - 2, 0xFF6A7078);
        Theme.text(g, font, "§8" + Betting.fmtSigned(lo), gx, gy + gh - 8, 0xFF6A7078);

        if (gr.hasPay) {
            // Net line, with a square at each payout.
            plotLine(g, gr.net, t0, ts, lo, vs, gx, gx + gw, gy, gy + gh, 0xFFE86A5A);
            for (long[] pm : gr.payMarks) { // payouts on the net line
                int px = (int) (gx + (pm[0] - t0) * gw / ts);
                int py = (int) (gy + gh - (pm[1] - lo) * gh / vs);
                g.fill(px - 2, py - 2, px + 3, py + 3, 0xFFE86A5A);
            }
        }
        plotLine(g, green, t0, ts, lo, vs, gx, gx + gw, gy, gy + gh,
                cur >= 0 ? 0xFF6BD98A : 0xFFFFB84A); // gamble line on top
        // head marker
        long[] last = green.get(green.size() - 1);
        // Marks the latest point of the gamble line.
        int lx = (int) (gx + (last[0] - t0) * gw / ts);
        int ly = (int) (gy + gh - (last[1] - lo) * gh / vs);
        g.fill(lx - 1, ly - 1, lx + 2, ly + 2, cur >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
        return y + h + 10;
    }

    /**
     * Joins consecutive points with line(). The products are long before the cast to int, so large
     * amounts do not overflow.
     */
    private void plotLine(GuiGraphicsExtractor g, List<long[]> pts, long t0, long ts, long lo,
                                 long vs, int plotL, int plotR, int plotTop, int plotBot, int c) {
        int px = 0, py = 0;
        for (int i = 0; i < pts.size(); i++) {
            long[] p = pts.get(i);
            int tpx = (int) (plotL + (p[0] - t0) * (plotR - plotL) / ts);
            int tpy = (int) (plotBot - (p[1] - lo) * (plotBot - plotTop) / vs);
            if (i > 0) line(g, px, py, tpx, tpy, c);
            px = tpx;
            py = tpy;
        }
    }

    /** The chart's series: the realised green line, and the net line
     *  (realised minus payouts) shown with the payouts setting. */
    private static final class Graph {
        final List<long[]> green = new ArrayList<>();   // {x, realised}
        final List<long[]> net = new ArrayList<>();     // {x, realised − paid}
        final List<long[]> payMarks = new ArrayList<>();// {x, net at that time}
        final List<Long> breaks = new ArrayList<>();    // x of each cut-out gap
        boolean hasPay;
    }

    /** Maps event times to the chart's x axis. Gaps before the first live span
     *  count at most 10 minutes; later gaps count only the time covered by live
     *  spans. Where more than a minute was left out, a break is marked. */
    private static long[] liveTimes(List<long[]> evts, Graph gr) {
        // Start of the first live span. With no spans, every gap counts as before it and is
        // capped.
        List<long[]> spans = Betting.liveSpans();
        long born = spans.isEmpty() ? Long.MAX_VALUE : spans.get(0)[0];
        long[] out = new long[evts.size()];
        long x = 0;
        for (int i = 0; i < evts.size(); i++) {
            if (i > 0) {
                long a = evts.get(i - 1)[0], b = evts.get(i)[0];
                long gap = b - a, dx;
                // Example: two events 25 minutes apart before any live span move x by 10 minutes
                // and mark a break 5 minutes in.
                if (b <= born) { // before the first live span: cap the gap
                    dx = Math.min(gap, 600_000);
                } else {
                    // Time of this interval covered by live spans.
                    dx = 0;
                    // Sums how much of each live span overlaps this interval; time outside every
                    // span is dropped from the axis.
                    for (long[] sp : spans)
                        dx += Math.max(0, Math.min(b, sp[1]) - Math.max(a, sp[0]));
                    // The part before the first span's start counts capped.
                    if (a < born) dx += Math.min(born - a, 600_000);
                }
                if (gap - dx > 60_000) gr.breaks.add(x + dx / 2); // mark the cut at its middle
                // x counts only the time that was kept.
                x += dx;
            }
            out[i] = x;
        }
        return out;
    }

    /**
     * Collects one event per counted entry in scope, sorts by time, compresses the time axis with
     * liveTimes, and accumulates realised money and payouts into the two lines.
     */
    private Graph buildGraph() {
        Graph gr = new Graph();
        boolean overlay = config.bettingShowPayouts;
        int s = scope();
        List<long[]> evts = new ArrayList<>(); // {time, realised, paid, isPayout}
        for (Betting.Entry e : Betting.all()) {
            // In all-time scope every session counts; otherwise only the session being viewed.
            if (sessionScope && e.session != s) continue;
            if (e.status == Betting.Status.PAYOUT) {
                // Payouts add only to the paid column, and only when the payouts setting is on.
                if (overlay) evts.add(new long[]{e.ts, 0, e.amount, 1});
                continue;
            }
            long v = Betting.realised(e);
            long when; // resolved bets chart at their resolve time when known
            // Settled losses, doubles and paid wins chart at their resolve time when known;
            // auction and other settled statuses chart when taken.
            switch (e.status) {
                case LOSE, DOUBLE -> when = e.resolvedTs > 0 ? e.resolvedTs : e.ts;
                case WIN -> { if (!e.paid) continue; // only wins that were paid
                    when = e.resolvedTs > 0 ? e.resolvedTs : e.ts; }
                case AUCTION_WIN, OUTBID, DONATION, LATE, BID, COST, SHOP -> when = e.ts;
                // Other statuses, such as pending or refunded, do not move the balance.
                default -> { continue; }
            }
            evts.add(new long[]{when, v, 0, 0});
        }
        // Sorted by chart time, so resolve times can reorder events relative to when they were
        // taken.
        evts.sort((a, b) -> Long.compare(a[0], b[0]));
        long[] tx = liveTimes(evts, gr);
        long gCum = 0, pCum = 0;
        // Start both lines at zero just before the first event.
        if (!evts.isEmpty()) { gr.green.add(new long[]{-1, 0}); gr.net.add(new long[]{-1, 0}); }
        for (int i = 0; i < evts.size(); i++) {
            long[] ev = evts.get(i);
            // Running totals of realised money and of payouts.
            gCum += ev[1];
            pCum += ev[2];
            gr.green.add(new long[]{tx[i], gCum});
            gr.net.add(new long[]{tx[i], gCum - pCum}); // net = realised − paid
            // Payout marks sit on the net line at the payout's time.
            if (ev[3] == 1) gr.payMarks.add(new long[]{tx[i], gCum - pCum});
        }
        // The net line and its marks are used only with the setting on and something actually
        // paid.
        gr.hasPay = overlay && pCum > 0 && !gr.payMarks.isEmpty();
        return gr;
    }

    // ── Search + sort ────────────────────────────────────────────────────
    /** One row above the list: the search box on the left and the segmented
     *  sort right-aligned. On a narrow panel the sort drops to a line below
     *  the search box. Returns the y below the row plus a gap. */
    private int drawSearchSort(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // The sort is right-aligned and stacks under the box on narrow panels, and the search box
        // fills the rest.
        final int h = 16;
        Sort[] all = Sort.values();
        String[] labels = new String[all.length];
        int sw = 0;
        // Each segment takes its label + 16 px plus a 2 px gap. sw counts one gap too many, and
        // the + 2 in sx gives it back, so the sort ends at the right edge.
        for (int i = 0; i < all.length; i++) { labels[i] = sortLabel(all[i]); sw += Theme.width(font, labels[i]) + 18; }
        int sx = x + w - sw + 2;                        // segmented sort, right-aligned
        boolean stack = (sx - 40) - x < 120;            // not enough room beside it → sort below the bar
        int sortY = stack ? y + h + 6 : y + 1;
        // Stacked, the sort keeps at least 34 px on its left for its "sort" label.
        if (stack) sx = Math.max(x + 34, sx);
        Theme.textRight(g, font, "§8sort", sx - 6, sortY + 3, 0xFF6A7078);
        // Changing the sort jumps the list back to the top.
        seg(g, sx, sortY, labels, sort.ordinal(), mx, my, i -> { sort = all[i]; this.scroll = 0; });
        // Search box: hover and focus fade the fill; focus grows an underline from the middle.
        int fw = stack ? w : Math.max(80, sx - 40 - x);
        // Side by side, the box fills up to 40 px short of the sort and is at least 80 px wide;
        // stacked, it takes the full width.
        float hv = hover("search-h", hovering(x, y, fw, h, mx, my));
        float sf = hover("search-f", searching);
        g.fill(x, y, x + fw, y + h, mix(mix(0x22FFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, sf));
        g.fill(x, y + h - 1, x + fw, y + h, 0x80FFB84A);
        // Focus underline grows from the middle, as on fields.
        int suw = Math.round(fw * sf);
        if (suw > 0) g.fill(x + (fw - suw) / 2, y + h - 1, x + (fw + suw) / 2, y + h, 0xFFFFD24A);
        int stx = x + 6 + Theme.width(font, "⌕ ");
        if (searching) {
            Theme.text(g, font, "§7⌕", x + 6, y + 4, 0xFFFFFFFF);
            // The editor leaves 50 px for the clear button when there is text.
            searchEd.render(g, font, stx, y + 4, y + 3, y + h - 3, fw - (stx - x) - (search.isEmpty() ? 6 : 50),
                    TextEdit.SEL, 0xFFFFD24A);
        } else Theme.text(g, font, search.isEmpty() ? "§8⌕ search a name" : "§7⌕ §f" + search, x + 6, y + 4, 0xFFFFFFFF);
        // Stored for mouseDragged to turn mouse x into a selection in the search box.
        searchTx = stx;
        // Marked as input, so clicking the box does not end the search first. The hit stops short
        // of the clear button so that button gets its own click. The box opens the editor only
        // when it is not already searching, accepting letters, digits, underscore and dot up to 16
        // characters.
        hits.add(new Hit(x, y - originY, search.isEmpty() ? fw : fw - 46, h, () -> {
            commitEdit();
            if (!searching) searchEd.open(search, 16, c -> c.matches("[A-Za-z0-9_.]"));
            searching = true; searchEd.click(font, pressX - stx, shiftHeld()); selDrag = true;
        }, true));
        if (!search.isEmpty()) {
            int cx = x + fw - 38;
            Theme.text(g, font, "§7× clear", cx, y + 4, 0xFFAAB0BC);
            // Clearing also drops focus, so the list shows everyone again at once.
            hit(cx - 4, y, 42, h, () -> { search = ""; searching = false; });
        }
        // y below the bar (or below the stacked sort) plus a 10 px gap.
        return (stack ? sortY + 14 : y + h) + 10;
    }

    private static String sortLabel(Sort s) {
        // Only the first label names what is ranked on this page: bets, sales or paid.
        String what = page == Page.PAYMENTS ? "paid" : page == Page.AUCTIONS ? "sales" : "bets";
        return switch (s) {
            case BIGGEST -> "Biggest " + what;
            case SMALLEST -> "Smallest";
            case LATEST -> "Latest";
            case OLDEST -> "Oldest";
        };
    }

    private boolean matchesSearch(String user) {
        // Case-insensitive substring match. An empty search matches every name.
        return search.isEmpty()
                || user.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    /** Newest taken first; the id breaks ties between equal timestamps. */
    private static int byTakenOrder(Betting.Entry a, Betting.Entry b) {
        int c = Long.compare(b.ts, a.ts);
        // Equal timestamps fall back to the lower id first.
        return c != 0 ? c : Long.compare(a.id, b.id);
    }

    /** Bet-row comparator for the current sort. */
    private static Comparator<Betting.Entry> rowOrder() {
        // Amount sorts break ties newest first, then by id; OLDEST breaks ties by ascending id.
        return switch (sort) {
            case BIGGEST -> (a, b) -> { int c = Long.compare(b.amount, a.amount); return c != 0 ? c : byTakenOrder(a, b); };
            case SMALLEST -> (a, b) -> { int c = Long.compare(a.amount, b.amount); return c != 0 ? c : byTakenOrder(a, b); };
            case LATEST -> GamblingScreen::byTakenOrder;
            case OLDEST -> (a, b) -> { int c = Long.compare(a.ts, b.ts); return c != 0 ? c : Long.compare(a.id, b.id); };
        };
    }

    /** Player-card comparator for the current sort; ties go by name. */
    private static int playerOrder(long inA, long firstA, long lastA, String uA,
                                   long inB, long firstB, long lastB, String uB) {
        // BIGGEST and SMALLEST rank by money in, LATEST by last activity, OLDEST by first
        // activity.
        int c = switch (sort) {
            case BIGGEST -> Long.compare(inB, inA);
            case SMALLEST -> Long.compare(inA, inB);
            case LATEST -> Long.compare(lastB, lastA); // most recent activity first
            case OLDEST -> Long.compare(firstA, firstB);
        };
        return c != 0 ? c : uA.compareToIgnoreCase(uB);
    }

    /** One user's aggregated bets. */
    private record Agg(String user, int bets, long paidIn, long toMe, long firstTs, long lastTs,
                       List<Betting.Entry> rows) {}

    /** Non-auction, non-payout bets grouped per user. */
    private List<Agg> aggregate() {
        // Groups by lower-cased name in first-seen order, so case variants of one name share a
        // row. The name shown is that of the first row after sorting.
        Map<String, List<Betting.Entry>> by = new LinkedHashMap<>();
        int s = scope();
        for (Betting.Entry e : Betting.all()) {
            // Skips other sessions (in session scope only), payouts, auction entries and names the
            // search does not match.
            if (sessionScope && e.session != s || e.status == Betting.Status.PAYOUT
                    || e.mode == Betting.Mode.AUCTION || !matchesSearch(e.user)) continue;
            by.computeIfAbsent(e.user.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e);
        }
        List<Agg> out = new ArrayList<>();
        for (var en : by.entrySet()) {
            List<Betting.Entry> rows = en.getValue();
            rows.sort(rowOrder());
            long paid = 0, mine = 0, first = Long.MAX_VALUE, last = 0;
            for (Betting.Entry e : rows) {
                // Money in counts the bet plus any fee and any kept add-on.
                paid += e.amount + e.fee + e.kept;
                mine += Betting.realised(e);
                first = Math.min(first, e.ts);
                last = Math.max(last, e.ts);
            }
            // rows is never empty here, since a group is only created when an entry is added.
            out.add(new Agg(rows.get(0).user, rows.size(), paid, mine, first, last, rows));
        }
        out.sort((a, b) -> playerOrder(a.paidIn(), a.firstTs(), a.lastTs(), a.user(),
                b.paidIn(), b.firstTs(), b.lastTs(), b.user()));
        return out;
    }

    /** One auction round's aggregated bets. */
    private record AucAgg(String key, int round, Betting.AuctionRec rec, String winner, long winBid,
                          long in, int bidders, long firstTs, long lastTs, List<Betting.Entry> rows,
                          boolean refundedAll, long topBid) {

        /**
         * A sold round ranks by its winning bid, a cancelled round by its highest handed-back bid,
         * and anything else as 0.
         */
        long sortBid() {
            return winner != null ? winBid : refundedAll ? topBid : 0;
        }
    }

    /** Auction bets grouped by round; round 0 collects tips and late arrivals. */
    private List<AucAgg> aggregateAuctions() {
        // Groups auction entries by round. A round passes the search if its item name or any of
        // its bidders matches.
        Map<Integer, List<Betting.Entry>> by = new LinkedHashMap<>();
        for (Betting.Entry e : Betting.all()) {
            if (sessionScope && e.session != scope() || e.mode != Betting.Mode.AUCTION
                    || e.status == Betting.Status.PAYOUT) continue;
            by.computeIfAbsent(e.auction, k -> new ArrayList<>()).add(e);
        }
        List<AucAgg> out = new ArrayList<>();
        for (var en : by.entrySet()) {
            int round = en.getKey();
            List<Betting.Entry> rows = en.getValue();
            // Round 0 holds tips and late arrivals and has no record.
            Betting.AuctionRec rec = round > 0 ? Betting.auctionRec(round) : null;
            String name = rec == null ? "" : rec.name();
            boolean hit = search.isEmpty() || name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
            for (Betting.Entry e : rows) if (matchesSearch(e.user)) hit = true;
            if (!hit) continue;
            rows.sort(rowOrder());
            String winner = null; long win = 0, in = 0, first = Long.MAX_VALUE, last = 0;
            Set<String> who = new HashSet<>();
            // The round currently on stage while an auction runs.
            boolean live = round > 0 && Betting.auctionRunning() && round == Betting.stageRound();
            for (Betting.Entry e : rows) {
                first = Math.min(first, e.ts); last = Math.max(last, e.ts);
                // While the round runs, the standing bid counts as the winner.
                if (e.status == Betting.Status.AUCTION_WIN
                        || (live && e.status == Betting.Status.BID)) {
                    winner = e.user; win = e.amount;
                }
                // Bidders are distinct lower-cased names, not counting cost rows or refunded
                // entries.
                if (!isCost(e) && e.status != Betting.Status.REFUNDED)
                    who.add(e.user.toLowerCase(Locale.ROOT));
            }
            in = Betting.auctionMoneyIn(round);
            // A refund well after its bid marks bids handed back by a cancel.
            boolean back = false; long top = 0;
            // Bids refunded more than 500 ms after being taken count as handed back.
            for (Betting.Entry e : rows)
                if (e.status == Betting.Status.REFUNDED && e.resolvedTs > e.ts + 500) {
                    back = true; top = Math.max(top, e.amount);
                }
            out.add(new AucAgg("a" + round, round, rec, winner, win, in, who.size(), first, last, rows, back, top));
        }
        Comparator<AucAgg> cmp = switch (sort) {
            case BIGGEST  -> (a, b) -> Long.compare(b.sortBid(), a.sortBid());
            case SMALLEST -> (a, b) -> Long.compare(a.sortBid(), b.sortBid());
            case LATEST   -> (a, b) -> Long.compare(b.lastTs(), a.lastTs());
            case OLDEST   -> (a, b) -> Long.compare(a.firstTs(), b.firstTs());
        };
        // Ties fall back to the newest round first.
        out.sort(cmp.thenComparing((a, b) -> Integer.compare(b.round(), a.round())));
        return out;
    }

    /**
     * Cache of item stacks by id string, kept for this screen's lifetime.
     */
    private final Map<String, ItemStack> aucIcons = new HashMap<>();

    /** Cached icon for the round's item; empty when unknown or unparsable. */
    private ItemStack aucIcon(Betting.AuctionRec rec) {
        // A failed parse is cached as EMPTY too, so an unknown id is not parsed again every frame.
        if (rec == null || rec.itemId().isEmpty()) return ItemStack.EMPTY;
        return aucIcons.computeIfAbsent(rec.itemId(), id -> {
            try {
                return new ItemStack(BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(id)));
            } catch (Exception e) {
                return ItemStack.EMPTY;
            }
        });
    }

    /** Auctions tab: one header row per round, expandable to its bet lines. */
    private int drawAuctions(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // One header per round showing item icon and name, winner, winning bid and profit, plus a
        // two-click Refund all button, each expanding into its bet lines.
        int cy = drawSearchSort(g, x, y, w, mx, my);
        Theme.text(g, font, "§8AUCTION", x + 12, cy + 2, 0xFF6A7078);
        // PROFIT = money in minus the round's cost, WON FOR = winning bid, WINNER = who won.
        int profR = x + w - 8, bidR = profR - 66, winR = bidR - 62;
        Theme.textRight(g, font, "§8PROFIT", profR, cy + 2, 0xFF6A7078);
        Theme.textRight(g, font, "§8WON FOR", bidR, cy + 2, 0xFF6A7078);
        Theme.textRight(g, font, "§8WINNER", winR, cy + 2, 0xFF6A7078);
        cy += 14;
        List<AucAgg> list = aggregateAuctions();
        if (list.isEmpty()) {
            g.centeredText(font, search.isEmpty() ? "§8no auctions in this view yet"
                    : "§8no auctions match \"" + search + "\"", x + w / 2, cy + 8, 0xFF6A7078);
            return cy + 22;
        }
        long now = System.currentTimeMillis();
        for (AucAgg a : list) {
            boolean open = a.key().equalsIgnoreCase(expandedAuc);
            boolean sel = selEntry == -1 && a.key().equalsIgnoreCase(selUser);
            boolean hover = hovering(x, cy, w, ROW_H, mx, my);
            boolean live = a.round() > 0 && Betting.auctionRunning() && a.round() == Betting.stageRound();
            // kind -1 marks a legacy record; its cost is the stored worth.
            boolean oldRow = a.rec() != null && a.rec().kind() == -1;
            // Cost is 0 without a record; otherwise the legacy worth or the round's cost.
            long cost = a.rec() == null ? 0 : oldRow ? a.rec().worth() : Betting.auctionCost(a.round());
            // Example: 40m in on a round that cost 25m gives +15m.
            long profit = a.in() - cost;
            // Rows without a result to show get a grey stripe.
            boolean quiet = a.round() == 0 || (a.winner() == null && profit == 0)
                    || oldRow && a.winner() == null;
            // Live rounds get an amber stripe; rows with nothing to show, grey; others green or
            // red by profit.
            int stripe = live ? 0xFFE8B44A
                    : quiet ? 0xFF6A7078 : profit >= 0 ? 0xFF6BD98A : 0xFFE86A5A;
            rowE(g, "au" + a.key(), x, cy, w, ROW_H, hover, open || sel, stripe);
            if (sel) { Theme.outline(g, x, cy, x + w, cy + ROW_H, 0xFFFFD24A); selY = cy - originY; }
            int tx = x + 12;
            Theme.text(g, font, open ? "§f▾" : "§7▸", tx, cy + 7, 0xFFAAB0BC);
            tx += 10;
            ItemStack icon = aucIcon(a.rec());
            // The icon pushes the title 19 px right when present.
            if (!icon.isEmpty()) { g.item(icon, tx, cy + 3); tx += 19; }
            String title = a.round() == 0 ? "Between auctions"
                    : a.rec() != null && !a.rec().name().isEmpty()
                    ? a.rec().name() : "Auction #" + a.round();
            // No winner but bids handed back: the round was cancelled.
            boolean cancelled = !live && a.winner() == null && a.refundedAll();
            // The between-auctions bucket and legacy rounds without a winner or cost show no profit.
            String profS = live ? "§c● LIVE"
                    : a.round() == 0 || (oldRow && a.winner() == null) || (oldRow && cost == 0)
                    ? "§8—"
                    : profit == 0 ? "§70" :
                    (profit > 0 ? "§a+" : "§c-") + Betting.fmt(Math.abs(profit));
            // A dash when nobody won.
            String bidS = a.winner() == null ? "§8—" : "§f" + Betting.fmt(a.winBid());
            // Cancelled wins over not sold; round 0 reads as tips and late bids.
            String winS = cancelled ? BetTheme.code(BetTheme.C.V_REFUND) + "⟲ cancelled"
                    : a.winner() == null
                    ? (a.round() == 0 ? "§8tips + late" : "§7not sold")
                    : "§7" + a.winner();
            int metY = cy + 7;
            Theme.textRight(g, font, profS, profR, metY, 0xFFFFFFFF);
            Theme.textRight(g, font, bidS, bidR, metY, 0xFFFFFFFF);
            // Refund-all button: the first click arms it, a second within 3 s refunds the round.
            int left = winR;
            // Rows still refundable in this round. The button only appears when there are some.
            int owed = a.round() > 0 ? Betting.auctionRefundRows(a.round()).size() : 0;
            boolean armed = owed > 0 && a.key().equals(aucRefundArmed)
                    && System.currentTimeMillis() - aucRefundArmedAt < AUC_ARM_MS;
            // Eases in over 0.2 s while the row is hovered, open, selected, live or armed.
            float showBtn = easeTo("aucRfA" + a.key(),
                    owed > 0 && (hover || open || sel || live || armed) ? 1f : 0f, 0.2f);
            if (showBtn > 0.04f) {
                String lb0 = armed ? "Sure? ⟲ " + owed + " back" : "⟲ Refund all";
                // Width eases between the two labels so the armed text does not jump.
                int bw = (int) easeTo("aucRfW" + a.key(), Theme.width(font, lb0) + 14, 0.25f);
                int bx = winR - 70 - bw, by = cy + 4;
                boolean bh = hovering(bx, by, bw, 13, mx, my);
                int bg = armed ? Theme.alpha(REFUND_C, bh ? 0.50f : 0.35f)
                        : bh ? Theme.alpha(REFUND_C, 0.35f) : 0x0DFFFFFF;
                // The background's own alpha is scaled by showBtn so it fades together with the
                // label.
                g.fill(bx, by, bx + bw, by + 13, Theme.alpha(bg, (bg >>> 24) / 255f * showBtn));
                int ink = armed ? 0xFFFFFFFF : bh ? REFUND_C : 0xFFAAB0BC;
                g.enableScissor(bx, by, bx + bw, by + 13);
                Theme.text(g, font, lb0, bx + (bw - Theme.width(font, lb0)) / 2, by + 3,
                        Theme.alpha(ink, showBtn));
                g.disableScissor();
                final AucAgg fa = a;
                // Takes clicks only once more than half shown, so a button fading out stops taking
                // them halfway. The arm window is checked again at click time.
                if (showBtn > 0.5f) hit(bx, by, bw, 13, () -> {
                    if (fa.key().equals(aucRefundArmed)
                            && System.currentTimeMillis() - aucRefundArmedAt < AUC_ARM_MS) {
                        aucRefundArmed = null;
                        doRefundAuction(fa);
                    } else {
                        aucRefundArmed = fa.key();
                        aucRefundArmedAt = System.currentTimeMillis();
                    }
                });
                // The winner and title cells end before the button.
                left = bx;
            }
            // Trim the winner cell to the room left, keeping its colour code.
            int nameRoom = left < winR ? 64 : Math.max(30, winR - tx - 70);
            // Fitting keeps the first two characters, the leading colour code, then fits the
            // stripped rest into the room.
            String winFit = Theme.width(font, winS) > nameRoom
                    ? winS.substring(0, 2) + Theme.fit(font, Theme.strip(winS), nameRoom) : winS;
            Theme.textRight(g, font, winFit, winR, metY, 0xFFAAB0BC);
            // Title width runs up to the button when shown, else up to the winner text, 12 px
            // short.
            int ew = left < winR ? left - 12 - tx
                    : (winR - Math.min(Theme.width(font, winFit), nameRoom)) - 12 - tx;
            Theme.text(g, font, (open ? "§f" : "§7") + Theme.fit(font, title, ew), tx, cy + 3,
                    open ? 0xFFFFFFFF : 0xFFAAB0BC);
            String when = (sessionScope && !pastSession() ? CLOCK : DATECLOCK)
                    .format(Instant.ofEpochMilli(a.rec() != null ? a.rec().start() : a.firstTs()));
            // Meta line: round number when the title is a name, the auction kind, bidder count and start time.
            boolean numbered = a.round() > 0 && !title.equals("Auction #" + a.round());
            // kind is -1 when there is no record, which adds no extra label.
            int kind = a.rec() == null ? -1 : a.rec().kind();
            // Kind 2 reads re-auction, kind 1 free; any other kind adds nothing.
            String xtra = kind == 2 ? "re-auction · " : kind == 1 ? "free · " : "";
            String meta = (numbered ? "#" + a.round() + " · " : "") + xtra
                    + a.bidders() + " bidder" + (a.bidders() == 1 ? "" : "s") + " · " + when;
            Theme.text(g, font, "§8" + Theme.fit(font, meta, ew), tx, cy + 12, 0xFF6A7078);
            final String key = a.key();
            hit(x, cy, w, ROW_H, () -> {
                expandedAuc = key.equalsIgnoreCase(expandedAuc) ? null : key;
                selUser = key; selEntry = -1;   // header click = select the auction itself
            });
            cy += ROW_H;
            // Reveal the round's bet lines; click areas below the clip are dropped.
            float rv = reveal("au" + a.key(), open);
            // Same clipped reveal as the Bets page, keyed by round.
            if (rv > 0.001f) {
                int full = a.rows().size() * LINE_H + 4;
                int shown = Math.round(full * rv);
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                int ly = cy, h0 = hits.size();
                for (Betting.Entry e : a.rows()) ly = drawBetLine(g, x, ly, w, e, mx, my, now);
                if (rv < 1f) { g.disableScissor(); clipHits(h0, cy + shown); }
                cy += shown;
            }
        }
        return cy;
    }

    /** One recipient's payouts, grouped. */
    private record PayAgg(String user, int count, long total, long firstTs, long lastTs,
                          List<Betting.Entry> rows) {}

    /**
     * Same grouping as aggregate, over payouts in scope filtered by search and ranked by total
     * paid.
     */
    private List<PayAgg> aggregatePayouts() {
        Map<String, List<Betting.Entry>> by = new LinkedHashMap<>();
        for (Betting.Entry e : Betting.payouts(scope())) {
            if (!matchesSearch(e.user)) continue;
            by.computeIfAbsent(e.user.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e);
        }
        List<PayAgg> out = new ArrayList<>();
        for (var en : by.entrySet()) {
            List<Betting.Entry> rows = en.getValue();
            rows.sort(rowOrder());
            long total = 0, first = Long.MAX_VALUE, last = 0;
            for (Betting.Entry e : rows) {
                total += e.amount;
                first = Math.min(first, e.ts);
                last = Math.max(last, e.ts);
            }
            out.add(new PayAgg(rows.get(0).user, rows.size(), total, first, last, rows));
        }
        out.sort((a, b) -> playerOrder(a.total(), a.firstTs(), a.lastTs(), a.user(),
                b.total(), b.firstTs(), b.lastTs(), b.user()));
        return out;
    }

    /** Time suffix for a header: the last stamp when sorting by latest, the first when by oldest. */
    private String sortTime(long firstTs, long lastTs) {
        // Session-view stamps are time only; other views add the date.
        if (sort == Sort.LATEST) return " §8· §7last "
                + (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(lastTs));
        if (sort == Sort.OLDEST) return " §8· §7first "
                + (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(firstTs));
        return "";
    }

    /** First pending bet tied to a game, in taken order, or null. */
    private static Betting.Entry pendingGameBet(List<Betting.Entry> rows) {
        // byTakenOrder(e, best) is negative when e is newer, or equally old with a lower id, so
        // the newest pending game bet is kept.
        Betting.Entry best = null;
        for (Betting.Entry e : rows)
            if (e.status == Betting.Status.PENDING && e.hasGame()
                    && (best == null || byTakenOrder(e, best) < 0))
                best = e;
        return best;
    }

    /** Row background eased by hover and active state, with a left stripe in the outcome colour. */
    private void rowE(GuiGraphicsExtractor g, String key, int x, int y, int w, int h,
                      boolean hover, boolean active, int stripe) {
        // The hover shade is held off while the row is active so the two blends do not stack. A
        // stripe colour of 0 draws no stripe.
        float hv = hover("rh" + key, hover && !active), ac = hover("ra" + key, active);
        g.fill(x, y, x + w, y + h, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, ac));
        if (stripe != 0) g.fill(x, y, x + 3, y + h, stripe);
    }

    /** Hover and selection tint for a line; returns the selection amount. */
    private float lineTint(GuiGraphicsExtractor g, String key, int x, int y, int x2, int h,
                           boolean hover, boolean sel) {
        // Hover and selection each ease by their own key. The returned selection amount lets the
        // caller draw a matching left mark.
        float hv = hover("lh" + key, hover && !sel), sl = hover("ls" + key, sel);
        if (hv > 0f) g.fill(x, y, x2, y + h, fadeA(0x1AFFFFFF, hv));
        if (sl > 0f) g.fill(x, y, x2, y + h, fadeA(0x26FFB84A, sl));
        return sl;
    }

    /** Eased 0..1 open amount for an accordion section: opens in 0.16 s, closes in 0.12 s. */
    private float reveal(String key, boolean open) {
        // Shares the hov map under an "ex" prefix, so unused entries are pruned like hover values.
        // It starts closed, so a newly drawn open row still animates.
        float[] v = hov.computeIfAbsent("ex" + key, k -> new float[]{0f, 0f});
        float dt = Math.max(frameDt, 1e-3f);
        v[0] = open
                ? Math.min(1f, v[0] + dt / 0.16f)
                : Math.max(0f, v[0] - dt / 0.12f);
        v[1] = 1f;
        // The linear value is eased, so the section opens fast and settles gently.
        return easeOutCubic(v[0]);
    }

    /** Scissor clips drawing, not clicks: drop hits added since {@code from} that reach below the clip. */
    private void clipHits(int from, int screenBottom) {
        // limit is content-relative like the stored y. Example: a hit at y 200 that is 15 high is
        // dropped when the clip ends at 210.
        int limit = screenBottom - originY;
        for (int i = hits.size() - 1; i >= from; i--)
            if (hits.get(i).y() + hits.get(i).h() > limit) hits.remove(i);
    }

    /** Button that widens and swaps to its armed label while armed. */
    private void armBtn(GuiGraphicsExtractor g, String key, int x, int y, int wOff, int wOn,
                        String off, String on, boolean armed, int mx, int my, Runnable r) {
        // Width eases from wOff to wOn with the armed value, and the label switches to the armed
        // text halfway.
        float a = hover("arm" + key, armed);
        int w = Math.round(wOff + (wOn - wOff) * easeOutCubic(a));
        float h = hover("armh" + key, hovering(x, y, w, 14, mx, my));
        g.fill(x, y, x + w, y + 14, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, h), Theme.alpha(0xFFE86A5A, 0.28f), a));
        String label = a > 0.5f ? on : off;
        // The label is fitted to the current width, so it is cut short while the button widens.
        Theme.text(g, font, Theme.fit(font, label, w - 6), x + Math.max(3, (w - Theme.width(font, label)) / 2), y + 3, 0xFFFFFFFF);
        hit(x, y, w, 14, r);
    }

    /** Small tinted pill sized to its label; returns its width. */
    private int chip(GuiGraphicsExtractor g, int x, int y, String label, int color) {
        // The pill is label width + 6 px and extends 1 px above the text.
        int w = Theme.width(font, label) + 6;
        g.fill(x, y - 1, x + w, y + 9, Theme.alpha(color, 0.18f));
        Theme.text(g, font, label, x + 3, y, color);
        return w;
    }

    /**
     * Pay form state: the recipient and the parsed amount, where 0 means none entered.
     */
    private String payName = "";
    private long payAmt = 0;
    /** When the Pay button was last armed (see {@link #armBtn}) — a stray click must not send money. */
    private long payArmedAt = 0;

    /**
     * The pay form card sits above the payouts ledger, which groups payouts by recipient like the
     * Bets page.
     */
    private int drawPaymentsPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        int r = card(g, x, y, w, 1, 0, "PAY SOMEONE", "same as /bet <name> <amount>");
        int cy = formRow(g, x, r, w, "Player + amount", "sends /pay and logs it below", true);
        int c = ctl(x, w);
        // Editing the name or amount disarms Pay, so the next click arms again before anything is
        // sent.
        input(g, c, cy, 100, "payname", payName, "player name", false, v -> { payName = v; payArmedAt = 0; });
        input(g, c + 104, cy, 64, "payamt", payAmt > 0 ? amt(payAmt) : "", "amount", true, v -> { payAmt = Betting.parseAmount(v); payArmedAt = 0; });
        // Pay only acts once a name and a positive amount are both set.
        boolean ready = !payName.isBlank() && payAmt > 0;
        boolean armed = ready && System.currentTimeMillis() - payArmedAt < 4000;
        // First click arms the button, a second click within 4 s pays.
        armBtn(g, "pay", c + 172, cy, 50, 110,
            !ready ? "§8Pay" : "§aPay", "§cConfirm " + Betting.fmt(payAmt) + "?", armed, mx, my, () -> {
                // ready and armed are taken at draw time. The first click arms; a second click
                // within 4 s sends the payment and clears the amount, which makes the button not
                // ready.
                if (!ready) return;
                if (!armed) { payArmedAt = System.currentTimeMillis(); return; }
                payArmedAt = 0;
                payTribute(payName, payAmt);
                payAmt = 0;
            });

        // The ledger starts below the pay card.
        cy = y + cardH(1, 0);
        cy = drawSearchSort(g, x, cy, w, mx, my);

        // Aggregated ledger (one row per person); a click drills into the individual payouts.
        Theme.text(g, font, "§8PLAYER", x + 12, cy + 2, 0xFF6A7078);
        Theme.text(g, font, "§8PAYMENTS", x + 12 + 130, cy + 2, 0xFF6A7078);
        // The column head carries the scope's total paid out.
        Theme.textRight(g, font, "§8TOTAL OUT §c-" + Betting.fmt(Betting.paidOut(scope())), x + w - 8, cy + 2, 0xFF6A7078);
        cy += 14;

        List<PayAgg> ps = aggregatePayouts();
        if (ps.isEmpty()) {
            g.centeredText(font, search.isEmpty() ? "§8nobody paid yet in this view" : "§8no payments match \"" + search + "\"", x + w / 2, cy + 8, 0xFF6A7078);
            return cy + 22;
        }
        for (PayAgg p : ps) {
            boolean open = p.user().equalsIgnoreCase(expandedPay);
            boolean sel = selEntry == -1 && p.user().equalsIgnoreCase(selUser);
            boolean hover = hovering(x, cy, w, ROW_H, mx, my);
            rowE(g, "p" + p.user(), x, cy, w, ROW_H, hover, open || sel, 0xFFE86A5A);
            if (sel) { Theme.outline(g, x, cy, x + w, cy + ROW_H, 0xFFFFD24A); selY = cy - originY; }
            Theme.text(g, font, (open ? "§f▾ " : "§7▸ ") + p.user(), x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            Theme.text(g, font, "§8" + p.count() + " payment" + (p.count() == 1 ? "" : "s") + sortTime(p.firstTs(), p.lastTs()), x + 12 + 130, cy + 7, 0xFF6A7078);
            Theme.textRight(g, font, "§c-" + Betting.fmt(p.total()), x + w - 8, cy + 7, 0xFFE86A5A);
            String user = p.user();
            hit(x, cy, w, ROW_H, () -> { expandedPay = user.equalsIgnoreCase(expandedPay) ? null : user; selUser = user; selEntry = -1; });
            cy += ROW_H;

            float rv = reveal("p" + p.user(), open); // animated
            if (rv > 0.001f) {
                int full = p.rows().size() * LINE_H + 4;
                int shown = Math.round(full * rv);
                int top0 = cy, h0 = hits.size();
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                // Payout lines are drawn here rather than through drawBetLine: time, amount and a
                // fixed note, with no refund controls.
                for (Betting.Entry e : p.rows()) {
                    boolean s = selEntry == e.id;
                    float sl = lineTint(g, "e" + e.id, x + 8, cy, x + w, LINE_H, hovering(x + 8, cy, w - 8, LINE_H, mx, my), s);
                    if (sl > 0f) g.fill(x + 8, cy, x + 10, cy + LINE_H, Theme.alpha(0xFFFFD24A, sl));
                    if (s) selY = cy - originY;
                    String t = (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(e.ts));
                    Theme.text(g, font, "§8" + t, x + 18, cy + 4, 0xFF6A7078);
                    Theme.text(g, font, "§c-" + Betting.fmt(e.amount), x + 18 + (sessionScope && !pastSession() ? 62 : 92), cy + 4, 0xFFE86A5A);
                    Theme.text(g, font, "§8paid via /bet", x + 18 + (sessionScope && !pastSession() ? 124 : 154), cy + 4, 0xFF6A7078);
                    long id = e.id;
                    hit(x + 8, cy, w - 8, LINE_H, () -> { selUser = user; selEntry = id; });
                    cy += LINE_H;
                }
                if (rv < 1f) { g.disableScissor(); clipHits(h0, top0 + shown); }
                // Continues from the clipped height, not the full one.
                cy = top0 + shown;
            }
        }
        return cy;
    }

    private void payTribute(String name, long amount) {
        // Reports it when Betting.tribute returns false; nothing else happens then.
        if (!Betting.tribute(name, amount)) Notice.show("§eNot connected — nothing sent to " + name, 4);
    }

    /**
     * Four cards: bet limits and payout, the no-doubling rules, command pacing and name autofill.
     * Each control writes its setting at once.
     */
    private int drawHouse(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        // ── BETS (min, max, payout — see NO DOUBLING below for the doubling band) ──
        int end = next("h.bets", y);
        // Each card reads its placed x and width from the flow before drawing, and recomputes the
        // control column for that width.
        x = fx; w = fw;
        int c = ctl(x, w), right = x + w;
        int r = card(g, x, end, w, 4, 0, "BETS", "every change saves instantly");
        int cy = formRow(g, x, r, w, "Min bet", "less than this = a donation", false);
        // "none" clears the limit to 0, which amt() shows as none again.
        input(g, c, cy, 80, "min", amt(config.bettingMinBet), "e.g. 5m", true, v -> { config.bettingMinBet = v.equalsIgnoreCase("none") ? 0 : Betting.parseAmount(v); config.save(); });
        note(g, "/bet min", c + 88, cy, right);
        cy = formRow(g, x, r + 28, w, "Max bet", "more than this = split into even bets", false);
        input(g, c, cy, 80, "max", amt(config.bettingMaxBet), "e.g. 50m", true, v -> { config.bettingMaxBet = v.equalsIgnoreCase("none") ? 0 : Betting.parseAmount(v); config.save(); });
        note(g, "/bet max", c + 88, cy, right);
        cy = formRow(g, x, r + 56, w, "Payout", "a win pays the bet × this", false);
        // Step buttons call Betting's own multiplier steps; the box takes a typed value.
        btn(g, c, cy, 16, "§7–", mx, my, Betting::multiplierDown);
        input(g, c + 20, cy, 40, "mult", trimMult(Betting.multiplier()) + "×", "2", false, v -> {
            // Strips x and ×, clamps to 0.5..1000 and saves. Text that does not parse is ignored
            // and the multiplier stays.
            try { config.bettingMultiplier = Math.max(0.5, Math.min(1000.0, Double.parseDouble(v.replace("x", "").replace("×", "")))); config.save(); } catch (Exception ignored) {}
        });
        btn(g, c + 64, cy, 16, "§7+", mx, my, Betting::multiplierUp);
        note(g, "↑ ↓ on the HUD too", c + 88, cy, right);
        cy = formRow(g, x, r + 84, w, "→ Win key", "what → does when someone wins", true);
        seg(g, c, cy, new String[]{"Types /pay in chat", "Pays instantly"}, config.bettingWinAutoPay ? 1 : 0, mx, my, i -> { config.bettingWinAutoPay = i == 1; config.save(); });
        end += cardH(4, 0);

        // ── NO DOUBLING ──
        end = next("h.dbl", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 4, 0, "NO DOUBLING", "a bet ~2× a just-lost bet isn't played");
        cy = formRow(g, x, r, w, "No doubling", "HUD shows NO DOUBLING under the terms", false);
        seg(g, c, cy, new String[]{"On", "Off"}, config.bettingNoDoubling ? 0 : 1, mx, my, i -> { config.bettingNoDoubling = i == 0; config.save(); });
        cy = formRow(g, x, r + 28, w, "Only within", "minutes after the loss (0 = any time)", false);
        // Window edits go through the no-doubling command, which reports errors as a notice.
        input(g, c, cy, 40, "dblwin", Betting.ratio(config.bettingDoubleWindowMin), "5", false, v -> noDouble("window " + v));
        note(g, "min", c + 46, cy, right);
        cy = formRow(g, x, r + 56, w, "Doubles", "this many × their lost bet", false);
        // seg returns its right edge, so the band's range boxes follow it.
        int ex = seg(g, c, cy, new String[]{"Refund", "Keep"}, config.bettingDoubleRefund ? 0 : 1, mx, my, i -> { config.bettingDoubleRefund = i == 0; config.save(); });
        rangeInputs(g, ex + 10, cy, "doubles", config.bettingDoubleFrom, config.bettingDoubleTo);
        cy = formRow(g, x, r + 84, w, "Close doubles", "nearly double — its own band", true);
        ex = seg(g, c, cy, new String[]{"Refund", "Keep"}, config.bettingCloseDoubleRefund ? 0 : 1, mx, my, i -> { config.bettingCloseDoubleRefund = i == 0; config.save(); });
        rangeInputs(g, ex + 10, cy, "close", config.bettingCloseFrom, config.bettingCloseTo);
        end += cardH(4, 0);

        // ── PACE — space our own commands so the server's cooldown never rejects them. ──
        BetPrefs.Pace pc = BetPrefs.pace();
        // Applies a change to the pace prefs through BetPrefs.edit.
        Consumer<Consumer<BetPrefs.Pace>> setP = f -> BetPrefs.edit(BetPrefs::pace, f);
        end = next("h.pace", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        // The body is 5 rows while pacing is on and 1 while off. The rows past the first still
        // draw while the height slides, clipped.
        r = slideOpen(g, "paceH", x, end, w, (pc.on ? 5 : 1) * FR, "COMMANDS", "never \"wait another 0.25 seconds\" · /bet pace");
        cy = formRow(g, x, r, w, "Pace commands",
            "spam outcomes + pays — each waits the server's cooldown", !pc.on && !slideClip);
        seg(g, c, cy, new String[]{"On", "Off"}, pc.on ? 0 : 1, mx, my, i -> setP.accept(o -> o.on = i == 0));
        if (pc.on || slideClip) {
            cy = formRow(g, x, r + 28, w, "Gap", "time between two commands (server: 250 ms)", false);
            btn(g, c, cy, 16, "§7–", mx, my, () -> setP.accept(o -> o.gap = Math.max(0, o.gap - 50)));
            // Gap steps by 50 ms in 0..3000; typed values are clamped to the same range.
            numBox(g, c + 20, cy, 50, "pgap", pc.gap + "ms", n -> setP.accept(o -> o.gap = clampInt(n, 0, 3000)));
            btn(g, c + 74, cy, 16, "§7+", mx, my, () -> setP.accept(o -> o.gap = Math.min(3000, o.gap + 50)));
            // Shows how many commands wait to go out.
            note(g, CommandPacer.waiting() > 0 ? CommandPacer.waiting() + " waiting to go" : "", c + 98, cy, right);
            cy = formRow(g, x, r + 56, w, "If one bounces anyway", "lag — send exactly that one again", false);
            int ex2 = seg(g, c, cy, new String[]{"Resend", "Leave it"}, pc.retry ? 0 : 1, mx, my, i -> setP.accept(o -> o.retry = i == 0));
            if (pc.retry) {
                // Tries are clamped to 1..10 and only shown while resending is on.
                numBox(g, ex2 + 10, cy, 30, "ptries", pc.tries + "×", n -> setP.accept(o -> o.tries = clampInt(n, 1, 10)));
                note(g, "tries max", ex2 + 46, cy, right);
            }
            cy = formRow(g, x, r + 84, w, "Cooldown message", "the server's line, when the mod fixed it", false);
            seg(g, c, cy, new String[]{"Hide", "Show"}, pc.hide ? 0 : 1, mx, my, i -> setP.accept(o -> o.hide = i == 0));
            cy = formRow(g, x, r + 112, w, "Resend line", "a note above the hotbar when it resends", true);
            seg(g, c, cy, new String[]{"Off", "On"}, pc.line ? 1 : 0, mx, my, i -> setP.accept(o -> o.line = i == 1));
        }
        end = slideClose(g, end);

        // Name autofill (the frequent names TAB offers) gets its own card + an editor of its own.
        end = next("h.autofill", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 1, 0, "NAME AUTOFILL", "/msg /pay /tpa /bal /bet");
        cy = formRow(g, x, r, w, "TAB suggestions", "whose name TAB offers first", true);
        // Opens the autofill editor over this screen, sliding this one away first when in a world.
        btnAuto(g, c, cy, "§fOpen editor ▸", mx, my, () -> openOver(new AutofillScreen(this)));
        return flowEnd(end + cardH(1, 0));
    }

    // ── REMOTE: two accounts, one operator ───────────

    /** The Remote page: pairing, the link status, layout or rule changes for the current role, and what this
     *  account hides while remoted. */
    private int drawRemote(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // Cards shown depend on the role. Pairing sits first while unlinked and after the link
        // card once linked; hosting or remoting adds its own card; approvals appear when not
        // remoting; the hide-while-remoted and chat cards are always there.
        flowBegin(x, y, w);
        int c = ctl(x, w), right = x + w;
        boolean hosting = RemoteBet.hosting(), remoting = RemoteBet.remoting();
        boolean linked = RemoteBet.linked(), active = RemoteBet.active();
        long now = System.currentTimeMillis();
        int end = y;

        // The pairing card comes first while unlinked; once linked it moves below the link card.
        if (!linked) {
            end = next("r.pair", end);
            x = fx; w = fw;
            c = ctl(x, w); right = x + w;
            end = drawRemotePair(g, x, end, w, c, right, mx, my, hosting, remoting, linked);
        }

        // ── the link itself ──
        end = next("r.link", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        int top = end, r = card(g, x, end, w, 3, 0, "LINK", active ? null : "/bet remote");
        // End remote shows only while a remote is active and sits in the card's header.
        if (active) btn(g, right - 12 - 84, top + 5, 84, "§cEnd remote", mx, my, () -> Notice.show(RemoteBet.command("off"), 4));
        int cy = formRow(g, x, r, w, "Status", null, false);
        // Green when linked, amber while waiting, grey when idle.
        int dot = linked ? 0xFF4ADE80 : active ? 0xFFFBBF24 : 0xFF6B7280;
        // The status dot pulses while waiting for a link.
        float breathe = linked || !active ? 1f
            : 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.cos(now / 1600.0 * Math.PI * 2));
        // While waiting, the dot's alpha cycles between 0.55 and 1 every 1.6 s.
        g.fill(c, cy + 3, c + 6, cy + 9, Theme.alpha(dot, breathe));
        Theme.text(g, font, Theme.fit(font, RemoteBet.shortState(), Math.max(40, right - 12 - c - 12)), c + 12, cy + 2, 0xFFFFFFFF);
        cy = formRow(g, x, r + 28, w, "Other account", hosting ? "runs your bets" : remoting ? "you run its bets" : "nobody yet", false);
        Theme.text(g, font, linked || remoting ? "§f" + RemoteBet.peerName() : "§8—", c, cy + 2, 0xFFFFFFFF);
        cy = formRow(g, x, r + 56, w, "Ping", "same wifi = a few ms", true);
        long ping = RemoteBet.ping();
        // Ping is shown only on the remoting side; the host sees "linked".
        Theme.text(g, font, linked && remoting && ping >= 0 ? "§f" + ping + " ms" : linked ? "§flinked" : "§8—", c, cy + 2, 0xFFFFFFFF);
        if (linked) note(g, "since " + Betting.fmtStamp(RemoteBet.since()), c + 70, cy, right);
        end += cardH(3, 0);

        // The LINKED pair panel sits between this account's link info and its own settings.
        if (linked) {
            end = next("r.pair", end);
            x = fx; w = fw;
            c = ctl(x, w); right = x + w;
            end = drawRemotePair(g, x, end, w, c, right, mx, my, hosting, remoting, linked);
        }

        // ── layout while remoting — the host's for the session, or your own ──
        if (remoting) {
            String host = RemoteBet.peerName();
            boolean wearing = RemoteBet.usingHostLook();
            end = next("r.look", end);
            x = fx; w = fw;
            c = ctl(x, w); right = x + w;
            r = card(g, x, end, w, 3, 0, "LAYOUT", "/bet remote layout host|mine|keep");
            cy = formRow(g, x, r, w, "Layout here",
                wearing ? "theirs, for this session" : "your own card, colours, overlays", false);
            seg(g, c, cy, new String[]{"Mine", Theme.fit(font, host + "'s", 90)}, wearing ? 1 : 0, mx, my,
                i -> Notice.show(RemoteBet.useHostLook(i == 1), 5));
            // Say what the layout is waiting on.
            if (linked && !RemoteBet.hostLookKnown())
                note(g, host + " needs the new jar", c + 150, cy, right);
            else if (!wearing && RemoteBet.wantHostLook())
                note(g, "on as soon as it arrives", c + 150, cy, right);
            cy = formRow(g, x, r + 28, w, "Changes you make",
                wearing ? "only this session — Keep it to make them yours" : "saved for you, never on " + host, false);
            if (wearing) btn(g, c, cy, 118, "§aKeep it as mine", mx, my, () -> Notice.show(RemoteBet.keepLook(), 5));
            else Theme.text(g, font, "§7your layout", c, cy + 2, 0xFFAAB0BC);
            // Rule changes made here last only for this session, whichever layout is shown.
            cy = formRow(g, x, r + 56, w, "Game rules", "min, max, games, refunds, auction", true);
            Theme.text(g, font, Theme.fit(font,
                "§7this session only §8· §7" + host + "'s own come back after", Math.max(40, right - 12 - c)), c, cy + 2, 0xFFAAB0BC);
            end += cardH(3, 0);
        } else if (hosting) {
            // What the other account can change from your seat, for the length of this session.
            int n = RemoteBet.sessionRules();
            // Falls back to a generic name until linked.
            String who = linked ? RemoteBet.peerName() : "the other account";
            end = next("r.theirs", end);
            x = fx; w = fw;
            c = ctl(x, w); right = x + w;
            r = card(g, x, end, w, 2, 0, "WHAT THEY CAN CHANGE", "/bet remote undo");
            cy = formRow(g, x, r, w, "Your look", "card, colours, sizes, overlays", false);
            Theme.text(g, font, "§fnothing §8· §7" + Theme.fit(font,
                who + " only changes its own screen", Math.max(40, right - 12 - c - 60)), c, cy + 2, 0xFFFFFFFF);
            cy = formRow(g, x, r + 28, w, "Game rules", "until the remote ends, then yours come back", true);
            Theme.text(g, font, n == 0 ? "§7none changed" : "§e" + n + " changed §7for this session", c, cy + 2, 0xFFFFFFFF);
            if (n > 0) btn(g, c + 140, cy, 70, "§7Undo now", mx, my, () -> Notice.show(RemoteBet.command("undo"), 4));
            end += cardH(2, 0);
        }

        // ── approvals ──
        if (!remoting) end = drawApprovals(g, end, mx, my, now);

        // ── what this account hides while remoted ──
        RemoteBet.Part[] parts = RemoteBet.Part.values();
        end = next("r.hide", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, parts.length + 1, 0, "THIS ACCOUNT WHILE REMOTED", "/bet remote hide|show <part>");
        cy = formRow(g, x, r, w, "Everything", "it plays normal — the money is still handled here", false);
        // hiddenState 0 lights Hide it all and 1 lights Show it all; 2 passes -1, which lights
        // neither for a mixed state.
        int hs = RemoteBet.hiddenState();
        seg(g, c, cy, new String[]{"Hide it all", "Show it all"}, hs == 2 ? -1 : hs, mx, my, i -> RemoteBet.setAllHidden(i == 0));
        for (int i = 0; i < parts.length; i++) {
            RemoteBet.Part pt = parts[i];
            cy = formRow(g, x, r + FR * (i + 1), w, pt.label, pt.desc, i == parts.length - 1);
            // One Hide/Show row per part, in declaration order.
            seg(g, c, cy, new String[]{"Hide", "Show"}, RemoteBet.hidden(pt) ? 0 : 1, mx, my, k -> RemoteBet.setHidden(pt, k == 0));
        }
        end += cardH(parts.length + 1, 0);

        // ── the streaming account's own chat ──
        end = next("r.stream", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 1, 0, "STREAMING ACCOUNT", "/bet remote chat");
        cy = formRow(g, x, r, w, "Pairing messages in chat", "off = only above the hotbar", true);
        seg(g, c, cy, new String[]{"Off", "On"}, RemoteBet.chatLines() ? 1 : 0, mx, my, i -> RemoteBet.setChatLines(i == 1));
        return flowEnd(end + cardH(1, 0));
    }

    // ---- remote guard ------------------------------------------------------------------

    private int drawApprovals(GuiGraphicsExtractor g, int end, int mx, int my, long now) {
        // The approvals card has 7 rows while the guard is on and 1 when off; the watchlist card
        // only appears when it is on. Every change goes out as a guard command.
        var B = RemoteGuard.BRAIN;
        var modes = GuardBrain.Mode.values();

        end = next("r.approve", end);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        int top = end;
        boolean on = B.mode != GuardBrain.Mode.OFF;

        int r = card(g, x, end, w, on ? 7 : 1, 0, "APPROVALS",
                on ? null : "Enter approves \u00b7 Esc declines");
        if (on)
            btn(g, right - 12 - 76, top + 5, 76, "\u00a77Show me", mx, my, () ->
                    Notice.show(RemoteGuard.command("test"), 4));

        int cy = formRow(g, x, r, w, "Ask me first", B.mode.desc, !on);
        var labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) labels[i] = modes[i].label;
        // Segment order follows the mode enum, so the ordinal is the lit index.
        seg(g, c, cy, labels, B.mode.ordinal(), mx, my,
                i -> approve(modes[i].name()));
        // With the guard off, only its mode row shows.
        if (!on) return end + cardH(1, 0);

        cy = formRow(g, x, r + 28, w, "Any payout over",
                "one win, gift or refund this big always asks", false);
        input(g, c, cy, 80, "apover", amt(B.askAbove), "e.g. 100m", true,
                v -> approve("over " + v));
        note(g, "a player taking this much in a week asks too", c + 88, cy, right);

        cy = formRow(g, x, r + 56, w, "Gifts over",
                "/bet <player> <amount> from the other account", false);
        input(g, c, cy, 80, "apgift", amt(B.giftAbove), "e.g. 10m", true,
                v -> approve("gifts " + v));
        note(g, "per player, per day", c + 88, cy, right);

        cy = formRow(g, x, r + 84, w, "Multiplier line",
                "0.5\u00d7\u20134\u00d7 changes never ask; one this high (or a win paying it) does", false);
        input(g, c, cy, 80, "apmult", trimMult(B.multAsk) + "\u00d7", "e.g. 5", true,
                v -> approve("multiplier " + v));

        cy = formRow(g, x, r + 112, w, "Daily limit",
                "the remote can be down this much in 24h, then everything asks", false);
        // A limit of 0 or less shows as none.
        input(g, c, cy, 80, "apday", B.dayLimit > 0 ? amt(B.dayLimit) : "none", "e.g. 500m", true,
                v -> approve("day " + v));

        cy = formRow(g, x, r + 140, w, "How picky",
                "how sure it must be before it calls a player suspicious", false);
        seg(g, c, cy, new String[]{"Relaxed", "Normal", "Strict"}, B.sens, mx, my,
                i -> approve("picky " + (i == 0 ? "relaxed" : i == 2 ? "strict" : "normal")));

        cy = formRow(g, x, r + 168, w, "Sound", "a soft bell when something is waiting", true);
        seg(g, c, cy, new String[]{"Off", "On"}, RemoteGuard.sound ? 1 : 0, mx, my,
                i -> approve("sound " + (i == 1 ? "on" : "off")));
        end += cardH(7, 0);

        // The watchlist rows are re-read from the brain at most every two seconds.
        if (watchAt == 0L || now - watchAt > 2000L) {
            // Up to 6 rows; the timestamp throttles the reads to one every two seconds.
            watchRows = B.watch(now, 6);
            watchAt = now;
        }
        var list = watchRows;
        end = next("r.watch", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        // At least one row, for the empty message.
        int n = Math.max(1, list.size());
        r = card(g, x, end, w, n, 0, "WATCHLIST", "up money while the other account judged");
        if (list.isEmpty()) {
            cy = formRow(g, x, r, w, "Nobody yet", "players up money on remote-judged bets show here", true);
            Theme.text(g, font, "\u00a78\u2014", c, cy + 2, 0xFF6A7078);
        }
        for (int i = 0; i < list.size(); i++) {
            var row = list.get(i);
            // Luck at or over the suspicious line is level 3, at or over 1.3 level 2. The line is
            // 2.3, raised by 0.7 when relaxed and lowered by 0.4 when strict, so strict flags at
            // 1.9.
            int lvl = row.luck() >= 2.3 + (B.sens == 0 ? 0.7 : B.sens == 2 ? -0.4 : 0) ? 3
                    : row.luck() >= 1.3 ? 2 : 0;
            cy = formRow(g, x, r + FR * i, w, row.name(),
                    "won " + row.w() + " of " + row.n() + " \u00b7 this week " + Betting.fmtSigned(row.take7()),
                    i == list.size() - 1);
            // Net money is coloured by level: lose colour, no-double colour, or white.
            int col = lvl == 3 ? BetTheme.get(BetTheme.C.V_LOSE) : lvl == 2 ? BetTheme.get(BetTheme.C.NO_DOUBLE) : 0xFFFFFFFF;
            String money = "\u00a7l" + Betting.fmtSigned(row.net());
            Theme.text(g, font, money, c, cy + 2, col);
            String luck = lvl == 3 ? "suspicious \u00b7 " : lvl == 2 ? "watch \u00b7 " : "";
            note(g, luck + GuardBrain.luckWords(row.luck()) + " luck",
                    c + Theme.width(font, money) + 12, cy, right);
        }
        return end + cardH(n, 0);
    }

    private List<GuardBrain.Row> watchRows = List.of();
    private long watchAt = 0L;

    /**
     * Shows the guard's reply for 3 s.
     */
    private static void approve(String args) { Notice.show(RemoteGuard.command(args), 3); }

    /**
     * The big code shows this account's host code, or the code to type on the other account; with
     * neither it takes no space. Below it, one row with a role and two without.
     */
    private int drawRemotePair(GuiGraphicsExtractor g, int x, int end, int w, int c, int right,
            int mx, int my, boolean hosting, boolean remoting, boolean linked) {
        String code = RemoteBet.hostCode(), theirs = RemoteBet.viewCode();
        boolean allow = RemoteBet.waitingForAllow();
        boolean showBig = code != null || theirs != null;
        int bigH = showBig ? 36 : 0;
        int rowsWanted = (hosting || remoting) ? 1 : 2;
        int r = card(g, x, end, w, rowsWanted, bigH, "PAIR",
                "a one-time code on BOTH accounts");
        int ry = r;
        if (showBig) {
            // The host code is preferred when both exist.
            String big = RemoteBet.spacedCode(code != null ? code : theirs);
            Theme.text(g, font, "\u00a78" + (code != null
                    ? "type this on the account you stream from"
                    : "type this on " + RemoteBet.peerName()), x + 12, ry + 4, 0xFF6A7078);
            g.pose().pushMatrix();
            g.pose().translate(x + 12, ry + 15);
            // Drawn at double size, so the width beside it is doubled to place the timer bar.
            g.pose().scale(2f, 2f);
            Theme.text(g, font, "\u00a7l" + big, 0, 0, 0xFFFFD24A);
            g.pose().popMatrix();
            if (code != null) {
                int bx = x + 12 + Theme.width(font, "\u00a7l" + big) * 2 + 28;
                int bw = Math.max(40, Math.min(160, right - 12 - bx));
                // codeLeft is the share of the code's life remaining and sets the bar's fill.
                float left = RemoteBet.codeLeft();
                g.fill(bx, ry + 24, bx + bw, ry + 26, 0x22FFFFFF);
                g.fill(bx, ry + 24, bx + Math.round(bw * left), ry + 26, Theme.alpha(0xFFFFD24A, 0.85f));
                Theme.text(g, font, "\u00a77" + Betting.fmtClock(RemoteBet.codeMsLeft())
                        + " \u00a78\u00b7 works once", bx, ry + 13, 0xFFAAB0BC);
            }
            ry += bigH;
        }
        // No role yet: host a code or type one. Waiting for allow: type theirs. Otherwise: a
        // status line.
        if (!hosting && !remoting) {
            int cy = formRow(g, x, ry, w, "Money stays here", "get a code", false);
            btn(g, c, cy, 110, "\u00a7aHost: get a code", mx, my,
                    () -> Notice.show(RemoteBet.command("host"), 10));
            cy = formRow(g, x, ry + 28, w, "Run another's bets", "type its code", true);
            codeBox(g, c, cy, right);
        } else if (allow) {
            int cy = formRow(g, x, ry, w, "Their code",
                    "shown on " + RemoteBet.peerName(), true);
            codeBox(g, c, cy, right);
        } else {
            String what = linked ? "linked \u2014 nothing to type"
                    : hosting ? (code != null ? "waiting for them" : "no code \u2014 End, then Host")
                    : theirs != null ? "waiting for " + RemoteBet.peerName() + " to type it"
                    : "looking for the host\u2026";
            int cy = formRow(g, x, ry, w, hosting ? "Hosting" : "Remoting", null, true);
            Theme.text(g, font, "\u00a77" + Theme.fit(font, what, Math.max(40, right - 12 - c)), c, cy + 2, 0xFFAAB0BC);
        }
        return end + cardH(rowsWanted, bigH);
    }

    /** Six-digit pairing code box; sends "allow" or "join" depending on the pairing state. */
    private void codeBox(GuiGraphicsExtractor g, int c, int cy, int right) {
        // Non-digits are stripped and anything but exactly six digits is ignored. The command is
        // allow or join depending on the pairing state at commit time.
        input(g, c, cy, 74, "rcode", "", "6 numbers", false, v -> {
            String d = v.replaceAll("\\D", "");
            if (d.length() != 6) return;
            Notice.show(RemoteBet.command((RemoteBet.waitingForAllow() ? "allow " : "join ") + d), 10);
        });
        note(g, "then Enter", c + 82, cy, right);
    }

    // ============================================================ battery

    /** Smoothed readout + meter, eased so they don't jump every frame. */
    private float batShownFps = -1f, batMeter = -1f;

    /**
     * Eased copy of the wake time left, drawn as a thin bar under the speed meter.
     */
    private float batWake = 0f;

    /**
     * Three cards: the current speed with its meter, the saver settings, and the pause-menu
     * option. Settings go through BetPower.command; sliders write fields directly and save on
     * release.
     */
    private int drawBattery(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);
        int c = ctl(x, w), right = x + w;
        int own = BetPower.ownLimit();
        // A frame limit of 260 or more is treated as unlimited.
        boolean unlimited = own >= 260;
        boolean holding = BetPower.holding(), on = BetPower.on;
        int r; // reused across cards

        int end = y;
        end = next("b.now", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        int top = end;
        r = card(g, x, end, w, 2, 0, "RIGHT NOW", null);
        // Shows the held rate while slowed, else 120 for unlimited or the own limit.
        float target = holding ? (float) BetPower.fps() : (unlimited ? 120 : own);
        // Frame-time based easing factor, so smoothing speed doesn't depend on the frame rate.
        float k = frameDt <= 0f || batShownFps < 0f ? 1f
                : 1f - (float) Math.exp(-frameDt / 0.18f);
        // The first frame snaps instead of easing from -1.
        batShownFps = batShownFps < 0 ? target : batShownFps + (target - batShownFps) * k;
        int cy = formRow(g, x, r, w, "This window",
                holding ? "slowed down to save battery" : "running at your own frame limit", false);
        float lit = hover("batlit", holding);
        int dot = mix(0xFF4ADE80, 0xFFFFD24A, lit);
        // Grey dot while the saver is off, whatever the state.
        if (!on) dot = 0xFF6B7280;
        g.fill(c, cy + 3, c + 6, cy + 9, dot);
        String big = holding ? Math.round(batShownFps) + " fps"
                : unlimited ? "full speed" : own + " fps \u00b7 full speed";
        Theme.text(g, font, "\u00a7l" + big, c + 12, cy + 2, mix(0xFFFFFFFF, 0xFFFFD24A, lit));
        // The state note follows the big text, offset by its length to allow for the bold style.
        note(g, Theme.fit(font, BetPower.state(), Math.max(40, right - 12 - c - 110)),
                c + 24 + Theme.width(font, "\u00a7l" + big) + big.length(), cy, right);

        cy = formRow(g, x, r + 28, w, "Speed", "5 fps \u2190 \u2192 your limit", true);
        int bw = Math.max(60, Math.min(360, right - 12 - c));
        // Log scale from 5 fps to the limit. Example: at a limit of 120, 30 fps fills ln 6 / ln 24
        // ≈ 56%.
        float mt = (float) ((Math.log(Math.max(5f, target)) - Math.log(5))
                / (Math.log(unlimited ? 120f : Math.max(6, own)) - Math.log(5)));
        mt = clamp01(mt);
        batMeter = batMeter < 0 ? mt : batMeter + (mt - batMeter) * k;
        g.fill(c, cy + 5, c + bw, cy + 7, 0x22FFFFFF);
        g.fill(c, cy + 5, c + Math.round(bw * batMeter), cy + 7,
                mix(Theme.alpha(0xFF4ADE80, 0.85f), Theme.alpha(0xFFFFD24A, 0.9f), lit));
        // Wake decay underneath: how much of the wake window is left at full speed.
        float wl = BetPower.wakeLeft();
        // Eases with a 60 ms time constant, so the wake bar shrinks smoothly.
        batWake += (wl - batWake) * (frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / 0.06f));
        if (batWake > 0.005f)
            g.fill(c, cy + 9, c + Math.round(bw * batWake), cy + 10, Theme.alpha(0xFF4ADE80, 0.6f));
        end += cardH(2, 0);

        end = next("b.saver", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        top = end;
        r = card(g, x, end, w, 8, 0, "BATTERY SAVER", null);
        // Reset sits in the card header and resets through the battery command.
        btn(g, right - 12 - 50, top + 5, 50, "\u00a77Reset", mx, my, () -> bat("reset"));

        cy = formRow(g, x, r, w, "Battery saver", "betting keeps running at any speed", false);
        seg(g, c, cy, new String[]{"On", "Off"}, on ? 0 : 1, mx, my,
                i -> bat(i == 0 ? "on" : "off"));
        note(g, "/bet battery", c + 70, cy, right);

        cy = formRow(g, x, r + 28, w, "When", BetPower.when == 0
                ? "only while you're in another window" : "always, even while you look at it", false);
        seg(g, c, cy, new String[]{"In the background", "Always"}, BetPower.when, mx, my,
                i -> bat("when " + (i == 0 ? "unfocused" : "always")));

        // Slider width leaves 60 px for the number box.
        int sw = Math.max(60, Math.min(320, right - 12 - c - 60));
        cy = formRow(g, x, r + 56, w, "Quiet speed", "nothing happening", false);
        // Sliders are dimmed, not disabled, while the saver is off.
        slider(g, c, cy, sw, "batq", BetPower.quietFps, 5, 120, 10, 1,
                !on, mx, my, v -> BetPower.quietFps = v, BetPower::save);
        numBox(g, c + sw + 8, cy, 50, "batqn", BetPower.quietFps + " fps",
                v -> bat("quiet " + v));

        cy = formRow(g, x, r + 84, w, "Auction speed", "the clock + bids keep moving", false);
        slider(g, c, cy, sw, "batb", BetPower.busyFps, 5, 120, 30, 1,
                !on, mx, my, v -> BetPower.busyFps = v, BetPower::save);
        numBox(g, c + sw + 8, cy, 50, "batbn", BetPower.busyFps + " fps",
                v -> bat("auction " + v));

        cy = formRow(g, x, r + 112, w, "Wake up on bets", "full speed after a bet, win, loss, gift", false);
        slider(g, c, cy, sw, "batw", BetPower.wakeSecs, 0, 30, 4, 1,
                !on, mx, my, v -> BetPower.wakeSecs = v, BetPower::save);
        numBox(g, c + sw + 8, cy, 50, "batwn",
                BetPower.wakeSecs > 0 ? BetPower.wakeSecs + "s" : "never",
                v -> bat("wake " + v));

        cy = formRow(g, x, r + 140, w, "Mouse wakes it", BetPower.when == 1
                ? "move the mouse = full speed" : "only matters on Always", false);
        seg(g, c, cy, new String[]{"On", "Off"}, BetPower.wakeOnInput ? 0 : 1, mx, my,
                i -> bat("input " + (i == 0 ? "on" : "off")));

        cy = formRow(g, x, r + 168, w, "Streaming account", "the remote one OBS is capturing", false);
        seg(g, c, cy, new String[]{"Full speed", "Save too"}, BetPower.streamFull ? 0 : 1, mx, my,
                i -> bat("stream " + (i == 0 ? "full" : "save")));

        cy = formRow(g, x, r + 196, w, "Speed changes", "glide between speeds or jump", true);
        seg(g, c, cy, new String[]{"Glide", "Instant"}, BetPower.ease ? 0 : 1, mx, my,
                i -> bat("ease " + (i == 0 ? "on" : "off")));
        end += cardH(8, 0);

        end = next("b.tab", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 1, 0, "TABBING OUT", "/bet battery pause");
        cy = formRow(g, x, r, w, "Pause menu", BetPower.noPause
                ? "tab out = the game keeps showing" : "tab out = Game Menu pops up", true);
        seg(g, c, cy, new String[]{"Don't show", "Show"}, BetPower.noPause ? 0 : 1, mx, my,
                i -> bat("pause " + (i == 0 ? "hide" : "show")));
        return flowEnd(end + cardH(1, 0));
    }

    private static void bat(String args) {
        // Shows the reply only when it starts with the red colour code; other replies are silent.
        String r = BetPower.command(args);
        if (r.startsWith("\u00a7c")) Notice.show(r, 4);
    }

    // ---- settings ----------------------------------------------------------------------

    /** Low and high ratio boxes of a no-doubling band, drawn as "lo – hi ×". */
    private void rangeInputs(GuiGraphicsExtractor g, int x, int y, String band, double lo, double hi) {
        // Each box sends the whole band: its new value paired with the other end's current value.
        input(g, x, y, 34, band + "lo", Betting.ratio(lo), "", false,
                v -> noDouble(band + " " + v + " " + Betting.ratio(hi)));
        Theme.text(g, font, "\u00a78\u2013", x + 37, y + 3, 0xFF6A7078);
        input(g, x + 45, y, 34, band + "hi", Betting.ratio(hi), "", false,
                v -> noDouble(band + " " + Betting.ratio(lo) + " " + v));
        Theme.text(g, font, "\u00a78\u00d7", x + 83, y + 3, 0xFF6A7078);
    }

    private static void noDouble(String args) {
        // Same error-only notice as bat().
        String r = Betting.noDoublingCommand(args);
        if (r.startsWith("\u00a7c")) Notice.show(r, 4);
    }

    private int betsOnGame(String game) {
        // Counts entries tagged with this game, case-insensitively, in scope.
        int n = 0, s = scope();
        for (var e : Betting.all())
            if ((!sessionScope || e.session == s) && e.hasGame()
                    && e.game.equalsIgnoreCase(game)) n++;
        return n;
    }

    /** Unit the slider shows; sliderBox swaps in its own for one draw and puts "%" back. */
    private String sliderUnit = "%";

    /** The games tab: the list, the add/edit form, how games show, line words, tag step and colours. */
    private int drawGames(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // A wide list of games, the add/edit form, display options, line wording, the tag step, a
        // games-card section and colour grids.
        GamesCard.Prefs gc = GamesCard.prefs();
        flowBegin(x, y, w);
        int c = ctl(x, w);
        int right = x + w;
        int end = y;

        // The list is wide, spanning every column.
        end = next("g.list", end, true);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        List<Betting.GameFee> fees = Betting.gameFees();
        String err = Betting.lastGameFeeError();
        // Header 14 + 18 per game (one row at least, for the empty note) + 16 for an error line +
        // 4. Example: 3 games and no error give 72.
        int listH = 14 + Math.max(1, fees.size()) * 18 + (err.isEmpty() ? 0 : 16) + 4;
        // the list's height glides; while it is still short of its target the rows are clipped
        float shownH = easeTo("glistH", listH, 0.07f);
        // The card is sized to the eased height, so it grows as games are added.
        int top = card(g, x, end, w, 0, Math.round(shownH), "YOUR GAMES", "click one to edit it");
        int hitFrom = hits.size();
        boolean clip = shownH < listH - 0.5f;
        if (clip) g.enableScissor(x, top, x + w, top + Math.round(shownH));
        int cy = top + 2;
        int cName = x + 12 + 30;
        int cLine = cName + 104;
        // right edge of the BETS column, leaving room for the add-on and HUD toggles and the × button
        int cBets = x + w - 12 - 16 - 6 - 50 - 4 - 58 - 10;
        Theme.text(g, font, "\u00a78GAME", cName, cy, -9801608);
        Theme.text(g, font, "\u00a78ON THE CARD", cLine, cy, -9801608);
        Theme.textRight(g, font, "\u00a78BETS", cBets, cy, -9801608);
        Theme.text(g, font, "\u00a78ADD-ON", cBets + 10, cy, -9801608);
        Theme.text(g, font, "\u00a78HUD", cBets + 10 + 62, cy, -9801608);
        cy += 14;
        if (!err.isEmpty()) {
            g.fill(x + 12, cy, x + w - 12, cy + 13, Theme.alpha(-1545638, 0.16f));
            Theme.text(g, font, "\u00a7c\u2716 " + err, x + 16, cy + 3, -1545638);
            cy += 16;
        }
        if (fees.isEmpty())
            Theme.text(g, font, "\u00a78no games yet \u2014 every bet is the base game. Add one below.", x + 12, cy + 4, -9801608);
        for (int i = 0; i < fees.size(); i++) {
            Betting.GameFee f = fees.get(i);
            // Each game's row y eases by name, so moving a game up or down slides it into place.
            int gy = cy + Math.round(easeTo("gy:" + f.name().toLowerCase(Locale.ROOT), i * 18, 0.06f));
            int col = Betting.gameColor(f.name());
            boolean hover = hovering(x + 8, gy, w - 16, 18, mx, my);
            // A row is tinted when it matches the game being edited, or the name typed in the
            // form.
            boolean editing = f.name().equalsIgnoreCase(gameEditing != null ? gameEditing : gameName.strip());
            lineTint(g, "g" + f.name(), x + 8, gy, x + w - 8, 18, hover, editing);
            int idx = i;
            // No up arrow on the first game and no down arrow on the last.
            if (i > 0) btn(g, x + 12, gy + 2, 13, "\u00a77\u2191", mx, my, () -> Betting.moveGame(f.name(), "up"));
            if (i < fees.size() - 1) btn(g, x + 12 + 15, gy + 2, 13, "\u00a77\u2193", mx, my, () -> Betting.moveGame(f.name(), "down"));
            g.fill(cName - 4, gy + 4, cName - 1, gy + 14, col);
            Theme.text(g, font, Theme.fit(font, f.name(), 96), cName, gy + 5, col);
            String line;
            // An extra game that is not active shows a warning in red instead of its line.
            if (f.kind() == Betting.Kind.EXTRA && !Betting.feeActive(f)) {
                line = "\u00a7chidden \u00a78\u00b7 must be under the min bet";
            } else {
                String[] ph = GamesCard.phrase(f);
                line = "\u00a77" + ph[0] + "\u00a7f" + ph[1] + "\u00a77" + ph[2] + " \u00a78\u00b7 "
                        + (f.exact() ? "exact" : f.tag() ? "tag" : "extra");
            }
            // The line text may run up to 40 px short of the bets column.
            int avail = cBets - 40 - cLine;
            Theme.text(g, font, Theme.width(font, line) > avail ? "\u00a77" + Theme.fit(font, Theme.strip(line), avail) : line,
                    cLine, gy + 5, -5590852);
            int played = betsOnGame(f.name());
            Theme.textRight(g, font, played > 0 ? "\u00a77" + played : "\u00a78\u2014", cBets, gy + 5, -5590852);
            // Exact games have no add-on, so no toggle.
            if (!f.exact()) {
                toggle(g, cBets + 10, gy + 2, 58, f.addOn().label, f.addOn() != Betting.AddOn.KEEP, mx, my, () -> {
                    // The new add-on is announced with a worked example.
                    Betting.AddOn ao = Betting.setGameAddOn(f.name(), null);
                    if (ao != null)
                        Notice.show("\u00a76" + f.name() + " \u00a78\u00b7 \u00a77add-on " + ao.says
                                + " \u00a78\u00b7 \u00a77" + addOnExample(f.kind(), ao, f), 4);
                });
            }
            toggle(g, cBets + 10 + 62, gy + 2, 50, f.hud() ? "Shown" : "Hidden", f.hud(), mx, my,
                    () -> Betting.setGameHud(f.name(), null));
            btn(g, x + w - 12 - 16, gy + 2, 16, "\u00a7c\u00d7", mx, my, () -> {
                if (Betting.removeGameFee(f.name())) Notice.show("\u00a76Game removed \u00a78\u00b7 \u00a7f" + f.name(), 2);
            });
            // A click anywhere on the row loads the game into the form.
            hit(x + 8, gy, w - 16, 18, () -> loadGame(fees.get(idx)));
        }
        if (clip) {
            g.disableScissor();
            clipHits(hitFrom, top + Math.round(shownH));
        }
        // The list card's height uses the eased height, matching what was drawn.
        end += CARD_HEAD + Math.round(shownH) + 4 + CARD_GAP;

        // a game renamed or removed elsewhere drops out of edit mode
        if (Betting.gameNamed(gameEditing) == null) gameEditing = null;
        // The form says EDIT when editing, or when the typed name already names a game.
        boolean exists = gameEditing != null || Betting.gameNamed(gameName) != null;
        end = next("g.add", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        int r = card(g, x, end, w, 4, 0, exists ? "EDIT GAME" : "ADD A GAME", null);
        String typeDesc = switch (gameKind) {
            case EXACT -> "a bet of exactly this amount";
            case TAG -> "a small add-on on top of a bet";
            default -> "paid after the bet, on its own";
        };
        int fy = formRow(g, x, r, w, "Type", typeDesc, false);
        // Segment order matches the kind enum's ordinal.
        seg(g, c, fy, new String[]{"Extra", "Exact", "Tag"}, gameKind.ordinal(), mx, my,
                pick -> gameKind = Betting.Kind.values()[pick]);
        String nameDesc = switch (gameKind) {
            case EXACT -> "e.g. Elytra Arrow \u00b7 264m";
            case TAG -> "e.g. Coinflip \u00b7 1 (= +" + Betting.fmtTag(Betting.tagStep()) + ")";
            default -> config.bettingMinBet > 0L ? "e.g. Dice \u00b7 2m (under " + Betting.fmt(config.bettingMinBet) + ")"
                    : "set a min bet first";
        };
        fy = formRow(g, x, r + 28, w, "Name + amount", nameDesc, false);
        input(g, c, fy, 110, "gname", gameName, "game name", false, v -> gameName = v);
        String ph = switch (gameKind) {
            case EXACT -> "e.g. 264m";
            case TAG -> "e.g. 1";
            default -> "e.g. 2m";
        };
        // Tag amounts are plain digits, so the box is not an amount field. Enter in it submits the
        // game.
        input(g, c + 114, fy, 64, "gamt", gameAmount, ph, gameKind != Betting.Kind.TAG, v -> gameAmount = v,
                this::submitGame);
        if (gameKind == Betting.Kind.EXACT) {
            formRow(g, x, r + 56, w, "Add-on", "none \u2014 the bet IS the game", false);
        } else {
            fy = formRow(g, x, r + 56, w, "Add-on", addOnExample(gameKind, gameAddOn, null), false);
            seg(g, c, fy, new String[]{"Refunded", "Kept", "In the bet"}, gameAddOn.ordinal(), mx, my,
                    pick -> gameAddOn = Betting.AddOn.values()[pick]);
        }
        // Empty row that only places the buttons.
        fy = formRow(g, x, r + 84, w, "", null, true);
        int bx = btnAuto(g, c, fy, exists ? "\u00a76Save changes" : "\u00a7a+ Add game", mx, my, this::submitGame);
        // Clear shows only when the form holds something.
        if (!gameName.isEmpty() || !gameAmount.isEmpty() || gameEditing != null) {
            btnAuto(g, bx + 4, fy, "\u00a77Clear", mx, my, () -> {
                gameName = ""; gameAmount = ""; gameEditing = null;
                gameAddOn = Betting.AddOn.REFUND;
            });
        }
        end += cardH(4, 0);

        end = next("g.show", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 4, 0, "HOW THEY SHOW", "/bet gamescard");
        fy = formRow(g, x, r, w, "Show games on",
                gc.split ? "their own card \u2014 set it up below" : "the betting card", false);
        seg(g, c, fy, new String[]{"Betting card", "Own card"}, gc.split ? 1 : 0, mx, my, pick -> {
            gc.split = pick == 1;
            gc.save();
        });
        fy = formRow(g, x, r + 28, w, "Order", "use \u2191 \u2193 on each game above", false);
        seg(g, c, fy, new String[]{"Your order", "By type"}, gc.byType ? 1 : 0, mx, my, pick -> {
            gc.byType = pick == 1;
            gc.save();
        });
        fy = formRow(g, x, r + 56, w, "Each line",
                gc.layout == 0 ? "BET 264M  ELYTRA ARROW" : "ELYTRA ARROW  \u00b7\u00b7\u00b7\u00b7\u00b7  BET 264M", false);
        seg(g, c, fy, new String[]{"Amount first", "Game first"}, gc.layout, mx, my, pick -> {
            gc.layout = pick;
            gc.save();
        });
        fy = formRow(g, x, r + 84, w, "Game names", "on a coloured box, or coloured text only", true);
        // Both box flags are set together from one switch.
        seg(g, c, fy, new String[]{"Box", "Text only"}, gc.mainBoxes ? 0 : 1, mx, my, pick -> {
            gc.mainBoxes = pick == 0;
            gc.boxes = pick == 0;
            gc.save();
        });
        end += cardH(4, 0);

        end = next("g.words", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 4, 0, "LINE WORDS", "{amt} = the amount \u00b7 same on both cards");
        Betting.Kind[] kinds = {Betting.Kind.EXACT, Betting.Kind.TAG, Betting.Kind.EXTRA};
        String[] names = {"Exact games", "Tag games", "Extra games"};
        String[] defs = {"BET {amt}", "+{amt} ON BET", "{amt} AFTER BET"};
        for (int row = 0; row < 3; row++) {
            int k = row;
            String cur = GamesCard.template(kinds[row]);
            fy = formRow(g, x, r + FR * row, w, names[row], "default: " + defs[row], false);
            // The three line-word boxes write exact, tag and extra by row.
            input(g, c, fy, 120, "words" + row, cur, defs[row], false, v -> {
                // ';' is swapped for ',' before the words are stored
                String t = v.replace(";", ",");
                if (k == 0) gc.exact = t; else if (k == 1) gc.tag = t; else gc.extra = t;
                gc.save();
            });
            // The preview swaps {amt}, any case, for a sample amount in white.
            String sample = cur.replaceAll("(?i)\\{amt\\}",
                    "\u00a7f" + (k == 0 ? "264M" : k == 1 ? Betting.fmtTag(Betting.tagStep()) : "2M") + "\u00a77");
            note(g, "\u00a78\u2192 \u00a77" + sample, c + 128, fy, right);
        }
        fy = formRow(g, x, r + 84, w, "Back to default", "BET {amt} \u00b7 +{amt} ON BET \u00b7 {amt} AFTER BET", true);
        btnAuto(g, c, fy, "\u00a77Reset words", mx, my, () -> {
            gc.exact = defs[0]; gc.tag = defs[1]; gc.extra = defs[2];
            gc.save();
        });
        end += cardH(4, 0);

        end = next("g.tag", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 1, 0, "TAG STEP", null);
        fy = formRow(g, x, r, w, "Tag digit", "auto: 5m min \u2192 0.1m, 100m min \u2192 1m", true);
        input(g, c, fy, 64, "tagstep", Betting.fmtTag(Betting.tagStep()).toLowerCase(Locale.ROOT), "e.g. 1m", true, v -> {
            // Negative amounts are stored as 0, which is automatic.
            config.bettingTagStep = Math.max(0L, Betting.parseAmount(v));
            config.save();
        });
        // a tag step of 0 means automatic
        toggle(g, c + 68, fy, 44, "Auto", config.bettingTagStep <= 0L, mx, my, () -> {
            config.bettingTagStep = 0L;
            config.save();
        });
        note(g, "/bet tagstep", c + 118, fy, right);
        end += cardH(1, 0);

        end = drawGamesCardSection(g, end, mx, my);

        end = next("g.colours", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        end = colorGrid(g, x, end, w, "GAMES CARD COLOURS", "click one \u2014 the wheel opens over the real card",
                swatches(BetTheme.Group.GAMES), mx, my);

        // each game keeps its own colour; picking the default clears the override
        List<Swatch> each = new ArrayList<>();
        for (Betting.GameFee f : Betting.gameFees()) {
            final String n = f.name();
            final int def = Betting.defaultGameColor(n);
            // Every game gets a swatch bound to its own colour override.
            each.add(new Swatch(n, "its name box, NOW UP badge, add-on line", Betting.gameColorTarget(n), def,
                    v -> { if (v == def) BetTheme.resetGame(n); else BetTheme.setGame(n, v); }, null, n));
        }
        end = next("g.each", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        // The grid is skipped when there are no games.
        if (!each.isEmpty()) end = colorGrid(g, x, end, w, "EACH GAME'S COLOUR", "everywhere that game shows", each, mx, my);
        return flowEnd(end);
    }

    /** A slider with a typed box beside it; the slider is left out when the row is too narrow for it. */
    private void sliderBox(GuiGraphicsExtractor g, int c, int cy, int right, String key, int value, int lo, int hi,
                           int def, int step, String unit, int mx, int my, IntConsumer set, Runnable done) {
        // Box is 40 px. Example: a control column at 300 with right edge 700 leaves 700 - 12 - 40
        // - 10 - 300 = 338, capped to 320.
        int boxW = 40;
        int sx = c;
        int sw = Math.min(320, right - 12 - boxW - 10 - sx);
        if (sw >= 50) {
            // The unit is swapped in for this one slider and put back at once.
            sliderUnit = unit;
            slider(g, sx, cy, sw, key, value, lo, hi, def, step, false, mx, my, set, done);
            sliderUnit = "%";
            sx += sw + 10;
        }
        // Typed values are clamped and saved at once.
        numBox(g, sx, cy, boxW, key + "#", value + unit, n -> {
            set.accept(clampInt(n, lo, hi));
            done.run();
        });
    }

    /** A "–" button, a number box and a "+" button, kept within lo..hi. */
    private void stepper(GuiGraphicsExtractor g, int c, int cy, int right, String key, int value, int lo, int hi,
                         String shown, int mx, int my, IntConsumer set) {
        // Buttons clamp at lo and hi; the box clamps typed values.
        btn(g, c, cy, 16, "\u00a77\u2013", mx, my, () -> set.accept(Math.max(lo, value - 1)));
        numBox(g, c + 20, cy, 30, key, shown != null ? shown : String.valueOf(value),
                n -> set.accept(clampInt(n, lo, hi)));
        btn(g, c + 54, cy, 16, "\u00a77+", mx, my, () -> set.accept(Math.min(hi, value + 1)));
    }

    /** Eases the value stored under {@code key} toward {@code target} with time constant {@code tau}. */
    private float easeTo(String key, float target, float tau) {
        // A new key starts at its target, so nothing animates the first time it is seen. Entries
        // share hov under an "ez" prefix and are pruned like hover values.
        float[] v = hov.computeIfAbsent("ez" + key, k1 -> new float[]{ target, 0, 1 });
        float k = frameDt <= 0f ? 1f : 1f - (float) Math.exp(-frameDt / tau);
        v[0] += (target - v[0]) * k;
        // the tail decays asymptotically, so snap once it is close
        if (Math.abs(target - v[0]) < 0.3f) v[0] = target;
        v[1] = 1f;
        return v[0];
    }

    /** Click a game in the list to edit it: fills the form from that game. */
    private void loadGame(Betting.GameFee f) {
        // Commits the open field first, so it is not carried into the loaded game.
        commitEdit();
        gameName = f.name(); gameEditing = f.name();
        // prefer the short form ("2m") when it parses back to the same amount
        String shortAmt = Betting.fmt(f.amount()).toLowerCase(Locale.ROOT);
        // Tag games show their raw digit; others show the short form only if it parses back to the
        // same amount.
        gameAmount = f.tag() ? String.valueOf(f.amount())
            : Betting.parseAmount(shortAmt) == f.amount() ? shortAmt
            : String.valueOf(f.amount());   // not a round multiple — show the exact digits
        gameKind = f.kind();
        gameAddOn = f.addOn();
    }

    /** What a win and a loss pay for a sample bet with this add-on, using the typed amount when no game is given. */
    private String addOnExample(Betting.Kind kind, Betting.AddOn mode, Betting.GameFee editing) {
        long add, base;
        // With a game given, its own add-on amount is used; a tag counts as its value.
        if (editing != null) { add = editing.tag() ? Betting.tagValue(editing) : editing.amount(); }
        else {
            // Example numbers are TYPED amounts, not labels — commas off, parse once.
            base = Betting.parseAmount(gameAmount.replace(",", "").replace("$", "").trim().toLowerCase(Locale.ROOT));
            // Tag examples take a typed digit 1..9 times the tag step, anything else as one step;
            // extras use the typed amount or 1m.
            add = kind == Betting.Kind.TAG
                ? (base >= 1 && base <= 9 ? base : 1) * Betting.tagStep()
                : (base > 0 ? base : 1_000_000);
        }
        // The sample bet is the min bet, or 10m without one.
        base = config.bettingMinBet > 0 ? config.bettingMinBet : 10_000_000;
        if (kind == Betting.Kind.TAG) {
            // For tags the base is rounded down to a multiple of ten steps, keeping the units
            // digit free. Example: step 1m and min 25m give 20m.
            base -= base % (Betting.tagStep() * 10L);
            if (base <= 0) base = Betting.tagStep() * 50L;
        }
        double mult = Betting.multiplier();
        String baseTxt = Betting.fmt(base), addTxt = Betting.fmtTag(add), all = Betting.fmt(base + add);
        String body = switch (mode) {
            // Refund: a win pays base × multiplier plus the add-on back. Keep: only the base's
            // win. Stake: base plus add-on both multiplied.
            case REFUND -> "win pays " + Betting.fmt(Betting.roundEven(Math.round(base * mult)) + add) + " · lose: " + addTxt + " back";
            case KEEP   -> "win pays " + Betting.fmt(Betting.roundEven(Math.round(base * mult))) + " · lose: keep " + all;
            case STAKE  -> "win pays " + Betting.fmt(Betting.roundEven(Math.round((base + add) * mult))) + " · lose: keep " + all;
        };
        return baseTxt + " + " + addTxt + " → " + body;
    }

    /** Tag example: a round bet and the same bet with the tag added. */
    private String tagExample(Betting.GameFee f) {
        // Base starts at the min bet, or fifty tag steps without one.
        long base = config.bettingMinBet > 0 ? config.bettingMinBet : Betting.tagStep() * 50L;
        base -= base % (Betting.tagStep() * 10L); // keep the units digit free for the tag
        if (base <= 0) base = Betting.tagStep() * 50L;
        return Betting.fmt(base) + " \u2192 " + Betting.fmt(base + Betting.tagValue(f));
    }

    private void submitGame() {
        // Commits the open field first, so an amount typed but not yet confirmed is used.
        commitEdit();
        if (gameName.isBlank()) { Notice.show("\u00a7c\u2716 Type a game name first", 3); return; }
        long amt = Betting.parseAmount(gameAmount.replace(",", "").replace("$", "").trim().toLowerCase(Locale.ROOT));
        // Empty or unparsable amounts stop here with a notice.
        if (amt <= 0) { Notice.show("\u00a7c\u2716 Game not saved \u00a78\u00b7 \u00a77type an amount like 2m or 500k", 4); return; }
        // A null result counts as success. The add-on is then stored under the cleaned name, with
        // commas, colons and pipes turned to spaces and spaces collapsed.
        if (Betting.editGame(gameEditing, gameName, amt, gameKind) == null) {
            if (gameKind != Betting.Kind.EXACT)
                Betting.setGameAddOn(gameName.replaceAll("[,:|]", " ").strip().replaceAll("\\s+"," "), gameAddOn);
            Notice.show("\u00a76Game saved \u00a78\u00b7 \u00a7f" + gameName.strip()
                + " \u00a78\u00b7 \u00a77" + gameKind.name().toLowerCase(Locale.ROOT)
                + (gameKind == Betting.Kind.EXACT ? "" : " \u00a78\u00b7 \u00a77add-on " + gameAddOn.label.toLowerCase(Locale.ROOT)), 3);
            // The form resets after saving.
            gameName = ""; gameAmount = ""; gameEditing = null;
            gameAddOn = Betting.AddOn.REFUND;
        }
    }

    /**
     * A live card that eases in while an auction runs, the setup form, the auction screen
     * switches, the who-wins rules and colours.
     */
    private int drawAuction(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        int c = ctl(x, w), right = x + w, r, cy;
        // Eased height of the live card: full while running, 0 otherwise.
        float liveH = easeTo("aucLiveH", Betting.auctionRunning() ? cardH(2, 0) : 0, 0.07f);
        {
            // The live slot is wide and is taken even when empty, so the flow stays the same.
            y = next("a.live", y, true); x = fx; w = fw; c = ctl(x, w); right = x + w;
            if (liveH > 0.5f) {
                // clip while the live card is still easing in or out
                boolean clipLive = Math.abs(liveH - cardH(2, 0)) > 0.5f;
                // Hits from the live card are trimmed while it is clipped.
                int h0 = hits.size();
                if (clipLive) g.enableScissor(x, y, x + w, y + Math.round(liveH));
                long left = Betting.auctionMsLeft();
                r = card(g, x, y, w, 2, 0, "AUCTION LIVE", null);
                // The clock turns red in the last 10 s.
                Theme.textRight(g, font, (left <= 10_000 ? "§c" : "§f") + "§l" + Betting.fmtClock(left),
                        x + w - 12, y + 8, -1);
                cy = formRow(g, x, r, w, "Leading",
                        Betting.auctionAnyHigher() && Betting.auctionHigh() > 0
                                ? "any bid over " + Betting.fmt(Betting.auctionHigh()) + " takes it"
                                : "next bid must be ≥ " + Betting.fmt(Betting.auctionRequired()), false);
                Theme.text(g, font, Betting.auctionHighBidder() == null
                        ? "§8no valid bids yet"
                        : "§6🏆 §f" + Betting.auctionHighBidder() + " §8· §a" + Betting.fmt(Betting.auctionHigh()),
                        c, cy + 3, -1);
                cy = formRow(g, x, r + 28, w, "Stop early",
                        config.bettingStreamDelaySeconds > 0
                                ? "bids still win " + config.bettingStreamDelaySeconds + "s after 0:00"
                                : "locks the instant it hits 0:00", true);
                // Stop ends the auction with false passed.
                if (Betting.auctionRunning())
                    btn(g, c, cy, 100, "§cStop auction", mx, my, () -> Betting.stopAuction(false));

                if (clipLive) { g.disableScissor(); clipHits(h0, y + Math.round(liveH)); }
                // Later cards follow the eased height, so they slide as the live card appears.
                y += Math.round(liveH);
            }
        }

        y = next("a.setup", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 10, 0, "SET UP AUCTION", Betting.auctionRunning()
                ? "applies to the next one"
                : "shift-click ± for bigger steps");

        cy = formRow(g, x, r, w, "Item", "whatever you're holding when you start", false);
        ItemStack held = Betting.heldItem();
        if (held.isEmpty()) {
            note(g, "hold the item you're auctioning", c, cy, right);
        } else {
            g.item(held, c, cy - 1);

            Theme.text(g, font, "§f" + Theme.fit(font, held.getHoverName().getString(), right - c - 40), c + 20, cy + 3, -1);
        }

        cy = formRow(g, x, r + 28, w, "Item name", "what the auction screen calls it", false);
        // Typing "reset" clears the custom name.
        input(g, c, cy, 120, "aname", config.bettingAuctionItemName, held.isEmpty() ? "its own name" : held.getHoverName().getString(), false, v -> Betting.setAuctionItemName(v.equalsIgnoreCase("reset") ? "" : v));
        if (!config.bettingAuctionItemName.isBlank())
            btn(g, c + 124, cy, 14, "§7×", mx, my, () -> Betting.setAuctionItemName(""));

        int kind = config.bettingAuctionKind;
        cy = formRow(g, x, r + 56, w, "Worth",
                kind == 0 ? "what you paid, off your profit at start"
                : "shown on the auction screen", false);
        // A paid item needs a worth before it can start.
        input(g, c, cy, 84, "aworth", config.bettingAuctionWorth > 0 ? Betting.fmt(config.bettingAuctionWorth) : "", kind == 0 ? "needed to start" : "optional", true, v -> Betting.setAuctionWorth(Betting.parseAmount(v)));

        cy = formRow(g, x, r + 84, w, "Was it free?",
                kind == 1 ? "nothing off, every payment is profit"
                : kind == 2 ? "its cost came off the first time"
                : "no = paid for it, worth comes off", false);
        seg(g, c, cy, new String[]{ "No", "Free", "Re-auction" }, kind, mx, my, Betting::setAuctionKind);
        // r moves down by four rows so the next rows start from it.
        r += 112;

        cy = formRow(g, x, r, w, "Timer", "how long bids are open", false);
        // Buttons step through step(); typed text takes m:ss, Nm, Ns or plain seconds, clamped
        // from 5 s to 24 h.
        stepper(g, c, cy, "atime", Betting.fmtClock(config.bettingAuctionSeconds * 1000L), mx, my, s -> step(0, s), v -> { int secs = parseSecs(v); if (secs > 0) { config.bettingAuctionSeconds = clampInt(secs, 5, 86400); config.save(); } }, false);
        cy = formRow(g, x, r + 28, w, "Min bid", "the opening bid", false);
        // Negative min bids are stored as 0.
        stepper(g, c, cy, "amin", Betting.fmt(config.bettingAuctionMinBid), mx, my, s -> step(1, s), v -> { config.bettingAuctionMinBid = Math.max(0, Betting.parseAmount(v)); config.save(); }, true);
        BetPrefs.Auction ar = BetPrefs.auction();
        String raise = ar.raise == 0
                ? "the suggested step — any higher bid still takes it"
                : "each new bid beats the last by this";
        cy = formRow(g, x, r + 56, w, "Increment", raise, false);
        // The increment is at least 1.
        stepper(g, c, cy, "ainc", Betting.fmt(config.bettingAuctionIncrement), mx, my, s -> step(2, s), v -> { config.bettingAuctionIncrement = Math.max(1, Betting.parseAmount(v)); config.save(); }, true);
        cy = formRow(g, x, r + 84, w, "Stream delay", "bids still win this long after 0:00", false);
        // Typed delay drops the s and clamps to 0..120; other text is ignored.
        stepper(g, c, cy, "adelay", config.bettingStreamDelaySeconds + "s", mx, my, s -> step(3, s), v -> { try { config.bettingStreamDelaySeconds = clampInt(Integer.parseInt(v.replace("s","")), 0, 120); config.save(); } catch (NumberFormatException e) {} }, false);
        cy = formRow(g, x, r + 112, w, "Late bids", "after the delay window runs out", false);
        seg(g, c, cy, new String[]{ "Count them", "Auto-refund" }, config.bettingAutoRefund ? 1 : 0, mx, my, i -> { config.bettingAutoRefund = i == 1; config.save(); });

        cy = formRow(g, x, r + 140, w, "", null, true);
        if (!Betting.auctionRunning()) {
            // A paid item (kind 0) must have a worth before the start button appears.
            boolean ready = kind != 0 || config.bettingAuctionWorth > 0;
            // Switches to auction mode first if needed, then starts with the configured time, min
            // bid and increment.
            if (ready) btnAuto(g, c, cy, "§a§lStart auction ▶ §r§7" + (kind == 1 ? "free" : kind == 2 ? "re-auction" : "-" + Betting.fmt(config.bettingAuctionWorth) + " profit"), mx, my,
                    () -> { commitEdit(); if (Betting.mode() != Betting.Mode.AUCTION) { config.bettingMode = "AUCTION"; config.save(); } Betting.startAuction(config.bettingAuctionSeconds, config.bettingAuctionMinBid, config.bettingAuctionIncrement); });
            else { button(g, c, cy, Theme.width(font, "Start auction ▶") + 16, "§8Start auction ▶", mx, my); note(g, "set the worth first", c + Theme.width(font, "Start auction ▶") + 24, cy, right); }
        } else note(g, "an auction is already running", c, cy, right);
        y += cardH(10, 0);

        y = next("a.stage", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 3, 0, "AUCTION SCREEN", "/bet stage");
        cy = formRow(g, x, r, w, "Auction screen", "item, timer, bidders + profit, big on screen", false);
        // Stage settings are saved only when an instance exists.
        seg(g, c, cy, new String[]{ "On", "Off" }, AuctionStage.b("stage.on") ? 0 : 1, mx, my,
                i -> { AuctionStage.set("stage.on", i == 0 ? 1 : 0); if (AuctionStage.INSTANCE != null) AuctionStage.INSTANCE.save(); });
        cy = formRow(g, x, r + 28, w, "Bet card", "while the auction screen is up", false);
        seg(g, c, cy, new String[]{ "Hide it", "Keep it" }, AuctionStage.b("stage.hidecard") ? 0 : 1, mx, my,
                i -> { AuctionStage.set("stage.hidecard", i == 0 ? 1 : 0); if (AuctionStage.INSTANCE != null) AuctionStage.INSTANCE.save(); });
        cy = formRow(g, x, r + 56, w, "Look + layout", "every part placed, sized and coloured", true);
        btnAuto(g, c, cy, "§fEdit the auction screen ▸", mx, my, () -> openOver(new AuctionStageScreen(config)));
        y += cardH(3, 0);

        y = next("a.win", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 3, 0, "WHO WINS", "/bet auction raise · short · outbid");
        cy = formRow(g, x, r, w, "A new bid", "what it takes to take the lead", false);
        // Each rule is edited through BetPrefs.edit on the auction prefs.
        seg(g, c, cy, new String[]{ "Any higher bid", "Beat by increment" }, ar.raise, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.raise = i));
        cy = formRow(g, x, r + 28, w, "Too-low payments", "didn't take the lead (or under the min)", false);
        seg(g, c, cy, new String[]{ "Keep as tip", "Pay back" }, ar.shortBids, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.shortBids = i));
        cy = formRow(g, x, r + 56, w, "Outbid bids", "everyone who didn't win, when it ends", true);
        seg(g, c, cy, new String[]{ "Keep", "Pay back" }, ar.outbid, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.outbid = i));
        y += cardH(3, 0);

        y = next("a.colours", y); x = fx; w = fw;
        y = colorGrid(g, x, y, w, "AUCTION COLOURS", "the card in auction mode", swatches(BetTheme.Group.AUCTION), mx, my);
        return flowEnd(y);
    }

    private void stepper(GuiGraphicsExtractor g, int x, int y, String key, String value, int mx, int my, IntConsumer stepBy, Consumer<String> commit, boolean amount) {
        // The buttons pass -1 or +1; the callback chooses the step size.
        btn(g, x, y, 16, "§7–", mx, my, () -> stepBy.accept(-1));
        input(g, x + 20, y, 64, key, value, "", amount, commit);
        btn(g, x + 88, y, 16, "§7+", mx, my, () -> stepBy.accept(1));
    }

    private void numBox(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, IntConsumer set) {
        input(g, x, y, w, key, value, "", false, v -> {
            // Keeps digits and minus signs. Empty input or a lone minus is ignored, as is anything
            // that still does not parse, such as "1-2".
            String d = v.replaceAll("[^0-9-]", "");
            if (d.isEmpty() || d.equals("-")) return;
            try { set.accept(Integer.parseInt(d)); } catch (NumberFormatException ignored) {}
        });
    }

    /**
     * A slider drag in progress. value reads back the last value set, for the floating readout.
     */
    private record Drag(String key, int x, int w, int lo, int hi, int step, IntConsumer set, Runnable done, String label, String unit, IntSupplier value) {}

    /**
     * Active slider drag, set on press and cleared on release.
     */
    private Drag drag = null;
    /**
     * Eased knob position per slider key, 0..1 along the track.
     */
    private final Map<String, float[]> knobs = new HashMap<>();

    private void slider(GuiGraphicsExtractor g, int x, int y, int w, String key, int value, int lo, int hi, int def, boolean dim, int mx, int my, IntConsumer set, Runnable done) {
        // Default step of 5.
        slider(g, x, y, w, key, value, lo, hi, def, 5, dim, mx, my, set, done);
    }

    private void slider(GuiGraphicsExtractor g, int x, int y, int w, String key, int value, int lo, int hi, int def, int step, boolean dim, int mx, int my, IntConsumer set, Runnable done) {
        // Value clamped and normalised. Example: lo 50, hi 300, value 100 gives 0.2.
        float target = (float) (Math.max(lo, Math.min(hi, value)) - lo) / (hi - lo);
        float[] k = knobs.computeIfAbsent(key, kk -> new float[]{ target });
        boolean held = drag != null && drag.key().equals(key);
        // the knob eases towards its value, faster while it is being dragged
        float tau = held ? 0.03f : 0.08f;
        // The knob eases with a 30 ms time constant while dragged, 80 ms otherwise.
        k[0] += (target - k[0]) * (frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / tau));
        if (Math.abs(target - k[0]) < 0.0005f) k[0] = target;
        float hv = hover("slh" + key, held || hovering(x, y, w, 14, mx, my));
        float dm = hover("sld" + key, dim);
        int ty = y + 6;

        g.fill(x, ty, x + w, ty + 2, mix(0x1FFFFFFF, 0x38FFFFFF, hv));

        // tick at the default value
        int dx = x + Math.round((float) (w * (def - lo)) / (hi - lo));
        // Tick at the default value, drawn on the track.
        g.fill(dx, ty - 2, dx + 1, ty + 4, mix(0x30FFFFFF, 0x55FFFFFF, hv));

        int kx = x + Math.round(w * k[0]);
        // The filled part and the knob turn grey while dimmed.
        int accent = mix(mix(0xFFFFB84A, 0xFFFFD24A, hv), 0xFF6A7078, dm * 0.65f);
        g.fill(x, ty, kx, ty + 2, accent);
        float kw = 3 + 2f * hv;
        int kl = Math.round(kx - kw / 2f), kr = Math.round(kx + kw / 2f), kh = Math.round(5 + hv);
        g.fill(kl, ty + 1 - kh, kr, ty + 1 + kh, mix(mix(0xFFFFFFFF, 0xFFFFFFFF, hv), 0xFF6A7078, dm * 0.5f));

        // Label and unit are read now, since rowName and sliderUnit change as later rows draw.
        String label = rowName, unit = sliderUnit;
        int[] last = { value };
        // A press starts the drag and jumps the value to the pressed x at once.
        hit(x - 3, y, w + 6, 14, () -> { drag = new Drag(key, x, w, lo, hi, step, v -> { last[0] = v; set.accept(v); }, done, label, unit, () -> last[0]); dragMoved = false; dragTo(pressX); });
    }

    /**
     * Set once the mouse moves more than 2 px during a drag.
     */
    private boolean dragMoved = false;
    private long ghostNs = 0;
    private String ghostLabel = "", ghostValue = "";
    /**
     * Keeps the drag readout up while the screen slides back after release.
     */
    private boolean lastWasDrag = false;

    private boolean ghostWanted() {
        // A pending sub-screen always wants the slide away.
        if (pendingOpen != null) return true;
        // Otherwise only a moved drag, in a world, on a page whose settings show on the live game
        // view.
        boolean onScreenPage = page == Page.CARD || page == Page.GAMES || page == Page.EFFECTS || page == Page.OVERLAYS;
        return drag != null && dragMoved && onScreenPage && minecraft != null && minecraft.level != null;
    }

    /**
     * Opens the next screen once this one has slid fully away.
     */
    private Runnable pendingOpen = null;

    /**
     * Minimum layout size; smaller windows are laid out at this size and drawn scaled down.
     */
    private static final int MIN_W = 760, MIN_H = 400;

    /**
     * Draw scale, 1 or less, set in init.
     */
    private float ui = 1f;

    private void openOver(Screen next) {
        // The open edit is committed, the page's scroll saved and slideBackIn set before opening,
        // so the screen built on return resumes in place.
        commitEdit();
        scrollMemo.put(page, scroll);
        slideBackIn = true;
        // in a world, slide this screen away first and open the next one once it is gone
        if (minecraft != null && minecraft.level != null)
            pendingOpen = () -> minecraft.setScreenAndShow(next);
        else
            minecraft.setScreenAndShow(next);
    }

    public void returning() {
        // Starts fully slid away with a fresh timer, so the next frames ease it back in.
        ghost = 1f;
        ghostNs = 0;
        pendingOpen = null;
        slideBackIn = false;
        lastWasDrag = false;
    }

    @Override
    public void added() {
        super.added();

        // Runs the returning setup when built after openOver.
        if (slideBackIn) returning();
    }

    public static float covers() {
        Minecraft mc = Minecraft.getInstance();
        // 0 when another screen is open or this one is fully slid away.
        return mc != null && mc.gui != null && mc.gui.screen() instanceof GamblingScreen gs ? 1f - gs.ghost : 0f;
    }

    /**
     * No scrim; render fills its own backdrop.
     */
    @Override protected int scrimColor() { return 0; }

    @Override
    protected void init() {
        // below the minimum size, lay out at the minimum size and scale down when drawing
        ui = Math.min(1f, Math.min(width / (float) MIN_W, height / (float) MIN_H));
        // Example: a 608 × 320 window gives ui 0.8 and lays out at 760 × 400.
        if (ui < 1f) { width = Math.round(width / ui); height = Math.round(height / ui); }
        super.init();
    }

    private MouseButtonEvent in(MouseButtonEvent e) {
        // Mouse events are rescaled to layout coordinates when drawing is scaled.
        return ui >= 1f ? e
                : new MouseButtonEvent(e.x() / ui, e.y() / ui, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Clicks are ignored while sliding away toward a sub-screen.
        if (ghost > 0f && pendingOpen != null) return true;
        return super.mouseClicked(in(e), doubled);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {

        // Only outside a world; in a world render draws its own backdrop.
        if (minecraft == null || minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX0, int mouseY0, float partialTick) {
        // Mouse is rescaled, and drawing is scaled with the pose.
        int mouseX = Math.round(mouseX0 / ui), mouseY = Math.round(mouseY0 / ui);
        boolean scaled = ui < 1f;
        if (scaled) { g.pose().pushMatrix(); g.pose().scale(ui, ui); }
        try { render(g, mouseX, mouseY, partialTick); }
        finally { if (scaled) g.pose().popMatrix(); }
    }

    /**
     * Advances the slide with frame time capped at 0.1 s, opens a pending screen once fully slid,
     * draws the backdrop and the panel shifted down by the eased amount, and during drag slides
     * shows a name and value readout near the cursor.
     */
    private void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {

        long ns = System.nanoTime();
        // The first frame uses dt 0, so a long pause does not jump the slide.
        float dt = ghostNs == 0 ? 0f : Math.min(0.1f, (ns - ghostNs) / 1_000_000_000f);
        ghostNs = ns;
        boolean want = ghostWanted();
        // Slides away over 0.16 s and back over 0.18 s.
        ghost = want ? Math.min(1f, ghost + dt / GHOST_IN) : Math.max(0f, ghost - dt / GHOST_OUT);
        // ease in-out cubic
        float e = ghost < 0.5f ? 4f * ghost * ghost * ghost
                : 1f - (float) Math.pow(-2f * ghost + 2f, 3) / 2f;

        // Stays true after release until fully back, so the readout fades with the slide.
        if (drag != null) lastWasDrag = true; else if (ghost <= 0f || pendingOpen != null) lastWasDrag = false;

        // The readout copies the drag's label and current value.
        if (drag != null) { ghostLabel = drag.label(); ghostValue = drag.value().getAsInt() + drag.unit(); }

        // Returns right after opening the next screen.
        if (pendingOpen != null && ghost >= 1f) {
            Runnable r = pendingOpen; pendingOpen = null; r.run(); return;
        }

        // Backdrop fades with the slide, darker in a world.
        g.fill(0, 0, width, height, fadeA(minecraft != null && minecraft.level != null ? 0xEE0A0A0C : 0xD0000000, 1f - e));
        if (e < 0.999f) {
            boolean move = e > 0.001f;
            // The panel moves down by e × height and is not drawn once fully away.
            if (move) { g.pose().pushMatrix(); g.pose().translate(0, Math.round(e * height)); }
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            if (move) g.pose().popMatrix();
        }

        // While dragging a row labelled Hotbar line, a sample notice is drawn for preview.
        if (e > 0.01f && lastWasDrag && "Hotbar line".equals(ghostLabel) && BetNotices.INSTANCE != null)
            BetNotices.INSTANCE.draw(g, minecraft, "§e＋ BET §f25.5M §8· §7SampleBidder", e, 0f);

        if (e > 0.01f && lastWasDrag) {
            // Uses the menu font for the readout, then resets it.
            Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
            String a = ghostLabel.isBlank() ? "" : ghostLabel + "  ", b = ghostValue;
            int tw = Theme.width(font, a) + Theme.width(font, b) + 16;
            // The readout stays inside the screen with a 4 px margin.
            int bx = Math.max(4, Math.min(width - tw - 4, mouseX + 12));
            int by = Math.max(4, Math.min(height - 22, mouseY - 22));
            g.fill(bx, by, bx + tw, by + 18, fadeA(0xE0101014, e));
            g.fill(bx, by, bx + 2, by + 18, fadeA(0xFFFFD24A, e));
            Theme.text(g, font, a, bx + 8, by + 5, fadeA(0xFFAAB0BC, e));
            Theme.text(g, font, b, bx + 8 + Theme.width(font, a), by + 5, fadeA(0xFFFFD24A, e));
            Theme.activeFont = null;
        }
    }

    private static final float GHOST_IN = 0.16f, GHOST_OUT = 0.18f;

    private void dragTo(double mouseX) {
        if (drag == null) return;
        // Example: lo 50, hi 300, step 5, pressed 40% along gives 50 + round(0.4 × 250 / 5) × 5 =
        // 100.
        float t = (float) ((mouseX - drag.x()) / Math.max(1, drag.w()));
        t = Math.max(0, Math.min(1, t));
        int v = drag.lo() + Math.round(t * (drag.hi() - drag.lo()) / drag.step()) * drag.step();
        // Clamped again after rounding to the step.
        drag.set().accept(Math.max(drag.lo(), Math.min(drag.hi(), v)));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e0, double dx, double dy) {
        MouseButtonEvent e = in(e0);
        dx /= ui; dy /= ui;
        // A slider drag takes priority over text selection and panel dragging.
        if (drag != null) { if (Math.abs(e.x() - pressX) > 2) dragMoved = true; dragTo(e.x()); return true; }

        // Extends the field's selection from its text start.
        if (selDrag && editKey != null) { ed.drag(font, e.x() - editTx); return true; }

        if (selDrag && searching) { searchEd.drag(font, e.x() - searchTx); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e0) {
        var e = in(e0);
        // Release ends any selection drag, and a slider drag runs its done callback.
        selDrag = false;
        if (drag != null) { drag.done().run(); drag = null; return true; }
        return super.mouseReleased(e);
    }

    private void step(int row, int sign) {
        // Shift takes bigger steps.
        boolean shift = minecraft != null && HudKeys.shiftDown(minecraft);
        // Row 0: timer ±15 s (±60 with Shift), clamped 5 s..24 h. 1: min bid ±1m (±10m). 2:
        // increment ±100k (±1m). 3: delay ±1 s (±5), clamped 0..120.
        switch (row) {
            case 0 -> config.bettingAuctionSeconds = clampInt(config.bettingAuctionSeconds + sign * (shift ? 60 : 15), 5, 86_400);
            case 1 -> config.bettingAuctionMinBid = Math.max(0, config.bettingAuctionMinBid + sign * (shift ? 10_000_000L : 1_000_000L));
            case 2 -> config.bettingAuctionIncrement = Math.max(1, config.bettingAuctionIncrement + sign * (shift ? 1_000_000L : 100_000L));
            case 3 -> config.bettingStreamDelaySeconds = clampInt(config.bettingStreamDelaySeconds + sign * (shift ? 5 : 1), 0, 120);
            default -> {}
        }
        // Saves after every step.
        config.save();
    }

    /** Parse seconds: a bare number, "Ns", "Mm", or "m:ss". −1 on garbage. */
    private static int parseSecs(String v) {
        try {
            v = v.strip().toLowerCase(Locale.ROOT);
            // Examples: "2:30" gives 150, "1.5m" gives 90, "45s" gives 45.
            if (v.contains(":")) {
                var p = v.split(":");
                return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
            }
            if (v.endsWith("m")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 1)) * 60);
            if (v.endsWith("s")) v = v.substring(0, v.length() - 1);
            return Integer.parseInt(v);
        } catch (Exception e) { return -1; }
    }


    /**
     * Clamps v into lo..hi.
     */
    private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Name typed for the next session.
     */
    private String newSessName = "";
    private long resetAllArmedAt = 0L;

    /**
     * Armed for 4 s after the first click.
     */
    private boolean resetAllArmed() { return System.currentTimeMillis() - resetAllArmedAt < 4000L; }
    /**
     * Session whose details are open, -1 for none.
     */
    private int expandedSess = -1;
    /**
     * When the setup button was first clicked; a second click within 4 s applies it.
     */
    private long nachoArmedAt;

    /**
     * Height of one swatch row in a colour grid.
     */
    private static final int SW_H = 26;

    /** The session list: one card of rows, newest first. Click a row: it
     *  expands in place with that session's numbers + its own
     *  Bets/Auctions/Payments buttons. */
    private int drawSessions(GuiGraphicsExtractor g, int x0, int y, int w, int mx, int my) {
        // A wide card of session rows with reveals, then a card to start a new session or wipe
        // everything.
        flowBegin(x0, y, w);
        int cur = Betting.session();
        List<Integer> ss = Betting.knownSessions();
        int h = next("s.hist", y, true), x = fx, w0 = fw;
        int c = ctl(x, w0);
        int right = x + w0;
        // geometry first, so every row's reveal is known before drawing
        int detailH = 69;
        // 16 px header plus 22 per row and each row's eased share of its 69 px detail.
        float listH = 16;     // header
        float[] rvs = new float[ss.size()];
        for (int i = 0; i < ss.size(); i++) {
            rvs[i] = reveal("ss" + ss.get(i), ss.get(i) == expandedSess);
            listH += 22 + rvs[i] * detailH;
        }
        int cy = card(g, x, h, w0, 0, Math.round(listH),
                "SESSIONS", "newest first \u00b7 click one for its numbers \u00b7 click a name to rename");
        int ct = x + 54;          // STARTED column
        int cc = x + 160;         // NAME
        int cb = right - 180;        // BETS
        int cp = right - 12;         // PROFIT
        int hy = cy + 2;
        Theme.text(g, font, "\u00a78#", x + 12, hy, 0xFF6A7078);
        Theme.text(g, font, "\u00a78STARTED", ct, hy, 0xFF6A7078);
        Theme.text(g, font, "\u00a78NAME", cc, hy, 0xFF6A7078);
        Theme.textRight(g, font, "\u00a78BETS", cb, hy, 0xFF6A7078);
        Theme.textRight(g, font, "\u00a78PROFIT", cp, hy, 0xFF6A7078);
        cy += 16;
        int si = 0;
        for (int sn : ss) {
            float rv = rvs[si++];
            boolean live = sn == cur;
            boolean open = sn == expandedSess;
            // VIEWING: the ledgers are showing this session right now; only
            // marked when the scope is the session.
            boolean viewing = sessionScope && (viewSess > 0 ? viewSess == sn : live);
            // Rows expand in place; the stripe marks the session the ledgers show.
            boolean hover = hovering(x + 4, cy, w0 - 8, 22, mx, my);
            rowE(g, "ss" + sn, x + 4, cy, w0 - 8, 22, hover, open, viewing ? 0xFFFFD24A : 0);
            String nm = Betting.sessionName(sn);
            long prof = Betting.profitOfSession(sn);
            int n = Betting.betCountOfSession(sn);
            Theme.text(g, font,
                    (open ? "\u00a7f\u25be " : "\u00a77\u25b8 ") + sn, x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            Theme.text(g, font, "\u00a77" + Betting.fmtStamp(Betting.sessionStart(sn)), ct, cy + 7, 0xFFAAB0BC);
            String ek = "sname" + sn;
            int nw = Math.max(60, cb - 60 - cc);
            // While this name is edited it draws as an input box; otherwise the name is a label
            // whose click opens that box next frame.
            if (ek.equals(editKey)) {
                input(g, cc - 5, cy + 4, Math.min(160, nw), ek, nm, "name it", false, v -> Betting.nameSession(sn, v));
            } else {
                boolean nh = hovering(cc - 5, cy + 3, Math.min(160, nw), 16, mx, my);
                float nhv = hover("snh" + sn, nh);
                if (nhv > 0f) g.fill(cc - 5, cy + 4, cc - 5 + Math.min(160, nw), cy + 18, fadeA(0x1AFFFFFF, nhv));
                Theme.text(g, font, nm.isEmpty() ? nh ? "\u00a78\u270e name it" : "\u00a78\u2014"
                        : "\u00a7f" + Theme.fit(font, nm, Math.min(150, nw - 10)) + (nh ? " \u00a78\u270e" : ""),
                        cc, cy + 7, 0xFFFFFFFF);
                // Hit y is stored relative to originY, as with the other hits. nm holds the name
                // as it was at draw time.
                hits.add(new Hit(cc - 5, cy + 3 - originY, Math.min(160, nw), 16, () -> {
                    // Commits any open edit first, then binds the rename to this session.
                    commitEdit();
                    beginEdit(ek, nm, false); editEnter = null;
                    editCommit = v -> Betting.nameSession(sn, v);
                    searching = false;
                }, true));
            }
            // LIVE or VIEWING chip, the live one taking priority.
            if (live) chip(g, cb - 110, cy + 7, "LIVE", 0xFF6BD98A);
            else if (viewing) chip(g, cb - 110, cy + 7, "VIEWING", 0xFFFFD24A);
            Theme.textRight(g, font, "\u00a77" + n, cb, cy + 7, 0xFFAAB0BC);
            Theme.textRight(g, font, (prof >= 0 ? "\u00a7a+" : "\u00a7c") + Betting.fmt(prof), cp, cy + 7, prof >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            // Clicking the row toggles its details.
            hit(x + 4, cy, w0 - 8, 22, () -> expandedSess = expandedSess == sn ? -1 : sn);
            cy += 22;
            if (rv > 0.001f) {
                int shown = Math.round(detailH * rv);
                int h0 = hits.size();
                if (rv < 1f) g.enableScissor(x, cy, x + w0, cy + shown);
                drawSessionDetail(g, x, cy, w0, sn, live, viewing, mx, my);
                if (rv < 1f) { g.disableScissor(); clipHits(h0, cy + shown); }
                cy += shown;
            }
        }
        h += CARD_HEAD + Math.round(listH) + 4 + CARD_GAP;
        // ---- new session: optional name, start button + armed reset ----
        h = next("s.new", h); x = fx; w0 = fw; c = ctl(x, w0); right = x + w0;
        // Header notes which session is live and when it started.
        int r = card(g, x, h, w0, 2, 0, "NEW SESSION",
                "#" + cur + " is live \u00b7 started " + Betting.fmtStamp(Betting.sessionStart(cur)));
        int fy = formRow(g, x, r, w0, "Start a new one", "fresh session #; all-time keeps this one", false);
        input(g, c, fy, 110, "newsess", newSessName, "optional name", false, v -> newSessName = v);
        btnAuto(g, c + 114, fy, "\u00a7aStart new \u25b6", mx, my, () -> {
            // A blank name starts the session unnamed; the view returns to live.
            Betting.resetSession(newSessName.isBlank() ? null : newSessName);
            newSessName = "";
            viewSess = 0;
            expanded = null;
            clearSel();
        });
        fy = formRow(g, x, r + 28, w0, "Wipe everything", "empties every session AND all-time \u2014 no undo", true);
        // Wipe is armed by the first click and runs on a second within 4 s.
        armBtn(g, "wipe", c, fy, 80, 170, "\u00a7cReset all", "\u00a7cWipe EVERYTHING \u2014 confirm?",
                resetAllArmed(), mx, my, () -> {
                    if (resetAllArmed()) { resetAllArmedAt = 0; Betting.resetAll(); viewSess = 0; expanded = null; clearSel(); }
                    else resetAllArmedAt = System.currentTimeMillis();
                });
        return flowEnd(h + cardH(2, 0));
    }

    /** The numbers behind one session row: money in, out, gifts and net,
     *  the counts behind them, and who played. */
    private void drawSessionDetail(GuiGraphicsExtractor g, int x, int y, int w,
                                   int sn, boolean live, boolean viewing, int mx, int my) {
        // Money in, out, gifts and profit for this session.
        long in = Betting.grossIn(sn), out = Betting.grossOut(sn), gifts = Betting.paidOut(sn);
        long prof = Betting.profit(sn);
        // One pass for the character of the session: who played, how big, how long.
        long first = Long.MAX_VALUE, last = 0;
        // One pass counts bets, rounds, wins, losses and players, and finds when play started and
        // ended.
        int bets = 0, auctions = 0, wins = 0, losses = 0;
        Set<String> players = new HashSet<>();
        Map<String, Long> byPlayer = new HashMap<>();
        Set<Integer> rounds = new HashSet<>();
        for (Betting.Entry e : Betting.all()) {
            if (e.session != sn) continue;
            first = Math.min(first, e.ts); last = Math.max(last, e.ts);
            if (e.status == Betting.Status.PAYOUT) continue;   // a gift isn't participation
            // Item-cost rows only add their round to the auction count.
            if (isCost(e)) { rounds.add(e.auction); continue; }
            players.add(e.user.toLowerCase(Locale.ROOT));
            // Money in per player, for the top three.
            byPlayer.merge(e.user, e.amount + e.fee + e.kept, Long::sum);
            if (e.mode == Betting.Mode.AUCTION) { if (e.auction > 0) rounds.add(e.auction); }
            else bets++;
            if (e.status == Betting.Status.WIN) wins++;
            if (e.status == Betting.Status.LOSE) losses++;
        }
        auctions = rounds.size();
        // Top three players by money in, joined with dots.
        String top3 = byPlayer.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(3)
                .map(e -> e.getKey() + " " + Betting.fmt(e.getValue()))
                .reduce((a, b) -> a + " \u00b7 " + b).orElse("nobody yet");
        String lasted = first == Long.MAX_VALUE ? "nothing played" : fmtSpan(last - first);
        int lx = x + 22;
        // Two columns: the money, then the character of the session.
        int col2 = x + Math.max(220, w / 2);
        // The second column starts halfway, at least 220 px in.
        int ly = y + 4;
        Theme.text(g, font,
                "\u00a78IN \u00a7f" + Betting.fmt(in) + "  \u00a78OUT \u00a7f" + Betting.fmt(out)
                        + (gifts > 0 ? "  \u00a78GIFTS \u00a7c" + Betting.fmt(gifts) : "") + "  \u00a78NET "
                        + ((prof - gifts) >= 0 ? "\u00a7a+" : "\u00a7c") + Betting.fmt(prof - gifts),
                lx, ly, 0xFFFFFFFF);
        Theme.text(g, font,
                "\u00a78" + bets + " bets \u00b7 " + wins + " won \u00b7 " + losses + " lost \u00b7 "
                + auctions + " auction" + (auctions == 1 ? "" : "s") + " \u00b7 " + players.size()
                + " player" + (players.size() == 1 ? "" : "s"), col2, ly, 0xFF6A7078);
        ly += 15;
        Theme.text(g, font, "\u00a78TOP \u00a77" + Theme.fit(font, top3, Math.max(60, col2 - lx - 30)), lx, ly, 0xFFAAB0BC);
        Theme.text(g, font, "\u00a78played for \u00a77" + lasted, col2, ly, 0xFFAAB0BC);
        ly += 19;
        int bx = lx;
        // The ledgers, scoped to this session.
        for (Page pg : new Page[]{Page.BETS, Page.AUCTIONS, Page.PAYMENTS}) {
            // Each button scopes the ledgers to this session; the live one sets viewSess 0 so
            // later sessions follow.
            bx = btnAuto(g, bx, ly, "\u00a7f" + pg.label + " \u25b8", mx, my, () -> {
                sessionScope = true;
                viewSess = live ? 0 : sn;
                expanded = null; expandedPay = null; expandedAuc = null;
                clearSel();
                goPage(pg);
            }) + 4;
        }
        // A past session being viewed gets a way back to the live one.
        if (viewing && !live) {
            // Back to live only for a past session being viewed.
            btnAuto(g, bx + 6, ly, "\u00a77\u21a9 Back to live", mx, my, () -> viewSess = 0);
        } else if (viewing) {
            note(g, "the ledgers show this one", bx + 6, ly, x + w);
        }
    }

    /** A duration in ms as "under a minute", "N min" or "Hh Mm". */
    private static String fmtSpan(long ms) {
        // Example: 150 minutes give "2h 30m"; 45 give "45 min".
        long m = ms / 60000L;
        if (m < 1L) return "under a minute";
        if (m < 60L) return m + " min";
        return m / 60L + "h " + m % 60L + "m";
    }


    /** One click that applies a ready-made card, overlays, auction screen and
     *  settings, with an undo that puts the old layout back. */
    private int drawNachoSetup(GuiGraphicsExtractor g, int y, int mx, int my) {
        // Applies a prepared layout after a two-click confirm, and offers Undo when there is
        // something to undo.
        int h = next("c.pelle", y);
        int x = fx, w = fw, c = ctl(x, w);
        int r = card(g, x, h, w, 1, 0, "PELLE'S SETUP",
                "pe_ll3's exact card, overlays, auction screen + settings \u00b7 /bet pellesetup");
        // Armed for 4 s after the first click.
        boolean armed = System.currentTimeMillis() - nachoArmedAt < 4000L;
        int cy = formRow(g, x, r, w, "One click",
                armed ? "click again: this replaces your layout"
                      : "replaces your layout \u00b7 Undo puts it back", false);
        int bx = btnAuto(g, c,  cy, armed ? "\u00a7eSure? Click again" : "\u00a7fUse Pelle's setup \u25b8", mx, my, () -> {
            if (System.currentTimeMillis() - nachoArmedAt < 4000L) {
                nachoArmedAt = 0;
                Notice.show(NachoSetup.apply(config), 5);
            } else nachoArmedAt = System.currentTimeMillis();
        });
        if (NachoSetup.canUndo())
            btnAuto(g, bx + 6, cy, "\u00a77Undo", mx, my,
                    () -> Notice.show(NachoSetup.undo(config), 5));
        return h + cardH(1, 0);
    }

    // ==================================================================
    // Gambling card page  (/bet card)
    // ==================================================================

    /** The betting card page: the setup card, the card section and its colours. */
    private int drawCardPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // Setup card, betting card section, then colours.
        flowBegin(x, y, w);
        int h = drawNachoSetup(g, y, mx, my);
        h = drawBettingCardSection(g, h, mx, my);
        h = next("c.colours", h); x = fx; w = fw;
        h = colorGrid(g, x, h, w, "CARD COLOURS", "click one \u2014 the wheel opens over the real card",
                swatches(BetTheme.Group.CARD), mx, my);
        return flowEnd(h);
    }

    // ==================================================================
    // Stream overlays page
    // ==================================================================

    /** Every overlay knob and colour, all live. */
    private int drawOverlaysPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        // Editor button, plus show toggles, scope, given base and colour swatches when the
        // overlays instance exists.
        flowBegin(x, y, w);
        var ov = StreamOverlays.INSTANCE;
        int rows = ov != null ? 4 : 1;
        int h = next("o.ov", y); x = fx; w = fw; int c = ctl(x, w);
        int r = card(g, x, h, w, rows, 0, "STREAM OVERLAYS", "free-floating text for the stream");
        int cy = formRow(g, x, r, w, "Editor", "position, size, titles, font, gaps", ov == null);
        btnAuto(g, c, cy, "\u00a7fOpen editor \u25b8", mx, my, () -> openOver(new OverlayMoveScreen(config)));
        if (ov != null) {
            var top = ov.get(StreamOverlays.Id.TOP);
            var giv = ov.get(StreamOverlays.Id.GIVEN);
            cy = formRow(g, x, r + 28, w, "Show", "which overlays are on screen", false);
            toggle(g, c, cy, 80, "Top wins", top.on, mx, my, () -> { top.on = !top.on; ov.save(); });
            toggle(g, c + 84, cy, 80, "Given away", giv.on, mx, my, () -> { giv.on = !giv.on; ov.save(); });
            var bal = ov.get(StreamOverlays.Id.BAL);
            toggle(g, c + 168, cy, 80, "Balance", bal.on, mx, my, () -> { bal.on = !bal.on; ov.save(); });
            cy = formRow(g, x, r + 56, w, "Top wins shows", "/bet overlays top stream|alltime|both", false);
            // Segment 0 is scope 3, 1 is scope 2, 2 is scope 1; other stored scopes light
            // All-time.
            seg(g, c, cy, new String[]{"Both", "This stream", "All-time"},
                    top.scope == 3 ? 0 : top.scope == 2 ? 1 : 2, mx, my,
                    i -> { top.scope = i == 0 ? 3 : i == 1 ? 2 : 1; ov.save(); });
            cy = formRow(g, x, r + 84, w, "Given head start", "added to the all-time given-away total", true);
            input(g, c, cy, 90, "givenbase", amt(config.betGivenBase), "e.g. 100b", true,
                    v -> { config.betGivenBase = v.equalsIgnoreCase("none") ? 0 : Math.max(0, Betting.parseAmount(v)); config.save(); });
            h += cardH(rows, 0);
            List<Swatch> o = new ArrayList<>();
            // Each swatch writes its overlay colour and saves.
            o.add(new Swatch("Top wins \u00b7 title", "TOP WINS THIS STREAM", top.c1, 0xFFFFD24A, v -> { top.c1 = v; ov.save(); }));
            o.add(new Swatch("Top wins \u00b7 names", "the winners' names", top.c4, 0xFFFFFFFF, v -> { top.c4 = v; ov.save(); }));
            o.add(new Swatch("Top wins \u00b7 amounts", "how much each won", top.c2, 0xFF6BD98A, v -> { top.c2 = v; ov.save(); }));
            o.add(new Swatch("Top wins \u00b7 rank", "the #1 #2 #3", top.c3, 0xFFFFB84A, v -> { top.c3 = v; ov.save(); }));
            o.add(new Swatch("Top wins \u00b7 no wins yet", "shown before anyone wins", top.c6, 0xB0FFFFFF, v -> { top.c6 = v; ov.save(); }));
            o.add(new Swatch("Given \u00b7 labels", "TOTAL GIVEN AWAY words", giv.c1, 0xFFC9B8FF, v -> { giv.c1 = v; ov.save(); }));
            o.add(new Swatch("Given \u00b7 total", "the all-time number", giv.c2, 0xFFFFD24A, v -> { giv.c2 = v; ov.save(); }));
            o.add(new Swatch("Given \u00b7 this stream", "the this-stream number", giv.c3, 0xFF6BD98A, v -> { giv.c3 = v; ov.save(); }));
            o.add(new Swatch("Given \u00b7 coin", "the coin icon", giv.c4, 0xFFFFD24A, v -> { giv.c4 = v; ov.save(); }));
            o.add(new Swatch("Given \u00b7 red dot", "the live dot", giv.c5, 0xFFE8413A, v -> { giv.c5 = v; ov.save(); }));
            h = next("o.colours", h); x = fx; w = fw;
            return flowEnd(colorGrid(g, x, h, w, "OVERLAY COLOURS", "click one \u2014 the wheel opens over the real overlay", o, mx, my));
        }
        return flowEnd(h + cardH(rows, 0));
    }

    /**
     * Chat marker settings and colours, hotbar messages and colours, gift animation, and the
     * win/lose colours, as flowed cards.
     */
    private int drawEffectsPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        // ── chat marker ──────────────────────────────────────────────────────
        int end = next("e.marker", y);
        x = fx;
        w = fw;
        int c = ctl(x, w);
        int right = x + w;
        int r = card(g, x, end, w, 5, 0, "CHAT MARKER", "a line in your chat \u00b7 only you see it");
        int cy = formRow(g, x, r, w, "Hotkey", "press " + BetMarker.keyName() + " to mark your chat \u00b7 change it in Controls", false);
        seg(g, c, cy, new String[]{"On", "Off"}, config.betMarkerOn ? 0 : 1, mx, my,
                i -> {
                    config.betMarkerOn = i == 0;
                    config.save();
                });
        cy = formRow(g, x, r + 28, w, "Says", "{time} {n} \u00b7 &#FF5555 or &c for colours mid-line", false);
        input(g, c, cy, Math.max(60, right - c - 12), "mk.text", config.betMarkerText, "what the line says", false, v -> {
            // A blank line restores the default marker text.
            config.betMarkerText = v.isBlank() ? "\u2500\u2500\u2500\u2500\u2500\u2500\u2500 BET {time} \u2500\u2500\u2500\u2500\u2500\u2500\u2500" : v.strip();
            config.save();
        });
        cy = formRow(g, x, r + 56, w, "Fade", "the colour runs into a second one along the line", false);
        // Fade is on when a fade colour is stored.
        seg(g, c, cy, new String[]{"On", "Off"}, config.betMarkerFade.isBlank() ? 1 : 0, mx, my,
                i -> {
                    // Off clears the fade; On keeps the current fade colour or starts from a default one.
                    config.betMarkerFade = i == 1 ? ""
                            : config.betMarkerFade.isBlank() ? BetMarker.hex(0xFFFF5F87) : config.betMarkerFade;
                    config.save();
                });
        cy = formRow(g, x, r + 84, w, "Bold", "/bet marker", false);
        seg(g, c, cy, new String[]{"On", "Off"}, config.betMarkerBold ? 0 : 1, mx, my,
                i -> {
                    config.betMarkerBold = i == 0;
                    config.save();
                });
        cy = formRow(g, x, r + 112, w, "Preview", null, true);
        Component markerLine = BetMarker.line(config, 1);
        // Shrink the preview so the whole line fits the row.
        float markerFit = Math.min(1f, (float) Math.max(60, right - c - 12) / Math.max(1, font.width(markerLine)));
        // The preview is scaled down so the whole line fits.
        g.pose().pushMatrix();
        g.pose().translate(c, cy + 3);
        g.pose().scale(markerFit, markerFit);
        g.text(font, markerLine, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        end += cardH(5, 0);

        end = next("e.markercol", end);
        x = fx;
        w = fw;
        List<Swatch> markerCols = new ArrayList<>();
        markerCols.add(new Swatch("Colour", "the whole line, or where the fade starts",
                BetMarker.color(config.betMarkerColor, 0xFFFFB84A), 0xFFFFB84A, v -> {
            config.betMarkerColor = BetMarker.hex(v);
            config.save();
        }));
        // The second colour only matters while the fade is on.
        if (!config.betMarkerFade.isBlank())
            markerCols.add(new Swatch("Fades to", "where the line ends up",
                    BetMarker.color(config.betMarkerFade, 0xFFFF5F87), 0xFFFF5F87, v -> {
                config.betMarkerFade = BetMarker.hex(v);
                config.save();
            }));
        end = colorGrid(g, x, end, w, "CHAT MARKER COLOURS", "click one to pick", markerCols, mx, my);

        // ── hotbar messages ──────────────────────────────────────────────────
        end = next("e.notice", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        r = card(g, x, end, w, 4, 0, "HOTBAR MESSAGES", "the line above your hotbar");
        cy = formRow(g, x, r, w, "Show", "+ BET, \u2713 WIN, \u27f2 REFUNDED and the rest", false);
        seg(g, c, cy, new String[]{"On", "Off"}, config.betNoticeOn ? 0 : 1, mx, my,
                i -> {
                    config.betNoticeOn = i == 0;
                    config.save();
                });
        cy = formRow(g, x, r + 28, w, "Position", "kept clear of health and hunger", false);
        btnAuto(g, c, cy, "§fMove ▸", mx, my,
                () -> openOver(new BetNoticeMoveScreen(config)));
        cy = formRow(g, x, r + 56, w, "Size", "drag it — the menu steps aside so you see it", false);
        // Size is clamped to 50..300%.
        sliderBox(g, c, cy, right, "sz:notice", config.betNoticeScale, 50, 300, 100, 5, "%", mx, my,
                v -> config.betNoticeScale = Math.max(50, Math.min(300, v)), config::save);
        cy = formRow(g, x, r + 84, w, "Shown for", "seconds each message stays \u00b7 /bet notices", true);
        stepper(g, c, cy, right, "nsecs", config.betNoticeSecs, 1, 15, config.betNoticeSecs + "s", mx, my,
                v -> {
                    config.betNoticeSecs = v;
                    config.save();
                });
        end += cardH(4, 0);

        // The hotbar messages share one palette.
        end = next("e.noticecol", end);
        x = fx;
        w = fw;
        end = colorGrid(g, x, end, w, "HOTBAR MESSAGE COLOURS", "click one \u2014 a sample line shows while you pick",
                swatches(BetTheme.Group.NOTICE), mx, my);

        // ── gift animation ───────────────────────────────────────────────────
        end = next("e.gift", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        r = card(g, x, end, w, 3, 0, "GIFT ANIMATION", "when you /bet someone");
        cy = formRow(g, x, r, w, "Gift animation", "coins + shine when you /bet someone", false);
        seg(g, c, cy, new String[]{"On", "Off"}, config.betCoinOn ? 0 : 1, mx, my,
                i -> {
                    config.betCoinOn = i == 0;
                    config.save();
                });
        cy = formRow(g, x, r + 28, w, "Speed", "fast \u00b7 normal \u00b7 slow", false);
        // 400 ms or less reads Fast, 700 or more Slow, else Normal; picking writes 340, 800 or
        // 520.
        seg(g, c, cy, new String[]{"Fast", "Normal", "Slow"},
                config.betCoinMs <= 400 ? 0 : config.betCoinMs >= 700 ? 2 : 1, mx, my,
                i -> {
                    config.betCoinMs = i == 0 ? 340 : i == 2 ? 800 : 520;
                    config.save();
                });
        var coin = BetTheme.S.COIN;
        cy = formRow(g, x, r + 56, w, "Size", "/bet size coin", true);
        sliderBox(g, c, cy, right, "sz:coin", BetTheme.pct(coin), 50, 300, coin.def, 5, "%", mx, my,
                v -> BetTheme.setPct(coin, v), config::save);
        end += cardH(3, 0);

        // Win, lose and refund colours share one palette.
        end = next("e.verdict", end);
        x = fx;
        w = fw;
        end = colorGrid(g, x, end, w, "WIN / LOSE COLOURS", "the flash when you press \u2192 win, \u2190 lose, refund",
                swatches(BetTheme.Group.VERDICT), mx, my);

        return flowEnd(end);
    }

    /** The theme slots in one group, in declaration order. */
    private java.util.List<Swatch> swatches(BetTheme.Group grp) {
        // Every theme slot in the group, in declaration order.
        List<Swatch> list = new ArrayList<>();
        for (BetTheme.C k : BetTheme.C.values()) if (k.group == grp) list.add(swatch(k));
        return list;
    }

    /** The betting card, multi-bet grouping, card parts and always-on sizes. */
    private int drawBettingCardSection(GuiGraphicsExtractor g, int y, int mx, int my) {
        // Betting card settings, multi-bet grouping, card parts and always-on sizes.
        int end = next("d.card", y);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        int r = card(g, x, end, w, 10, 0, "BETTING CARD", "the HUD the stream sees \u00b7 /bet card");
        int cy = formRow(g, x, r, w, "Position + size", "drag it, resize it, pick its corner", false);
        btnAuto(g, c, cy, "§fMove / resize ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config)));
        cy = formRow(g, x, r + 28, w, "Title", "the casino name on top", false);
        // Shows a fallback title when none is set.
        input(g, c, cy, 150, "title", config.bettingTitle == null || config.bettingTitle.isBlank()
                        ? "The Red Room" : config.bettingTitle, "casino name", false,
                v -> {
                    config.bettingTitle = v;
                    config.save();
                });
        cy = formRow(g, x, r + 56, w, "Boundary", "it never grows past this box \u2014 shrinks to fit", false);
        boundaryRow(g, c, cy, right, BettingHud.spot(config), mx, my);
        cy = formRow(g, x, r + 84, w, "Lineup", "how many bets the HUD lists", false);
        stepper(g, c, cy, right, "lineup", config.bettingHudRows, 1, 30, null, mx, my,
                v -> {
                    config.bettingHudRows = v;
                    config.save();
                });
        note(g, "/bet lineup", c + 78, cy, right);
        cy = formRow(g, x, r + 112, w, "Payouts", "paid out + net under the profit line", false);
        seg(g, c, cy, new String[]{"Shown", "Hidden"}, config.bettingShowPayouts ? 0 : 1, mx, my,
                i -> {
                    config.bettingShowPayouts = i == 0;
                    config.save();
                });

        // Spacing inside the card and its edges.
        var gc = GamesCard.prefs();
        // Spacing prefs; each slider saves on release.
        BetPrefs.Card cl = BetPrefs.card();
        Runnable clSave = cl::save;
        cy = formRow(g, x, r + 140, w, "Side padding", "air between the text and the card's sides", false);
        sliderBox(g, c, cy, right, "cl.p", cl.pad, 2, 40, 12, 1, "px", mx, my, v -> cl.pad = v, clSave);
        cy = formRow(g, x, r + 168, w, "Top air", "above the first line", false);
        sliderBox(g, c, cy, right, "cl.t", cl.top, 2, 40, 11, 1, "px", mx, my, v -> cl.top = v, clSave);
        cy = formRow(g, x, r + 196, w, "Bottom air", "under the last line", false);
        sliderBox(g, c, cy, right, "cl.b", cl.bottom, 2, 40, 8, 1, "px", mx, my, v -> cl.bottom = v, clSave);
        cy = formRow(g, x, r + 224, w, "Line spacing", "extra space under every line", false);
        sliderBox(g, c, cy, right, "cl.g", cl.gap, 0, 16, 0, 1, "px", mx, my, v -> cl.gap = v, clSave);
        cy = formRow(g, x, r + 252, w, "Edges", "outline round the card \u00b7 bar down its left side", true);
        toggle(g, c, cy, 60, "Outline", config.hudOutline, mx, my,
                () -> {
                    config.hudOutline = !config.hudOutline;
                    config.save();
                });
        toggle(g, c + 64, cy, 60, "Edge bar", cl.stripe, mx, my,
                () -> {
                    cl.stripe = !cl.stripe;
                    cl.save();
                });
        end += cardH(10, 0);

        // ── MULTI-BETS — /bet group ───────────────────────────────────────────
        BetPrefs.Group gp = BetPrefs.group();
        // Applies a change to the group prefs through BetPrefs.edit.
        java.util.function.Consumer<java.util.function.Consumer<BetPrefs.Group>> setG =
                f -> BetPrefs.edit(BetPrefs::group, f);
        final boolean gOn = gp.mode != 0;
        end = next("d.multi", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        // While grouping is off only the first row is shown.
        r = slideOpen(g, "multiH", x, end, w, (gOn ? 8 : 1) * FR, "MULTI-BETS",
                "same player \u00b7 same amount \u00b7 same game \u00b7 /bet group");
        // The card is 8 rows while grouping is on, 1 while off.
        cy = formRow(g, x, r, w, "Group them",
                "5 arrows of 3M = one row with \u00d75", !gOn && !slideClip);
        seg(g, c, cy, new String[]{"Off", "Only in a row", "Bunch them up"}, gp.mode, mx, my,
                i -> setG.accept(o -> o.mode = i));
        if (gOn || slideClip) {
            cy = formRow(g, x, r + 28, w, "Count looks like",
                    "how the number of bets reads", false);
            seg(g, c, cy, BetPrefs.GROUP_STYLES, gp.style, mx, my,
                    i -> setG.accept(o -> o.style = i));
            cy = formRow(g, x, r + 56, w, "Count sits",
                    "beside the name, the amount, or in front", false);
            seg(g, c, cy, new String[]{"After name", "Before amount", "In front"}, gp.where, mx, my,
                    i -> setG.accept(o -> o.where = i));
            // The three count toggles share one row.
            cy = formRow(g, x, r + 84, w, "Count style",
                    "bold \u00b7 a box behind it \u00b7 in the game's colour", false);
            // Three toggles placed side by side.
            int tx = c;
            toggle(g, tx, cy, 44, "Bold", gp.bold, mx, my, () -> setG.accept(o -> o.bold = !o.bold));
            tx += 46;
            toggle(g, tx, cy, 62, "Box behind", gp.chip, mx, my, () -> setG.accept(o -> o.chip = !o.chip));
            tx += 64;
            toggle(g, tx, cy, 84, "Game colour", gp.gameColor, mx, my,
                    () -> setG.accept(o -> o.gameColor = !o.gameColor));
            cy = formRow(g, x, r + 112, w, "Amount shows",
                    "\u00d76 of 5M \u2192 30M \u00b7 5M EACH \u00b7 both", false);
            seg(g, c, cy, new String[]{"Total", "Each", "Both", "One bet"}, gp.amountMode(), mx, my,
                    i -> setG.accept(o -> o.setAmountMode(i)));
            cy = formRow(g, x, r + 140, w, "NOW UP",
                    "how many of the bet that's up are left", false);
            seg(g, c, cy, new String[]{"No count", gp.count(5), "4 MORE"}, gp.head, mx, my,
                    i -> setG.accept(o -> o.head = i));
            cy = formRow(g, x, r + 168, w, "Group from",
                    "fewest identical bets that make a group", false);
            stepper(g, c, cy, right, "gmin", gp.min, 2, 10, null, mx, my,
                    v -> setG.accept(o -> o.min = v));
            toggle(g, c + 80, cy, 110, "Count split bets", gp.splits, mx, my,
                    () -> setG.accept(o -> o.splits = !o.splits));
            var ms = BetTheme.S.MULTI;
            cy = formRow(g, x, r + 196, w, "Count size", "how big the \u00d75 is \u00b7 /bet size multibet", true);
            sliderBox(g, c, cy, right, "sz:multi", BetTheme.pct(ms), 50, 300, ms.def, 5, "%", mx, my,
                    v -> BetTheme.setPct(ms, v), config::save);
        }
        end = slideClose(g, end);

        // ── CARD PARTS ───────────────────────────────────────────────────────
        // Game lines never apply here, and the donation rule doesn't while the games card holds it.
        var split = gc.split;
        // The games part is never on this card; the donation rule leaves while the games card is
        // split off and holds it.
        List<PartRow> rows = new ArrayList<>();
        for (var pt : BetHudParts.ALL)
            rows.add(part(pt.key(), pt.label(), pt.desc(),
                    !pt.key().equals("games") && (!split || !pt.key().equals("donrule") || !gc.donRule)));
        end = next("d.parts", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        end = partsCard(g, "bc", x, end, w, "CARD PARTS",
                "/bet modules <part> size N", rows, mx, my);

        // ── ALWAYS-ON SIZES ──────────────────────────────────────────────────
        // Lines that are always shown only get a size, no show switch.
        List<PartRow> always = new ArrayList<>();
        // Always-on sizes have no show switch.
        for (SizeRow sr : alwaysSizes())
            always.add(new PartRow("a:" + sr.label(), sr.label(), sr.desc(), true,
                    null, sr.pct(), sr.def(), sr.hi(), sr.set()));
        end = next("d.always", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        end = partsCard(g, "bca", x, end, w, "ALWAYS-ON SIZES",
                "no show / hide \u2014 always on the card", always, mx, my);

        return end;
    }

    /** The games card's own settings and the parts shown on it. */
    private int drawGamesCardSection(GuiGraphicsExtractor g, int y, int mx, int my) {
        // A games-card settings card that eases open while the games have their own card, then its
        // parts card.
        var gc = GamesCard.prefs();
        y = next("g.card", y);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        Runnable save = gc::save;

        // The settings card eases open while the games have a card of their own and shut otherwise.
        boolean on = gc.split;
        // Full height for 11 rows.
        int full = cardH(11, 0);
        float shown = easeTo("gcCardH", on ? full : 0f, 0.07f);
        int end = y + Math.round(shown);

        if (shown > 0.5f) {
            // Clip the rows only while the card is still easing open or shut.
            boolean clip = shown < full - 0.5f;
            // Hits from the clipped part are trimmed.
            int h0 = hits.size();
            if (clip) g.enableScissor(x, y, x + w, y + Math.round(shown));
            int r = card(g, x, y, w, 11, 0, "GAMES CARD", "the games on a card of their own");

        // Moves the games card, not the betting card.
        int cy = formRow(g, x, r, w, "Position + size", "drag it, resize it, pick its corner", false);
        // Moves the games card's spot.
        btnAuto(g, c, cy, "§fMove / resize ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config, GamesCard.SPOT)));
        // Title and its alignment share the row.
        cy = formRow(g, x, r + 28, w, "Title", "the words on top \u00b7 left or centred", false);
        // Typing a title also turns the title on.
        input(g, c, cy, 110, "gc.ti", gc.title, "GAMES", false,
                v -> {
                    gc.title = v.replace(";", ",");
                    gc.showTitle = true;
                    gc.save();
                });
        seg(g, c + 116, cy, new String[]{"Left", "Centre"}, gc.titleAlign, mx, my,
                i -> {
                    gc.titleAlign = i;
                    gc.save();
                });

        cy = formRow(g, x, r + 56, w, "Boundary",
                "it never grows past this box \u2014 shrinks to fit", false);
        boundaryRow(g, c, cy, right, GamesCard.SPOT, mx, my);

        cy = formRow(g, x, r + 84, w, "Columns", "side by side for a long list", false);
        stepper(g, c, cy, right, "gc.co", gc.cols, 1, 4, null, mx, my, v -> {
            gc.cols = v;
            gc.save();
        });
        cy = formRow(g, x, r + 112, w, "Lines per column",
                gc.maxRows == 0 ? "all of them" : "the rest show as N MORE GAMES", false);
        // 0 lines per column means all.
        stepper(g, c, cy, right, "gc.mx", gc.maxRows, 0, 50,
                gc.maxRows == 0 ? "all" : null, mx, my, v -> {
                    gc.maxRows = v;
                    gc.save();
                });
        cy = formRow(g, x, r + 140, w, "Padding", "air inside the card's edge", false);
        sliderBox(g, c, cy, right, "gc.pd", gc.pad, 4, 40, 12, 1, "px", mx, my, v -> gc.pad = v, save);
        cy = formRow(g, x, r + 168, w, "Line spacing", "extra space under every line", false);
        sliderBox(g, c, cy, right, "gc.rg", gc.gap, 0, 24, 2, 1, "px", mx, my, v -> gc.gap = v, save);
        cy = formRow(g, x, r + 196, w, "Column spacing", "space between columns", false);
        sliderBox(g, c, cy, right, "gc.cg", gc.colGap, 4, 60, 16, 1, "px", mx, my, v -> gc.colGap = v, save);
        cy = formRow(g, x, r + 224, w, "Donation rule",
                "UNDER 5M = DONATION \u2665 \u2014 which card it sits on", false);
        seg(g, c, cy, new String[]{"Betting card", "This card"}, gc.donRule ? 1 : 0, mx, my,
                i -> {
                    gc.donRule = i == 1;
                    gc.save();
                });
        cy = formRow(g, x, r + 252, w, "During auctions", "keep it up while an auction runs", false);
        seg(g, c, cy, new String[]{"Hide", "Show"}, gc.inAuction ? 1 : 0, mx, my,
                i -> {
                    gc.inAuction = i == 1;
                    gc.save();
                });
        cy = formRow(g, x, r + 280, w, "Edges",
                "outline \u00b7 bar down its left side \u00b7 line under the title", true);
        int tx = c;
        toggle(g, tx, cy, 60, "Outline", gc.border, mx, my, () -> {
            gc.border = !gc.border;
            gc.save();
        });
            tx += 64;
            toggle(g, tx, cy, 60, "Edge bar", gc.stripe, mx, my, () -> {
                gc.stripe = !gc.stripe;
                gc.save();
            });
            tx += 64;
            toggle(g, tx, cy, 66, "Title line", gc.divider, mx, my, () -> {
                gc.divider = !gc.divider;
                gc.save();
            });

            if (clip) {
                g.disableScissor();
                clipHits(h0, y + Math.round(shown));
            }
        }

        List<PartRow> rows = new ArrayList<>();
        // Rows not here ease to zero height in partsCard.
        rows.add(part("games", "Game lines", on ? "on the games card" : "on the betting card", true));
        rows.add(new PartRow("gc:scale", "Whole games card", "everything on it at once", on, null,
                gc.scale, 100, 250, v -> gc.scale = clampInt(v, 50, 250), save));
        rows.add(new PartRow("gc:title", "Games card title", "the words on top", on,
                gc.showTitle, gc.titleSize, 100, 300, v -> gc.titleSize = clampInt(v, 50, 300), save,
                b -> {
                    gc.showTitle = b;
                    gc.save();
                }));
        rows.add(part("donrule", "Donation rule", "UNDER X = A DONATION, on the games card",
                on && gc.donRule));
        end = next("g.parts", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        end = partsCard(g, "gcp", x, end, w, "SHOW + SIZE", "/bet modules games size N", rows, mx, my);

        return end;
    }

    // the expanding section slides its own content: the children are clipped
    // to the growing rect and the rows below are pushed down in step.
    private int slideFrom, slideTop, slideH;
    /**
     * True while the sliding card is between sizes and clipped.
     */
    private boolean slideClip;

    private void boundaryRow(GuiGraphicsExtractor g, int c, int cy, int right,
            CardSpot spot, int mx, int my) {
        // Bounds as {left, top, right, bottom} fractions; 0,0,1,1 is the whole screen.
        double[] b = spot.bounds();
        boolean full = b[0] <= 0 && b[1] <= 0 && b[2] >= 1 && b[3] >= 1;
        int bx = btnAuto(g, c, cy, "§fDrag the box ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config, spot)));
        if (!full) {
            bx = btnAuto(g, bx + 4, cy, "§7Whole screen", mx, my, () -> {
                spot.bounds(0, 0, 1, 1);
                spot.save();
            });
        }
        // Example note: bounds 0.1, 0.2, 0.9, 1.0 read "10,20 → 90,100%".
        note(g, full ? "whole screen"
                : Math.round(b[0] * 100) + "," + Math.round(b[1] * 100) + " → "
                        + Math.round(b[2] * 100) + "," + Math.round(b[3] * 100) + "%",
                bx + 8, cy, right);
    }

    private int slideOpen(GuiGraphicsExtractor g, String key, int x, int y, int w, int bodyH,
            String title, String right) {
        // Body height eases to bodyH with a 70 ms time constant.
        float h = easeTo(key, bodyH, 0.07f);
        slideH = Math.round(h);
        int r = card(g, x, y, w, 0, slideH, title, right);
        slideTop = r;
        // Hits added after this are trimmed by slideClose.
        slideFrom = hits.size();
        // Clipped only while more than 0.5 px from its target.
        slideClip = h < bodyH - 0.5f || h > bodyH + 0.5f;
        if (slideClip) g.enableScissor(x, r, x + w, r + slideH);
        return r;
    }

    private int slideClose(GuiGraphicsExtractor g, int y) {
        if (slideClip) {
            g.disableScissor();
            clipHits(slideFrom, slideTop + slideH);
        }
        // y below the card: header, eased body, 4 px and the gap.
        return y + CARD_HEAD + slideH + 4 + CARD_GAP;
    }

    // ── partial hiding: per-part show/hide + size in one row ────────────────

    /** One nested part row. `shown` null = always-on (no show/hide control). */
    private record PartRow(String key, String label, String desc, boolean here, Boolean shown,
                           int pct, int def, int hi, IntConsumer set, Runnable done,
                           Consumer<Boolean> show) {
        /**
         * Part row with no done or show callbacks.
         */
        PartRow(String key, String label, String desc, boolean here, Boolean shown,
                int pct, int def, int hi, IntConsumer set) {
            this(key, label, desc, here, shown, pct, def, hi, set, null, null);
        }
        PartRow(String key, String label, String desc, boolean here, Boolean shown,
                int pct, int def, int hi, IntConsumer set, Runnable done) {
            this(key, label, desc, here, shown, pct, def, hi, set, done, null);
        }
    }

    /** A standard part row bound to the config's per-part show/hide and size. */
    private PartRow part(String key, String label, String desc, boolean here) {
        // Standard part row: show, size 100 by default, up to 300, saving on each change.
        return new PartRow("p:" + key, label, desc, here,
                config.betPartOn(key), config.betPartSize(key), 100, 300,
                v -> config.setBetPartSize(key, v), config::save,
                b -> { config.setBetPart(key, b); config.save(); });
    }

    /** A card of part rows. Every row has its own eased height, so the card
     *  grows/shrinks part by part as rows come and go. */
    private int partsCard(GuiGraphicsExtractor g, String key, int x, int y, int w, String title,
            String rightNote, List<PartRow> rows, int mx, int my) {
        // Each row's height eases between FR and 0, so the card grows or shrinks row by row.
        int right = x + w;
        int c = ctl(x, w);

        float[] hs = new float[rows.size()];
        float total = 0;
        int last = -1;
        for (int i = 0; i < rows.size(); i++) {
            hs[i] = easeTo(key + ":" + rows.get(i).key(), rows.get(i).here() ? FR : 0, 0.07f);
            total += hs[i];
            if (rows.get(i).here()) last = i;
        }
        // With every row gone, the card takes no space.
        if (total < 0.5f) return y;

        // While the card is shorter than one row, clip the whole card to its
        // animated height.
        boolean cardClip = total < 27.5f;
        // Under one row, the whole card is clipped to its eased height.
        int shownTotal = Math.round(total);
        int cardFrom = hits.size();
        if (cardClip) g.enableScissor(x, y, x + w, y + Math.round(CARD_HEAD + total + 4));
        int r = card(g, x, y, w, 0, shownTotal, title, rightNote);

        // the size bar starts after the show/hide segment
        int slX = c + Theme.width(font, "Shown") + 16
                + 2 + Theme.width(font, "Hidden") + 16 + 14;

        // ry advances by each eased height.
        float ry = r;
        for (int i = 0; i < rows.size(); i++) {
            // Nearly gone rows only add their height.
            if (hs[i] < 0.5f) { ry += hs[i]; continue; }
            PartRow pr = rows.get(i);
            int top = Math.round(ry);
            int rh = Math.round(hs[i]);
            // A row is clipped alone unless the whole card is clipped.
            boolean clip = rh < FR && !cardClip;
            int h0 = hits.size();
            if (clip) g.enableScissor(x, top, x + w, top + rh);

            int cy = formRow(g, x, top, w, pr.label(), pr.desc(), i == last);
            boolean dim = false;

            if (pr.shown() != null) {
                dim = !pr.shown();
                seg(g, c, cy, new String[]{"Shown", "Hidden"}, pr.shown() ? 0 : 1, mx, my,
                        k -> pr.show().accept(k == 0));
            } else {
                Theme.text(g, font, "§8always on", c + 4, cy + 3, 0xFF6A7078);
            }

            // Rows without their own done save the config.
            Runnable done = pr.done() != null ? pr.done() : config::save;

            // the slider shrinks first; it is dropped when there's no room
            int sx = slX;
            // Box is 40 px; the slider takes up to 320 px.
            int boxW = 40;
            int sw = Math.min(320, (right - 12) - boxW - 10 - sx);
            if (sw >= 50) {
                slider(g, sx, cy, sw, "sz:" + pr.key(), pr.pct(), 50, pr.hi(), pr.def(), dim,
                        mx, my, pr.set(), done);
                sx += sw + 10;
            }
            // Typed sizes clamp to 50..hi and save.
            numBox(g, sx, cy, boxW, "szv:" + pr.key(), pr.pct() + "%",
                    n -> { pr.set().accept(clampInt(n, 50, pr.hi())); done.run(); });

            if (clip) {
                g.disableScissor();
                clipHits(h0, top + rh);
            }
            ry += hs[i];
        }

        if (cardClip) {
            g.disableScissor();
            clipHits(cardFrom, y + Math.round(CARD_HEAD + total + 4));
        }
        return y + CARD_HEAD + shownTotal + 4 + CARD_GAP;
    }

    /** One colour in the look card. `def` is the reset target. `slot`
     *  targets a theme colour; `game` targets one game's colour; with
     *  neither, `set` stores the colour. */
    private record Swatch(String label, String desc, int color, int def,
                          IntConsumer set, BetTheme.C slot, String game) {
        Swatch(String label, String desc, int color, int def, IntConsumer set) {
            // A swatch with its own setter, not a theme slot or game.
            this(label, desc, color, def, set, null, null);
        }
    }

    /** A swatch bound to a BetTheme slot. */
    private Swatch swatch(BetTheme.C k) {
        // Bound to a theme slot; reset goes to the slot's default.
        return new Swatch(k.label, k.desc, BetTheme.target(k), k.def,
                v -> BetTheme.set(k, v), k, null);
    }

    /** Open the shared colour picker for a swatch + where its colour lives. */
    private void pick(Swatch sw) {
        // Names the kind of preview the picker shows.
        String what = sw.game() != null ? "game"
                : sw.slot() == null ? "overlay"
                : switch (sw.slot().group) {
                    case GAMES -> "games";
                    case VERDICT -> "verdict";
                    case AUCTION -> "auction";
                    case NOTICE -> "notice";
                    default -> "card";
                };
        openOver(new ColorPickerScreen(this, sw.label(), sw.color(), sw.def(), sw.set())
                .showing(what));
    }

    /** 2 columns once there's room, 1 in a narrow column. */
    private int cols(int w) {
        return w >= 480 ? 2 : 1;
    }

    /** When each card's reset-all was armed. */
    private final Map<String, Long> resetArmed = new HashMap<>();

    /** A card with a grid of colour swatches and a reset-all button. */
    private int colorGrid(GuiGraphicsExtractor g, int x, int y, int w, String title, String right,
            List<Swatch> list, int mx, int my) {
        // Two columns from 520 px wide; each column is (w - 24 - gaps) / cols.
        int cols = w >= 520 ? 2 : 1;
        int cw = (w - 24 - (cols - 1) * 10) / cols;
        // Rows round up: 5 swatches in 2 columns make 3 rows.
        int rows = (list.size() + cols - 1) / cols;
        int top = card(g, x, y, w, 0, rows * SW_H + 4, title, null);
        // Reset all: shown once something is customized; the first click arms
        // it, a second within 4s resets.
        boolean anyCustom = false;
        // Reset all appears once any swatch differs from its default.
        for (Swatch sw : list) if (sw.color() != sw.def()) anyCustom = true;
        int rbw = 0;
        if (anyCustom) {
            String rk = "rst" + title;
            boolean armed = System.currentTimeMillis() - resetArmed.getOrDefault(rk, 0L) < 4000;
            rbw = 66;
            armBtn(g, rk, x + w - 12 - 66, y + 5, 66, 66, "§7Reset",
                    "§cReset all?", armed, mx, my, () -> {
                        if (System.currentTimeMillis() - resetArmed.getOrDefault(rk, 0L) < 4000) {
                            resetArmed.remove(rk);
                            for (Swatch sw1 : list) sw1.set().accept(sw1.def());
                        } else resetArmed.put(rk, System.currentTimeMillis());
                    });
        }
        if (right != null) {
            // Room for the note after the title and the reset button.
            int room = w - 24 - Theme.width(font, "§l" + title) - title.length() - 16
                    - (rbw > 0 ? rbw + 8 : 0);
            if (room > 30) Theme.textRight(g, font, "§8" + Theme.fit(font, right, room),
                    x + w - 12 - (rbw > 0 ? rbw + 8 : 0), y + 8, 0xFF6A7078);
        }

        for (int i = 0; i < list.size(); i++) {
            Swatch sw = list.get(i);
            int cx = x + 12 + (i % cols) * (cw + 10);
            int cy = top + 2 + (i / cols) * SW_H;
            boolean on = hovering(cx - 3, cy, cw + 3, 24, mx, my);
            float hv = hover("sw" + title + i, on);
            // a soft lit well behind the hovered row
            if (hv > 0) g.fill(cx - 3, cy, cx + cw, cy + SW_H - 2, fadeA(0x1AFFFFFF, hv));
            if (on) {
                // The hovered slot or game is remembered for next frame's highlight.
                if (sw.slot() != null) lookHover = sw.slot();
                if (sw.game() != null) lookHoverGame = sw.game();
            }
            // small checker + colour chip
            int sy = cy + 5;
            // A 3 × 3 checker of 4 px squares shows through translucent colours.
            for (int a = 0; a < 12; a += 4)
                for (int b = 0; b < 12; b += 4)
                    g.fill(cx + b, sy + a, cx + b + 4, sy + 4 + a,
                            ((a + b) / 4 % 2 == 0) ? 0xFF3A3A3A : 0xFF8A8A8A);
            // Show the colour actually in use: a game swatch previews its
            // effective bar colour.
            int shownC = sw.slot() != null ? BetTheme.get(sw.slot())
                    : sw.game() != null ? Betting.gameColor(sw.game()) : sw.color();
            // Theme and game swatches show the colour actually in effect.
            g.fill(cx, sy, cx + 12, sy + 12, shownC);
            Theme.outline(g, cx, sy, cx + 12, sy + 12,
                    mix(0x59FFFFFF, 0xFFFFFFFF, hv * 0.6f));
            boolean custom = sw.color() != sw.def();
            int tx = cx + 18;
            int tw = cw - 18 - 4;
            // Two-line: name + hex on top, the description below.
            Theme.text(g, font, (custom ? "§6• " : "") + Theme.fit(font, sw.label(), tw - 50),
                    tx, cy + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, hv));
            // Hex of the stored colour at the right.
            Theme.textRight(g, font, "§8" + BetTheme.hex(sw.color()), cx + cw - 4, cy + 3, 0xFF6A7078);
            if (sw.desc() != null && !sw.desc().isEmpty()) {
                Theme.text(g, font, "§8" + Theme.fit(font, sw.desc(), tw),
                        tx, cy + 14, 0xFF6A7078);
            }
            hit(cx - 3, cy, cw + 3, 24, () -> pick(sw));
        }
        // y below the grid with its gaps.
        return y + CARD_HEAD + rows * SW_H + 4 + 4 + CARD_GAP;
    }

    /** One size slider row. `pct` is the size in percent. */
    private record SizeRow(String label, String desc, int pct, int def, int hi,
                           IntConsumer set) {
    }

    /**
     * Whole card scale plus every theme size except owned ones, coin and multi-bet, which are set
     * elsewhere.
     */
    private List<SizeRow> alwaysSizes() {
        List<SizeRow> list = new ArrayList<>();
        list.add(new SizeRow("Whole card", "everything at once · /bet move", config.betHudScale, 100, 250,
                v -> config.betHudScale = Math.max(50, Math.min(250, v))));
        for (BetTheme.S sz : BetTheme.S.values()) {
            if (sz.owned() || sz == BetTheme.S.COIN || sz == BetTheme.S.MULTI) continue;
            list.add(new SizeRow(sz.label, "/bet size " + sz.key + " N", BetTheme.pct(sz), sz.def,
                    Math.max(300, sz.def + 100), v -> BetTheme.setPct(sz, v)));
        }
        return list;
    }

    // ── entry rows + status line ────────────────────────────────────────────

    private String outcomeText(Betting.Entry e) {
        // A payment being sent is reported before any status.
        if (Betting.sending(e)) return e.status == Betting.Status.WIN
                ? "won " + multStr(e) + " · sending…" : "⟲ sending…";
        return switch (e.status) {
            case LOSE -> "lost";
            case DOUBLE -> (e.dbl == 1 ? "close double" : "double") + " · kept";
            case WIN -> {  // item-reward kinds read differently from coin wins
                if (e.item == 1) yield "won · item win · buy it with /bet shop";
                if (e.item == 2) yield "won · paid with "
                        + (e.bought == null ? "an item" : e.bought)
                        + " (" + Betting.fmt(e.payout) + ")";
                yield e.paid
                        ? "won " + multStr(e) + " · paid " + Betting.fmt(e.payout)
                        : "won " + multStr(e) + " · unpaid";
            }
            case AUCTION_WIN -> "won auction";
            case OUTBID -> "outbid";
            case DONATION -> "♥ donation";
            case LATE -> "after the bell";
            case BID -> "bid · leading";
            case COST -> "item cost · off your profit";
            case SHOP -> "🛒 bought " + (e.bought == null ? "something" : e.bought)
                    + " · loss";
            case PENDING -> "queued";
            // a refunded row with dbl > 0 still names the double it was
            case REFUNDED -> e.dbl > 0
                    ? ((e.dbl == 2 ? "double" : "close double") + " · refunded") : "⟲ refunded";
            case COST_UNDONE -> "item cost · undone";
            default -> "—";
        };
    }

    /** The tail of a row's outcome: what happened to the entry's fee. */
    private static String feeState(Betting.Entry e) {
        // Fee state for losses and wins; other statuses add nothing.
        return switch (e.status) {
            case LOSE -> e.feeReturned ? " · refunded" : " · refund queued";
            case WIN -> Betting.itemWin(e) ? " · kept (item win)"
                    : " · back in payout";
            default -> "";
        };
    }

    /** The effective multiplier of a settled entry: (payout − fee) / stake. */
    private static String multStr(Betting.Entry e) {
        // Example: payout 21m, fee 1m, stake 10m give 2×; within 0.05 of a whole number prints
        // whole, else one decimal.
        if (e.amount <= 0 || e.payout - e.fee <= 0) return "?×";
        double m = (double) (e.payout - e.fee) / e.amount;
        String s = Math.abs(m - Math.rint(m)) < 0.05
                ? String.valueOf((long) Math.rint(m))
                : String.valueOf(Math.round(m * 10) / 10.0);
        return s + "×";
    }

    /** The colour of a row's outcome text. */
    private int outcomeColor(Betting.Entry e) {
        // Colours by status; refunded doubles use their own slots.
        return switch (e.status) {
            case LOSE -> 0xFFE86A5A;
            case DOUBLE -> BetTheme.get(e.dbl == 1
                    ? BetTheme.C.V_CLOSE_KEPT : BetTheme.C.V_DOUBLE_KEPT);
            case WIN -> e.item == 1 ? 0xFF3FA65E
                    : e.paid ? 0xFF6BD98A : 0xFF3FA65E;
            case AUCTION_WIN -> 0xFFFFB84A;
            case DONATION -> DONATION_C;
            case LATE -> 0xFFE8B44A;
            case BID -> 0xFF6BD98A;
            case COST, SHOP -> 0xFFE86A5A;
            case PENDING -> 0xFFE8B44A;
            case REFUNDED -> e.dbl > 0
                    ? BetTheme.get(e.dbl == 2 ? BetTheme.C.V_DOUBLE_REF : BetTheme.C.V_CLOSE_REF)
                    : REFUND_C;
            default -> 0xFF6A7078;
        };
    }

    // ═══════════════════ input ══════════════════════════════════════════════

    @Override
    protected boolean clickContent(double mouseX, double contentY, int button) {
        // The first hit containing the click runs. A copy is walked so callbacks that change hits
        // do not disturb the loop.
        pressX = mouseX;
        for (Hit ht : List.copyOf(hits)) {
            if (mouseX >= ht.x() && mouseX < ht.x() + ht.w()
                    && contentY >= ht.y() && contentY < ht.y() + ht.h()) {
                // clicking anything that isn't an input commits the open edit
                // and ends the search first
                if (!ht.input()) {
                    commitEdit();
                    searching = false;
                }
                ht.run().run();
                return true;
            }
        }
        // The click hit nothing clickable — still a click off a number box,
        // so still commit.
        commitEdit();
        // Clicking empty space ends search too.
        searching = false;
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to the focused field first, then to search.
        String c = event.codepointAsString();
        if (editKey != null) {
            ed.insert(c);
            return true;
        }
        // Each character refilters and drops the selection.
        if (searching) {
            searchEd.insert(c);
            search = searchEd.text();
            clearSel();
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Field keys first, then search keys, then page shortcuts.
        int k = event.key();
        boolean enter = k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER;
        if (editKey != null) {
            // Escape drops the edit without committing.
            if (k == GLFW.GLFW_KEY_ESCAPE) { editKey = null; editCommit = null; editEnter = null; }
            else if (enter) { Runnable after = editEnter; commitEdit(); if (after != null) after.run(); }
            else ed.key(event);
            return true;
        }
        if (searching) {
            // Escape clears the search; Enter or Down keeps the filter.
            if (k == GLFW.GLFW_KEY_ESCAPE) { searching = false; search = ""; }
            else if (enter || k == GLFW.GLFW_KEY_DOWN) {
                searching = false;   // commit the search, keep the filter
                if (k == GLFW.GLFW_KEY_DOWN) moveSel(1);
            } else if (searchEd.key(event)) { search = searchEd.text(); clearSel(); }
            return true;
        }
        switch (k) {
            case GLFW.GLFW_KEY_RIGHT -> {        // to the payments page
                if (page != Page.PAYMENTS) goPage(Page.PAYMENTS);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {         // refund on bets/auctions, else back to bets
                if (page == Page.BETS || page == Page.AUCTIONS) refundSelected();
                else goPage(Page.BETS);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
                // Shift+Down/Up cycles the pages; Down/Up alone walk the
                // ledger rows.
                if ((event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0) {
                    // Example: from BETS (0), Shift+Up goes to (0 + 11) % 12 = 11, BATTERY.
                    Page[] all = Page.values();
                    int n = page.ordinal();
                    do {
                        n = (n + (k == GLFW.GLFW_KEY_DOWN ? 1 : all.length - 1)) % all.length;
                    } while (!all[n].shown());   // never stop on a hidden page
                    goPage(all[n]);
                    return true;
                }
                // Walking rows from a form page first switches to Bets.
                if (!page.ledger()) goPage(Page.BETS);
                moveSel(k == GLFW.GLFW_KEY_DOWN ? 1 : -1);
                return true;
            }
            default -> { return super.keyPressed(event); }
        }
    }

    private void clearSel() { selUser = null; selEntry = -1; }

    /** One step of the keyboard walk on the current page: a title header
     *  (entry -1) or one of its expanded rows. */
    private record Nav(String user, long entry) {
    }

    /**
     * Keyboard order: each header, followed by its entries only when it is the open one, matching
     * what is drawn.
     */
    private List<Nav> navList(String open) {
        List<Nav> out = new ArrayList<>();
        if (page == Page.AUCTIONS) {
            for (AucAgg a : aggregateAuctions()) {
                out.add(new Nav(a.key(), -1));
                if (a.key().equalsIgnoreCase(open))
                    for (Betting.Entry e : a.rows()) out.add(new Nav(a.key(), e.id));
            }
        } else if (page == Page.PAYMENTS) {
            for (PayAgg p : aggregatePayouts()) {
                out.add(new Nav(p.user(), -1));
                if (p.user().equalsIgnoreCase(open))
                    for (Betting.Entry e : p.rows()) out.add(new Nav(p.user(), e.id));
            }
        } else {
            for (Agg a : aggregate()) {
                out.add(new Nav(a.user(), -1));
                if (a.user().equalsIgnoreCase(open))
                    for (Betting.Entry e : a.rows()) out.add(new Nav(a.user(), e.id));
            }
        }
        return out;
    }

    private String openUser() {
        return page == Page.PAYMENTS ? expandedPay : page == Page.AUCTIONS ? expandedAuc : expanded;
    }

    private void setOpen(String u) {
        if (page == Page.PAYMENTS) expandedPay = u;
        else if (page == Page.AUCTIONS) expandedAuc = u;
        else expanded = u;
    }

    private void moveSel(int dir) {
        // With no match the walk starts at the first header; at either edge it stops.
        List<Nav> list = navList(openUser());
        if (list.isEmpty()) return;
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            Nav n = list.get(i);
            if (n.user().equalsIgnoreCase(selUser) && n.entry() == selEntry) { idx = i; break; }
        }
        Nav target;
        if (idx < 0) {
            target = list.get(0);
        } else {
            int ni = Math.max(0, Math.min(list.size() - 1, idx + dir));
            if (ni == idx) return;                    // already at the edge
            target = list.get(ni);
            // Stepping up onto another title lands on that title's last row,
            // opening it.
            if (dir < 0 && target.entry() == -1 && !target.user().equalsIgnoreCase(selUser)) {
                // Opening the target's list finds its last entry.
                List<Nav> l2 = navList(target.user());
                Nav last = target;
                for (Nav n : l2) if (n.user().equalsIgnoreCase(target.user())) last = n;
                target = last;
            }
        }
        selUser = target.user();
        selEntry = target.entry();
        // Opens the target's group and asks for a scroll next frame.
        setOpen(target.user());
        scrollToSel = true;
    }

    private void refundSelected() {
        // Two presses: a header selection first locks onto its newest refundable entry; an entry
        // selection refunds after a re-check.
        if (selUser == null) {
            Notice.show("§7Pick a bet with §f↑ ↓ §7first, then §f← §7refunds it", 3);
            return;
        }
        // Resolve the entry to refund. On Auctions, we scan the rows of the selected auction;
        // on Bets, we scan the selected person's aggregate.
        if (selEntry == -1L && page == Page.AUCTIONS) {
            // On Auctions the newest refundable row of the round is chosen.
            Betting.Entry best = null;
            for (AucAgg a : aggregateAuctions()) {
                if (!a.key().equalsIgnoreCase(selUser)) continue;
                for (Betting.Entry e : a.rows())
                    if (Betting.refundable(e) && (best == null || e.ts > best.ts
                            || (e.ts == best.ts && e.id > best.id))) best = e;
            }
            if (best == null) { Notice.show("§8Nothing in that auction left to refund", 3); return; }
            expandedAuc = selUser; selEntry = best.id; scrollToSel = true;
            Notice.show("§7Press §f← §7again to refund §f" + best.user + " " + Betting.fmt(best.amount), 2);
            return;
        }
        if (selEntry == -1L) {
            // First press: lock the cursor onto this person's most-recent refundable bet.
            Betting.Entry best = null;
            // On Bets the newest refundable row of the player is chosen.
            for (Agg a : aggregate()) {
                if (!a.user().equalsIgnoreCase(selUser)) continue;
                for (Betting.Entry e : a.rows())
                    if (Betting.refundable(e) && (best == null || e.ts > best.ts
                            || (e.ts == best.ts && e.id > best.id))) best = e;
            }
            if (best == null) { Notice.show("§8" + selUser + " has nothing left to refund", 3); return; }
            expanded = best.user; selEntry = best.id; scrollToSel = true;
            Notice.show("§7Press §f← §7again to refund §f" + Betting.fmt(best.amount), 2);
            return;
        }
        // Second press: refund the locked entry (re-checks it is still refundable).
        for (Betting.Entry e : Betting.all()) {
            if (e.id != selEntry) continue;
            if (!Betting.refundable(e)) {
                Notice.show("§8That one can't be refunded §8· §7it was already "
                        + Theme.strip(outcomeText(e)), 3);
                return;
            }
            doRefund(e);
            return;
        }
    }

    private static float clamp01(float v) {
        // Clamps to 0..1.
        return v < 0.0F ? 0.0F : v > 1.0F ? 1.0F : v;
    }

    private static float easeOutCubic(float t) {
        // Example: t 0.5 gives 0.875.
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    // Bresenham line, one pixel at a time; guard caps the number of steps.
    private void line(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Error term of the line stepping.
        int err = dx - dy;
        int guard = 0;
        // The guard bounds the loop to 4000 pixels.
        while (guard++ < 4000) {
            g.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }
}
