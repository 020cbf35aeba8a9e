package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetPrefs;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The gambling panel: ledger pages, settings pages and the betting controls.
 *  Hit rectangles store their y relative to {@code originY}. */
public final class GamblingScreen extends Panel {
    private static int DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);
    private final Config config;

    // Current session (true) or all time; static so the choice survives reopening the panel.
    private static boolean sessionScope = true; // current session : all time

    private String expanded = null;    // which player card is open
    private String expandedAuc = null; // which auction tablet is open — separate lane from cards
    private String search = "";        // filter box state
    private boolean searching = false; // is the search box focused
    private String selUser = null;
    private long selEntry = -1L;
    // The outcome text of each row before a fresh Refund, remembered by id so
    // its row can show what it was, and when the refund happened.
    private final Map<Long, String> refundOld = new HashMap<>();
    private final Map<Long, Long> refundAt = new HashMap<>();

    private enum Page {
        BETS("Bets"), AUCTIONS("Auctions"), PAYMENTS("Payments"),
        HOUSE("House rules"), GAMES("Games"), AUCTION("Auction"), SESSIONS("Sessions"),
        CARD("Betting card"), OVERLAYS("Stream overlays"), EFFECTS("Messages & effects"),
        REMOTE("Remote"), BATTERY("Battery");
        final String label;
        Page(String l) { label = l; }
        boolean ledger() { return this == BETS || this == AUCTIONS || this == PAYMENTS; }
        boolean shown() { return true; }
    }

    // The section the panel shows; static so it reopens where you left off.
    private static Page page = Page.BETS;

    private enum Sort {
        BIGGEST("Biggest"), SMALLEST("Smallest"), LATEST("Latest"), OLDEST("Oldest");
        final String label;
        Sort(String l) { label = l; }
    }
    private static Sort sort = Sort.BIGGEST;

    /** A clickable rectangle; y is relative to {@code originY}. */
    private record Hit(int x, int y, int w, int h, Runnable run, boolean input) {}
    private final List<Hit> hits = new ArrayList<>();
    private int originY;

    // Search box editor.
    private final TextEdit sed = new TextEdit();
    private int searchTx;

    private boolean selDrag;   // a drag selection in the search box is in progress
    private Betting.Entry lastDon; // the last waiting donation, kept while its row slides closed

    private record AucAgg(String key, int round, Betting.AuctionRec rec, String winner, long winBid, long in,
                          int bidders, long firstTs, long lastTs, List<Betting.Entry> rows, boolean refundedAll,
                          long topBid) {
        long sortBid() {
            // Sorts by the winning bid, by the top bid for a round refunded in full, otherwise 0.
            return winner != null ? winBid : refundedAll ? topBid : 0L;
        }
    }
    private double pressX = 0.0;
    private boolean slideClip;

    private static boolean isCost(Betting.Entry e) {
        return e.status == Betting.Status.COST || e.status == Betting.Status.COST_UNDONE;
    }

    /** Runs a Refund and reveals the consequence on the rows it touched. */
    private void doRefund(Betting.Entry e) {
        // Snapshot the outcome text of every refundable row of this player
        // before the refund, so rows turned REFUNDED can show what they were.
        Map<Long, String> before = new HashMap<>();
        for (Betting.Entry x : Betting.all())
            if (x.user.equalsIgnoreCase(e.user) && Betting.refundable(x))
                before.put(x.id, outcomeText(x));
        // A refused refund returns before the clearing below, so the reveal from the previous
        // refund stays.
        if (!Betting.refund(e)) return;

        // Only the latest refund's rows keep a reveal.
        refundOld.clear();
        refundAt.clear();
        long now = System.currentTimeMillis();
        for (Betting.Entry x : Betting.all())
            if (before.containsKey(x.id) && x.status == Betting.Status.REFUNDED) {
                refundOld.put(x.id, before.get(x.id));
                refundAt.put(x.id, now);
            }
        selUser = e.user;
        selEntry = e.id;
        expanded = e.user;
    }

    /** Refunds an auction round and reveals the consequence on its rows.
     *  Does nothing when no row was refunded. */
    private void doRefundAuction(AucAgg a) {
        // Snapshot the round's rows before the refund so refundOld keeps
        // each row's previous outcome text.
        List<Betting.Entry> rows = Betting.auctionRefundRows(a.round());
        Map<Long, String> before = new HashMap<>();
        for (Betting.Entry x : rows) before.put(x.id, outcomeText(x));
        // Zero or fewer refunded rows leaves the previous reveal state untouched.
        if (Betting.refundAuction(a.round()) <= 0) return;

        refundOld.clear();
        refundAt.clear();
        long now = System.currentTimeMillis();
        // Stagger the reveal row by row.
        int i = 0;
        // Walks the aggregate's rows in their display order; i counts only revealed rows, so the
        // third one starts at now + 140 ms.
        for (Betting.Entry x : a.rows()) {
            if (before.containsKey(x.id) && x.status == Betting.Status.REFUNDED) {
                refundOld.put(x.id, before.get(x.id));
                refundAt.put(x.id, now + 70L * i++);
            }
        }
        // Open the tablet so the refunded rows are visible immediately.
        expandedAuc = a.key();
        // selUser holds the auction key here, and selEntry -1 selects no single row.
        selUser = a.key();
        selEntry = -1;
    }

    /** The "now up" card: the oldest waiting bet with its Lose / Refund / Win
     *  calls, and a second row for a waiting donation. Shows the betting-off
     *  or auction state instead when those apply. */
    private int drawNowUp(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        if (!config.bettingEnabled) {
            int r = card(g, x, y, w, 1, 0, "BETTING IS OFF", null);
            formRow(g, x, r, w, "Nothing is being tracked",
                    "payments in chat are ignored while it's off", true);
            btn(g, ctl(x, w), r + 7, 110, "§aTurn betting on", mx, my,
                    () -> EC3Client.setBettingEnabled(true));
            return y + cardH(1, 0);
        }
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
        Betting.Entry head = Betting.oldestPending();
        Betting.Entry target = Betting.hudRefundTarget();
        boolean donWaiting = target != null && target.status == Betting.Status.DONATION;
        // lastDon is not cleared when the donation stops waiting, so the row below can keep
        // drawing it while sliding closed.
        if (donWaiting) lastDon = target; // kept so the donation row can still draw while sliding closed
        int n = Betting.queue().size();
        // One row, or two while a donation waits.
        int r = slideOpen(g, "nowupH", x, y, w, (donWaiting ? 2 : 1) * 28,
                "NOW UP", n > 1 ? n - 1 + " more in the lineup" : null);
        if (head == null) {
            Theme.text(g, font, "§8no bets waiting", x + 12, r + 9, 0xFF6A7078);
        } else {
            // Room for three 56-wide buttons with 4-pixel gaps (176 in all) plus the 12-pixel
            // right margin.
            int bx = x + w - 12 - 168 - 8;
            // The run of bets in the lineup that are grouped with the head.
            List<Betting.Entry> gq = Betting.queue();
            BetPrefs.Group gpp = BetPrefs.group();
            // With grouping off the run is 1, and the count only shows once the run reaches the
            // group minimum.
            int run = gpp.mode != 0 ? Betting.runLength(gq, 0) : 1;
            String cnt = run >= gpp.min ? " §f§l" + gpp.count(run) + "§r" : "";
            String who = "§f" + head.user + cnt
                    + "  §e" + Betting.fmt(head.amount)
                    + (head.hasGame() ? " §8· " + head.game : "")
                    + " §8· pays §a" + Betting.fmt(Betting.previewPayout(head));
            // Too wide beside the buttons: show only name and amount, with the
            // group count drawn after them.
            String shortWho = "§f" + head.user + "  §e" + Betting.fmt(head.amount);
            boolean tooWide = Theme.width(font, who) > bx - x - 20;
            Theme.text(g, font, tooWide ? shortWho : who, x + 12, r + 9, 0xFFFFFFFF);
            // strip drops the leading space cnt carries for the inline layout.
            if (tooWide && !cnt.isEmpty()) Theme.text(g, font, cnt.strip(),
                    x + 12 + Theme.width(font, shortWho) + 6, r + 9, 0xFFFFFFFF);
            btn(g, bx, r + 6, 56, "§c← Lose", mx, my, Betting::markLose);
            btn(g, bx + 60, r + 6, 56, BetTheme.code(BetTheme.C.V_REFUND) + "⟲ Refund", mx, my,
                    () -> doRefund(head));
            btn(g, bx + 120, r + 6, 56, "§a→ Win", mx, my, () -> Betting.markWin(minecraft));
        }
        // Waiting donation row; also drawn while the card slides closed.
        if ((donWaiting || slideClip) && lastDon != null) {
            Betting.Entry don = lastDon;
            int ry = r + 28;
            g.fill(x + 12, ry - 1, x + w - 12, ry, 0x0CFFFFFF);
            Theme.text(g, font, "♥ donation  §f" + don.user + "  "
                    + BetTheme.code(BetTheme.C.V_DONATION) + Betting.fmt(don.amount),
                    x + 12, ry + 5, DONATION_C);
            Theme.text(g, font, "§8Shift+← on the HUD refunds this first", x + 12, ry + 16, 0xFF6A7078);
            // The Refund button only appears while the donation is really waiting, not during the
            // slide-out.
            if (donWaiting) btn(g, x + w - 12 - 56, ry + 7,
                    56, BetTheme.code(BetTheme.C.V_REFUND) + "⟲ Refund", mx, my, () -> doRefund(don));
        }
        return slideClose(g, y);
    }

    // ── Graph ────────────────────────────────────────────────────────────
    /** Balance chart: the realised gambling line, plus the net line and a
     *  marker per payout when payouts are shown. */
    private int drawGraph(GuiGraphicsExtractor g, int x, int y, int w) {
        int h = 92;
        g.fill(x, y, x + w, y + h, 0x66000000);
        Graph gr = buildGraph();
        List<long[]> green = gr.green;

        Theme.text(g, font, "§7Balance §8· §7" + (!sessionScope ? "all-time" : "session #" + scope()),
                x + 10, y + 7, 0xFFAAB0BC);
        // Head-line readout: gamble and net when there's a second line to plot,
        // the gamble total alone otherwise.
        long cur = green.isEmpty() ? 0 : green.get(green.size() - 1)[1];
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

        int gx = x + 10, gy = y + 22, gw = w - 20, gh = h - 30;
        // Because of the seed point, fewer than two points means no events at all in scope.
        if (green.size() < 2) {
            g.centeredText(font, "§8no settled money yet — it charts as bets resolve",
                    (gx + gx + gw) / 2, gy + gh / 2 - 4, 0xFF6A7078);
            return y + h + 10;
        }

        // Scale over both lines, with zero always inside the range.
        long t0 = green.get(0)[0], t1 = green.get(green.size() - 1)[0];
        // Starting both bounds at 0 keeps zero inside the range even when every value has the same
        // sign.
        long lo = 0, hi = 0;
        for (long[] p : green) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        if (gr.hasPay) for (long[] p : gr.net) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        // A series flat at zero would give a zero range; widening to -1..1 keeps the division
        // below non-zero.
        if (hi == lo) { hi += 1; lo -= 1; }
        long ts = Math.max(1, t1 - t0), vs = Math.max(1, hi - lo);

        // zero line + axis labels
        int zy = (int) (gy + gh - (0 - lo) * gh / vs);
        if (zy >= gy && zy <= gy + gh) {
            g.fill(gx, zy, gx + gw, zy + 1, 0x1AFFFFFF);
            Theme.text(g, font, "§80", gx + gw - 6, zy - 4, 0xFF6A7078);
        }
        // Dotted vertical cuts where time was left out of the x axis.
        for (long bt : gr.breaks) {
            int bx = (int) (gx + (bt - t0) * gw / ts);
            for (int yy = gy; yy < gy + gh; yy += 4)
                g.fill(bx, yy, bx + 1, Math.min(gy + gh, yy + 2), 0x22FFFFFF);
        }
        Theme.text(g, font, "§8" + Betting.fmtSigned(hi), gx, gy - 2, 0xFF6A7078);
        Theme.text(g, font, "§8" + Betting.fmtSigned(lo), gx, gy + gh - 8, 0xFF6A7078);

        if (gr.hasPay) {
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
        int lx = (int) (gx + (last[0] - t0) * gw / ts);
        int ly = (int) (gy + gh - (last[1] - lo) * gh / vs);
        g.fill(lx - 1, ly - 1, lx + 2, ly + 2, cur >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
        return y + h + 10;
    }

    private void plotLine(GuiGraphicsExtractor g, List<long[]> pts, long t0, long ts, long lo,
                                 long vs, int plotL, int plotR, int plotTop, int plotBot, int c) {
        int px = 0, py = 0;
        for (int i = 0; i < pts.size(); i++) {
            long[] p = pts.get(i);
            // The products are computed in long before dividing, then narrowed to int pixels.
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
        List<long[]> spans = Betting.liveSpans();
        // With no live spans, born is Long.MAX_VALUE and every gap takes the capped branch.
        long born = spans.isEmpty() ? Long.MAX_VALUE : spans.get(0)[0];
        long[] out = new long[evts.size()];
        long x = 0;
        for (int i = 0; i < evts.size(); i++) {
            if (i > 0) {
                long a = evts.get(i - 1)[0], b = evts.get(i)[0];
                long gap = b - a, dx;
                if (b <= born) { // before the first live span: cap the gap
                    dx = Math.min(gap, 600_000);
                } else {
                    // Time of this interval covered by live spans.
                    dx = 0;
                    for (long[] sp : spans)
                        dx += Math.max(0, Math.min(b, sp[1]) - Math.max(a, sp[0]));
                    // The part before the first span's start counts capped.
                    if (a < born) dx += Math.min(born - a, 600_000);
                }
                // The break's x sits halfway across the compressed interval on the chart's own
                // axis, not in real time.
                if (gap - dx > 60_000) gr.breaks.add(x + dx / 2); // mark the cut at its middle
                x += dx;
            }
            out[i] = x;
        }
        return out;
    }

    private Graph buildGraph() {
        Graph gr = new Graph();
        boolean overlay = config.bettingShowPayouts;
        int s = scope();
        List<long[]> evts = new ArrayList<>(); // {time, realised, paid, isPayout}
        for (Betting.Entry e : Betting.all()) {
            if (sessionScope && e.session != s) continue;
            if (e.status == Betting.Status.PAYOUT) {
                // Payouts add nothing to the realised line; they only raise the paid total.
                if (overlay) evts.add(new long[]{e.ts, 0, e.amount, 1});
                continue;
            }
            long v = Betting.realised(e);
            long when; // resolved bets chart at their resolve time when known
            switch (e.status) {
                case LOSE, DOUBLE -> when = e.resolvedTs > 0 ? e.resolvedTs : e.ts;
                // Unpaid wins are left off the chart entirely.
                case WIN -> { if (!e.paid) continue; // only wins that were paid
                    when = e.resolvedTs > 0 ? e.resolvedTs : e.ts; }
                case AUCTION_WIN, OUTBID, DONATION, LATE, BID, COST, SHOP -> when = e.ts;
                default -> { continue; }
            }
            evts.add(new long[]{when, v, 0, 0});
        }
        // Cumulative sums and liveTimes both need events in ascending time order.
        evts.sort((a, b) -> Long.compare(a[0], b[0]));
        long[] tx = liveTimes(evts, gr);
        long gCum = 0, pCum = 0;
        // Start both lines at zero just before the first event.
        if (!evts.isEmpty()) { gr.green.add(new long[]{-1, 0}); gr.net.add(new long[]{-1, 0}); }
        for (int i = 0; i < evts.size(); i++) {
            long[] ev = evts.get(i);
            gCum += ev[1];
            pCum += ev[2];
            gr.green.add(new long[]{tx[i], gCum});
            gr.net.add(new long[]{tx[i], gCum - pCum}); // net = realised − paid
            if (ev[3] == 1) gr.payMarks.add(new long[]{tx[i], gCum - pCum});
        }
        // The net line is only worth drawing when payouts are shown, some money was paid out and
        // at least one payout falls in scope.
        gr.hasPay = overlay && pCum > 0 && !gr.payMarks.isEmpty();
        return gr;
    }

    // ── Search + sort ────────────────────────────────────────────────────
    /** One row above the list: the search box on the left and the segmented
     *  sort right-aligned. On a narrow panel the sort drops to a line below
     *  the search box. Returns the y below the row plus a gap. */
    private int drawSearchSort(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        final int h = 16;
        Sort[] all = Sort.values();
        String[] labels = new String[all.length];
        int sw = 0;
        // Each segment is its label width plus 18 pixels.
        for (int i = 0; i < all.length; i++) { labels[i] = sortLabel(all[i]); sw += Theme.width(font, labels[i]) + 18; }
        int sx = x + w - sw + 2;                        // segmented sort, right-aligned
        // Stacks when less than 120 pixels would remain for the search box beside the sort.
        boolean stack = (sx - 40) - x < 120;            // not enough room beside it → sort below the bar
        int sortY = stack ? y + h + 6 : y + 1;
        // Keeps room for the right-aligned "sort" label drawn 6 pixels left of sx.
        if (stack) sx = Math.max(x + 34, sx);
        Theme.textRight(g, font, "§8sort", sx - 6, sortY + 3, 0xFF6A7078);
        // Changing the sort scrolls back to the top.
        seg(g, sx, sortY, labels, sort.ordinal(), mx, my, i -> { sort = all[i]; this.scroll = 0; });
        // Search box: hover and focus fade the fill; focus grows an underline from the middle.
        int fw = stack ? w : Math.max(80, sx - 40 - x);
        float hv = hover("search-h", hovering(x, y, fw, h, mx, my));
        float sf = hover("search-f", searching);
        g.fill(x, y, x + fw, y + h, mix(mix(0x22FFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, sf));
        g.fill(x, y + h - 1, x + fw, y + h, 0x80FFB84A);
        int suw = Math.round(fw * sf);
        if (suw > 0) g.fill(x + (fw - suw) / 2, y + h - 1, x + (fw + suw) / 2, y + h, 0xFFFFD24A);
        int stx = x + 6 + Theme.width(font, "⌕ ");
        if (searching) {
            Theme.text(g, font, "§7⌕", x + 6, y + 4, 0xFFFFFFFF);
            // Leaves 50 pixels at the right for the clear label when there is a search.
            sed.render(g, font, stx, y + 4, y + 3, y + h - 3, fw - (stx - x) - (search.isEmpty() ? 6 : 50),
                    0x80FFB84A, 0xFFFFD24A);
        } else Theme.text(g, font, search.isEmpty() ? "§8⌕ search a name" : "§7⌕ §f" + search, x + 6, y + 4, 0xFFFFFFFF);
        searchTx = stx;
        // Stored relative to originY; while a search is set the box's hit stops 46 short so it
        // does not overlap the clear hit, which covers the last 42 pixels.
        hits.add(new Hit(x, y - originY, search.isEmpty() ? fw : fw - 46, h, () -> {
            commitEdit();
            // Opened only on the first click, so clicking inside a focused box moves the caret
            // instead of restarting the edit; the click position is made relative to the text
            // start.
            if (!searching) sed.open(search, 16, c -> c.matches("[A-Za-z0-9_.]"));
            searching = true; sed.click(font, pressX - stx, shiftHeld()); selDrag = true;
        }, true));
        if (!search.isEmpty()) {
            int cx = x + fw - 38;
            Theme.text(g, font, "§7× clear", cx, y + 4, 0xFFAAB0BC);
            // Clearing also drops focus from the box.
            hit(cx - 4, y, 42, h, () -> { search = ""; searching = false; });
        }
        return (stack ? sortY + 14 : y + h) + 10;
    }

    private static String sortLabel(Sort s) {
        // The biggest label names what the current page lists.
        String what = page == Page.PAYMENTS ? "paid" : page == Page.AUCTIONS ? "sales" : "bets";
        return switch (s) {
            case BIGGEST -> "Biggest " + what;
            case SMALLEST -> "Smallest";
            case LATEST -> "Latest";
            case OLDEST -> "Oldest";
        };
    }

    private boolean matchesSearch(String user) {
        // An empty search matches everyone; Locale.ROOT keeps the case folding the same on every
        // system locale.
        return search.isEmpty()
                || user.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    /** Newest taken first; the id breaks ties between equal timestamps. */
    private static int byTakenOrder(Betting.Entry a, Betting.Entry b) {
        int c = Long.compare(b.ts, a.ts);
        // Equal timestamps put the lower id first.
        return c != 0 ? c : Long.compare(a.id, b.id);
    }

    private record Agg(String user, int bets, long paidIn, long toMe, long firstTs, long lastTs,
                              List<Betting.Entry> rows) {}

    /** Bet-row comparator for the current sort. */
    private static Comparator<Betting.Entry> rowOrder() {
        return switch (sort) {
            // Equal amounts fall back to newest first.
            case BIGGEST -> (a, b) -> { int c = Long.compare(b.amount, a.amount); return c != 0 ? c : byTakenOrder(a, b); };
            case SMALLEST -> (a, b) -> { int c = Long.compare(a.amount, b.amount); return c != 0 ? c : byTakenOrder(a, b); };
            case LATEST -> GamblingScreen::byTakenOrder;
            // Ascending time; ids still ascend on ties, as in the newest-first order.
            case OLDEST -> (a, b) -> { int c = Long.compare(a.ts, b.ts); return c != 0 ? c : Long.compare(a.id, b.id); };
        };
    }

    /** Player-card comparator for the current sort; ties go by name. */
    private static int playerOrder(long inA, long firstA, long lastA, String uA,
                                   long inB, long firstB, long lastB, String uB) {
        int c = switch (sort) {
            case BIGGEST -> Long.compare(inB, inA);
            case SMALLEST -> Long.compare(inA, inB);
            case LATEST -> Long.compare(lastB, lastA); // most recent activity first
            case OLDEST -> Long.compare(firstA, firstB);
        };
        // Ties between cards fall back to case-insensitive name order.
        return c != 0 ? c : uA.compareToIgnoreCase(uB);
    }

}
