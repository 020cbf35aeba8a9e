/*
 * Paints the betting card on the HUD each frame and animates every change to it.
 * extractRenderState eases a show/hide opacity and calls draw. draw rebuilds a list of Row values
 * from Betting state (either the gamble queue with its head bet, or the auction clock and feed),
 * fits them into the configured bounds, then eases the card's width, height, scale and position
 * before painting the panel and the rows. Rows are matched to the previous frame by key through
 * Track entries, so they slide, fade and crossfade, while drawHead paints the head slot with its
 * verdict, donation and gift effects. Many fields are per-frame scratch: they are written while
 * rows are built and read later in the same frame by the width, height and paint helpers, so the
 * order of steps in draw matters.
 */
package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.License;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.ui.BetHudMoveScreen;
import net.fc.ec3.ui.GamblingScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The bet card.
 *
 * One panel whose width follows its widest row; it draws nothing while the
 * licence is locked, and fades out while betting is off or another surface
 * covers it.
 */
public final class BettingHud implements HudElement {
    // The card's colours come from the active BetTheme palette; draw()
    // refreshes them each frame so a palette edit / swap applies instantly.
    private static int PANEL_BG, BORDER, STRIPE, INK, AMT, DIM, FAINT, FAINTEST;
    private static int UP, DOWN, HOT, TIP, REFUND, DBL, KICK, GAMETXT, DONRULE;
    private static int DIVC, PROF_UP, PROF_DOWN, PAIDOUT, BIDC, OUTBIDC, ATIP, LATEC, WONC;
    private static int CLOCK_OK, CLOCK_WARN, CLOCK_END;
    /**
     * Not taken from the theme: stripeColor returns this fixed ARGB value only while the card is
     * being moved, so the move highlight looks the same under every palette.
     */
    private static final int STRIPE_HI = 0xFFFFD24A;
    /** Re-derive the card's colours from the active theme; call once per frame. */
    private static void refresh() {
        // Row builders copy these static ints into each Row when they build it, so refresh must
        // run before any builder in a frame. Until the first call every colour is 0.
        PANEL_BG = BetTheme.get(BetTheme.C.CARD_BG);
        BORDER   = BetTheme.get(BetTheme.C.CARD_BORDER);
        STRIPE   = BetTheme.get(BetTheme.C.CARD_STRIPE);
        HOT      = BetTheme.get(BetTheme.C.TITLE);
        KICK     = BetTheme.get(BetTheme.C.KICKER);
        DIM      = BetTheme.get(BetTheme.C.TERMS);
        DBL      = BetTheme.get(BetTheme.C.NO_DOUBLE);
        GAMETXT  = BetTheme.get(BetTheme.C.GAME_TEXT);
        DONRULE  = BetTheme.get(BetTheme.C.DONATION_RULE);
        FAINT    = BetTheme.get(BetTheme.C.SECTION);
        DIVC     = BetTheme.get(BetTheme.C.DIVIDER);
        INK      = BetTheme.get(BetTheme.C.NAME);
        AMT      = BetTheme.get(BetTheme.C.AMOUNT);
        UP       = BetTheme.get(BetTheme.C.PAYS);
        FAINTEST = BetTheme.get(BetTheme.C.NOTE);
        PROF_UP   = BetTheme.get(BetTheme.C.PROFIT_UP);
        PROF_DOWN = BetTheme.get(BetTheme.C.PROFIT_DOWN);
        PAIDOUT   = BetTheme.get(BetTheme.C.PAID_OUT);
        DOWN    = BetTheme.get(BetTheme.C.V_LOSE);
        TIP     = BetTheme.get(BetTheme.C.V_DONATION);
        REFUND  = BetTheme.get(BetTheme.C.V_REFUND);
        CLOCK_OK   = BetTheme.get(BetTheme.C.CLOCK_OK);
        CLOCK_WARN = BetTheme.get(BetTheme.C.CLOCK_WARN);
        CLOCK_END  = BetTheme.get(BetTheme.C.CLOCK_END);
        BIDC    = BetTheme.get(BetTheme.C.BID);
        OUTBIDC = BetTheme.get(BetTheme.C.OUTBID);
        ATIP    = BetTheme.get(BetTheme.C.TIP);
        LATEC   = BetTheme.get(BetTheme.C.LATE);
        WONC    = BetTheme.get(BetTheme.C.WON_BY);
    }
    // Card padding and the inter-row gap; eased each frame toward
    // BetPrefs.card() in easeStyles().
    private static int PADX = 12, PADY_TOP = 11, PADY_BOT = 8;
    /**
     * Starts at 0 and is overwritten every frame by easeStyles. Because it is static, all
     * instances share the same eased padding and gap.
     */
    private static int LINE_GAP = 0;
    /** Eased, displayed paddings: glide from the old look to the target when
     *  the card style changes. -1 = snap to target (first frame). */
    private static float padXs = -1f, padTs = -1f, padBs = -1f, gapS = -1f, stripeK = -1f;
    private static final int GAP   = 22;
    private static float sz(BetTheme.S s) { return BetTheme.scale(s); }
    /** Scale of the focus name/amount row. */
    private static float focusScale() { return sz(BetTheme.S.NAME); }
    private static final int GLYPH = 9;               // a text row's unscaled cell height
    private static final int HEAD_PAD = 5;            // gap above the fields in the head row
    /** HUD row kinds. */
    private static final int
        TITLE=0, KICKER=1, DIV=2, LABELVAL=3, NAMEVAL=4, SECTION=5, NOTE=6,
        PROFIT=7, BIGCLOCK=8, FOCUS=9, SUB=10, TERMS=11, BADGE=12, HEAD=13;

    /**
     * May be null; extractRenderState then draws nothing. draw itself assumes a non-null config.
     */
    private final Config config;

    /** A single row's pixel height: its base height (scaled for plain rows)
     *  plus the inter-row gap. */
    private int rowH(Row r) {
        // Dividers and the head slot take no gap; clocks, focus rows, the head
        // and dividers keep their unscaled base height.
        int gap = (r.kind() == DIV || r.kind() == HEAD) ? 0 : LINE_GAP;
        // BIGCLOCK and FOCUS already fold their scale into baseH, and HEAD measures its own slot.
        // Scaling these again here would count the scale twice.
        if (r.kind() == BIGCLOCK || r.kind() == FOCUS || r.kind() == HEAD
                || r.kind() == DIV || r.scale() == 1f)
            return baseH(r) + gap;
        return Math.round(baseH(r) * r.scale()) + gap;
    }
    /** Unscaled natural height of a row's line per kind. */
    private int baseH(Row r) {
        switch (r.kind()) {
            // A title row is 13 px before any scaling.
            case TITLE:    return 8 * 2 - 3;
            case KICKER:   return GLYPH + 2;
            case DIV:      return 10;
            case LABELVAL: case SUB: case NOTE: return GLYPH + 2;
            case NAMEVAL:  case SECTION:        return GLYPH + 3;
            case PROFIT:   return GLYPH + 5;
            // The clock's glyph is scaled inside the base. At scale 2 it is round(9 × 2) + 8 = 26
            // px.
            case BIGCLOCK: return Math.round(GLYPH * r.scale()) + 8;
            case FOCUS:    return Math.round(GLYPH * r.scale()) + HEAD_PAD;
            case TERMS:    return GLYPH + 4;
            case BADGE:    return GLYPH + 6;

            // Depends on headEntry, donShowing and displaced, so it is valid only after
            // buildGamble has set them in the current frame.
            case HEAD:     return headSlotH();
            default:       return GLYPH + 2;
        }
    }

    /** Last drawn box origin + size + scale, read by the card-moving code. */
    public volatile int lastX, lastY, lastW, lastH;
    /**
     * The box is in the card's own scaled space (screen pixels divided by lastScale). A reader
     * converts back by multiplying by lastScale. Preview draws leave all of these untouched.
     */
    public volatile float lastScale = 1f;

    /**
     * The bounds-fit factor actually applied. -1 makes the next frame take the computed fit
     * directly.
     */
    private float fitShown = -1f;
    /**
     * The widest content width seen recently, and the time it was last set. draw uses them to
     * delay the card narrowing.
     */
    private int stickyW = 0; private long stickyWSince = 0;
    // Result verdict timings: the fill sweep, the result line's pop, and the exit.
    private static final long V_SWEEP   = 260L;
    private static final long V_POP_AT  = 70L;
    private static final long V_POP     = 280L;
    private static final long V_EXIT_AT = 680L;
    private static final long V_MS      = 900L;
    // Enter animation: a new head bet eases in instead of dropping.
    private static final long ENTER_MS = 220L;
    /**
     * Per-frame head state. buildGamble sets it and headWidth, headSlotH and drawHead read it.
     * Only the gamble layout adds a HEAD row, so in auction frames it is not drawn.
     */
    private Betting.Entry headEntry;
    private Betting.Judged verdict;
    private Betting.Donated donation;
    private boolean donShowing;
    /**
     * The bet a donation has stepped over. The head slot keeps room for its height and width while
     * the donation shows.
     */
    private Betting.Entry displaced;
    /**
     * Alpha multiplier for the whole head slot. buildGamble resets it to 1, the donation hand-off
     * lowers it, and draw then multiplies in the card fade. It is the only route by which the card
     * fade reaches the head, because drawHead ignores the row's own colours.
     */
    private float headMul = 1f;
    // Donation hand-off: the bet under it fades out, then the donation fades in.
    private static final long D_OUT = 120L, D_IN = 180L;
    /**
     * Id of the last bet seen as the head; -1 means none yet. A different id starts the entrance
     * animation.
     */
    private long lastHeadId = -1;
    /**
     * When the head's entrance started; 0 means no entrance, so the head shows at once.
     */
    private long headSince = 0;
    /**
     * Horizontal extent of the card, set by draw before painting. cardL starts 2 px in, past the
     * stripe. The head's fill sweep and the gift bands span cardL to cardR.
     */
    private int cardL, cardR;
    public BettingHud(Config c) { this.config = c; }

