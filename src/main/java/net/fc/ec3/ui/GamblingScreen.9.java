package net.fc.ec3.ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.NachoSetup;
import net.fc.ec3.betting.StreamOverlays;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The gambling screen: ledgers, sessions, the betting card and the stream
 * overlays, one page at a time.
 */
public final class GamblingScreen extends Panel {

    private final Config config;
    /**
     * Both fields are static, so the ledger scope and the viewed session survive closing and
     * reopening the screen.
     */
    private static boolean sessionScope = true;
    private static int viewSess = 0;

    private String expanded = null;
    private String expandedPay = null;
    private String expandedAuc = null;
    private boolean searching = false;

    private enum Page {
        BETS("Bets"), AUCTIONS("Auctions"), PAYMENTS("Payments"),
        HOUSE("House rules"), GAMES("Games"), AUCTION("Auction"),
        SESSIONS("Sessions"), CARD("Betting card"), OVERLAYS("Stream overlays"),
        EFFECTS("Messages & effects"), REMOTE("Remote"),
        BATTERY("Battery");

        final String label;
        Page(String l) { label = l; }
        /**
         * Only these three pages are ledgers.
         */
        boolean ledger() { return this == BETS || this == AUCTIONS || this == PAYMENTS; }
        boolean shown() { return true; }
    }

    private record Hit(int x, int y, int w, int h, Runnable run, boolean input) {}
    private final List<Hit> hits = new ArrayList<>();
    private int originY;

    private String editKey = null;
    private boolean selDrag;
    private Consumer<String> editCommit = null;
    private Runnable editEnter = null;
    /** Frame x and width set by the flow layout. */
    private int fx, fw;
    private Drag drag = null;

