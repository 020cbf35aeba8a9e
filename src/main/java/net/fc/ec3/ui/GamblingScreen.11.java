package net.fc.ec3.ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.CardSpot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

public final class GamblingScreen extends Panel {
    private final Config config;

    // which title is expanded on the bets / payments / auctions page
    private String expanded = null;
    private String expandedPay = null;
    private String expandedAuc = null;
    private String search = "";
    private boolean searching = false;
    // keyboard selection: a title (selEntry -1) or one of its entries
    private String selUser = null;
    private long selEntry = -1L;
    private boolean scrollToSel = false;

    // ── paging ──────────────────────────────────────────────────────────────
    private enum Page {
        BETS("Bets"), AUCTIONS("Auctions"), PAYMENTS("Payments"),
        HOUSE("House rules"), GAMES("Games"), AUCTION("Auction"),
        SESSIONS("Sessions"), CARD("Betting card"), OVERLAYS("Stream overlays"),
        EFFECTS("Messages & effects"), REMOTE("Remote"), BATTERY("Battery");
        final String label;
        Page(String l) { label = l; }
        /** The pages that list ledger entries. */
        boolean ledger() { return this == BETS || this == AUCTIONS || this == PAYMENTS; }

        boolean shown() {
            return true;
        }
    }

    /**
     * Static, so the last page viewed carries over to the next instance of this screen.
     */
    private static Page page = Page.BETS;

    /** A click target. `input` = clicking it does not commit an open value
     *  edit or drop the search. */
    private record Hit(int x, int y, int w, int h, Runnable run, boolean input) {}

    private final List<Hit> hits = new ArrayList<>();

    // ── text-entry plumbing (number boxes + the search box) ─────────────────
    private String editKey = null;       // which number box is focused, or null
    private final TextEdit ed = new TextEdit();
    private final TextEdit sed = new TextEdit();
    private Consumer<String> editCommit = null;
    private Runnable editEnter = null;

    /** One bettor's rows on a ledger page. */
    private record Agg(String user, int bets, long paidIn, long toMe,
                       long firstTs, long lastTs, List<Betting.Entry> rows) {
    }

    /** One auction title's rows + its resolution. */
    private record AucAgg(String key, int round, Betting.AuctionRec rec, String winner,
                          long winBid, long in, int bidders, long firstTs, long lastTs,
                          List<Betting.Entry> rows, boolean refundedAll, long topBid) {
        /**
         * Sort key: the winning bid if there is a winner, the top bid if every bid was refunded,
         * otherwise 0.
         */
        long sortBid() {
            return winner != null ? winBid
                 : (refundedAll ? topBid : 0);
        }
    }

    /** One payment name inside the payments page. */
    private record PayAgg(String user, int count, long total, long firstTs, long lastTs,
                          List<Betting.Entry> rows) {
    }

    private double pressX = 0.0;
    // the expanding section slides its own content: the children are clipped
    // to the growing rect and the rows below are pushed down in step.
    private int slideFrom, slideTop, slideH;
    private boolean slideClip;

