package net.fc.ec3.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class GamblingScreen extends Panel {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /** Full stamp for rows outside the current session. */
    private static final DateTimeFormatter DATECLOCK = DateTimeFormatter.ofPattern("MMM d HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * These fields are static, so scope and sort carry over to new screen instances.
     */
    private static boolean sessionScope = true;
    /** Which auction is expanded ("a<round>", null = all collapsed). */
    private String expandedAuc = null;
    private String search = "";
    /** Key of the selected row. */
    private String selUser = null;
    private long   selEntry = -1;   // a specific bet line is selected instead (-1 = none)
    private int    selY = -1;       // content-space Y of the focused line after a draw
    /** Second-press confirmation state for an auction's Refund button. */
    private String aucRefundArmed = null;
    private long   aucRefundArmedAt = 0;

    /** Sort order for the aggregate rows. */
    private enum Sort {
        BIGGEST("Biggest"), SMALLEST("Smallest"), LATEST("Latest"), OLDEST("Oldest");
        final String label;
        Sort(String l) { label = l; }
    }
    private static Sort sort = Sort.BIGGEST;
    /**
     * The refund colour is read once, when the class loads.
     */
    private static int REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
    /** Animation state by key: hover eases and accordion reveals. */
    private final Map<String, float[]> hov = new HashMap<>();

    /** Click areas registered while drawing. */
    private final List<Hit> hits = new ArrayList<>();
    private int originY;

    /** One user's aggregated bets. */
    private record Agg(String user, int bets, long paidIn, long toMe, long firstTs, long lastTs,
                       List<Betting.Entry> rows) {}

    /** Non-auction, non-payout bets grouped per user. */
    private List<Agg> aggregate() {
        Map<String, List<Betting.Entry>> by = new LinkedHashMap<>();
        int s = scope();
        for (Betting.Entry e : Betting.all()) {
            // && binds tighter than ||, so the session filter applies only in session scope, while
            // payouts, auction bets and search misses are always skipped.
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
                // Paid-in includes the fee and the kept part, not only the stake.
                paid += e.amount + e.fee + e.kept;
                mine += Betting.realised(e);
                first = Math.min(first, e.ts);
                last = Math.max(last, e.ts);
            }
            // rows is never empty, because a list is only created when an entry is added. For the
            // same reason, first is always lowered from Long.MAX_VALUE.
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

        long sortBid() {
            // Sold rounds sort by the winning bid, cancelled rounds by their highest refunded bid,
            // and everything else by 0, so unsold rounds sink under BIGGEST.
            return winner != null ? winBid : refundedAll ? topBid : 0;
        }
    }

    /** Auction bets grouped by round; round 0 collects tips and late arrivals. */
    private List<AucAgg> aggregateAuctions() {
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
            Betting.AuctionRec rec = round > 0 ? Betting.auctionRec(round) : null;
            String name = rec == null ? "" : rec.name();
            // A round stays listed if its name or any bettor matches the search, and then all of
            // its rows stay, not only the matching ones.
            boolean hit = search.isEmpty() || name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
            for (Betting.Entry e : rows) if (matchesSearch(e.user)) hit = true;
            if (!hit) continue;
            rows.sort(rowOrder());
            String winner = null; long win = 0, in = 0, first = Long.MAX_VALUE, last = 0;
            Set<String> who = new HashSet<>();
            boolean live = round > 0 && Betting.auctionRunning() && round == Betting.stageRound();
            for (Betting.Entry e : rows) {
                first = Math.min(first, e.ts); last = Math.max(last, e.ts);
                // While the round runs, the standing bid counts as the winner.
                if (e.status == Betting.Status.AUCTION_WIN
                        || (live && e.status == Betting.Status.BID)) {
                    // Rows are already in rowOrder(), so the last AUCTION_WIN row, or while live
                    // the last BID row, in that order sets the winner and bid.
                    winner = e.user; win = e.amount;
                }
                // Bidders are counted once per lowercased name, leaving out cost rows and refunded
                // rows.
                if (!isCost(e) && e.status != Betting.Status.REFUNDED)
                    who.add(e.user.toLowerCase(Locale.ROOT));
            }
            in = Betting.auctionMoneyIn(round);
            // A refund well after its bid marks bids handed back by a cancel.
            boolean back = false; long top = 0;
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
        // Ties, such as equal bids, put the newer round first.
        out.sort(cmp.thenComparing((a, b) -> Integer.compare(b.round(), a.round())));
        return out;
    }

    private final Map<String, ItemStack> aucIcons = new HashMap<>();

    /** Cached icon for the round's item; empty when unknown or unparsable. */
    private ItemStack aucIcon(Betting.AuctionRec rec) {
        if (rec == null || rec.itemId().isEmpty()) return ItemStack.EMPTY;
        // Results are cached per item id, failures included, so a bad id is parsed only once and
        // not on every frame.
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
            boolean hover = hovering(x, cy, w, 22, mx, my);
            boolean live = a.round() > 0 && Betting.auctionRunning() && a.round() == Betting.stageRound();
            // kind -1 marks a legacy record; its cost is the stored worth.
            boolean oldRow = a.rec() != null && a.rec().kind() == -1;
            // Round 0 has no record and so no cost. Legacy rounds use their stored worth, and all
            // others ask Betting.
            long cost = a.rec() == null ? 0 : oldRow ? a.rec().worth() : Betting.auctionCost(a.round());
            long profit = a.in() - cost;
            // Rows without a result to show get a grey stripe.
            boolean quiet = a.round() == 0 || (a.winner() == null && profit == 0)
                    || oldRow && a.winner() == null;
            int stripe = live ? 0xFFE8B44A
                    : quiet ? 0xFF6A7078 : profit >= 0 ? 0xFF6BD98A : 0xFFE86A5A;
            rowE(g, "au" + a.key(), x, cy, w, 22, hover, open || sel, stripe);
            if (sel) { Theme.outline(g, x, cy, x + w, cy + 22, 0xFFFFD24A); selY = cy - originY; }
            int tx = x + 12;
            Theme.text(g, font, open ? "§f▾" : "§7▸", tx, cy + 7, 0xFFAAB0BC);
            tx += 10;
            ItemStack icon = aucIcon(a.rec());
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
            String bidS = a.winner() == null ? "§8—" : "§f" + Betting.fmt(a.winBid());
            String winS = cancelled ? BetTheme.code(BetTheme.C.V_REFUND) + "⟲ cancelled"
                    : a.winner() == null
                    ? (a.round() == 0 ? "§8tips + late" : "§7not sold")
                    : "§7" + a.winner();
            int metY = cy + 7;
            Theme.textRight(g, font, profS, profR, metY, 0xFFFFFFFF);
            Theme.textRight(g, font, bidS, bidR, metY, 0xFFFFFFFF);
            // Refund-all button: the first click arms it, a second within 3 s refunds the round.
            int left = winR;
            int owed = a.round() > 0 ? Betting.auctionRefundRows(a.round()).size() : 0;
            // Arming expires on its own after 3000 ms without a second click, and it applies only
            // while the round still has refundable rows.
            boolean armed = owed > 0 && a.key().equals(aucRefundArmed)
                    && System.currentTimeMillis() - aucRefundArmedAt < 3000;
            float showBtn = easeTo("aucRfA" + a.key(),
                    owed > 0 && (hover || open || sel || live || armed) ? 1f : 0f, 0.2f);
            if (showBtn > 0.04f) {
                String lb0 = armed ? "Sure? ⟲ " + owed + " back" : "⟲ Refund all";
                int bw = (int) easeTo("aucRfW" + a.key(), Theme.width(font, lb0) + 14, 0.25f);
                int bx = winR - 70 - bw, by = cy + 4;
                boolean bh = hovering(bx, by, bw, 13, mx, my);
                int bg = armed ? Theme.alpha(REFUND_C, bh ? 0.50f : 0.35f)
                        : bh ? Theme.alpha(REFUND_C, 0.35f) : 0x0DFFFFFF;
                // The alpha byte of bg is scaled by the fade, so 0x0D (13/255 ≈ 0.05) at showBtn
                // 0.5 draws at about 0.025.
                g.fill(bx, by, bx + bw, by + 13, Theme.alpha(bg, (bg >>> 24) / 255f * showBtn));
                int ink = armed ? 0xFFFFFFFF : bh ? REFUND_C : 0xFFAAB0BC;
                g.enableScissor(bx, by, bx + bw, by + 13);
                Theme.text(g, font, lb0, bx + (bw - Theme.width(font, lb0)) / 2, by + 3,
                        Theme.alpha(ink, showBtn));
                g.disableScissor();
                final AucAgg fa = a;
                // The button takes clicks only once it is more than half faded in.
                if (showBtn > 0.5f) hit(bx, by, bw, 13, () -> {
                    // The arm time is checked again at click time, because the drawn armed state
                    // can be stale by the time the click lands.
                    if (fa.key().equals(aucRefundArmed)
                            && System.currentTimeMillis() - aucRefundArmedAt < 3000) {
                        aucRefundArmed = null;
                        doRefundAuction(fa);
                    } else {
                        aucRefundArmed = fa.key();
                        aucRefundArmedAt = System.currentTimeMillis();
                    }
                });
                left = bx;
            }
            // Trim the winner cell to the room left, keeping its colour code.
            int nameRoom = left < winR ? 64 : Math.max(30, winR - tx - 70);
            String winFit = Theme.width(font, winS) > nameRoom
                    ? winS.substring(0, 2) + Theme.fit(font, Theme.strip(winS), nameRoom) : winS;
            Theme.textRight(g, font, winFit, winR, metY, 0xFFAAB0BC);
            int ew = left < winR ? left - 12 - tx
                    : (winR - Math.min(Theme.width(font, winFit), nameRoom)) - 12 - tx;
            Theme.text(g, font, (open ? "§f" : "§7") + Theme.fit(font, title, ew), tx, cy + 3,
                    open ? 0xFFFFFFFF : 0xFFAAB0BC);
            // A clock-only stamp is used only inside the current session view. Otherwise the date
            // is shown too.
            String when = (sessionScope && !pastSession() ? CLOCK : DATECLOCK)
                    .format(Instant.ofEpochMilli(a.rec() != null ? a.rec().start() : a.firstTs()));
            // Meta line: round number when the title is a name, the auction kind, bidder count and start time.
            boolean numbered = a.round() > 0 && !title.equals("Auction #" + a.round());
            int kind = a.rec() == null ? -1 : a.rec().kind();
            String xtra = kind == 2 ? "re-auction · " : kind == 1 ? "free · " : "";
            String meta = (numbered ? "#" + a.round() + " · " : "") + xtra
                    + a.bidders() + " bidder" + (a.bidders() == 1 ? "" : "s") + " · " + when;
            Theme.text(g, font, "§8" + Theme.fit(font, meta, ew), tx, cy + 12, 0xFF6A7078);
            final String key = a.key();
            hit(x, cy, w, 22, () -> {
                expandedAuc = key.equalsIgnoreCase(expandedAuc) ? null : key;
                // selUser also holds auction keys, and selEntry -1 marks the header as the
                // selection.
                selUser = key; selEntry = -1;   // header click = select the auction itself
            });
            cy += 22;
            // Reveal the round's bet lines; click areas below the clip are dropped.
            float rv = reveal("au" + a.key(), open);
            if (rv > 0.001f) {
                // Each bet line is 15 px plus 4 px padding. For example, 3 rows give 49 px, and at
                // reveal 0.5 that gives Math.round(24.5) = 25 px shown.
                int full = a.rows().size() * 15 + 4;
                int shown = Math.round(full * rv);
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                // h0 marks where this round's click areas begin, so clipHits only drops the bet
                // lines added here.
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

    private List<PayAgg> aggregatePayouts() {
        Map<String, List<Betting.Entry>> by = new LinkedHashMap<>();
        // Payouts come from Betting.payouts() for the current scope, so there is no session check
        // here.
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
        if (sort == Sort.LATEST) return " §8· §7last "
                + (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(lastTs));
        if (sort == Sort.OLDEST) return " §8· §7first "
                + (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(firstTs));
        return "";
    }

    /** First pending bet tied to a game, in taken order, or null. */
    private static Betting.Entry pendingGameBet(List<Betting.Entry> rows) {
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
        // The hover tint is suppressed while the row is active, so the two tints do not stack.
        float hv = hover("rh" + key, hover && !active), ac = hover("ra" + key, active);
        g.fill(x, y, x + w, y + h, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, ac));
        if (stripe != 0) g.fill(x, y, x + 3, y + h, stripe);
    }

    /** Hover and selection tint for a line; returns the selection amount. */
    private float lineTint(GuiGraphicsExtractor g, String key, int x, int y, int x2, int h,
                           boolean hover, boolean sel) {
        float hv = hover("lh" + key, hover && !sel), sl = hover("ls" + key, sel);
        if (hv > 0f) g.fill(x, y, x2, y + h, fadeA(0x1AFFFFFF, hv));
        if (sl > 0f) g.fill(x, y, x2, y + h, fadeA(0x26FFB84A, sl));
        return sl;
    }

    /** Eased 0..1 open amount for an accordion section: opens in 0.16 s, closes in 0.12 s. */
    private float reveal(String key, boolean open) {
        float[] v = hov.computeIfAbsent("ex" + key, k -> new float[]{0f, 0f});
        // dt is floored at 1 ms so the section still moves on a zero-length frame. At 60 fps (dt ≈
        // 0.0167) opening takes about 10 frames and closing about 7.
        float dt = Math.max(frameDt, 1e-3f);
        v[0] = open
                ? Math.min(1f, v[0] + dt / 0.16f)
                : Math.max(0f, v[0] - dt / 0.12f);
        v[1] = 1f;
        return easeOutCubic(v[0]);
    }

    /** Scissor clips drawing, not clicks: drop hits added since {@code from} that reach below the clip. */
    private void clipHits(int from, int screenBottom) {
        // Clicks are stored in content space, so the screen-space clip bottom is shifted by
        // originY before comparing.
        int limit = screenBottom - originY;
        // The loop walks backwards so that removing an entry does not shift the ones not yet
        // checked.
        for (int i = hits.size() - 1; i >= from; i--)
            if (hits.get(i).y() + hits.get(i).h() > limit) hits.remove(i);
    }

    /** Button that widens and swaps to its armed label while armed. */
    private void armBtn(GuiGraphicsExtractor g, String key, int x, int y, int wOff, int wOn,
                        String off, String on, boolean armed, int mx, int my, Runnable r) {
        float a = hover("arm" + key, armed);
        // The width eases from wOff to wOn as the armed amount rises.
        int w = Math.round(wOff + (wOn - wOff) * easeOutCubic(a));
        float h = hover("armh" + key, hovering(x, y, w, 14, mx, my));
        g.fill(x, y, x + w, y + 14, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, h), Theme.alpha(0xFFE86A5A, 0.28f), a));
        // The label swaps halfway through the width change.
        String label = a > 0.5f ? on : off;
        // The label starts at least 3 px in, even when it is wider than the button.
        Theme.text(g, font, Theme.fit(font, label, w - 6), x + Math.max(3, (w - Theme.width(font, label)) / 2), y + 3, 0xFFFFFFFF);
        hit(x, y, w, 14, r);
    }

    /** Small tinted pill sized to its label; returns its width. */
    private int chip(GuiGraphicsExtractor g, int x, int y, String label, int color) {
        // The 6 px are 3 px of padding on each side of the label.
        int w = Theme.width(font, label) + 6;
        g.fill(x, y - 1, x + w, y + 9, Theme.alpha(color, 0.18f));
        Theme.text(g, font, label, x + 3, y, color);
        return w;
    }

    /** Inline payout confirmation state. */
    private String payName = "";
    private long payAmt = 0;
    private long payArmedAt = 0;
}
