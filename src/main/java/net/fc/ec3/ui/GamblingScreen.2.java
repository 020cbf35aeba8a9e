package net.fc.ec3.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetPower;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.RemoteBet;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GamblingScreen extends Panel {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATECLOCK = DateTimeFormatter.ofPattern("MMM d HH:mm:ss").withZone(ZoneId.systemDefault());
    private static int REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
    private final Config config;

    /**
     * These are static, so scope, viewed session and page carry over to the next instance of this
     * screen.
     */
    private static boolean sessionScope = true;
    private static int viewSess = 0;

    private String expanded = null;
    private String expandedPay = null;
    private String expandedAuc = null;
    private String search = "";
    private boolean searching = false;
    private String selUser = null;
    private long selEntry = -1;
    private int selY = -1;

    private final Map<Long, String> refundOld = new HashMap<>();
    private final Map<Long, Long> refundAt = new HashMap<>();

    private enum Page {
        BETS("Bets"),
        AUCTIONS("Auctions"),
        PAYMENTS("Payments"),
        HOUSE("House rules"),
        GAMES("Games"),
        AUCTION("Auction"),
        SESSIONS("Sessions"),
        CARD("Betting card"),
        OVERLAYS("Stream overlays"),
        EFFECTS("Messages & effects"),
        REMOTE("Remote"),
        BATTERY("Battery");

        final String label;
        Page(String l) {
            label = l;
        }

        boolean ledger() {
            return this == BETS || this == AUCTIONS || this == PAYMENTS;
        }

        boolean shown() {
            return true;
        }
    }
    private static Page page = Page.BETS;
    /** When the current page last changed. */
    private long pageAt = System.currentTimeMillis();

    private float sideHiY = -1;
    private int sideHiTarget = -1;

    private double sideScroll = 0;
    private double sideScrollShown = 0;
    private int sideContentH = 0;

    private final List<Hit> hits = new ArrayList<>();

    private int originY;

    private record Agg(String user, int bets, long paidIn, long toMe, long firstTs, long lastTs,
                       List<Betting.Entry> rows) {
    }

    private float ghost = 0f;
    /** UI scale; mouse coordinates are divided by it. */
    private float ui = 1f;

    private int drawPage(GuiGraphicsExtractor g, int mx0, int y, int mw, int mx, int my) {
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

    private void drawSidebar(GuiGraphicsExtractor g, int x, int mx, int my) {
        int top = bodyTop, bot = bodyBottom;
        g.fill(x, top, x + 124, bot, 0x66000000);
        // Clamps against sideContentH from the previous frame, because this frame's height is only
        // known after the items are laid out.
        double sideMax = Math.max(0, sideContentH - (bot - top));
        sideScroll = Math.max(0, Math.min(sideMax, sideScroll));
        // Eases the shown scroll toward the target by 1 - exp(-frameDt / 0.045) of the gap each
        // frame. For example, frameDt = 0.045 closes about 63% of it. A zero or negative frameDt
        // jumps straight to the target.
        sideScrollShown += (sideScroll - sideScrollShown)
                * (frameDt <= 0 ? 1.0 : 1.0 - Math.exp(-frameDt / 0.045));
        // Snaps once within 0.3 so the easing settles instead of creeping forever.
        if (Math.abs(sideScroll - sideScrollShown) < 0.3) sideScrollShown = sideScroll;
        int off = (int) Math.round(sideScrollShown);

        if (sideHiTarget >= 0) {
            // A negative sideHiY means there is no highlight yet, so the first frame places it
            // exactly instead of sliding in from above.
            float k = frameDt <= 0 || sideHiY < 0 ? 1f : 1f - (float) Math.exp(-frameDt / 0.05f);
            sideHiY = sideHiY < 0 ? sideHiTarget : sideHiY + (sideHiTarget - sideHiY) * k;
            if (Math.abs(sideHiY - sideHiTarget) < 0.3f) sideHiY = sideHiTarget;
            // sideHiTarget is in unscrolled content coordinates (see sideItem), so the current
            // offset is subtracted only when drawing.
            int hy = Math.round(sideHiY) - off;
            g.fill(x, hy, x + 124, hy + 16, 0x26FFB84A);
            g.fill(x, hy, x + 2, hy + 16, 0xFFFFD24A);
        }
        int sy = top + 8 - off;
        sy = sideHead(g, x, sy, "LEDGER");
        sy = sideItem(g, x, sy, Page.BETS, String.valueOf(aggregate().size()), mx, my);
        sy = sideItem(g, x, sy, Page.AUCTIONS, Betting.auctionRunning() ? "\u00a7cLIVE" : String.valueOf(aggregateAuctions().size()), mx, my);
        sy = sideItem(g, x, sy, Page.PAYMENTS, String.valueOf(aggregatePayouts().size()), mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "SET UP");
        sy = sideItem(g, x, sy, Page.HOUSE, null, mx, my);
        sy = sideItem(g, x, sy, Page.GAMES, String.valueOf(Betting.gameFees().size()), mx, my);
        sy = sideItem(g, x, sy, Page.AUCTION, Betting.auctionRunning() ? "\u00a7cLIVE" : null, mx, my);
        sy = sideItem(g, x, sy, Page.SESSIONS, pastSession() ? "\u00a7e#" + viewSess : "#" + Betting.session(), mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "ON STREAM");
        sy = sideItem(g, x, sy, Page.CARD, null, mx, my);
        sy = sideItem(g, x, sy, Page.OVERLAYS, null, mx, my);
        sy = sideItem(g, x, sy, Page.EFFECTS, null, mx, my);
        sy += 6;
        sy = sideHead(g, x, sy, "THIS PC");
        sy = sideItem(g, x, sy, Page.REMOTE, RemoteBet.linked() ? "\u00a7a\u25cf" : RemoteBet.active() ? "\u00a7e\u25cf" : null, mx, my);
        sy = sideItem(g, x, sy, Page.BATTERY, !BetPower.on ? "\u00a78off" : BetPower.holding() ? "\u00a7a" + BetPower.fps() : null, mx, my);

        sy += 6;
        g.fill(x + 8, sy, x + 124 - 8, sy + 1, 0x1AFFFFFF);
        sy += 7;
        int iw = 108;
        Theme.text(g, font, "\u00a78BETTING", x + 8, sy, 0xFF6A7078);
        sy += 10;
        segFixed(g, x + 8, sy, iw, new String[]{"On", "Off"}, config.bettingEnabled ? 0 : 1, mx, my,
                i -> EC3Client.setBettingEnabled(i == 0));
        sy += 19;
        Theme.text(g, font, "\u00a78MODE", x + 8, sy, 0xFF6A7078);
        sy += 10;
        segFixed(g, x + 8, sy, iw, new String[]{"Gamble", "Auction"}, Betting.mode() == Betting.Mode.AUCTION ? 1 : 0, mx, my, i -> {
            config.bettingMode = i == 1 ? "AUCTION" : "GAMBLE";
            config.save();
        });
        sy += 19;

        Theme.text(g, font, "\u00a78SHOWING", x + 8, sy, 0xFF6A7078);
        // Changing scope clears expansions and selection, since the rows differ between views.
        sy += 10;
        segFixed(g, x + 8, sy, iw, new String[]{pastSession() ? "#" + viewSess : "Session", "All-time"},
                sessionScope ? 0 : 1, mx, my, i -> {
                    sessionScope = i == 0;
                    expanded = null;
                    expandedPay = null;
                    expandedAuc = null;
                    clearSel();
                });

        // The back button's height grows and shrinks with the hover animation, and the scissor
        // clips it while it is partly open.
        float back = hover("sidePast", pastSession());
        if (back > 0.01f) {
            int bh = Math.round(16 * back);
            g.enableScissor(x, sy + 16, x + 124, sy + 16 + bh);
            String lb = "\u21a9 back to live #" + Betting.session();
            boolean bhv = hovering(x + 8, sy + 17, iw, 14, mx, my);
            g.fill(x + 8, sy + 17, x + 8 + iw, sy + 31, bhv ? 0x1AFFFFFF : 0x0DFFFFFF);
            Theme.text(g, font, lb, x + 8 + (iw - Theme.width(font, lb)) / 2, sy + 20, fadeA(0xFFFFD24A, back));
            g.disableScissor();
            // It is only clickable while a past session is actually shown, not while it fades out.
            if (pastSession())
                hit(x + 8, sy + 17, iw, 14, () -> {
                    // viewSess 0 means the live session.
                    viewSess = 0;
                    expanded = null;
                    expandedPay = null;
                    expandedAuc = null;
                    clearSel();
                });

            // Later items move down by the animated height, so they slide instead of jumping.
            sy += bh;
        }
        sy += 22;
        String[][] keys = {
                {"\u2191 \u2193", "pick a bet"}, {"Shift+\u2191\u2193", "pages"},
                {"\u2190", "refund it"}, {"\u2192", "payments"},
                {"Shift+\u2190", "HUD: refund"}, {"Shift+\u2192", "HUD: item win"},
        };
        // The key list is drawn only if it fits above the bottom of the unscrolled sidebar. Adding
        // off undoes the scroll so the decision does not flip while scrolling.
        if (sy + off + 12 + keys.length * 10 < bot - 4) {
            g.fill(x + 8, sy, x + 124 - 8, sy + 1, 0x1AFFFFFF);
            sy += 6;
            Theme.text(g, font, "\u00a78KEYS", x + 8, sy, 0xFF6A7078);
            sy += 11;
            for (String[] k : keys) {
                Theme.text(g, font, "\u00a7f" + k[0], x + 8, sy, 0xFFFFFFFF);
                Theme.text(g, font, "\u00a77" + k[1], x + 54, sy, 0xFFAAB0BC);
                sy += 10;
            }
        }
        // Content height in unscrolled coordinates. It is read by the next frame's clamp and by
        // mouseScrolled.
        sideContentH = sy + off + 6 - top;

        if (sideMax > 0) {
            int trackH = bot - top;
            // The thumb is proportional to the visible share, with a minimum of 12. For example, a
            // track of 200 and content of 400 gives 100. max(1, ...) guards an empty content
            // height.
            int barH = Math.max(12, trackH * trackH / Math.max(1, sideContentH));
            // min keeps the thumb inside the track if the shown scroll briefly exceeds the clamped
            // maximum.
            int barY = top + (int) ((trackH - barH) * Math.min(sideMax, sideScrollShown) / sideMax);
            g.fill(x + 124 - 3, barY, x + 124 - 1, barY + barH, 0x55FFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Coordinates are converted to unscaled UI units before any hit test.
        mx /= ui;
        my /= ui;
        // While ghost is above zero the wheel is consumed and does nothing.
        if (ghost > 0) return true;
        // The wheel over the left 138 units of the body scrolls the sidebar, 26 units per notch.
        // Scrolling up lowers the offset, and the result is clamped to [0, content - visible].
        if (mx < 138 && my >= bodyTop && my < bodyBottom) {
            sideScroll = Math.max(0,
                    Math.min(Math.max(0, sideContentH - (bodyBottom - bodyTop)), sideScroll - sy * 26));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private int sideHead(GuiGraphicsExtractor g, int x, int sy, String s) {
        Theme.text(g, font, "\u00a78" + s, x + 8, sy, 0xFF6A7078);
        return sy + 11;
    }

    private int sideItem(GuiGraphicsExtractor g, int x, int sy, Page p, String badge, int mx, int my) {
        boolean on = page == p;
        // The current page gets no hover tint.
        float h = hover("side" + p.name(), !on && hovering(x, sy, 124, 16, mx, my));
        if (h > 0) g.fill(x, sy, x + 124, sy + 16,
                Theme.alpha(0xFFFFFFFF, 0.10f * h));
        // Stored with the scroll added back, so the highlight target stays in content coordinates.
        if (on) sideHiTarget = sy + (int) Math.round(sideScrollShown);
        Theme.text(g, font, p.label, x + 10, sy + 4, on ? 0xFFFFFFFF : mix(0xFFAAB0BC, 0xFFFFFFFF, h));
        if (badge != null)
            Theme.textRight(g, font, badge.startsWith("\u00a7") ? badge : "\u00a78" + badge, x + 124 - 8, sy + 4, 0xFF6A7078);
        hit(x, sy, 124, 16, () -> goPage(p));
        return sy + 17;
    }

    /**
     * Any pending edit is committed before the page switches. Search closes even when the same
     * page is clicked, but scroll and selection reset only on a real change.
     */
    private void goPage(Page p) {
        commitEdit();
        searching = false;
        if (page != p) {
            page = p;
            scroll = 0;
            snapScroll();
            clearSel();
            pageAt = System.currentTimeMillis();
        }
    }

    private int drawBets(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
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
            g.centeredText(font, search.isEmpty() ? "\u00a78nobody has paid yet in this view"
                    : "\u00a78no players match \"" + search + "\"", x + w / 2, cy + 8, 0xFF6A7078);
            return cy + 22;
        }
        long now = System.currentTimeMillis();
        for (Agg a : aggs) {
            boolean open = a.user().equalsIgnoreCase(expanded);
            // selEntry == -1 means the whole player row is selected rather than one of its bet
            // lines.
            boolean sel = selEntry == -1 && a.user().equalsIgnoreCase(selUser);
            boolean hover = hovering(x, cy, w, 22, mx, my);

            // toMe is what the player's bets brought in, so its negation is the player's result.
            // Zero counts as a gain for colouring.
            long theyMade = -a.toMe();
            rowE(g, "b" + a.user(), x, cy, w, 22, hover, open || sel, theyMade >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            if (sel) {
                Theme.outline(g, x, cy, x + w, cy + 22, 0xFFFFD24A);
                // Stored relative to originY rather than as a screen position.
                selY = cy - originY;
            }

            Theme.text(g, font, (open ? "\u00a7f\u25be " : "\u00a77\u25b8 ") + a.user(), x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            String betsStr = "\u00a78" + a.bets() + " bet" + (a.bets() == 1 ? "" : "s") + sortTime(a.firstTs(), a.lastTs());
            Theme.text(g, font, betsStr, x + 12 + 130, cy + 7, 0xFF6A7078);
            Betting.Entry live = pendingGameBet(a.rows());
            if (live != null) chip(g, x + 12 + 130 + Theme.width(font, betsStr) + 8, cy + 7,
                    live.game + " +" + Betting.fmt(live.fee), Betting.gameColor(live.game));

            Theme.textRight(g, font, (theyMade >= 0 ? "\u00a7a+" : "\u00a7c") + Betting.fmt(theyMade), x + w - 8, cy + 7, theyMade >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            Theme.textRight(g, font, "\u00a77" + Betting.fmt(a.paidIn()), x + w - 8 - 92, cy + 7, 0xFFAAB0BC);

            String user = a.user();
            hit(x, cy, w, 22, () -> {
                expanded = user.equalsIgnoreCase(expanded) ? null : user;
                selUser = user;
                selEntry = -1;
            });
            cy += 22;
            float rv = reveal("b" + a.user(), open);
            if (rv > 0.001f) {
                // Each bet line is 15 high (see drawBetLine) plus 4 of padding. For example, 3
                // rows give 49, and rv = 0.5 shows round(24.5) = 25.
                int full = a.rows().size() * 15 + 4;
                int shown = Math.round(full * rv);
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                int ly = cy;
                int h0 = hits.size();
                for (Betting.Entry e : a.rows()) ly = drawBetLine(g, x, ly, w, e, mx, my, now);
                if (rv < 1f) {
                    g.disableScissor();
                    // Click areas registered below the revealed part are dropped so hidden lines
                    // cannot be clicked.
                    clipHits(h0, cy + shown);
                }
                cy += shown;
            }
        }
        return cy;
    }

    private final Map<Long, Object[]> statusXf = new HashMap<>();
    private Betting.Entry lastDon;

    /** Cross-fades a row's status text when it changes: {old text, old color, text, color, changed at}. */
    private void statusText(GuiGraphicsExtractor g, long id, String text, int color, int x, int y, long now) {
        Object[] st = statusXf.get(id);
        // On first sight old and new are the same and the timestamp is 0, so nothing animates.
        if (st == null) statusXf.put(id, st = new Object[]{text, color, text, color, 0L});
        // A transition starts only when the text changes. The colour is updated every frame
        // without animating.
        if (!text.equals(st[2])) {
            st[0] = st[2];
            st[1] = st[3];
            st[2] = text;
            st[3] = color;
            st[4] = now;
        }
        st[3] = color;
        // The cross-fade lasts 220 ms. The old text drifts up 2 while the new one settles from 2
        // below.
        float k = easeOutCubic(clamp01((now - (long) st[4]) / 220f));
        if (k < 0.97f) {
            g.pose().pushMatrix();
            g.pose().translate(0, -2f * k);
            Theme.text(g, font, Theme.strip((String) st[0]), x, y, Theme.alpha((int) st[1], 1f - k));
            g.pose().popMatrix();
        }
        // Near the ends, the nearly invisible layer is skipped and the settled text is drawn with
        // its own formatting.
        if (k > 0.03f) {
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
        boolean sel = selEntry == e.id;
        boolean hover = hovering(x + 8, cy, w - 8, 15, mx, my);
        float sl = lineTint(g, "e" + e.id, x + 8, cy, x + w, 15, hover, sel);
        if (sl > 0f) g.fill(x + 8, cy, x + 10, cy + 15, Theme.alpha(0xFFFFD24A, sl));
        if (sel) selY = cy - originY;

        String old = refundOld.get(e.id);
        // With no refundAt entry, t equals now, so the effect is off unless a refund time is
        // recorded.
        long t = now - refundAt.getOrDefault(e.id, 0L);
        // The refund effect runs for 1100 ms after the recorded time.
        boolean fx = old != null && t >= 0 && t < 1100;
        float sw = 0f, fade = 0f;
        if (fx) {
            // A 300 ms sweep, held until 650 ms and then faded out over 450 ms. For example, t =
            // 875 gives fade 0.5.
            sw = easeOutCubic(clamp01(t / 300f));
            fade = 1f - clamp01((t - 650) / 450f);
            int edge = x + 8 + Math.round((w - 8) * sw);
            g.fill(x + 8, cy, edge, cy + 15, Theme.alpha(REFUND_C, 0.22f * fade));
            // A flash ramps up over 60 ms and decays over the next 220 ms.
            float flash = clamp01(t / 60f) * (1f - clamp01((t - 60) / 220f));
            if (flash > 0f) g.fill(x + 8, cy, x + w, cy + 15, Theme.alpha(REFUND_C, 0.14f * flash));

            // A 2-wide leading edge marks the sweep and fades as it completes.
            if (sw < 1f)
                g.fill(Math.max(x + 8, edge - 2), cy, edge, cy + 15, Theme.alpha(REFUND_C, 0.9f * (1f - sw)));
        }
        int tx = x + 18;
        String time = (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(e.ts));
        Theme.text(g, font, "\u00a78" + time, tx, cy + 4, 0xFF6A7078);
        // The time column is 62 wide for clock-only times and 92 when the date is included.
        tx += sessionScope && !pastSession() ? 62 : 92;
        if (page == Page.AUCTIONS) {

            Theme.text(g, font, "\u00a77" + Theme.fit(font, e.user, 92), tx, cy + 4, 0xFFAAB0BC);
            tx += 100;
        }
        Theme.text(g, font, "\u00a7f" + Betting.fmt(e.amount), tx, cy + 4, 0xFFFFFFFF);
        tx += 62;
        String oc = outcomeText(e);
        if (fx) {
            // The status swaps to "refunded" between 90 and 290 ms.
            float in = clamp01((t - 90) / 200f);
            if (in < 0.97f)
                Theme.text(g, font, Theme.strip(old), tx, cy + 4, Theme.alpha(0xFFAAB0BC, 1f - in));
            if (in > 0.03f)
                Theme.text(g, font, "\u27f2 refunded", tx, cy + 4, Theme.alpha(REFUND_C, in));
        } else {
            // 62 is reserved at the right when a Refund or Undo button occupies it.
            int room = (Betting.refundable(e) || isCost(e) ? x + w - 62 : x + w - 8) - tx - 4;
            // A negative t means the refund time lies ahead, so the previous status is shown plain
            // until then.
            if (old != null && t < 0) oc = Theme.strip(old);
            // When fewer than 24 units remain, the status is blanked instead of squeezed.
            if (Theme.width(font, oc) > room) oc = room < 24 ? "" : Theme.fit(font, oc, room);
            if (old != null && t < 0) Theme.text(g, font, oc, tx, cy + 4, 0xFFAAB0BC);
            else statusText(g, e.id, oc, outcomeColor(e), tx, cy + 4, now);
        }

        if (e.hasGame())
            Theme.text(g, font, e.game
                            + (e.fee > 0 ? " +" + Betting.fmt(e.fee) + feeState(e)
                            : e.kept > 0 ? " +" + Betting.fmt(e.kept) + " \u00b7 kept"
                            : e.staked > 0 ? " +" + Betting.fmt(e.staked) + " \u00b7 in the bet" : ""),
                    tx + Theme.width(font, fx ? "\u27f2 refunded" : oc) + 8, cy + 4, Betting.gameColor(e.game));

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
        // On the auctions page, selection is keyed by "a" plus the auction instead of the player.
        String user = page == Page.AUCTIONS ? "a" + e.auction : e.user;
        hit(x + 8, cy, w - 8, 15, () -> {
            selUser = user;
            selEntry = id;
        });
        return cy + 15;
    }
}