    private void boundaryRow(GuiGraphicsExtractor g, int c, int cy, int right,
            CardSpot spot, int mx, int my) {
        double[] b = spot.bounds();
        // Bounds are screen fractions in the order x0, y0, x1, y1. Full means they cover 0..1 on
        // both axes. The note shows them as percents, so 0.1 reads as 10.
        boolean full = b[0] <= 0 && b[1] <= 0 && b[2] >= 1 && b[3] >= 1;
        int bx = btnAuto(g, c, cy, "§fDrag the box ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config, spot)));
        if (!full) {
            bx = btnAuto(g, bx + 4, cy, "§7Whole screen", mx, my, () -> {
                spot.bounds(0, 0, 1, 1);
                spot.save();
            });
        }
        note(g, full ? "whole screen"
                : Math.round(b[0] * 100) + "," + Math.round(b[1] * 100) + " → "
                        + Math.round(b[2] * 100) + "," + Math.round(b[3] * 100) + "%",
                bx + 8, cy, right);
    }

    private int slideOpen(GuiGraphicsExtractor g, String key, int x, int y, int w, int bodyH,
            String title, String right) {
        // The section height eases toward `bodyH`. Clipping is on only while it is more than half
        // a pixel from the target.
        float h = easeTo(key, bodyH, 0.07f);
        slideH = Math.round(h);
        int r = card(g, x, y, w, 0, slideH, title, right);
        slideTop = r;
        // Records where this section's hits start, so `slideClose` can trim the ones that fall
        // below the clipped height.
        slideFrom = hits.size();
        slideClip = h < bodyH - 0.5f || h > bodyH + 0.5f;
        if (slideClip) g.enableScissor(x, r, x + w, r + slideH);
        return r;
    }

    private int slideClose(GuiGraphicsExtractor g, int y) {
        if (slideClip) {
            g.disableScissor();
            clipHits(slideFrom, slideTop + slideH);
        }
        // 24 for the card header, the body height, 4 of padding, and a 10 gap before the next
        // card, matching the layout in `partsCard` and `colorGrid`.
        return y + 24 + slideH + 4 + 10;
    }

    // ── partial hiding: per-part show/hide + size in one row ────────────────

    /** One nested part row. `shown` null = always-on (no show/hide control). */
    private record PartRow(String key, String label, String desc, boolean here, Boolean shown,
                           int pct, int def, int hi, IntConsumer set, Runnable done,
                           Consumer<Boolean> show) {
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
        return new PartRow("p:" + key, label, desc, here,
                config.betPartOn(key), config.betPartSize(key), 100, 300,
                v -> config.setBetPartSize(key, v), config::save,
                b -> { config.setBetPart(key, b); config.save(); });
    }

    /** A card of part rows. Every row has its own eased height, so the card
     *  grows/shrinks part by part as rows come and go. */
    private int partsCard(GuiGraphicsExtractor g, String key, int x, int y, int w, String title,
            String rightNote, List<PartRow> rows, int mx, int my) {
        int right = x + w;
        int c = ctl(x, w);

        float[] hs = new float[rows.size()];
        float total = 0;
        int last = -1;
        for (int i = 0; i < rows.size(); i++) {
            // Each row eases toward 28 when present and 0 when absent, so rows grow and shrink one
            // at a time.
            hs[i] = easeTo(key + ":" + rows.get(i).key(), rows.get(i).here() ? 28 : 0, 0.07f);
            total += hs[i];
            if (rows.get(i).here()) last = i;
        }
        // A fully collapsed card draws nothing and takes no space.
        if (total < 0.5f) return y;

        // While the card is shorter than one row, clip the whole card to its
        // animated height.
        boolean cardClip = total < 27.5f;
        int shownTotal = Math.round(total);
        int cardFrom = hits.size();
        if (cardClip) g.enableScissor(x, y, x + w, y + Math.round(24 + total + 4));
        int r = card(g, x, y, w, 0, shownTotal, title, rightNote);

        // the size bar starts after the show/hide segment
        int slX = c + Theme.width(font, "Shown") + 16
                + 2 + Theme.width(font, "Hidden") + 16 + 14;

        float ry = r;
        for (int i = 0; i < rows.size(); i++) {
            // A row too small to draw still advances `ry` by its leftover height, so the rows
            // below slide in step.
            if (hs[i] < 0.5f) { ry += hs[i]; continue; }
            PartRow pr = rows.get(i);
            int top = Math.round(ry);
            int rh = Math.round(hs[i]);
            // A row is clipped on its own only while it is animating and the card clip is not
            // already covering it.
            boolean clip = rh < 28 && !cardClip;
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

            Runnable done = pr.done() != null ? pr.done() : config::save;

            // the slider shrinks first; it is dropped when there's no room
            int sx = slX;
            int boxW = 40;
            // The slider takes at most 320 pixels of the room left after the 40-wide box and its
            // gaps. Under 50 it is left out and the box moves up to `slX`.
            int sw = Math.min(320, (right - 12) - boxW - 10 - sx);
            if (sw >= 50) {
                slider(g, sx, cy, sw, "sz:" + pr.key(), pr.pct(), 50, pr.hi(), pr.def(), dim,
                        mx, my, pr.set(), done);
                sx += sw + 10;
            }
            // Typed sizes are clamped to 50..hi, the same range the slider allows.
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
            clipHits(cardFrom, y + Math.round(24 + total + 4));
        }
        return y + 24 + shownTotal + 4 + 10;
    }

    /** One colour in the look card. `def` is the reset target. `slot`
     *  targets a theme colour; `game` targets one game's colour; with
     *  neither, `set` stores the colour. */
    private record Swatch(String label, String desc, int color, int def,
                          IntConsumer set, BetTheme.C slot, String game) {
        Swatch(String label, String desc, int color, int def, IntConsumer set) {
            this(label, desc, color, def, set, null, null);
        }
    }

    /** A swatch bound to a BetTheme slot. */
    private Swatch swatch(BetTheme.C k) {
        return new Swatch(k.label, k.desc, BetTheme.target(k), k.def,
                v -> BetTheme.set(k, v), k, null);
    }

    /** Open the shared colour picker for a swatch + where its colour lives. */
    private void pick(Swatch sw) {
        // Picks which preview the colour picker shows: game, overlay, or the slot's theme group,
        // with the card as fallback.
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
    /** The colour slot / game hovered in the look card this frame. */
    private BetTheme.C lookHover;
    private String lookHoverGame;

    /** A card with a grid of colour swatches and a reset-all button. */
    private int colorGrid(GuiGraphicsExtractor g, int x, int y, int w, String title, String right,
            List<Swatch> list, int mx, int my) {
        int cols = w >= 520 ? 2 : 1;
        // Column width, for example w = 520 gives (520 − 24 − 10) / 2 = 243.
        int cw = (w - 24 - (cols - 1) * 10) / cols;
        // Ceiling division, so 5 swatches in 2 columns take 3 rows.
        int rows = (list.size() + cols - 1) / cols;
        int top = card(g, x, y, w, 0, rows * 26 + 4, title, null);
        // Reset all: shown once something is customized; the first click arms
        // it, a second within 4s resets.
        boolean anyCustom = false;
        for (Swatch sw : list) if (sw.color() != sw.def()) anyCustom = true;
        int rbw = 0;
        if (anyCustom) {
            String rk = "rst" + title;
            // A missing entry reads as time 0, so a reset is never armed until the first click.
            // Keys are per title, so titles must differ.
            boolean armed = System.currentTimeMillis() - resetArmed.getOrDefault(rk, 0L) < 4000;
            rbw = 66;
            armBtn(g, rk, x + w - 12 - 66, y + 5, 66, 66, "§7Reset",
                    "§cReset all?", armed, mx, my, () -> {
                        // The arm time is checked again at click time because `armed` was worked
                        // out when the frame was drawn.
                        if (System.currentTimeMillis() - resetArmed.getOrDefault(rk, 0L) < 4000) {
                            resetArmed.remove(rk);
                            for (Swatch sw1 : list) sw1.set().accept(sw1.def());
                        } else resetArmed.put(rk, System.currentTimeMillis());
                    });
        }
        if (right != null) {
            int room = w - 24 - Theme.width(font, "§l" + title) - title.length() - 16
                    - (rbw > 0 ? rbw + 8 : 0);
            if (room > 30) Theme.textRight(g, font, "§8" + Theme.fit(font, right, room),
                    x + w - 12 - (rbw > 0 ? rbw + 8 : 0), y + 8, 0xFF6A7078);
        }

        for (int i = 0; i < list.size(); i++) {
            Swatch sw = list.get(i);
            int cx = x + 12 + (i % cols) * (cw + 10);
            int cy = top + 2 + (i / cols) * 26;
            boolean on = hovering(cx - 3, cy, cw + 3, 24, mx, my);
            float hv = hover("sw" + title + i, on);
            // a soft lit well behind the hovered row
            if (hv > 0) g.fill(cx - 3, cy, cx + cw, cy + 26 - 2, fadeA(0x1AFFFFFF, hv));
            if (on) {
                if (sw.slot() != null) lookHover = sw.slot();
                if (sw.game() != null) lookHoverGame = sw.game();
            }
            // small checker + colour chip
            int sy = cy + 5;
            // A 3 × 3 grid of 4-pixel cells in alternating greys sits under the chip, so
            // translucent colours show as such.
            for (int a = 0; a < 12; a += 4)
                for (int b = 0; b < 12; b += 4)
                    g.fill(cx + b, sy + a, cx + b + 4, sy + 4 + a,
                            ((a + b) / 4 % 2 == 0) ? 0xFF3A3A3A : 0xFF8A8A8A);
            // Show the colour actually in use: a game swatch previews its
            // effective bar colour.
            int shownC = sw.slot() != null ? BetTheme.get(sw.slot())
                    : sw.game() != null ? Betting.gameColor(sw.game()) : sw.color();
            g.fill(cx, sy, cx + 12, sy + 12, shownC);
            Theme.outline(g, cx, sy, cx + 12, sy + 12,
                    mix(0x59FFFFFF, 0xFFFFFFFF, hv * 0.6f));
            boolean custom = sw.color() != sw.def();
            int tx = cx + 18;
            int tw = cw - 18 - 4;
            // Two-line: name + hex on top, the description below.
            Theme.text(g, font, (custom ? "§6• " : "") + Theme.fit(font, sw.label(), tw - 50),
                    tx, cy + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, hv));
            Theme.textRight(g, font, "§8" + BetTheme.hex(sw.color()), cx + cw - 4, cy + 3, 0xFF6A7078);
            if (sw.desc() != null && !sw.desc().isEmpty()) {
                Theme.text(g, font, "§8" + Theme.fit(font, sw.desc(), tw),
                        tx, cy + 14, 0xFF6A7078);
            }
            Swatch f = sw;
            hit(cx - 3, cy, cw + 3, 24, () -> pick(f));
        }
        return y + 24 + rows * 26 + 4 + 4 + 10;
    }

    /** One size slider row. `pct` is the size in percent. */
    private record SizeRow(String label, String desc, int pct, int def, int hi,
                           IntConsumer set) {
    }

    private List<SizeRow> alwaysSizes() {
        List<SizeRow> list = new ArrayList<>();
        list.add(new SizeRow("Whole card", "everything at once · /bet move", config.betHudScale, 100, 250,
                v -> config.betHudScale = Math.max(50, Math.min(250, v))));
        for (BetTheme.S sz : BetTheme.S.values()) {
            // Owned sizes and the COIN and MULTI sizes are not listed here.
            if (sz.owned() || sz == BetTheme.S.COIN || sz == BetTheme.S.MULTI) continue;
            // The upper limit is at least 300, or the default plus 100 if that is higher.
            list.add(new SizeRow(sz.label, "/bet size " + sz.key + " N", BetTheme.pct(sz), sz.def,
                    Math.max(300, sz.def + 100), v -> BetTheme.setPct(sz, v)));
        }
        return list;
    }

    // ── entry rows + status line ────────────────────────────────────────────

    private String outcomeText(Betting.Entry e) {
        // While an entry is still being sent, that state replaces the normal outcome text.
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
        return switch (e.status) {
            case LOSE -> e.feeReturned ? " · refunded" : " · refund queued";
            case WIN -> Betting.itemWin(e) ? " · kept (item win)"
                    : " · back in payout";
            default -> "";
        };
    }

    /** The effective multiplier of a settled entry: (payout − fee) / stake. */
    private static String multStr(Betting.Entry e) {
        // A missing stake or a payout no bigger than the fee shows "?×" instead of dividing by
        // zero or showing a non-positive multiplier.
        if (e.amount <= 0 || e.payout - e.fee <= 0) return "?×";
        double m = (double) (e.payout - e.fee) / e.amount;
        // A value within 0.05 of a whole number prints as an integer, and anything else is rounded
        // to one decimal. For example, payout 310, fee 10, stake 100 gives "3×", and payout 260,
        // fee 10, stake 100 gives "2.5×".
        String s = Math.abs(m - Math.rint(m)) < 0.05
                ? String.valueOf((long) Math.rint(m))
                : String.valueOf(Math.round(m * 10) / 10.0);
        return s + "×";
    }

    /** The colour of a row's outcome text. */
    private int outcomeColor(Betting.Entry e) {
        return switch (e.status) {
            case LOSE -> 0xFFE86A5A;
            case DOUBLE -> BetTheme.get(e.dbl == 1
                    ? BetTheme.C.V_CLOSE_KEPT : BetTheme.C.V_DOUBLE_KEPT);
            // Item wins use the same darker green as unpaid coin wins.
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

    /**
     * Read once when the class loads, unlike the other verdict colours, which are read on each
     * call.
     */
    private static int REFUND_C = BetTheme.get(BetTheme.C.V_REFUND);
    private static int DONATION_C = BetTheme.get(BetTheme.C.V_DONATION);

    // ═══════════════════ input ══════════════════════════════════════════════

    @Override
    protected boolean clickContent(double mouseX, double contentY, int button) {
        pressX = mouseX;
        // Loops over a snapshot because a hit's action may change `hits` while the loop is still
        // running.
        for (Hit ht : List.copyOf(hits)) {
            // Bounds are half-open, and the first hit in list order that contains the point wins.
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
        searching = false;
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        String c = event.codepointAsString();
        if (editKey != null) {
            ed.insert(c);
            return true;
        }
        if (searching) {
            sed.insert(c);
            search = sed.text();
            // Any change to the search text drops the keyboard selection, since the filtered list
            // no longer has the same rows.
            clearSel();
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        boolean enter = k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER;
        if (editKey != null) {
            // Escape drops the edit without calling `editCommit`, so the typed value is discarded.
            if (k == GLFW.GLFW_KEY_ESCAPE) { editKey = null; editCommit = null; editEnter = null; }
            else if (enter) { Runnable after = editEnter; commitEdit(); if (after != null) after.run(); }
            else ed.key(event);
            return true;
        }
        if (searching) {
            // Escape clears the filter, while Enter or Down below only close the box and keep the
            // filter.
            if (k == GLFW.GLFW_KEY_ESCAPE) { searching = false; search = ""; }
            else if (enter || k == GLFW.GLFW_KEY_DOWN) {
                searching = false;   // commit the search, keep the filter
                if (k == GLFW.GLFW_KEY_DOWN) moveSel(1);
            } else if (sed.key(event)) { search = sed.text(); clearSel(); }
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
                    Page[] all = Page.values();
                    int n = page.ordinal();
                    do {
                        // Adding `length - 1` steps back one page without going negative. For
                        // example, Up from BETS (ordinal 0) gives (0 + 11) % 12 = 11, which is
                        // BATTERY. The loop ends only if at least one page is shown.
                        n = (n + (k == GLFW.GLFW_KEY_DOWN ? 1 : all.length - 1)) % all.length;
                    } while (!all[n].shown());   // never stop on a hidden page
                    goPage(all[n]);
                    return true;
                }
                // Walking rows on a non-ledger page first switches to Bets, then moves the
                // selection there.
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
     * The list holds every title header in aggregate order, plus the rows of the one title that
     * matches `open` ignoring case.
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
        List<Nav> list = navList(openUser());
        if (list.isEmpty()) return;
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            Nav n = list.get(i);
            // A null `selUser` never matches, so with no selection `idx` stays -1 and the walk
            // starts at the first title.
            if (n.user().equalsIgnoreCase(selUser) && n.entry() == selEntry) { idx = i; break; }
        }
        Nav target;
        if (idx < 0) {
            target = list.get(0);
        } else {
            // The step is clamped to the list ends. Stopping at an edge leaves the selection and
            // the open title as they are.
            int ni = Math.max(0, Math.min(list.size() - 1, idx + dir));
            if (ni == idx) return;                    // already at the edge
            target = list.get(ni);
            // Stepping up onto another title lands on that title's last row,
            // opening it.
            if (dir < 0 && target.entry() == -1 && !target.user().equalsIgnoreCase(selUser)) {
                List<Nav> l2 = navList(target.user());
                Nav last = target;
                for (Nav n : l2) if (n.user().equalsIgnoreCase(target.user())) last = n;
                target = last;
            }
        }
        selUser = target.user();
        selEntry = target.entry();
        // Selecting a title or one of its rows also expands it. `navList` includes rows only of
        // the open title, so this keeps the selection reachable.
        setOpen(target.user());
        scrollToSel = true;
    }

}
