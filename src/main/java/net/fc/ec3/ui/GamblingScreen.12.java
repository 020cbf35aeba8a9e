package net.fc.ec3.ui;

import java.util.List;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GamblingScreen extends Panel {

    private String expanded = null;
    private String expandedAuc = null;   // which auction card is open
    private String selUser = null;   // cursor: which row is targeted (keyboard refund)
    /**
     * -1 means no bet is locked yet, so the next ← press picks one instead of refunding.
     */
    private long selEntry = -1L;        //   …and which of their bets
    private boolean scrollToSel = false;  // scroll the selection into view once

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

        // Pages that list money movements.
        boolean ledger() {
            return this == BETS || this == AUCTIONS || this == PAYMENTS;
        }

        boolean shown() {
            return true;
        }
    }

    /**
     * Static, so every instance shares the chosen page.
     */
    private static Page page = Page.BETS;

    private record Agg(String user, int bets, long paidIn, long toMe, long firstTs, long lastTs,
            List<Betting.Entry> rows) {}

    private record AucAgg(String key, int round, Betting.AuctionRec rec, String winner, long winBid, long in,
            int bidders, long firstTs, long lastTs, List<Betting.Entry> rows, boolean refundedAll, long topBid) {
        // Winning bid if there is a winner, else the top bid of a fully refunded auction.
        long sortBid() {
            return winner != null ? winBid : refundedAll ? topBid : 0L;
        }
    }

    private void refundSelected() {
        if (selUser == null) {
            Notice.show("§7Pick a bet with §f↑ ↓ §7first, then §f← §7refunds it", 3);
            return;
        }
        // Resolve the entry to refund. On Auctions, we scan the rows of the selected auction;
        // on Bets, we scan the selected person's aggregate.
        if (selEntry == -1L && page == Page.AUCTIONS) {
            // Newest refundable row wins; equal timestamps fall back to the higher id, so the pick
            // does not depend on row order.
            Betting.Entry best = null;
            for (AucAgg a : aggregateAuctions()) {
                if (!a.key().equalsIgnoreCase(selUser)) continue;
                for (Betting.Entry e : a.rows())
                    if (Betting.refundable(e) && (best == null || e.ts > best.ts
                            || (e.ts == best.ts && e.id > best.id))) best = e;
            }
            if (best == null) { Notice.show("§8Nothing in that auction left to refund", 3); return; }
            // Opening the card and setting scrollToSel keeps the locked row visible before the
            // confirming press.
            expandedAuc = selUser; selEntry = best.id; scrollToSel = true;
            Notice.show("§7Press §f← §7again to refund §f" + best.user + " " + Betting.fmt(best.amount), 2);
            return;
        }
        if (selEntry == -1L) {
            // First press: lock the cursor onto this person's most-recent refundable bet.
            Betting.Entry best = null;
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

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : v > 1.0F ? 1.0F : v;
    }

    /**
     * Expects t in 0..1; t=0.5 gives 0.875, so the motion slows near the end.
     */
    private static float easeOutCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    // Bresenham line, one pixel at a time; guard caps the number of steps.
    private void line(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // From (0,0) to (3,1): dx=3, dy=1, err starts at 2; x steps every iteration and y steps
        // once.
        int err = dx - dy;
        int guard = 0;
        // Stops after 4000 plotted pixels, so a longer line is cut short; equal endpoints plot one
        // pixel.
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