    /**
     * The auction stage, this card, the games card, the stream overlays and the notices are each
     * appended to the end of the HUD element list, in this order.
     */
    public void register() {
        new AuctionStage(config).register();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("entityculling3", "betting"), this);
        // The GAMES card: a separate floating panel.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("entityculling3", "betting_games"),
            GamesCard.INSTANCE = new GamesCard(config));
        new StreamOverlays(config).register();
        new BetNotices(config).register();
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker dt) {
        if (config == null) return;
        if (!License.isUnlocked()) return;
        // With no player, the opacity and its clock reset to zero. The next frame with a player
        // then has cardNs 0, so dts is 1 and the card appears at full opacity at once instead of
        // fading in.
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.player == null) { cardShown = 0f; cardNs = 0; return; }
        long ns = System.nanoTime();
        // Capping the step at 0.25 s stops a long stall from jumping the fade. At 60 fps (dts ≈
        // 0.0167) the card fades in over about 13 frames (0.22 s) and out over about 11 (0.18 s).
        float dts = cardNs == 0 ? 1f : Math.min(0.25f, (ns - cardNs) / 1_000_000_000f);
        cardNs = ns;
        // The card hides while betting is off, while RemoteBet hides it here, while the auction
        // stage covers it, or once the gambling screen covers it by half or more.
        boolean want = config.bettingEnabled && !RemoteBet.hideHere(RemoteBet.Part.CARD)
            && !AuctionStage.coversCard()
            && GamblingScreen.covers() < 0.5f;
        cardShown = want ? Math.min(1f, cardShown + dts / 0.22f)
                         : Math.max(0f, cardShown - dts / 0.18f);
        if (cardShown <= 0f) {
            // Reset the track state so the card snaps into place when it returns
            // instead of easing from the position it froze at.
            if (!tracks.isEmpty()) { tracks.clear(); dispH = -1f; dispW = -1f; lastFrameNs = 0; posSet = false; }
            return;
        }
        // Every alpha in the frame is multiplied by this eased fade. The finally block restores 1
        // so drawPreview and the spot's draw, which call draw directly, paint at full opacity.
        fadeMul = easeInOutCubic(cardShown);
        try { draw(g, mc, false); } finally { fadeMul = 1f; }
    }

    // The card's show/hide: one eased opacity drives every alpha it draws.
    private float cardShown = 0f, fadeMul = 1f, hsShown = -1f;
    // The card's drawn on-screen origin (px), eased toward the anchor target
    // every frame; `posSet` arms the first snap.
    private float posX, posY; private boolean posSet = false;
    // Preview override: {l,t,r,b}, set only by drawPreview for one frame.
    private float[] previewBox = null;

    /** Draw the card into a given box (preview), ignoring its saved anchor. */
    public void drawPreview(GuiGraphicsExtractor g, Minecraft mc, int l, int t, int r, int b) {
        // Set only for this one call. While it is set, draw skips the bounds fit, uses scale 1,
        // pins the card to the box's top-left and leaves lastX/lastY/posX untouched.
        previewBox = new float[]{l, t, r, b};
        try { draw(g, mc, false); } finally { previewBox = null; }
    }

    /**
     * Last frame time of the show/hide fade, in nanoseconds. 0 forces the next step to count as a
     * full second.
     */
    private long cardNs = 0;
    // Lineup row key -> how many bets that row stands for (a grouped run counts each).
    private final Map<String, Integer> lineupBets = new HashMap<>();
    /**
     * Queued bets past the listed lineup. fitInBounds adds folded bets to this count when it
     * rewrites the waiting line.
     */
    private int waitingBets = 0;
    private static final int CHIP_PAD = 3, CHIP_GAP = 6;  // count-chip inset

    /** One displayed line. {@code tag} is a boxed tag on the same line;
     *  {@code scale} is the row's text scale; {@code count} is an optional
     *  count chip. */
    private record Row(int kind, String left, String right, int leftColor, int rightColor,
                       float scale, boolean center, String tag, int tagColor, String key,
                       String count, int countColor) {
        /** No count chip. */
        Row(int kind, String left, String right, int leftColor, int rightColor,
            float scale, boolean center, String tag, int tagColor, String key) {
            // The shorter constructors fill the missing trailing fields with null or 0: no count
            // chip, no key, no tag.
            this(kind, left, right, leftColor, rightColor, scale, center, tag, tagColor, key, null, 0);
        }
        Row(int kind, String left, String right, int leftColor, int rightColor,
            float scale, boolean center, String tag, int tagColor) {
            this(kind, left, right, leftColor, rightColor, scale, center, tag, tagColor, null);
        }
        Row(int kind, String left, String right, int leftColor, int rightColor, float scale, boolean center) {
            this(kind, left, right, leftColor, rightColor, scale, center, null, 0, null);
        }
        /**
         * An empty tag counts as no tag, so rowWidth and drawRow reserve no space for it.
         */
        boolean tagged() { return tag != null && !tag.isEmpty(); }
        boolean counted() { return count != null && !count.isEmpty(); }
        /** Identity for animation tracking: the same key keeps its smoothed
         *  position while its values update in place. */
        Row keyed(String k) { return new Row(kind, left, right, leftColor, rightColor, scale, center, tag, tagColor, k, count, countColor); }
        /** The count chip; {@code color} may already carry a faded alpha. */
        Row counted(String c, int color) { return new Row(kind, left, right, leftColor, rightColor, scale, center, tag, tagColor, key, c, color); }
        /** A copy with its scale multiplied by m (per-part size sliders);
         *  m 1 returns this. */
        Row sized(float m) {
            // Because a factor of 1 returns the same instance, unsized rows cost no copy.
            return m == 1f ? this : new Row(kind, left, right, leftColor, rightColor,
                scale * m, center, tag, tagColor, key, count, countColor);
        }
        /** A copy with every colour's alpha multiplied by a (crossfades and fades). */
        Row faded(float a) {
            // Only alphas change; scale, text and key stay as they are. The copy therefore keeps
            // its Track and draws at the same size, and a colour whose alpha is 0 stays at 0.
            return new Row(kind, left, right, mulA(leftColor, a), mulA(rightColor, a), scale,
                center, tag, mulA(tagColor, a), key, count, mulA(countColor, a));
        }
    }
    private static Row badge(String game, int c) {
        // The game name is bold, and the badge's fill, edge and text all use one colour.
        return new Row(BADGE, "\u00A7l" + game, "", c, c, sz(BetTheme.S.BADGE), false);
    }

    private static Row tagged(String l, String r, int lc, int rc, String tag, int tagColor) {
        // Tagged rows use the MENU size, unlike the lineup variant below, which uses LINEUP.
        return new Row(NAMEVAL, l, r, lc, rc, sz(BetTheme.S.MENU), false, tag, tagColor);
    }
    /** The lineup row: auction bids and the betting queue share the LINEUP size. */
    private static Row taggedLineup(String l, String r, int lc, int rc, String tag, int tagColor) {
        return new Row(NAMEVAL, l, r, lc, rc, sz(BetTheme.S.LINEUP), false, tag, tagColor);
    }
    private static String gameLabel(String game) { return game.toUpperCase(Locale.ROOT); }
    // Row builders take their size from the active BetTheme scales.
    private static Row title(String s) { return new Row(TITLE, "\u00A7l" + s, "", HOT, HOT, sz(BetTheme.S.TITLE), false); }
    private static Row kicker(String s) { return new Row(KICKER, s, "", KICK, KICK, sz(BetTheme.S.KICKER), false); }
    /**
     * Dividers stay at scale 1 and take no part size, because rowH and drawRow treat them as fixed
     * 10 px rules.
     */
    private static Row div() { return new Row(DIV, "", "", 0, 0, 1f, false); }
    private static Row section(String s) { return new Row(SECTION, s, "", FAINT, FAINT, sz(BetTheme.S.SECTION), false); }
    private static Row lv(String l, String r, int rc) { return new Row(LABELVAL, l, r, FAINT, rc, sz(BetTheme.S.LINEUP), false); }
    private static Row nv(String l, String r) { return new Row(NAMEVAL, l, r, INK, AMT, sz(BetTheme.S.LINEUP), false); }
    private static Row note(String s) { return new Row(NOTE, s, "", FAINTEST, FAINTEST, sz(BetTheme.S.NOTE), false); }
    /**
     * The value is bold, so measure adds the bold allowance to its width.
     */
    private static Row profit(String r, int rc) { return new Row(PROFIT, "PROFIT", "\u00A7l" + r, FAINT, rc, sz(BetTheme.S.PROFIT), false); }
    private static Row bottomLine(String label, String r, int rc) { return new Row(PROFIT, label, "\u00A7l" + r, FAINT, rc, sz(BetTheme.S.PROFIT), false); }

    /**
     * Taller and wider than the other rows: rowH folds the scale into BIGCLOCK's base height, and
     * drawRow centres it between the card's edges.
     */
    private static Row bigClock(String s, int c) { return new Row(BIGCLOCK, s, "", c, c, sz(BetTheme.S.CLOCK), true); }
    /** The leader emphasis row: name left, amount right. */
    private static Row focus(String name, String amt, int lc, int rc) { return new Row(FOCUS, name, amt, lc, rc, focusScale(), false); }
    /** Tinted supporting note under a headline. */
    private static Row sub(String s, int c) { return new Row(SUB, s, "", c, c, sz(BetTheme.S.MENU), false); }

    private static Row terms(String s) { return new Row(TERMS, s, "", DIM, DIM, sz(BetTheme.S.TERMS), false); }
    /** Feed row: colored name left, amount right, no tag. */
    private static Row feed(String name, String amt, int c) { return new Row(NAMEVAL, name, amt, c, c, sz(BetTheme.S.LINEUP), false); }

    /** Build this frame's rows, ease the card's size and position, and paint it. */
    public void draw(GuiGraphicsExtractor g, Minecraft mc, boolean highlight) {
        // Every Theme text call in this frame uses this font; it is cleared again at the end of
        // draw.
        Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
        Font font = mc.font;
        // The order matters: colours must be fresh before any builder runs, part sizes must be
        // eased before in() reads them, and paddings and LINE_GAP must be eased before rowH and
        // the box maths use them.
        refresh();
        easeParts();
        easeStyles();
        // Cleared before building, so an auction frame has no verdict and an empty lineup map.
        // buildGamble sets these again in gamble frames.
        verdict = null;
        lineupBets.clear();
        waitingBets = 0;
        List<Row> rows = new ArrayList<>();
        if (on("title")) rows.add(in("title", title(safeTitle(config.bettingTitle))));
        boolean auction = Betting.mode() == Betting.Mode.AUCTION;
        if (auction) {
            if (on("session")) rows.add(in("session", kicker("AUCTION \u00B7 " + (Betting.auctionRunning() ? "LIVE" : "IDLE"))));
            buildAuction(rows);
        } else {
            if (on("session")) rows.add(in("session", kicker("GAMBLE \u00B7 SESSION " + Betting.session())));
            buildGamble(rows);
        }
        // Profit rolls toward its live value over 600 ms instead of jumping, which is why PROFIT
        // rows never crossfade.
        long sess = PROFIT_ROLL.at(Betting.profit(true));
        // Added unconditionally; tidyDividers removes it if it ends up last or next to another
        // divider.
        rows.add(div());
        if (on("profit")) rows.add(in("profit", profit(Betting.fmtSigned(sess), sess >= 0 ? PROF_UP : PROF_DOWN)));
        if (config.bettingShowPayouts && on("payouts")) {
            long paid = PAID_ROLL.at(Betting.paidOut(true));
            // The PAID OUT and NET rows appear only once something has been paid out.
            if (paid > 0) {
                rows.add(in("payouts", lv("PAID OUT", "-" + Betting.fmt(paid), PAIDOUT)));
                long net = NET_ROLL.at(Betting.netProfit(true));
                rows.add(in("payouts", bottomLine("NET", Betting.fmtSigned(net), net >= 0 ? PROF_UP : PROF_DOWN)));
            }
        }
        // Tidied before fitting, so the fit and the box height count only dividers that remain.
        tidyDividers(rows);
        // Preview boxes are not fitted: the preview shows every row.
        if (previewBox == null) fitInBounds(font, rows, g.guiWidth(), g.guiHeight());
        // With nothing to draw, lastW and lastH drop to 0 so the move screen sees no box, and the
        // panel is not painted.
        if (rows.isEmpty()) { lastH = 0; lastW = 0; return; }
        headMul *= fadeMul;
        int contentW = 0;
        int boxH = PADY_TOP + PADY_BOT;
        for (Row r : rows) {
            boxH += rowH(r);
            contentW = Math.max(contentW, rowWidth(font, r));
        }
        // The width grows at once but only shrinks after 1.5s narrower.
        long now = System.currentTimeMillis();
        // Width grows at once but shrinks late. Worked example: content drops from 120 to 100 px;
        // the box stays 120 until a frame more than 1.5 s after stickyW was last set, which then
        // adopts 100.
        if (contentW >= stickyW) { stickyW = contentW; stickyWSince = now; }
        else if (now - stickyWSince > 1500) { stickyW = contentW; stickyWSince = now; }
        contentW = Math.max(contentW, stickyW);
        int boxW = contentW + PADX * 2;
        long ns = System.nanoTime();
        // The first frame gets dt 1 s, which forces a snap below.
        float dt = lastFrameNs == 0 ? 1f : (ns - lastFrameNs) / 1e9f;
        lastFrameNs = ns;
        // A gap over 0.25 s, or no size yet (-1), snaps everything to its target instead of
        // animating from stale values.
        boolean snap = dt > 0.25f || dispH < 0f;
        // Frame-rate independent easing. At 60 fps (dt 0.0167 s): kMove = 1 − e^(−0.0167/0.055) ≈
        // 0.26, kGrow ≈ 0.38 with its 0.035 s constant, and kFade ≈ 0.093 (linear over 0.18 s).
        float kMove = snap ? 1f : 1f - (float) Math.exp(-dt / MOVE_TAU);
        float kFade = snap ? 1f : Math.min(1f, dt / FADE_S);
        float kGrow = snap ? 1f : 1f - (float) Math.exp(-dt / 0.035f);
        // Widening uses the faster kGrow so new text is not clipped for long; narrowing uses
        // kMove.
        dispW = snap ? boxW : dispW + (boxW - dispW) * (boxW > dispW ? kGrow : kMove);
        dispH = snap ? boxH : dispH + (boxH - dispH) * kMove;
        // Settling on the exact target ends the sub-pixel creep, so rounding stops flickering
        // between two sizes.
        if (Math.abs(dispW - boxW) < 0.05f) dispW = boxW;
        if (Math.abs(dispH - boxH) < 0.05f) dispH = boxH;
        int drawW = Math.round(dispW);
        int drawH = Math.round(dispH);
        float hsT = config.betHudScaleFactor();
        // The user's HUD scale also eases; a value of 0 or below means unset and snaps.
        hsShown = snap || hsShown <= 0f ? hsT : hsShown + (hsT - hsShown) * kMove;
        if (Math.abs(hsShown - hsT) < 0.002f) hsShown = hsT;
        float hs = previewBox != null ? 1f : hsShown;
        int gw = g.guiWidth(), gh = g.guiHeight();
        float[] b = previewBox != null ? previewBox : boundsPx(config, gw, gh);
        // Shrink to fit the bounds; growing back eases, shrinking is immediate.
        float fit = Math.min(1f, Math.min((b[2] - b[0]) / (drawW * hs), (b[3] - b[1]) / (drawH * hs)));
        // A smaller fit is applied immediately so the card never overflows. A larger one eases
        // back with kMove.
        fitShown = snap || fitShown < 0f || fit < fitShown ? fit : fitShown + (fit - fitShown) * kMove;
        float es = hs * fitShown;
        float cw = drawW * es, ch = drawH * es;
        // The saved offsets are in card units, so they scale with the HUD scale but not with the
        // fit.
        float ox = config.betHudX * hs, oy = config.betHudY * hs;
        float sx, sy;
        // The offsets are measured inward from the chosen corner; right and bottom anchors
        // subtract the card's scaled size from the screen edge.
        switch (config.betHudAnchor) {
            case TOP_RIGHT:
                sx = gw - ox - cw; sy = oy;
                break;
            case BOTTOM_LEFT:
                sx = ox; sy = gh - oy - ch;
                break;
            case BOTTOM_RIGHT:
                sx = gw - ox - cw; sy = gh - oy - ch;
                break;
            default:
                sx = ox; sy = oy;
                break;
        }
        if (previewBox != null) { sx = b[0]; sy = b[1]; }
        // Clamps the card inside the bounds. The inner max keeps the left or top edge at the bound
        // when the card is larger than the bounds.
        sx = Math.max(b[0], Math.min(Math.max(b[0], b[2] - cw), sx));
        sy = Math.max(b[1], Math.min(Math.max(b[1], b[3] - ch), sy));
        if (previewBox == null) {
            // Glide to a new anchor, but follow the cursor exactly while moving.
            boolean moving = highlight || mc.gui != null && mc.gui.screen() instanceof BetHudMoveScreen;
            if (posSet && !snap && !moving) {
                posX += (sx - posX) * kMove;
                posY += (sy - posY) * kMove;
            } else {
                posX = sx; posY = sy; posSet = true;
            }
            sx = posX; sy = posY;
        }
        // Positions are divided by es because the pose is scaled by es below; every coordinate
        // after this is in card space.
        int bx = Math.round(sx / es), by = Math.round(sy / es);
        if (previewBox == null) {
            lastX = bx; lastY = by; lastW = drawW; lastH = drawH; lastScale = es;
        }
        boolean scaled = es != 1f;
        if (scaled) { g.pose().pushMatrix(); g.pose().scale(es, es); }
        // Recorded before painting so drawHead, which runs during the row loop, can sweep across
        // the whole card.
        cardL = bx + 2;
        cardR = bx + drawW;
        panelCard(g, bx, by, bx + drawW, by + drawH, highlight, config.hudOutline, stripeColor(highlight), fadeMul);
        int left = bx + PADX, right = bx + drawW - PADX, top = by + PADY_TOP;
        // Rows whose slot reaches past the current eased height plus 3 px are skipped. Rows
        // sliding in while the card is still growing therefore appear only once there is room. The
        // head is exempt.
        int floor = drawH - PADY_TOP - PADY_BOT + 3;
        // When no tracks exist (first frame or after a hide), rows appear in place without sliding
        // or fading in.
        boolean first = tracks.isEmpty();
        // Set while the displayed width still lags behind a wider target, so text wider than the
        // box is scissored to the box edges.
        boolean clip = dispW < boxW - 0.5f;
        if (clip) g.enableScissor(bx, by, bx + drawW, by + drawH);
        float kX = snap ? 1f : Math.min(1f, dt / XFADE_S);
        // Keys must be assigned before the track lookup; unkeyed rows would all share the null
        // key.
        assignKeys(rows);
        // Every row is marked unseen first; tracks still unseen after the loop belong to rows that
        // left this frame.
        for (Track t : tracks.values()) t.seen = false;
        int off = 0;
        for (Row r : rows) {
            int h = rowH(r);
            Track t = tracks.get(r.key());
            if (t == null) {
                // A new row slides up a few px and fades in (unless the card is fresh).
                t = new Track();
                // A new row starts 4 px below its slot at alpha 0. The head starts opaque because
                // drawHead runs its own entrance.
                t.y = !first && !snap ? off + 4 : off;
                t.a = !first && !snap && r.kind() != HEAD ? 0f : 1f;
                tracks.put(r.key(), t);
            } else {
                // Each row slides toward its slot; off is the sum of rowH for the rows above it.
                t.y += (off - t.y) * kMove;
                if (Math.abs(t.y - off) < 0.05f) t.y = off;
                t.a = Math.min(1f, t.a + kFade);
                // A crossfade starts when a row's left text, right text or count changes. The old
                // row is kept in prev, and xf restarts at 0 so old and new blend for XFADE_S.
                if (crossfades(r) && t.last != null && !snap && (!t.last.left().equals(r.left())
                        || !t.last.right().equals(r.right()) || !Objects.equals(t.last.count(), r.count()))) {
                    t.prev = t.last;
                    t.xf = 0f;
                }
            }
            t.seen = true;
            t.last = r;
            t.h = h;
            float a = t.a * fadeMul;
            // Rows below 0.03 alpha are skipped entirely, which saves draw calls during fades.
            if ((t.y + h <= floor || r.kind() == HEAD) && a >= 0.03f) {
                if (t.prev != null && t.xf < 1f) {
                    t.xf = Math.min(1f, t.xf + kX);
                    float e = easeInOutCubic(t.xf);
                    // The old text drifts up 2 px while fading and the new text rises from 2 px
                    // below. At e = 0.5 both draw at half alpha, 1 px above and below the slot.
                    if (a * (1f - e) >= 0.03f) drawAt(g, font, t.prev.faded(a * (1f - e)), left, right, top, t.y - 2f * e);
                    if (a * e >= 0.03f) drawAt(g, font, r.faded(a * e), left, right, top, t.y + 2f * (1f - e));
                } else {
                    t.prev = null;
                    // At full alpha the row is drawn as-is, with no faded copy.
                    drawAt(g, font, a >= 0.999f ? r : r.faded(a), left, right, top, t.y);
                }
            }
            // Advances by target heights, not eased ones, so slots follow the new layout at once
            // while tracks ease toward them.
            off += h;
        }
        // Rows that left this frame fade out in place, then drop their track.
        Iterator<Track> it = tracks.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            if (t.seen) continue;
            // Leaving rows fade 1.4 times faster than rows arrive: about 0.13 s at 60 fps.
            t.a -= kFade * 1.4f;
            // Head tracks and snap frames drop at once, so a stale head never lingers over the new
            // one.
            if (!(t.a <= 0.02f) && t.last.kind() != HEAD && !snap) {
                if (t.y + t.h <= floor && t.a * fadeMul >= 0.03f) {
                    drawAt(g, font, t.last.faded(t.a * fadeMul), left, right, top, t.y);
                }
                continue;
            }
            it.remove();
        }
        if (clip) g.disableScissor();
        if (scaled) g.pose().popMatrix();
        // Cleared so Theme text drawn outside this card does not keep the menu font.
        Theme.activeFont = null;
    }

    private boolean on(String part) { return config.betPartOn(part); }

    // Eased style switches: tag boxes, count chips, outline.
    private static float boxK = -1f, chipK = -1f, outK = -1f;
    /**
     * Last time easeStyles ran, in nanoseconds. Static, so all instances share it along with the
     * eased values.
     */
    private static long styleNs = 0;

    /** Ease the card's style values toward the saved prefs once per frame. */
    private void easeStyles() {
        // A negative dt (clock skew) or a gap over 0.25 s snaps. Otherwise the 0.07 s time
        // constant gives k ≈ 0.21 at 60 fps.
        long ns = System.nanoTime();
        float dt = styleNs == 0 ? 1f : (ns - styleNs) / 1e9f;
        styleNs = ns;
        float k = dt > 0.25f || dt < 0f ? 1f : 1f - (float) Math.exp(-dt / 0.07f);
        // Each switch eases between 0 and 1, so tag boxes, chips and the outline fade in and out
        // instead of popping.
        boxK = toward(boxK, GamesCard.prefs().mainBoxes ? 1f : 0f, k);
        chipK = toward(chipK, BetPrefs.group().chip ? 1f : 0f, k);
        outK = toward(outK, config.hudOutline ? 1f : 0f, k);
        BetPrefs.Card cl = BetPrefs.card();
        // The rounded eased value becomes the live padding, so a padding change steps one whole
        // pixel at a time across a few frames.
        PADX = Math.round(padXs = toward(padXs, cl.pad, k));
        PADY_TOP = Math.round(padTs = toward(padTs, cl.top, k));
        PADY_BOT = Math.round(padBs = toward(padBs, cl.bottom, k));
        LINE_GAP = Math.round(gapS = toward(gapS, cl.gap, k));
        stripeK = toward(stripeK, cl.stripe ? 1f : 0f, k);
    }

    /** One easing step toward target; a negative value snaps. */
    private static float toward(float v, float target, float k) {
        // Worked example: v 10, target 14, k 0.25 gives 11. Once within 0.002 of the target it
        // returns the target exactly. A negative v (the -1 start value) returns the target at
        // once.
        if (v < 0f) return target;
        v += (target - v) * k;
        return Math.abs(target - v) < 0.002f ? target : v;
    }

    /** Guiscale rect the card may fill, from its bounds (0-1 fractions of the
     *  screen). A box narrower than 60px or shorter than 40px counts as unset
     *  and falls back to the full screen on that axis. */
    public static float[] boundsPx(Config c, int gw, int gh) {
        // Worked example: gw 400 with fractions L 0.1 and R 0.2 gives 40..80 px. That is 40 px
        // wide, under 60, so the horizontal range becomes 0..400.
        float l = (float) (c.betHudBoundL * gw), t = (float) (c.betHudBoundT * gh);
        float r = (float) (c.betHudBoundR * gw), b = (float) (c.betHudBoundB * gh);
        if (r - l < 60) { l = 0; r = gw; }
        if (b - t < 40) { t = 0; b = gh; }
        return new float[]{l, t, r, b};
    }

    /** The card as a movable spot for the positioning screen. */
    public static CardSpot spot(Config c) {
        // The positioning screen edits the card through this adapter. Anchor, offsets, scale and
        // bounds read and write the Config fields directly, while the last-drawn box comes from
        // the live HUD instance.
        return new CardSpot() {
            @Override public String name() { return "betting card"; }
            @Override public Config.Anchor anchor() { return c.betHudAnchor; }
            @Override public void anchor(Config.Anchor a) { c.betHudAnchor = a; }
            @Override public int x() { return c.betHudX; }
            @Override public int y() { return c.betHudY; }
            @Override public void xy(int x, int y) { c.betHudX = x; c.betHudY = y; }
            @Override public int scale() { return c.betHudScale; }
            // Scale is a percentage clamped to 50..250; asking for 300 stores 250.
            @Override public void scale(int pct) { c.betHudScale = Math.max(50, Math.min(250, pct)); }
            @Override public float scaleFactor() { return c.betHudScaleFactor(); }
            @Override public double[] bounds() {
                return new double[]{c.betHudBoundL, c.betHudBoundT, c.betHudBoundR, c.betHudBoundB};
            }
            @Override public void bounds(double l, double t, double r, double b) {
                c.betHudBoundL = l;
                c.betHudBoundT = t;
                c.betHudBoundR = r;
                c.betHudBoundB = b;
            }
            @Override public float[] boundsPx(int gw, int gh) { return BettingHud.boundsPx(c, gw, gh); }
            @Override public void draw(GuiGraphicsExtractor g, Minecraft mc, boolean hi) {
                if (EC3Client.BET_HUD != null) EC3Client.BET_HUD.draw(g, mc, hi);
            }
            private BettingHud hud() { return EC3Client.BET_HUD; }
            // With no HUD instance every last-box value reads 0.
            @Override public int lastX() { return hud() == null ? 0 : hud().lastX; }
            @Override public int lastY() { return hud() == null ? 0 : hud().lastY; }
            @Override public int lastW() { return hud() == null ? 0 : hud().lastW; }
            @Override public int lastH() { return hud() == null ? 0 : hud().lastH; }
            @Override public float lastScale() {
                // Before the first draw lastScale is still 1; if it ever reads 0 or below, the
                // configured scale is reported instead.
                return hud() != null && !(hud().lastScale <= 0f) ? hud().lastScale : c.betHudScaleFactor();
            }
            @Override public void save() { c.save(); }
        };
    }

    /** Smooth value tween toward the live target, eased over 600ms. */
    private static final class Rolling {
        /**
         * from and to are the endpoints of the current tween, and start is when it began. set
         * marks the first call.
         */
        private long from, to, start; private boolean set;
        /** Returns the eased displayed value, easing toward {@code target}. */
        long at(long target) {
            // Worked example: rolling from 0 to 1000, after 300 ms p is 0.5 and k = 1 − 0.5³ =
            // 0.875, so it shows 875.
            long now = System.currentTimeMillis();
            // On the first call start is still 0, so p is 1 and the target shows at once with no
            // roll-up.
            if (!set) { from = to = target; set = true; }
            // A new target restarts the tween from the value currently shown, so a change
            // mid-tween continues without a jump. value reads the old fields before they are
            // replaced.
            if (target != to) { from = value(now); to = target; start = now; }
            return value(now);
        }
        private long value(long now) {
            float p = Math.min(1f, (now - start) / 600f);
            float k = 1f - (1f - p) * (1f - p) * (1f - p);
            // The difference is multiplied in double so large long amounts are not rounded through
            // float.
            return from + Math.round((double) (to - from) * k);
        }
    }
    /**
     * Static, so every instance shares the displayed numbers; each is read once per draw.
     */
    private static final Rolling PROFIT_ROLL = new Rolling();
    private static final Rolling PAID_ROLL   = new Rolling();
    private static final Rolling NET_ROLL    = new Rolling();

    // ── row animation ──
    // Rows slide to their new slot and fade in/out; a row whose text changes
    // crossfades old to new in place.
    /** Slide time constant (exponential ease). */
    private static final float MOVE_TAU = 0.055f;
    /** Fade-in/out duration of rows entering or leaving. */
    private static final float FADE_S   = 0.18f;
    /** Crossfade duration when a row's text changes. */
    private static final float XFADE_S  = 0.16f;

    /** Per-row animation state: on-screen y; alpha; crossfade progress; the
     *  row height this frame; the marked-alive flag; the current row and the
     *  outgoing one during a crossfade. */
    private static final class Track { float y; float a; float xf = 1f; int h; boolean seen; Row last; Row prev; }
    /** Rows that never crossfade their text: the head slot, dividers, and the
     *  rolling PROFIT/NET and PAID OUT numbers. */
    private static boolean crossfades(Row r) {
        // PROFIT, NET and PAID OUT change their text on every frame while they roll, so a
        // crossfade would restart each frame and never finish.
        return r.kind() != HEAD && r.kind() != DIV && r.kind() != PROFIT
            && !"PAID OUT".equals(r.left());
    }
    /**
     * Keyed by Row.key. Entries persist across frames, so a row with the same key keeps its
     * position and alpha.
     */
    private final java.util.Map<String, Track> tracks = new java.util.HashMap<>();
    // Smoothed card size. -1 = snap to target (first frame / after a long gap).
    private float dispW = -1f, dispH = -1f;
    /**
     * Last frame time for the size and row easing, in nanoseconds. 0 forces a snap.
     */
    private long lastFrameNs = 0;

    /** Paint one row at a fractional y (the slide) with a sub-pixel translate,
     *  so it moves continuously instead of stepping a whole pixel at a time. */
    private void drawAt(GuiGraphicsExtractor g, Font font, Row r, int left, int right, int top, float y) {
        // Worked example: y 12.4 draws at 12 with a 0.4 px translate. Fractions under 0.01 skip
        // the matrix push.
        int iy = (int) Math.floor(y);
        float fy = y - iy;
        if (fy > 0.01f) { g.pose().pushMatrix(); g.pose().translate(0f, fy); }
        drawRow(g, font, r, left, right, top + iy);
        if (fy > 0.01f) g.pose().popMatrix();
    }

    /** Stamp a stable animation key on each unkeyed row: the kind plus the
     *  left text with digit runs normalised to {@code #}, so changing numbers
     *  keep the same key. Duplicates get a ~n occurrence suffix. Dividers are
     *  keyed by the row that follows them. */
    private static void assignKeys(List<Row> rows) {
        // Worked example: a NOTE row reading NO BETS YET gets the key made of its kind number, a
        // colon and its text. Rows reading LAST CALL · 3s and LAST CALL · 2s share one key because
        // the digit runs become #. Rows that already have a key, such as lineup entries keyed by
        // bet id, keep it.
        java.util.Map<String, Integer> dup = new java.util.HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.key() != null || r.kind() == DIV) continue;
            String k = r.kind() + ":" + Theme.strip(r.left()).replaceAll("[0-9.]+", "#");
            // The first occurrence keeps the bare key, and later ones get ~2, ~3 and so on, so
            // identical rows keep separate tracks.
            int n = dup.merge(k, 1, Integer::sum);
            rows.set(i, r.keyed(n == 1 ? k : k + "~" + n));
        }
        // Runs after all other rows have keys, so each divider can borrow the key of the row after
        // it. A divider moves with its section, and a trailing one is keyed div>end.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row r = rows.get(i);
            if (r.kind() != DIV) continue;
            rows.set(i, r.keyed("div>" + (i + 1 < rows.size() ? rows.get(i + 1).key() : "end")));
        }
    }

    // ── gamble layout ──
    private void buildGamble(List<Row> rows) {
        // The gamble layout, top to bottom: terms, no-doubling note, game list, donation rule,
        // then the head slot and the lineup below it.
        if (on("terms")) rows.add(in("terms", terms(termsLine(config.bettingMinBet, config.bettingMaxBet))));
        if (config.bettingNoDoubling && on("nodouble")) {
            rows.add(in("nodouble", sub("\u00A7lNO DOUBLING", DBL)));
        }
        // Games on offer; skipped when the GAMES card shows them separately.
        boolean games = on("games") && !GamesCard.split();
        // Counts EXTRA games so the donation rule can say OTHER AMOUNTS UNDER instead of UNDER
        // when extras exist.
        int extras = 0;
        if (games) for (Betting.GameFee f : GamesCard.ordered()) {
            if (f.kind() == Betting.Kind.EXTRA) extras++;
            String[] ph = GamesCard.phrase(f);
            // The middle phrase part is wrapped in the price colour and then switched back to the
            // game-text colour. An empty middle part adds no colour codes.
            String words = ph[0] + (ph[1].isEmpty() ? "" : BetTheme.code(BetTheme.C.GAME_PRICE) + ph[1]
                + BetTheme.code(BetTheme.C.GAME_TEXT)) + ph[2];
            // Layout 1 puts the phrase on the right, otherwise after the tag.
            Row line = GamesCard.prefs().layout == 1
                ? tagged("", words.strip(), GAMETXT, GAMETXT, gameLabel(f.name()), Betting.gameColor(f.name()))
                : tagged(words.strip(), "", GAMETXT, GAMETXT, gameLabel(f.name()), Betting.gameColor(f.name()));
            // Keyed by the lowercased game name, so a changed phrase crossfades in place instead
            // of becoming a new row.
            rows.add(in("games", line.keyed("game:" + f.name().toLowerCase(java.util.Locale.ROOT))));
        }
        // Shown only when a minimum bet exists; with no minimum there is no amount under which a
        // bet becomes a donation.
        if (config.bettingMinBet > 0 && on("donrule")
            // The GAMES card shows the rule itself when split with its rule row on.
            && !(GamesCard.split() && GamesCard.prefs().donRule)) {
            String rule = (extras > 0 ? "OTHER AMOUNTS UNDER " : "UNDER ")
                + Betting.fmt(config.bettingMinBet) + " = DONATION \u2665";
            rows.add(in("donrule", sub(rule, DONRULE)));
        }
        rows.add(div());

        // Pick the current verdict and donation, if still showing this session.
        List<Betting.Entry> q = Betting.queue();
        long now = System.currentTimeMillis();
        Betting.Judged j = Betting.lastJudged();
        // A verdict shows only within its display time and only if its bet belongs to the current
        // session.
        verdict = j != null && now - j.at() < Betting.verdictMs(j)
            && j.entry().session == Betting.session() ? j : null;
        Betting.Donated d = Betting.lastDonation();
        // A donation shows only within its time, in this session, and only if it is newer than any
        // shown verdict.
        donation = d != null && now - d.at() < Betting.donationMs(d)
            && d.entry().session == Betting.session()
            && (verdict == null || verdict.at() < d.at()) ? d : null;
        // When the latest donation stops showing; 0 when there is none. It lets the head replay
        // its entrance after a donation.
        long donEnd = d == null ? 0 : d.at() + Betting.donationMs(d);
        // A verdict older than the latest donation is not shown again after it.
        if (donation == null && verdict != null && d != null && verdict.at() < d.at()) verdict = null;
        headMul = 1f; donShowing = false; displaced = null;
        // Nothing to show: lastHeadId goes back to -1 so the next first bet appears without an
        // entrance when no verdict exists.
        if (donation == null && verdict == null && q.isEmpty()) {
            rows.add(in("lineup", note("NO BETS YET")));
            lastHeadId = -1;
            return;
        }
        // The bet under the head: the judged one, or the first queued.
        Betting.Entry under;
        int from;
        // from is the queue index where the lineup starts. It is 0 when the head is the judged
        // bet, because the queue's front is then not the head, and 1 when the head is q.get(0).
        if (verdict != null) { under = verdict.entry(); from = 0; }
        else                 { under = q.isEmpty() ? null : q.get(0); from = 1; }
        if (donation != null) {
            long t = now - donation.at();
            // Worked example: 60 ms into a donation, t/D_OUT is 0.5, easeInOutCubic gives 0.5 and
            // headMul is 0.5. After 120 ms the donation itself takes the head.
            if (t < D_OUT && under != null) {
                // The bet under the donation fades out first.
                headEntry = under;
                headMul = 1f - easeInOutCubic(t / (float) D_OUT);
            } else {
                headEntry = donation.entry();
                donShowing = true;
            }
            // The slot keeps room for the bet the donation stepped over.
            displaced = under;
        } else {
            headEntry = under;
            if (verdict == null) {
                // Ease in only when the head changed to a new bet; the first
                // bet ever seen shows without an entrance.
                if (headEntry.id != lastHeadId) {
                    // The very first bet seen, with no judged bet before it, shows without an
                    // entrance; any later new head eases in from now.
                    headSince = (lastHeadId == -1 && j == null) ? 0 : now;
                    lastHeadId = headEntry.id;
                }
                // Right after a donation ends, the head eases in again.
                if (donEnd <= now && now - donEnd < ENTER_MS) {
                    headSince = Math.max(headSince, donEnd);
                }
            }
        }

        if (on("labels")) rows.add(in("labels", section("NOW UP")));
        // Added without in(), so part sizes never scale the head slot; the head sizes its own
        // fields.
        rows.add(new Row(HEAD, "", "", INK, INK, 1f, false).keyed("head"));
        // Grouping: runs of identical bets collapse into one row with a count.
        BetPrefs.Group gp = BetPrefs.group();
        // Group mode 0 turns grouping off; each queued bet then takes its own lineup row.
        boolean grouping = gp.mode != 0;
        headCount = 0;
        if (grouping && headEntry != null && !donShowing) {
            // With a verdict the run is the judged bet plus the matching bets at the queue's
            // front; otherwise it is the front run of the queue. A run shorter than the group
            // minimum shows no chip.
            int run = verdict != null ? 1 + leadingMatches(q, headEntry) : Betting.runLength(q, 0);
            if (run >= gp.min) headCount = run;
        }
        // The head's grouped run is skipped from the lineup.
        if (grouping && verdict == null && !q.isEmpty()) {
            int run = Betting.runLength(q, 0);
            // Worked example: queue A,A,A,B with minimum 2. The head run is 3, so the lineup
            // starts at B instead of repeating A.
            if (run >= gp.min) from = run;
        }
        if (grouping && verdict != null && headCount > 1) {
            // headCount includes the judged bet, so headCount − 1 queued copies are skipped,
            // capped at the queue size.
            from = Math.max(from, Math.min(q.size(), headCount - 1));
        }
        // The head counts as one of the configured rows, so the lineup lists at most rows − 1
        // groups. With the lineup part off, show is 1 and no groups are listed.
        int show = on("lineup") ? Math.max(1, config.bettingHudRows) : 1;
        List<int[]> groups = new ArrayList<>();   // {start, count}
        for (int i = from; i < q.size() && groups.size() < show - 1; ) {
            int run = grouping ? Betting.runLength(q, i) : 1;
            // A run below the minimum is listed as a single bet; the next loop pass starts the
            // next run from the following bet.
            if (run < gp.min) run = 1;
            groups.add(new int[]{i, run});
            i += run;
        }
        if (!groups.isEmpty()) {
            rows.add(div());
            if (on("labels")) rows.add(in("labels", section("NEXT UP")));
            // lead follows the verdict's exit fade. Only the row at queue index 0 in the verdict
            // case uses it, so that row fades with the verdict above it.
            float lead = (verdict != null && donation == null)
                ? 1f - exitProgress(now - verdict.at(), Betting.verdictMs(verdict)) : 1f;
            for (int[] gr : groups) {
                Betting.Entry e = q.get(gr[0]);
                int n = gr[1];
                float ra = (gr[0] == from && from == 0) ? lead : 1f;   // the judged bet's row fades with the verdict
                int ink = mulA(INK, ra), amt = mulA(AMT, ra);
                String money = gp.money(e.amount, n);
                Row row = e.hasGame()
                    ? taggedLineup(e.user, money, ink, amt, gameLabel(e.game), mulA(Betting.gameColor(e.game), ra))
                    : new Row(NAMEVAL, e.user, money, ink, amt, sz(BetTheme.S.LINEUP), false);
                if (n > 1) row = row.counted(gp.count(n), mulA(countColor(e), ra));
                // Keyed by bet id so the row keeps its track as it moves up; lineupBets records
                // how many bets the row stands for.
                rows.add(in("lineup", row.keyed("e" + e.id)));
                lineupBets.put("e" + e.id, n);
            }
        }
        int listed = 0;
        for (int[] gr : groups) listed += gr[1];
        // Worked example: ten queued bets, from 3, groups listing 4. That leaves 3 for the waiting
        // line.
        int remaining = q.size() - from - listed;
        waitingBets = Math.max(0, remaining);
        if (remaining > 0 && on("waiting")) {
            rows.add(waitingRow(remaining));
        }
    }

    /** How many entries at the front of q match {@code head}. */
    private static int leadingMatches(List<Betting.Entry> q, Betting.Entry head) {
        // Stops at the first bet that differs, so only the unbroken front run counts.
        int n = 0;
        while (n < q.size() && Betting.sameBet(head, q.get(n))) n++;
        return n;
    }

    /** How many identical bets the head stands for; set by buildGamble each frame. */
    private int headCount = 0;
    /** The head's count chip text, or null when not shown. */
    private String headCountText() {
        // Head chip style 0 hides the chip. Style 2 counts the extras: headCount 3 reads 2 MORE.
        // Any other style uses the group's count format.
        if (headCount <= 1) return null;
        BetPrefs.Group gp = BetPrefs.group();
        if (gp.head == 0) return null;
        return gp.head == 2 ? (headCount - 1) + " MORE" : gp.count(headCount);
    }

    /** "N MORE WAITING" — the collapsed tail as one line. */
    private Row waitingRow(int n) {
        // Fixed key so fitInBounds can find the waiting line and rewrite its number.
        return in("waiting", note(n + " MORE WAITING")).keyed("waiting");
    }

    /** Glyph height at scale s. */
    private static int glyphH(float s) { return Math.round(8 * s); }
    /** The focus name/amount band height. */
    private static int focusH() { return glyphH(focusScale()) + 5; }
    /** The outcome line's slot. */
    private static int paysH() { return Math.round(11 * sz(BetTheme.S.PAYS)); }
    /** The game badge's slot. */
    private static int badgeH() { return Math.round(15 * sz(BetTheme.S.BADGE)); }
    /** The visible height of a bet's head fields. */
    private static int betVis(Betting.Entry e) {
        // Worked example at every scale 1, with a game and an add-on: badge 15 + focus 13 +
        // outcome 11 + add-on glyph 8 = 47 px.
        if (e == null) return 0;
        return (e.hasGame() ? badgeH() : 0) + focusH()
            + (hasAddOn(e) ? paysH() : 0) + glyphH(sz(BetTheme.S.PAYS));
    }

    /** The visible height of the donation fields: title row plus sub line. */
    private static int takeVis() { return glyphH(focusScale()) + 5 + glyphH(sz(BetTheme.S.PAYS)); }
    /**
     * A donation uses the shorter donation height; otherwise the head bet's fields.
     */
    private int headVis() { return donShowing ? takeVis() : betVis(headEntry); }
    /** The head slot's height: 10px padding plus the taller of the shown
     *  fields and a displaced bet, so the card below doesn't jump. */
    private int headSlotH() { return 10 + Math.max(headVis(), betVis(displaced)); }

    /**
     * Tribute donations read GIFTED; others read DONATION.
     */
    private String takeTitle() { return donation.tribute() ? "GIFTED" : "DONATION"; }
    private String takeSub(Betting.Entry e) {
        // Tributes name the receiver with TO and donations the giver with FROM, in upper case.
        return (donation.tribute() ? "TO " : "FROM ") + e.user.toUpperCase(java.util.Locale.ROOT);
    }

    private String outcomeLine(Betting.Entry e) {
        // Before a verdict the line previews the win payout. Afterwards each outcome picks a bold
        // keyword and a detail: a win with payout 500 and fee 50 reads WIN · PAYS 450, and the max
        // with 0 keeps a fee above the payout from going negative.
        if (verdict == null) return "PAYS " + Betting.fmt(Betting.previewWin(e)) + " ON WIN";
        final String kw, rest;
        if (verdict.isDouble()) {
            kw = verdict.dbl() == 2 ? "DOUBLE" : "CLOSE DOUBLE";
            rest = (verdict.refunded() ? "REFUNDED " : "KEPT ") + Betting.fmt(e.amount);
        } else if (verdict.refunded()) {
            kw = "REFUNDED"; rest = Betting.fmt(e.amount) + " BACK";
        } else if (verdict.win() && Betting.itemWin(e)) {
            kw = "WIN"; rest = "PAID WITH AN ITEM";
        } else if (verdict.win()) {
            kw = "WIN"; rest = "PAYS " + Betting.fmt(Math.max(0, e.payout - e.fee));
        } else {
            kw = "LOSE"; rest = "KEPT " + Betting.fmt(e.amount);
        }
        // The keyword is bold and the reset ends the bold before the separator, so measure counts
        // only the keyword as bold.
        return "\u00A7l" + kw + "\u00A7r  \u00B7  " + rest;
    }

    /** Does this bet carry a fee, a kept add-on or a staked add-on? */
    private static boolean hasAddOn(Betting.Entry e) { return e.fee > 0 || e.kept > 0 || e.staked > 0; }

    /** The add-on line: what was added beside the stake and where it ends up. */
    private String feeLine(Betting.Entry e) {
        // Only a staked add-on, with no fee and nothing kept: it rides in the bet, is paid double
        // on a win, or is kept or refunded with the stake.
        if (e.fee <= 0 && e.kept <= 0) {
            String amt = "+" + Betting.fmtTag(e.staked) + " ADD-ON ";
            if (verdict == null) return amt + "IN THE BET";
            if (verdict.isDouble() || verdict.refunded()) return amt + (verdict.refunded() ? "REFUNDED" : "KEPT");
            return amt + (verdict.win() ? "PAID 2\u00D7" : "KEPT");
        }
        // A kept add-on with no fee just reports it as kept.
        if (e.fee <= 0) return "+" + Betting.fmtTag(e.kept) + " ADD-ON KEPT";
        String amt = "+" + Betting.fmtTag(e.fee) + " ";
        // A fee comes back either way before judging. After judging it is refunded, except on a
        // plain win, where it is included in the payout.
        if (verdict == null) return amt + "FEE BACK EITHER WAY";
        if (verdict.isDouble() || verdict.refunded()) return amt + "FEE REFUNDED";
        return amt + (verdict.win() ? "FEE INCLUDED" : "FEE REFUNDED");
    }

    /** Pixel width the head row needs. */
    private int headWidth(Font font, Betting.Entry e) {
        // A null head needs no width. The 22 px gap between name and amount matches the FOCUS rows
        // in rowWidth.
        if (e == null) return 0;
        float fs = focusScale(), ps = sz(BetTheme.S.PAYS);
        int w;
        if (donShowing) {
            w = Math.round(measure(font, "\u00A7l" + takeTitle()) * fs) + 22
                + Math.round(measure(font, Betting.fmt(e.amount)) * fs);
            w = Math.max(w, Math.round(measure(font, takeSub(e)) * ps));
        } else {
            w = betWidth(font, e);
            w = Math.max(w, Math.round(measure(font, outcomeLine(e)) * ps));
            if (hasAddOn(e)) w = Math.max(w, Math.round(measure(font, feeLine(e)) * ps));
        }
        // Keep room for a displaced bet so the slot doesn't narrow mid-swap.
        if (displaced != null && displaced != e) w = Math.max(w, betWidthPlain(font, displaced));
        return w;
    }

    /** A bet's name + amount width (plus its count chip and badge). */
    private int betWidth(Font font, Betting.Entry e) {
        // The count chip adds only for the head entry, scaled with the focus row, and the badge
        // wins when it is wider than the name row.
        int w = Math.round(measure(font, e.user) * focusScale()) + 22
              + Math.round(measure(font, Betting.fmt(e.amount)) * focusScale());
        String hc = (e == headEntry) ? headCountText() : null;   // a head may carry a count chip
        if (hc != null) w += Math.round((countW(font, hc) + 6) * focusScale());
        if (e.hasGame()) w = Math.max(w, Math.round((measure(font, "\u00A7l" + gameLabel(e.game)) + 8) * sz(BetTheme.S.BADGE)));
        return w;
    }
    /** A bet's width including its unjudged "PAYS ... ON WIN" line. */
    private int betWidthPlain(Font font, Betting.Entry e) {
        // Always measures the unjudged PAYS line, because a displaced bet is shown unjudged.
        return Math.max(betWidth(font, e),
            Math.round(measure(font, "PAYS " + Betting.fmt(Betting.previewWin(e)) + " ON WIN") * sz(BetTheme.S.PAYS)));
    }

    /**
     * Paints the head slot: either the current bet (badge, name + amount,
     * outcome line, add-on line) or a donation (title, from/to line, amount).
     * A verdict or donation sweeps a tinted fill across the slot, recolours
     * the text, and fades the whole slot out at its end.
     */
    private void drawHead(GuiGraphicsExtractor g, Font font, Betting.Entry e, int left, int right, int y) {
        // All timing uses wall-clock milliseconds against the verdict or donation timestamp, so
        // the effects play out over real time rather than frames.
        long now = System.currentTimeMillis();
        int h = headSlotH();
        float a = 1f; int dy = 0, nameC = INK, amtC = AMT;
        float popA = 1f; int rise = 0;          // the result line's fade-up
        // fx is true while a verdict or a donation occupies the head; the fill sweep, tint, result
        // pop and exit fade apply only then.
        boolean fx = donShowing || verdict != null;
        long t = 0; int col = 0;
        if (fx) {
            long vms;
            // Donation time starts after the D_OUT hand-off, with its duration shortened to match,
            // so its effects begin as the donation appears.
            if (donShowing) { t = now - donation.at() - D_OUT; vms = Betting.donationMs(donation) - D_OUT; col = flashColor(); }
            else { t = now - verdict.at(); vms = Betting.verdictMs(verdict); col = verdictColor(verdict); }
            float exit = exitProgress(t, vms);
            // In the last 220 ms the slot fades and rises up to 8 px before it goes.
            a = (1f - exit) * headMul; dy = -Math.round(8 * exit);
            if (donShowing) {
                // The donation also fades in over D_IN while settling 6 px up into place.
                float in = easeOutCubic(clamp01(t / (float) D_IN));
                a *= in; dy += Math.round(6 * (1f - in));
            }
            // Fill sweep across the card, a brief flash, and a bright leading edge.
            float sw = easeOutCubic(clamp01(t / (float) V_SWEEP));
            int top = y + dy, bot = y + h + dy;
            int edge = cardL + Math.round((cardR - cardL) * sw);
            g.fill(cardL, top, edge, bot, Theme.alpha(col, 0.20f * a));
            // A brief full-width flash: it rises over the first 60 ms and fades over the next 200.
            // At t 160 it sits at 0.5.
            float flash = clamp01(t / 60f) * (1f - clamp01((t - 60) / 200f));
            if (flash > 0) g.fill(cardL, top, cardR, bot, Theme.alpha(col, 0.14f * flash * headMul));
            // A 2 px bright edge leads the sweep and fades as the sweep completes.
            if (sw < 1f) g.fill(Math.max(cardL, edge - 2), top, edge, bot,
                Theme.alpha(col, 0.90f * (1f - sw) * clamp01(t / 40f) * headMul));
            // Name and amount blend from their normal colours to the result colour over 200 ms.
            float tint = clamp01(t / 200f);
            nameC = lerpColor(INK, col, tint);
            amtC = lerpColor(AMT, col, tint);

            // The result line fades in and rises 4 px, starting V_POP_AT ms in and lasting V_POP
            // ms.
            float p = clamp01((t - V_POP_AT) / (float) V_POP);
            float in = easeOutCubic(p); popA = in; rise = Math.round(4 * (1f - in));
        } else if (verdict == null && donation == null && headSince > 0 && now - headSince < ENTER_MS) {
            // New-bet entrance: rise and fade in.
            float p = easeOutCubic((now - headSince) / (float) ENTER_MS);
            a = p; dy = Math.round(6 * (1f - p));
        }
        // Keeps headMul from being applied twice on effect frames.
        if (!fx) a *= headMul;   // the fx branch already applied headMul
        if (a <= 0.02f) return;

        float fs = focusScale(), ps = sz(BetTheme.S.PAYS);
        int vis = headVis();
        // Worked example: slot h 57 sized for a 47 px displaced bet, showing 35 px of donation
        // fields. The fields drop (57 − 10 − 35)/2 = 6 px to centre.
        int fy = y + dy + HEAD_PAD + Math.max(0, (h - 10 - vis) / 2);   // centre the fields in the slot
        if (donShowing) {
            boolean gift = donation.tribute();
            textScaled(g, font, "\u00A7l" + takeTitle(), fs, left, fy, mulA(nameC, a));
            // The FROM/TO line fades up under the title.
            float subIn = easeOutCubic(clamp01((t - V_POP_AT) / 220f));
            int subC = lerpColor(col, DIM, 0.45f);
            int sy = fy + glyphH(fs) + 5 + Math.round(3 * (1f - subIn));
            textAt(g, font, takeSub(e), ps, left, sy, mulA(subC, a * subIn));
            // A gift's amount counts up; a donation shows it at once.
            long shown = gift ? Math.round(e.amount * (double) easeOutCubic(clamp01((giftTime(t) - 60f) / 420f))) : e.amount;
            String amt = Betting.fmt(shown);
            int amtY = fy + (vis - glyphH(fs)) / 2;   // amount centred against the fields
            textScaledRight(g, font, amt, fs, right, amtY, mulA(amtC, a));
            if (gift && config.betCoinOn) {
                // Coins spawn from the centre of the final amount's width, so their origin stays
                // put while the count-up text changes.
                int aw = Math.round(Theme.width(font, Betting.fmt(e.amount)) * fs);
                drawGift(g, t, a, y + dy, y + h + dy, right - aw / 2, amtY + glyphH(fs) / 2);
            }
            return;
        }
        // BET: [badge] · name+amount focus row · outcome line · add-on.
        if (e.hasGame()) {
            int c = Betting.gameColor(e.game);
            String lbl = "\u00A7l" + gameLabel(e.game);
            float bs = sz(BetTheme.S.BADGE);
            g.pose().pushMatrix();
            // The badge is drawn in its own scaled space, 12 px tall before scaling, so badgeH's
            // 15 px slot leaves a small gap below it.
            g.pose().translate(left, fy);
            g.pose().scale(bs, bs);
            int w = measure(font, lbl) + 8;
            g.fill(0, 0, w, 12, Theme.alpha(c, 0.18f * a));
            g.fill(0, 0, 2, 12, mulA(c, a));
            Theme.text(g, font, lbl, 5, 2, mulA(c, a));
            g.pose().popMatrix();
            fy += badgeH();
        }
        // The count chip: after the name (0), before the amount (1) or before the name (2).
        String hc = headCountText();
        // -1 means no chip, which skips all three placements below.
        int where = hc == null ? -1 : BetPrefs.group().where;
        int nx = left;
        // With the chip before the name, the name moves right by the chip width plus 6 scaled px.
        if (where == 2) nx += drawCount(g, font, hc, left, fy, mulA(countColor(e), a), fs) + Math.round(6 * fs);
        textScaled(g, font, e.user, fs, nx, fy, mulA(nameC, a));
        String amt = Betting.fmt(e.amount);
        textScaledRight(g, font, amt, fs, right, fy, mulA(amtC, a));
        if (where == 0) drawCount(g, font, hc, nx + Math.round((measure(font, e.user) + 6) * fs), fy, mulA(countColor(e), a), fs);
        else if (where == 1) {
            int cw = countW(font, hc);
            // Placed left of the amount, with a 6 px gap, using the unscaled widths multiplied by
            // the focus scale.
            drawCount(g, font, hc, right - Math.round((Theme.width(font, amt) + 6 + cw) * fs), fy, mulA(countColor(e), a), fs);
        }
        // A loss strikes through the amount in the verdict colour.
        if (fx && !verdict.win() && !verdict.refunded()) {
            float st = easeOutCubic(clamp01((t - 110f) / 240f));
            int aw = Math.round(Theme.width(font, amt) * fs);
            int sy = fy + glyphH(fs) / 2;
            if (st > 0f) g.fill(right - aw - 1, sy, right - aw - 1 + Math.round((aw + 2) * st), sy + 1, mulA(verdictColor(verdict), a));
        }
        fy += focusH();
        String line = outcomeLine(e);
        if (!fx) textAt(g, font, line, ps, left, fy, mulA(UP, a));
        else {
            // The old "PAYS" line fades out while the result line rises in.
            float old = 1f - clamp01(t / 110f);
            if (old > 0f) textAt(g, font, "PAYS " + Betting.fmt(Betting.previewWin(e)) + " ON WIN", ps, left, fy, mulA(UP, a * old));
            textAt(g, font, line, ps, left, fy + rise, mulA(col, a * popA));
        }
        fy += paysH();
        if (hasAddOn(e)) {
            int gc = Betting.gameColor(e.game);
            if (!fx) textAt(g, font, feeLine(e), ps, left, fy, mulA(gc, a));
            else {
                // Crossfade the add-on line from its unjudged text to the verdict text.
                float swap = clamp01(t / 180f);
                // feeLine reads the verdict field, so the verdict is cleared for one call to get
                // the unjudged text and restored straight away.
                Betting.Judged v = verdict; verdict = null; String before = feeLine(e); verdict = v;
                if (swap < 1f) textAt(g, font, before, ps, left, fy, mulA(gc, a * (1f - swap)));
                textAt(g, font, feeLine(e), ps, left, fy, mulA(gc, a * swap));
            }
        }
    }

    /** Gift animation time, scaled by the configured coin duration. */
    private float giftTime(long t) { return t * 520f / (Math.max(250, config.betCoinMs) * 1.20f); }

    /** The gift animation: two shine bands sweep the slot, coins burst from
     *  the amount, and sparkles twinkle across the card. */
    private void drawGift(GuiGraphicsExtractor g, long t, float a, int top, int bot, int ox, int oy) {
        // Gift time runs in units where 520 matches the normal coin duration. Worked example with
        // betCoinMs 520: 600 real ms is 600 × 520 / 624 = 500. Durations under 250 ms are treated
        // as 250.
        if (t < 0 || a <= 0.02f) return;
        int face = BetTheme.get(BetTheme.C.COIN_PAID);
        float sc = BetTheme.scale(BetTheme.S.COIN);
        float tt = giftTime(t);
        int w = cardR - cardL, h = bot - top;
        for (int pass = 0; pass < 2; pass++) { // 0 = wide band, 1 = narrow trailing band
            // Two shine bands: the narrow one starts 200 units after the wide one, and each
            // crosses in 480 units.
            float p = clamp01((tt - pass * 200f) / 480f);
            if (p <= 0f || p >= 1f) continue;
            float e = easeInOutCubic(p);
            int bw = pass == 0 ? 22 : 9;
            // The band starts fully left of the card and ends fully right; the extra h keeps the
            // slanted rows covered at both ends.
            int cx = cardL - bw - h / 2 + Math.round((w + 2 * bw + h) * e);
            // Alpha follows a sine bell, so each band is invisible at both ends of its pass.
            float al = (pass == 0 ? 0.20f : 0.34f) * (float) Math.sin(Math.PI * p) * a;
            for (int row = 0; row < h; row++) { // slanted band, clipped to the card
                // Each scanline shifts left by half its row index, slanting the band. It is
                // clipped to cardL..cardR.
                int x0 = Math.max(cardL, cx - bw / 2 - row / 2);
                int x1 = Math.min(cardR, cx + bw / 2 - row / 2);
                if (x1 > x0) g.fill(x0, top + row, x1, top + row + 1, Theme.alpha(lerpColor(face, 0xFFFFFFFF, 0.55f), al));
            }
        }
        int N = 11;
        for (int i = 0; i < N; i++) {
            // Fixed per-coin pseudo-random values.
            float rnd1 = frac(i * 0.754877f + 0.13f);
            float rnd2 = frac(i * 0.569840f + 0.37f);
            float rnd3 = frac(i * 0.381966f + 0.71f);
            // Coins launch 26 units apart and each lives 850 units.
            float born = i * 26f;
            float life = tt - born;
            if (life < 0f || life > 850f) continue;
            float s = life / 850f;
            // Thrown up and mostly left (some right), falling under gravity.
            float vx = -(20f + rnd1 * 105f) * (rnd3 > 0.8f ? -0.5f : 1f);
            float vy = -(60f + rnd2 * 80f);
            float px = ox + vx * s * 0.85f;
            // The quadratic term adds gravity. At s 1 a coin has fallen 140 px relative to its
            // straight path.
            float py = oy + vy * s * 0.85f + 140f * s * s;
            // Each coin fades in over 60 units and out over its last 250.
            float fade = a * clamp01(life / 60f) * (1f - clamp01((life - 600f) / 250f));
            // Spin: the disc narrows horizontally with |cos|.
            float ang = life / (55f + rnd1 * 40f) + i;
            // |cos| of the spin angle narrows the disc to give a flipping look; discScan keeps at
            // least 12% width.
            float sx = (float) Math.abs(Math.cos(ang));
            int r = Math.max(2, Math.round((3f + rnd2 * 1.6f) * sc));
            // The rim is the face colour blended 42% toward opaque black, and the inner disc is
            // drawn over it one pixel smaller.
            int rim = lerpColor(face, 0xFF000000, 0.42f);
            discScan(g, Math.round(px), Math.round(py), r, sx, mulA(rim, fade));
            discScan(g, Math.round(px), Math.round(py), r - 1, sx,
                mulA(Math.cos(ang) >= 0 ? face : lerpColor(face, 0xFF000000, 0.12f), fade)); // darker on the back face
            // The glint shows only when the coin is nearly face-on and its front is toward the
            // viewer.
            if (sx > 0.6f && Math.cos(ang) >= 0) // highlight glint
                g.fill(Math.round(px) - 1, Math.round(py) - r + 1, Math.round(px), Math.round(py) - r + 2, mulA(0xFFFFFFFF, 0.85f * fade));
        }
        // Staggered plus-shaped sparkles across the card.
        for (int i = 0; i < 9; i++) {
            float born = 50f + i * 55f;
            float life = tt - born;
            if (life < 0 || life > 380f) continue;
            float q = life / 380f;
            float tw = (float) Math.sin(Math.PI * q);
            // Positions are fixed per index, inset 10 px from the card's sides and 3 px from the
            // slot top.
            int sx0 = cardL + 10 + Math.round(frac(i * 0.618034f + 0.2f) * (w - 20));
            int sy0 = top + 3 + Math.round(frac(i * 0.414214f + 0.5f) * Math.max(1, h - 8));
            int len = Math.max(1, Math.round((1f + 3f * tw) * sc));
            int c = mulA(i % 2 == 0 ? 0xFFFFFFFF : lerpColor(face, 0xFFFFFFFF, 0.4f), a * tw);
            g.fill(sx0 - len, sy0, sx0 + len + 1, sy0 + 1, c);
            g.fill(sx0, sy0 - len, sx0 + 1, sy0 + len + 1, c);
        }
    }

    /**
     * Fractional part of v, always in [0, 1), including for negative v.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }

    /** /bet coin on|off|fast|normal|slow|&lt;ms&gt; — toggle the gift animation or
     *  set its duration (250–1500ms), save, and return the status line. */
    public static String coinCommand(Config c, String arg) {
        // A null argument counts as empty: nothing changes, but the config is still saved and the
        // status line returned.
        String a = arg == null ? "" : arg.strip().toLowerCase(Locale.ROOT);
        switch (a) {
            case "on": c.betCoinOn = true; break;
            case "off": c.betCoinOn = false; break;
            case "fast": c.betCoinMs = 340; break;
            case "normal": c.betCoinMs = 520; break;
            case "slow": c.betCoinMs = 800; break;
            case "": break;
            default:
                try {
                    // A trailing ms is accepted. For example 600ms stores 600, 90 stores 250 and
                    // 5000 stores 1500.
                    c.betCoinMs = Math.max(250, Math.min(1500, Integer.parseInt(a.replace("ms", ""))));
                    break;
                } catch (NumberFormatException e) {
                    // An unparsable argument returns the usage line without saving.
                    return "\u00A7c/bet coin on|off|fast|normal|slow|<ms> \u00A78\u00B7 \u00A77size: \u00A7f/bet size coin \u00A78\u00B7 \u00A77colours: \u00A7f/bet color coinpaid";
                }
        }
        c.save();
        return "\u00A76Gift animation \u00A78\u00B7 " + (c.betCoinOn ? "\u00A7aON" : "\u00A7cOFF")
            + " \u00A78\u00B7 \u00A77toss \u00A7f" + c.betCoinMs
            + "ms \u00A78\u00B7 \u00A77size \u00A7f/bet size coin \u00A78\u00B7 \u00A77colour \u00A7f/bet color coinpaid";
    }

    /** A filled disc of radius r, squashed horizontally by sx, drawn as scanlines. */
    private static void discScan(GuiGraphicsExtractor g, int cx, int cy, int r, float sx, int color) {
        // Worked example: radius 3 with sx 0.5. The middle scanline has half-width round(3 × 0.5)
        // = 2, so it spans 5 px.
        if (r <= 0) return;
        float w = Math.max(0.12f, sx);
        for (int dy = -r; dy <= r; dy++) {
            int half = Math.round((float) Math.sqrt(r * r - dy * dy) * w);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * NaN passes through unchanged, because both comparisons fail.
     */
    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * Does not clamp; callers clamp t to 0..1 first.
     */
    private static float easeOutCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private static float easeInCubic(float t) { return t * t * t; }

    /**
     * Worked example: t 0.25 gives 4 × 0.25³ = 0.0625, and t 0.75 gives 0.9375.
     */
    private static float easeInOutCubic(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3.0) / 2f;
    }

    /** Eased 0→1 progress over the last 220ms of a {@code total}-ms effect. */
    private static float exitProgress(long t, long total) {
        // Worked example: total 900 gives exitAt 680. At t 790 the input is 110/220 = 0.5, giving
        // 0.125. Before 680 the result is 0, and from 900 it is 1.
        long exitAt = total - 220L;
        return easeInCubic(clamp01((float) (t - exitAt) / (total - exitAt)));
    }

    /** The colour with its alpha multiplied by a. */
    private static int mulA(int argb, float a) {
        // The existing alpha, as a 0..1 fraction, is multiplied by a and handed to Theme.alpha.
        // For example alpha 128 at a 0.5 passes about 0.25.
        return Theme.alpha(argb, (argb >>> 24) / 255f * a);
    }

    /** Per-channel ARGB interpolation. */
    private static int lerpColor(int c0, int c1, float t) {
        // Worked example: halfway from opaque black to opaque white, each colour channel becomes
        // round(127.5) = 128.
        int a0 = c0 >>> 24, r0 = c0 >> 16 & 0xff, g0 = c0 >> 8 & 0xff, b0 = c0 & 0xff;
        int a1 = c1 >>> 24, r1 = c1 >> 16 & 0xff, g1 = c1 >> 8 & 0xff, b1 = c1 & 0xff;
        return Math.round(a0 + (a1 - a0) * t) << 24 | Math.round(r0 + (r1 - r0) * t) << 16
            | Math.round(g0 + (g1 - g0) * t) << 8 | Math.round(b0 + (b1 - b0) * t);
    }

    /** The displayed scale of each movable part (1 = natural), eased toward
     *  the saved size so a change glides instead of snapping. */
    private final float[] partShown = new float[BetHudParts.ALL.size()];
    /**
     * Last frame time for part easing; 0 forces a snap on the next call.
     */
    private long partNs = 0;

    /** Advance every part's displayed scale toward the saved target (eased
     *  once per frame in draw()). */
    private void easeParts() {
        long ns = System.nanoTime();
        float dt = partNs == 0 ? 1f : (ns - partNs) / 1e9f;
        partNs = ns;
        // Here a long gap snaps, and so does an unset value of 0 or less, which is what the array
        // starts with.
        boolean snap = dt > 0.25f;
        float k = 1f - (float) Math.exp(-dt / 0.07f);
        for (int i = 0; i < partShown.length; i++) {
            // Sizes are saved as percentages: 125 means scale 1.25.
            float target = config.betPartSize(BetHudParts.ALL.get(i).key()) / 100f;
            float v = partShown[i];
            v = snap || v <= 0f ? target : v + (target - v) * k;
            if (Math.abs(v - target) < 0.002f) v = target;
            partShown[i] = v;
        }
    }

    /**
     * Unknown parts, and parts not yet eased, read as 1 so rows keep their natural size.
     */
    private float partScale(String part) {
        for (int i = 0; i < partShown.length; i++)
            if (BetHudParts.ALL.get(i).key().equals(part))
                return partShown[i] <= 0f ? 1f : partShown[i];
        return 1f;
    }

    /** Apply a movable part's eased size to a row. */
    private Row in(String part, Row r) { return r.sized(partScale(part)); }

    /** Fit the rows into the card's bounds: shorten over-wide lineup rows,
     *  then fold lineup rows from the bottom into "N MORE WAITING" until the
     *  height fits (always keeping the first lineup row). */
    private void fitInBounds(Font font, List<Row> rows, int gw, int gh) {
        // Uses the saved HUD scale rather than the eased one, so the fit targets the final size
        // while the scale is still gliding.
        float[] b = boundsPx(config, gw, gh);
        float hs = config.betHudScaleFactor();
        int maxW = (int) ((b[2] - b[0]) / hs) - PADX * 2;
        int maxH = (int) ((b[3] - b[1]) / hs);
        // Width: shorten only the lineup rows.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Only rows recorded in lineupBets may be shortened; titles, terms and the head keep
            // their full text.
            if (!lineupBets.containsKey(r.key())) continue;
            if (rowWidth(font, r) > maxW) rows.set(i, shortened(font, r, maxW));
        }
        int h = PADY_TOP + PADY_BOT;
        for (Row r : rows) h += rowH(r);
        // Height: fold lineup rows into the waiting line.
        int folded = 0, wait = -1, first = -1, last = -1;
        for (int i = 0; i < rows.size(); i++) {
            if ("waiting".equals(rows.get(i).key())) wait = i;
            if (lineupBets.containsKey(rows.get(i).key())) {
                if (first < 0) first = i; last = i;
            }
        }
        boolean fits = h <= maxH;
        // Worked example: lineup rows at indices 4..7 on a card 20 px too tall. Rows 7, 6, … are
        // removed one at a time until the card fits, never removing row 4.
        for (int i = last; i > first && !fits; i--) {
            Row r = rows.get(i);
            Integer n = lineupBets.get(r.key());
            if (n == null) continue;
            rows.remove(i);
            // The waiting line's index shifts down when a row above it is removed.
            if (wait > i) wait--;
            h -= rowH(r);
            folded += n;               // a folded row may stand for a grouped run
            // With no waiting line yet, one is inserted where the folded row was and its height is
            // added back, so the next check counts it.
            if (wait < 0 && on("waiting")) {
                rows.add(i, waitingRow(0));
                wait = i;
                h += rowH(rows.get(i));
            }
            fits = h <= maxH;
        }
        if (folded == 0) return;
        // The waiting line shows the bets already waiting plus every folded bet. A grouped row
        // counts all the bets it stands for.
        if (wait >= 0) rows.set(wait, waitingRow(waitingBets + folded));
    }

    /** Shorten a row for the width fit: first the tag (down to 3 chars +
     *  ".."), then the name (down to 4 chars + ".."). The right column is
     *  untouched. */
    private Row shortened(Font font, Row r, int maxW) {
        Row cut = r;
        // The tag is cut first, from one character shorter down to 3. For example a 9-letter tag
        // ends as 3 letters plus two dots if the row is still too wide.
        int keep = r.tagged() ? r.tag().length() - 1 : 0;
        while (keep >= 3 && rowWidth(font, cut) > maxW) {
            cut = new Row(r.kind(), r.left(), r.right(), r.leftColor(), r.rightColor(),
                r.scale(), r.center(), r.tag().substring(0, keep) + "..", r.tagColor(),
                r.key(), r.count(), r.countColor());
            keep--;
        }
        Row tagCut = cut;
        // The name cut keeps whatever tag length the first loop reached.
        keep = r.left().length() - 1;
        while (keep >= 4 && rowWidth(font, cut) > maxW) {
            cut = new Row(r.kind(), r.left().substring(0, keep) + "..", r.right(),
                r.leftColor(), r.rightColor(), r.scale(), r.center(),
                tagCut.tag(), r.tagColor(), r.key(), r.count(), r.countColor());
            keep--;
        }
        // May still be wider than maxW once both limits are reached; the card then widens beyond
        // the bounds width.
        return cut;
    }

    /** Drop dividers at the edges and doubled dividers. */
    private static void tidyDividers(List<Row> rows) {
        // Runs from the end, so removing a trailing divider exposes the next one as last. Worked
        // example: A, DIV, DIV becomes A, DIV and then A.
        for (int i = rows.size() - 1; i >= 0; i--) {
            boolean div = rows.get(i).kind() == DIV;
            if (div && (i == 0 || i == rows.size() - 1
                || rows.get(i - 1).kind() == DIV)) rows.remove(i);
        }
        while (!rows.isEmpty() && rows.get(0).kind() == DIV) rows.remove(0);
    }

    // ── auction layout ──
    private void buildAuction(List<Row> rows) {
        // A running auction shows the clock, then the top or starting bid and the feed. Otherwise
        // it shows the rules and the last result.
        if (Betting.auctionRunning()) {
            if (Betting.auctionSettling()) {
                long s = Betting.auctionSettleMsLeft();
                // While settling, the clock reads GOING with a pulsing colour, and the last-call
                // line counts the settle time down in whole seconds.
                rows.add(bigClock("GOING\u2026", pulseRed()));
                if (on("auction")) rows.add(in("auction", sub("LAST CALL \u00B7 " + secs(s) + "s", CLOCK_END)));
            } else {
                long left = Betting.auctionMsLeft();
                rows.add(bigClock(Betting.fmtClock(left), clockColor(left)));
            }
            rows.add(div());
            boolean hasBid = Betting.auctionHighBidder() != null;
            if (on("labels")) rows.add(in("labels", section(hasBid ? "TOP BID" : "STARTING BID")));
            if (hasBid) {
                // Keyed focus so switching between NO BIDS and a bidder crossfades in the same
                // row.
                rows.add(focus(Betting.auctionHighBidder(), Betting.fmt(Betting.auctionHigh()), INK, INK).keyed("focus"));
                if (on("auction")) {
                    // The hint asks either to beat the current high or to reach the required next
                    // bid, depending on the auction rule.
                    String need = Betting.auctionAnyHigher()
                        ? "BEAT " + Betting.fmt(Betting.auctionHigh()) + " TO TAKE IT"
                        : "NEXT \u2265 " + Betting.fmt(Betting.auctionRequired());
                    rows.add(in("auction", sub(need, DIM)));
                }
            } else {
                rows.add(focus("NO BIDS", Betting.fmt(Betting.auctionMinBid()), DIM, DIM).keyed("focus"));
            }
            if (on("feed")) auctionFeedRows(rows);
        } else {
            // Not running: the rules, then the last auction's result.
            if (on("auction")) {
                rows.add(div());
                rows.add(in("auction", lv("MIN BID", Betting.fmt(config.bettingAuctionMinBid), INK)));
                rows.add(in("auction", Betting.auctionAnyHigher()
                    ? lv("TO LEAD", "ANY HIGHER BID", INK)
                    : lv("INCREMENT", "+" + Betting.fmt(config.bettingAuctionIncrement), INK)));
            }
            long tips = Betting.auctionTips();
            long late = Betting.auctionLate();
            int refunds = Betting.auctionRefundCount();
            // No winner, tips, late money or refunds means the auction has not run; only NOT
            // STARTED shows below the rules.
            if (Betting.auctionHighBidder() == null && tips <= 0 && late <= 0 && refunds <= 0) {
                rows.add(in("auction", note("NOT STARTED")));
                return;
            }
            rows.add(div());
            if (Betting.auctionHighBidder() != null) {
                if (on("labels")) rows.add(in("labels", section("WON BY")));
                rows.add(in("feed", feed(Betting.auctionHighBidder(), Betting.fmt(Betting.auctionHigh()), WONC)));
            }
            if (tips > 0) rows.add(in("feed", lv("TIPS", Betting.fmt(tips), ATIP)));
            if (late > 0) rows.add(in("feed", lv("LATE", Betting.fmt(late), BetTheme.get(BetTheme.C.N_LATE))));
            if (refunds > 0) rows.add(in("feed", lv("REFUNDED", refunds + (refunds == 1 ? " BID" : " BIDS"), LATEC)));
        }
    }

    /** The recent auction feed (newest first), up to the configured row count,
     *  then the running tip total. */
    private void auctionFeedRows(List<Row> rows) {
        // Fetches four more entries than the row budget so skipped entries (top-bid repeats and
        // other statuses) still leave enough to fill it.
        int show = Math.max(1, config.bettingHudRows);
        List<Betting.Entry> feed = Betting.auctionFeed(show + 4);
        String topUser = Betting.auctionHighBidder();
        long topAmt = Betting.auctionHigh();
        List<Row> lines = new ArrayList<>();
        long tips = 0;
        for (Betting.Entry e : feed) {
            if (lines.size() >= show) break;
            switch (e.status) {
                case BID -> {
                    // The top bid is already shown in the block above.
                    boolean topRepeat = Betting.fmt(e.amount).equals(Betting.fmt(topAmt))
                        && e.user.equals(topUser);
                    // Leaves only the switch, so the loop goes on to the next entry.
                    if (topRepeat) break;
                    lines.add(feed(e.user, Betting.fmt(e.amount), BIDC).keyed("f" + e.id));
                }
                case OUTBID -> lines.add(feed(e.user, Betting.fmt(e.amount), OUTBIDC).keyed("f" + e.id));
                case DONATION -> { tips += e.amount; lines.add(feed("\u2665 " + e.user, Betting.fmt(e.amount), ATIP).keyed("f" + e.id)); }
                case REFUNDED -> lines.add(feed("\u27F2 " + e.user, Betting.fmt(e.amount), LATEC).keyed("f" + e.id));
                default -> {}
            }
        }
        if (!lines.isEmpty()) {
            rows.add(div());
            if (on("labels")) rows.add(in("labels", section("RECENT")));
            for (Row l : lines) rows.add(in("feed", l));
        }
        // The running tip total for the whole auction, shown after the feed.
        long allTips = Betting.auctionTips();
        if (allTips > 0) rows.add(in("feed", lv("TIPS", Betting.fmt(allTips), ATIP)));   // running total
    }

    /** Whole seconds remaining, rounded up, at least 1. */
    private static String secs(long ms) { return String.valueOf(Math.max(1, (ms + 999) / 1000)); }

    /** CLOCK_END with a breathing alpha, for the "GOING…" clock. */
    private static int pulseRed() {
        // The sine period is about 1 s (2π × 160 ms), breathing the alpha between 60% and 100%.
        double ph = (Math.sin(System.currentTimeMillis() / 160.0) + 1) / 2.0;
        return Theme.alpha(CLOCK_END, 0.60f + 0.40f * (float) ph);
    }

    /**
     * Worked example: min 100 and max 0 gives the MIN form. Both at 0 or below give ANY BET. The
     * multiplier follows with a times sign.
     */
    private static String termsLine(long min, long max) {
        String range;
        if (min <= 0 && max <= 0) range = "ANY BET";
        else if (min > 0 && max > 0) range = Betting.fmt(min) + "\u2013" + Betting.fmt(max);
        else if (max > 0) range = "UP TO " + Betting.fmt(max);
        else range = "MIN " + Betting.fmt(min);
        return range + "  \u00B7  " + trimMult(Betting.multiplier()) + "\u00D7";
    }
    /**
     * Whole multipliers print without a decimal: 2.0 gives 2. Others round to one decimal: 1.25
     * gives 1.3, 1.24 gives 1.2.
     */
    private static String trimMult(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(Math.round(d * 10) / 10.0);
    }

    /** Auction-clock colour: OK above 13 s, a ramp to WARN over 13–12 s, WARN
     *  6–12 s, a ramp to END over 6–5 s, then END, breathing in the last 3.5 s. */
    private static int clockColor(long msLeft) {
        // Worked example: 12 500 ms left is halfway through the first ramp, so the colour is half
        // WARN, half OK. At exactly 5000 ms it is plain END.
        if (msLeft > 13_000) return CLOCK_OK;
        if (msLeft > 12_000) return lerpColor(CLOCK_WARN, CLOCK_OK, (msLeft - 12_000) / 1000f);
        if (msLeft > 6_000)  return CLOCK_WARN;
        if (msLeft > 5_000)  return lerpColor(CLOCK_END, CLOCK_WARN, (msLeft - 5_000) / 1000f);
        if (msLeft <= 3_500) {
            double ph = (Math.sin(System.currentTimeMillis() / 160.0) + 1) / 2.0; // 0..1
            // The pulse deepens over the first 500 ms of the last 3.5 s. At 3 000 ms left it is at
            // full depth, swinging alpha between 60% and 100%.
            float a = clamp01((3500 - msLeft) / 500f);                             // pulse depth ramps in
            return mulA(CLOCK_END, (1f - 0.40f * a * (1f - (float) ph)));          // pulse down to 60%
        }
        return CLOCK_END;
    }


    /** Row widths include the tag box and count chip. */
    private int rowWidth(Font font, Row r) {
        // Plain scaled rows are measured at scale 1 and the width is multiplied by the scale,
        // matching how drawRow paints them.
        if (plainScaled(r)) return Math.round(rowWidth(font, unscaled(r)) * r.scale());
        switch (r.kind()) {
            case DIV: return 0;
            case BIGCLOCK: return Math.round(measure(font, r.left()) * r.scale());
            case FOCUS: {
                int lw = Math.round(measure(font, r.left()) * r.scale());
                return r.right().isEmpty() ? lw : lw + 22 + Math.round(measure(font, r.right()) * r.scale());
            }
            case TERMS: return measure(font, r.left());
            case BADGE: return measure(font, r.left()) + 8;
            case HEAD:  return headWidth(font, headEntry);
            default: {
                int lw = measure(font, r.left());
                // A tag adds a 6 px gap after a non-empty label, its text width, and up to 6 px of
                // box padding eased by boxK.
                if (r.tagged()) lw += (r.left().isEmpty() ? 0 : 6) + Theme.width(font, r.tag()) + Math.round(6 * boxK);
                if (r.counted()) lw += 6 + countW(font, r.count());
                // Rows with a right value add a 22 px gap plus that value's width.
                return r.right().isEmpty() ? lw : lw + 22 + measure(font, r.right());
            }
        }
    }
    /** Rows drawn unscaled under a scale transform; clocks, focus rows, the
     *  head and dividers handle their own scale. */
    private static boolean plainScaled(Row r) {
        // A scale of exactly 1 draws directly, with no matrix push.
        return r.scale() != 1f
            && r.kind() != BIGCLOCK && r.kind() != FOCUS && r.kind() != HEAD && r.kind() != DIV;
    }
    /** The row at scale 1; the caller applies the scale. */
    private static Row unscaled(Row r) {
        // Dropping only the scale lets rowWidth and drawRow reuse their scale-1 paths.
        return new Row(r.kind(), r.left(), r.right(), r.leftColor(), r.rightColor(),
            1f, r.center(), r.tag(), r.tagColor(), r.key(), r.count(), r.countColor());
    }

    /** Text width plus an allowance for bold: one px per glyph in the §l run,
     *  plus 2. */
    private static int measure(Font font, String s) {
        // Worked example: a string whose bold run is the three letters of WIN, ended by §r,
        // measures 3 + 2 = 5 px wider than its plain width.
        int w = Theme.width(font, s);
        int b = s.indexOf("\u00A7l");
        if (b >= 0) {
            int r = s.indexOf("\u00A7r", b);
            w += Theme.strip(s.substring(b, r < 0 ? s.length() : r)).length() + 2;
        }
        return w;
    }

    private void drawRow(GuiGraphicsExtractor g, Font font, Row r, int left, int right, int y) {
        // The row is drawn at scale 1 inside a scaled pose. The right edge is converted into that
        // space so right-aligned text still lands at the card's edge.
        if (plainScaled(r)) {
            float sc = r.scale();
            g.pose().pushMatrix();
            g.pose().translate(left, y);
            g.pose().scale(sc, sc);
            drawRow(g, font, unscaled(r), 0, Math.round((right - left) / sc), 0);
            g.pose().popMatrix();
            return;
        }
        switch (r.kind()) {
            case DIV: {
                // A divider is a 1 px rule centred in its row height.
                int ry = y + rowH(r) / 2;
                g.fill(left, ry, right, ry + 1, DIVC);
                return;
            }
            case BIGCLOCK: {
                int cx = (left + right) / 2;
                textScaledCentered(g, font, r.left(), r.scale(), cx, y, r.leftColor());
                return;
            }
            case FOCUS: {
                textScaled(g, font, r.left(), r.scale(), left, y, r.leftColor());
                if (!r.right().isEmpty()) textScaledRight(g, font, r.right(), r.scale(), right, y, r.rightColor());
                return;
            }
            case TERMS:
                Theme.text(g, font, r.left(), left, y, r.leftColor());
                return;
            case BADGE: {
                int w = measure(font, r.left()) + 8;
                // The badge fill is the row colour at 18% alpha, with a solid 2 px left edge.
                g.fill(left, y, left + w, y + 12, Theme.alpha(r.leftColor(), 0.18f));
                g.fill(left, y, left + 2, y + 12, r.leftColor());
                Theme.text(g, font, r.left(), left + 5, y + 2, r.leftColor());
                return;
            }
            case HEAD:
                // The head ignores the row's own colours; drawHead takes its alpha from headMul
                // and its own timings.
                drawHead(g, font, headEntry, left, right, y);
                return;
            default: {
                // PROFIT rows are taller than plain rows, so their text drops 2 px to sit lower in
                // the row.
                if (r.kind() == PROFIT) y += 2;
                // The count chip: before the label (2), after it (0), or before the amount (1).
                int where = r.counted() ? BetPrefs.group().where : -1;
                int lx = left;
                if (where == 2) lx += drawCount(g, font, r.count(), left, y, r.countColor(), 1f) + 6;
                Theme.text(g, font, r.left(), lx, y, r.leftColor());
                // The tag and an after-label chip start 6 px past the label; an empty label adds
                // no gap.
                int cx = lx + (r.left().isEmpty() ? 0 : measure(font, r.left()) + 6);
                if (where == 0) {
                    cx += drawCount(g, font, r.count(), cx, y, r.countColor(), 1f) + 6;
                }
                if (r.tagged()) {
                    // Tag with an optional tinted box, eased by boxK.
                    int tw = Theme.width(font, r.tag());
                    int pad = Math.round(3 * boxK);
                    // The tag box's alpha also takes the tag colour's alpha, so it fades with the
                    // row during fades and crossfades.
                    if (boxK > 0.01f) g.fill(cx, y - 1, cx + tw + pad * 2, y + 9, Theme.alpha(r.tagColor(), 0.18f * boxK * ((r.tagColor() >>> 24) / 255f)));
                    Theme.text(g, font, r.tag(), cx + pad, y, r.tagColor());
                }
                if (!r.right().isEmpty()) Theme.textRight(g, font, r.right(), right, y, r.rightColor());
                if (where == 1) {
                    int cw = countW(font, r.count());
                    // A chip placed before the amount sits left of the right-aligned value, with a
                    // 6 px gap.
                    drawCount(g, font, r.count(), right - measure(font, r.right()) - 6 - cw, y, r.countColor(), 1f);
                }
                return;
            }
        }
    }

    /** The count chip's drawn width at scale 1. */
    private static int countW(Font font, String c) {
        // Bold chips measure the bold allowance too. The 6 px backing padding eases with chipK,
        // and the whole chip is scaled by the MULTI size.
        BetPrefs.Group gp = BetPrefs.group();
        return Math.round((measure(font, (gp.bold ? "§l" : "") + c) + 6 * chipK) * sz(BetTheme.S.MULTI));
    }

    /** Draw the count chip at the MULTI scale times {@code s}, with an
     *  optional tinted backing eased by chipK. Returns its width. */
    private static int drawCount(GuiGraphicsExtractor g, Font font, String c, int x, int y, int color, float s) {
        // A null count or a colour with alpha under 4 draws nothing and returns 0 width, so
        // callers add no gap.
        if (c == null || (color >>> 24) < 4) return 0;   // nothing to draw when (nearly) transparent
        BetPrefs.Group gp = BetPrefs.group();
        float k = sz(BetTheme.S.MULTI) * s;
        String txt = (gp.bold ? "\u00A7l" : "") + c;
        int w = Math.round((measure(font, txt) + 6 * chipK) * k);
        g.pose().pushMatrix();
        // Keep the chip vertically centred on the row's text band.
        g.pose().translate(x, y + 4 * s - 4 * k);
        g.pose().scale(k, k);
        int pad = Math.round(CHIP_PAD * chipK);
        if (chipK > 0.01f) g.fill(0, -1, measure(font, txt) + pad * 2, 9,
            Theme.alpha(color, 0.20f * chipK * ((color >>> 24) / 255f)));
        Theme.text(g, font, txt, pad, 0, color);
        g.pose().popMatrix();
        return w;
    }

    /** The count's colour: the bet's game colour when enabled, else MULTI. */
    private static int countColor(Betting.Entry e) {
        // Grouped counts take the bet's game colour only when that preference is on and the bet
        // has a game.
        if (BetPrefs.group().gameColor && e.hasGame()) return Betting.gameColor(e.game);
        return BetTheme.get(BetTheme.C.MULTI);
    }

    /** Text at (x, y), scaled about that point. */
    private static void textAt(GuiGraphicsExtractor g, Font f, String s, float sc, int x, int y, int color) {
        // Unscaled text skips the matrix push; scaled text is drawn at the origin of a translated,
        // scaled pose.
        if ((color >>> 24) < 4) return;   // skip (nearly) transparent text
        if (sc == 1f) { Theme.text(g, f, s, x, y, color); return; }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        Theme.text(g, f, s, 0, 0, color);
        g.pose().popMatrix();
    }

    /** Text at (x, y) under a scale, with the position divided back out. */
    private static void textScaled(GuiGraphicsExtractor g, Font f, String s, float sc, int x, int y, int color) {
        // The position is divided by the scale and rounded, so scaled text lands within half a
        // scaled pixel of x, y.
        if ((color >>> 24) < 4) return;   // skip (nearly) transparent text
        g.pose().pushMatrix();
        g.pose().scale(sc, sc);
        Theme.text(g, f, s, Math.round(x / sc), Math.round(y / sc), color, true);
        g.pose().popMatrix();
    }

    /**
     * Centring uses the plain text width, without the bold allowance measure would add.
     */
    private static void textScaledCentered(GuiGraphicsExtractor g, Font f, String s, float sc, int cx, int y, int color) {
        int w = Math.round(Theme.width(f, s) * sc);
        textScaled(g, f, s, sc, cx - w / 2, y, color);
    }

    /**
     * Right alignment uses the plain text width, without the bold allowance.
     */
    private static void textScaledRight(GuiGraphicsExtractor g, Font f, String s, float sc, int right, int y, int color) {
        int w = Math.round(Theme.width(f, s) * sc);
        textScaled(g, f, s, sc, right - w, y, color);
    }

    /** The card's panel: background fill, outline, and left stripe, all at
     *  opacity {@code a}. While moving, a fixed highlight outline and a full
     *  stripe are drawn. */
    private static void panelCard(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2,
                                  boolean moving, boolean outline, int stripe, float a) {
        // Only the background and stripe take the card fade while moving; the move outline is
        // drawn at a fixed opaque colour.
        g.fill(x1, y1, x2, y2, mulA(PANEL_BG, a));
        if (moving) {
            Theme.outline(g, x1, y1, x2, y2, 0xFFFFB84A);
        } else if (outK > 0.01f) {
            Theme.outline(g, x1, y1, x2, y2, mulA(BORDER, a * outK));
        }
        if (moving || stripeK > 0.01f)
            g.fill(x1, y1, x1 + 2, y2, mulA(stripe, a * (moving ? 1f : stripeK)));
    }

    /** The stripe colour: the move highlight while moving; otherwise the theme
     *  stripe, blended toward the donation or verdict colour while one shows. */
    private int stripeColor(boolean moving) {
        // Worked example for a donation: the stripe blends toward the flash colour over 160 ms and
        // back over the donation's last 220 ms. A verdict blends in over 120 ms and out with
        // exitProgress.
        if (moving) return STRIPE_HI;
        long now = System.currentTimeMillis();
        if (donation != null) {
            long t = now - donation.at();
            float in  = clamp01(t / 160f);
            float out = 1f - clamp01((t - (Betting.donationMs(donation) - 220L)) / 220f);
            return lerpColor(STRIPE, flashColor(), easeInOutCubic(in) * out);
        }
        if (verdict == null) return STRIPE;
        long t = now - verdict.at();
        float in  = clamp01(t / 120f);
        float out = 1f - exitProgress(t, Betting.verdictMs(verdict));
        return lerpColor(STRIPE, verdictColor(verdict), in * out);
    }

    /** The tribute colour for gifts, the donation colour otherwise. */
    private int flashColor() { return donation != null && donation.tribute() ? BetTheme.get(BetTheme.C.V_TRIBUTE) : TIP; }

    /**
     * Double outcomes take one of four colours by doubled versus close and refunded versus kept.
     * Otherwise refunds, wins and losses each have their own colour.
     */
    private static int verdictColor(Betting.Judged v) {
        if (v.isDouble()) {   // doubling colours
            boolean dbl = v.dbl() == 2;
            return BetTheme.get(v.refunded()
                ? (dbl ? BetTheme.C.V_DOUBLE_REF : BetTheme.C.V_CLOSE_REF)
                : (dbl ? BetTheme.C.V_DOUBLE_KEPT : BetTheme.C.V_CLOSE_KEPT));
        }
        if (v.refunded()) return REFUND;
        return BetTheme.get(v.win() ? BetTheme.C.V_WIN : BetTheme.C.V_LOSE);
    }

    /**
     * A null or blank title falls back to a fixed default, and long titles are cut to 28
     * characters.
     */
    private static String safeTitle(String t) {
        if (t == null || t.isBlank()) return "The Red Room";
        return t.length() > 28 ? t.substring(0, 28) : t;
    }
}