    /** What a color cell edits: a BetTheme slot, and optionally one game's slot. */
    private record Swatch(String label, String desc, int color, int def,
                          IntConsumer set, BetTheme.C slot, String game) {
        /**
         * A swatch with no BetTheme slot and no game; only the setter applies the colour.
         */
        Swatch(String label, String desc, int color, int def, IntConsumer set) {
            this(label, desc, color, def, set, null, null);
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e0) {
        var e = in(e0);
        selDrag = false;
        // Releasing ends a drag: its done action runs once and the release is consumed.
        if (drag != null) { drag.done().run(); drag = null; return true; }
        return super.mouseReleased(e);
    }

    private void step(int row, int sign) {
        // Shift takes bigger steps.
        boolean shift = minecraft != null && HudKeys.shiftDown(minecraft);
        switch (row) {
            // Auction length steps 15 s (60 with shift) within 5 s to one day. Minimum bid never
            // drops below 0. The increment never drops below 1. Stream delay stays within 0–120 s.
            case 0 -> config.bettingAuctionSeconds = clampInt(config.bettingAuctionSeconds + sign * (shift ? 60 : 15), 5, 86_400);
            case 1 -> config.bettingAuctionMinBid = Math.max(0, config.bettingAuctionMinBid + sign * (shift ? 10_000_000L : 1_000_000L));
            case 2 -> config.bettingAuctionIncrement = Math.max(1, config.bettingAuctionIncrement + sign * (shift ? 1_000_000L : 100_000L));
            case 3 -> config.bettingStreamDelaySeconds = clampInt(config.bettingStreamDelaySeconds + sign * (shift ? 5 : 1), 0, 120);
            default -> {}
        }
        // Every call saves, even for a row outside 0–3.
        config.save();
    }

    /** Parse seconds: a bare number, "Ns", "Mm", or "m:ss". −1 on garbage. */
    private static int parseSecs(String v) {
        try {
            v = v.strip().toLowerCase(Locale.ROOT);
            if (v.contains(":")) {
                var p = v.split(":");
                return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
            }
            if (v.endsWith("m")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 1)) * 60);
            if (v.endsWith("s")) v = v.substring(0, v.length() - 1);
            return Integer.parseInt(v);
        } catch (Exception e) { return -1; }
    }


    private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private String newSessName = "";
    private long resetAllArmedAt = 0L;

    /**
     * Armed for 4 s after the first click. resetAllArmedAt 0 always reads as disarmed.
     */
    private boolean resetAllArmed() { return System.currentTimeMillis() - resetAllArmedAt < 4000L; }
    private int expandedSess = -1;
    private long nachoArmedAt;
    private int slideFrom;
    private int slideTop;
    private int slideH;
    private boolean slideClip;

    private static final int SW_H = 26;

    /** The session list: one card of rows, newest first. Click a row: it
     *  expands in place with that session's numbers + its own
     *  Bets/Auctions/Payments buttons. */
    private int drawSessions(GuiGraphicsExtractor g, int x0, int y, int w, int mx, int my) {
        flowBegin(x0, y, w);
        int cur = Betting.session();
        List<Integer> ss = Betting.knownSessions();
        int h = next("s.hist", y, true), x = fx, w0 = fw;
        int c = ctl(x, w0);
        int r2 = x + w0;
        // geometry first, so every row's reveal is known before drawing
        int detailH = 69;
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
        int cb = r2 - 180;        // BETS
        int cp = r2 - 12;         // PROFIT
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
            boolean hov = hovering(x + 4, cy, w0 - 8, 22, mx, my);
            rowE(g, "ss" + sn, x + 4, cy, w0 - 8, 22, hov, open, viewing ? 0xFFFFD24A : 0);
            String nm = Betting.sessionName(sn);
            long prof = Betting.profitOfSession(sn);
            int n = Betting.betCountOfSession(sn);
            Theme.text(g, font,
                    (open ? "\u00a7f\u25be " : "\u00a77\u25b8 ") + sn, x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            Theme.text(g, font, "\u00a77" + Betting.fmtStamp(Betting.sessionStart(sn)), ct, cy + 7, 0xFFAAB0BC);
            String ek = "sname" + sn;
            // The name area is at least 60 wide, and the input and hover area are capped at 160.
            int nw = Math.max(60, cb - 60 - cc);
            if (ek.equals(editKey)) {
                input(g, cc - 5, cy + 4, Math.min(160, nw), ek, nm, "name it", false, v -> Betting.nameSession(sn, v));
            } else {
                boolean nh = hovering(cc - 5, cy + 3, Math.min(160, nw), 16, mx, my);
                float nhv = hover("snh" + sn, nh);
                if (nhv > 0f) g.fill(cc - 5, cy + 4, cc - 5 + Math.min(160, nw), cy + 18, fadeA(0x1AFFFFFF, nhv));
                Theme.text(g, font, nm.isEmpty() ? nh ? "\u00a78\u270e name it" : "\u00a78\u2014"
                        : "\u00a7f" + Theme.fit(font, nm, Math.min(150, nw - 10)) + (nh ? " \u00a78\u270e" : ""),
                        cc, cy + 7, 0xFFFFFFFF);
                String cur0 = nm;
                // Hit y is stored relative to originY, as with the other hits. cur0 holds the name
                // as it was at draw time.
                hits.add(new Hit(cc - 5, cy + 3 - originY, Math.min(160, nw), 16, () -> {
                    // Any edit already in progress is committed before this one begins.
                    commitEdit();
                    beginEdit(ek, cur0, false); editEnter = null;
                    editCommit = v -> Betting.nameSession(sn, v);
                    searching = false;
                }, true));
            }
            if (live) chip(g, cb - 110, cy + 7, "LIVE", 0xFF6BD98A);
            else if (viewing) chip(g, cb - 110, cy + 7, "VIEWING", 0xFFFFD24A);
            Theme.textRight(g, font, "\u00a77" + n, cb, cy + 7, 0xFFAAB0BC);
            Theme.textRight(g, font, (prof >= 0 ? "\u00a7a+" : "\u00a7c") + Betting.fmt(prof), cp, cy + 7, prof >= 0 ? 0xFF6BD98A : 0xFFE86A5A);
            // Clicking the open row collapses it; clicking another opens that one instead.
            hit(x + 4, cy, w0 - 8, 22, () -> expandedSess = expandedSess == sn ? -1 : sn);
            cy += 22;
            // Near-zero reveals are skipped. A partial reveal is scissored, and the hits the
            // detail added since index h0 are cut at the visible bottom, so a half-open panel
            // can't be clicked below its edge.
            if (rv > 0.001f) {
                int shown = Math.round(detailH * rv);
                int h0 = hits.size();
                if (rv < 1f) g.enableScissor(x, cy, x + w0, cy + shown);
                drawSessionDetail(g, x, cy, w0, sn, live, viewing, mx, my);
                if (rv < 1f) { g.disableScissor(); clipHits(h0, cy + shown); }
                cy += shown;
            }
        }
        // This advance uses the same rounded listH that sized the card, so the next card starts
        // just below it.
        h += 24 + Math.round(listH) + 4 + 10;
        // ---- new session: optional name, start button + armed reset ----
        h = next("s.new", h); x = fx; w0 = fw; c = ctl(x, w0); r2 = x + w0;
        int r = card(g, x, h, w0, 2, 0, "NEW SESSION",
                "#" + cur + " is live \u00b7 started " + Betting.fmtStamp(Betting.sessionStart(cur)));
        int fy = formRow(g, x, r, w0, "Start a new one", "fresh session #; all-time keeps this one", false);
        input(g, c, fy, 110, "newsess", newSessName, "optional name", false, v -> newSessName = v);
        btnAuto(g, c + 114, fy, "\u00a7aStart new \u25b6", mx, my, () -> {
            // A blank name is passed as null.
            Betting.resetSession(newSessName.isBlank() ? null : newSessName);
            newSessName = "";
            viewSess = 0;
            expanded = null;
            clearSel();
        });
        fy = formRow(g, x, r + 28, w0, "Wipe everything", "empties every session AND all-time \u2014 no undo", true);
        armBtn(g, "wipe", c, fy, 80, 170, "\u00a7cReset all", "\u00a7cWipe EVERYTHING \u2014 confirm?",
                resetAllArmed(), mx, my, () -> {
                    // The second click within the window disarms before wiping, so a third click
                    // has to arm again. Both wipes and a new session send the ledgers back to the
                    // live session.
                    if (resetAllArmed()) { resetAllArmedAt = 0; Betting.resetAll(); viewSess = 0; expanded = null; clearSel(); }
                    else resetAllArmedAt = System.currentTimeMillis();
                });
        return flowEnd(h + cardH(2, 0));
    }

    /** The numbers behind one session row: money in, out, gifts and net,
     *  the counts behind them, and who played. */
    private void drawSessionDetail(GuiGraphicsExtractor g, int x, int y, int w,
                                   int sn, boolean live, boolean viewing, int mx, int my) {
        long in = Betting.grossIn(sn), out = Betting.grossOut(sn), gifts = Betting.paidOut(sn);
        long prof = Betting.profit(sn);
        // One pass for the character of the session: who played, how big, how long.
        long first = Long.MAX_VALUE, last = 0;
        int bets = 0, auctions = 0, wins = 0, losses = 0;
        Set<String> players = new HashSet<>();
        Map<String, Long> byPlayer = new HashMap<>();
        Set<Integer> rounds = new HashSet<>();
        for (Betting.Entry e : Betting.all()) {
            if (e.session != sn) continue;
            first = Math.min(first, e.ts); last = Math.max(last, e.ts);
            // Timestamps are taken before this skip, so "played for" covers gifts and costs too.
            // Gifts add nothing to players, bets or totals.
            if (e.status == Betting.Status.PAYOUT) continue;   // a gift isn't participation
            // A cost entry counts its auction round but not a player, a bet or a win/loss.
            if (isCost(e)) { rounds.add(e.auction); continue; }
            // The player count folds case. The top-three totals are keyed by the name as written.
            players.add(e.user.toLowerCase(Locale.ROOT));
            // A player's total is amount + fee + kept.
            byPlayer.merge(e.user, e.amount + e.fee + e.kept, Long::sum);
            // An auction entry with no positive round id counts as neither a round nor a bet.
            if (e.mode == Betting.Mode.AUCTION) { if (e.auction > 0) rounds.add(e.auction); }
            else bets++;
            if (e.status == Betting.Status.WIN) wins++;
            if (e.status == Betting.Status.LOSE) losses++;
        }
        // Rounds are distinct ids from both cost and auction entries, so one round with many bids
        // counts once.
        auctions = rounds.size();
        // Highest total first, at most three. Ties keep map order. With no participants the text
        // is "nobody yet".
        String top3 = byPlayer.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(3)
                .map(e -> e.getKey() + " " + Betting.fmt(e.getValue()))
                .reduce((a, b) -> a + " \u00b7 " + b).orElse("nobody yet");
        String lasted = first == Long.MAX_VALUE ? "nothing played" : fmtSpan(last - first);
        int lx = x + 22;
        // Two columns: the money, then the character of the session.
        int col2 = x + Math.max(220, w / 2);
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
            bx = btnAuto(g, bx, ly, "\u00a7f" + pg.label + " \u25b8", mx, my, () -> {
                sessionScope = true;
                // Choosing the live session stores 0 rather than its number, so the ledgers keep
                // following the live session after a new one is started.
                viewSess = live ? 0 : sn;
                expanded = null; expandedPay = null; expandedAuc = null;
                clearSel();
                goPage(pg);
            }) + 4;
        }
        // A past session being viewed gets a way back to the live one.
        if (viewing && !live) {
            // Only a pinned past session gets the way back. The live one gets a note instead.
            btnAuto(g, bx + 6, ly, "\u00a77\u21a9 Back to live", mx, my, () -> viewSess = 0);
        } else if (viewing) {
            note(g, "the ledgers show this one", bx + 6, ly, x + w);
        }
    }

    /** A duration in ms as "under a minute", "N min" or "Hh Mm". */
    private static String fmtSpan(long ms) {
        long m = ms / 60000L;
        if (m < 1L) return "under a minute";
        if (m < 60L) return m + " min";
        return m / 60L + "h " + m % 60L + "m";
    }


    /** One click that applies a ready-made card, overlays, auction screen and
     *  settings, with an undo that puts the old layout back. */
    private int drawNachoSetup(GuiGraphicsExtractor g, int y, int mx, int my) {
        int h = next("c.pelle", y);
        int x = fx, w = fw, c = ctl(x, w);
        int r = card(g, x, h, w, 1, 0, "PELLE'S SETUP",
                "pe_ll3's exact card, overlays, auction screen + settings \u00b7 /bet pellesetup");
        boolean armed = System.currentTimeMillis() - nachoArmedAt < 4000L;
        int cy = formRow(g, x, r, w, "One click",
                armed ? "click again: this replaces your layout"
                      : "replaces your layout \u00b7 Undo puts it back", false);
        int bx = btnAuto(g, c,  cy, armed ? "\u00a7eSure? Click again" : "\u00a7fUse Pelle's setup \u25b8", mx, my, () -> {
            // The window is re-checked at click time, because the label drawn this frame may
            // already be stale.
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
        flowBegin(x, y, w);
        var ov = StreamOverlays.INSTANCE;
        // Without an overlay instance the card has only the editor row.
        int rows = ov != null ? 4 : 1;
        int h = next("o.ov", y); x = fx; w = fw; int c = ctl(x, w), r2 = x + w;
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
            // Segment index 0/1/2 maps to scope 3 (both), 2 (this stream) and 1 (all-time).
            seg(g, c, cy, new String[]{"Both", "This stream", "All-time"},
                    top.scope == 3 ? 0 : top.scope == 2 ? 1 : 2, mx, my,
                    i -> { top.scope = i == 0 ? 3 : i == 1 ? 2 : 1; ov.save(); });
            cy = formRow(g, x, r + 84, w, "Given head start", "added to the all-time given-away total", true);
            input(g, c, cy, 90, "givenbase", amt(config.betGivenBase), "e.g. 100b", true,
                    v -> { config.betGivenBase = v.equalsIgnoreCase("none") ? 0 : Math.max(0, Betting.parseAmount(v)); config.save(); });
            h += cardH(rows, 0);
            List<Swatch> o = new ArrayList<>();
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



}
