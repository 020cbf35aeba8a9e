package net.fc.ec3.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fc.ec3.Config;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetPrefs;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.CommandPacer;
import net.fc.ec3.betting.RemoteBet;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Settings panel for betting: the payments ledger, house rules, command pacing and the remote link
 * between two accounts. Pages are drawn each frame and register click areas through hit().
 */
public final class GamblingScreen extends Panel {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATECLOCK = DateTimeFormatter.ofPattern("MMM d HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private final Config config;
    /**
     * Static, so the session/all-time choice outlives a single screen instance.
     */
    private static boolean sessionScope = true;
    private String expandedPay = null;
    private String search = "";
    private String selUser = null;
    /**
     * -1 means a whole player row is selected rather than one payout under it.
     */
    private long selEntry = -1L;
    /**
     * Offset of the selected row from originY, refreshed on every draw that reaches it.
     */
    private int selY = -1;

    private final List<Hit> hits = new ArrayList<>();
    private int originY;
    private int fx, fw;

    /** One row per player in the payments list, with the individual payouts behind it. */
    private record PayAgg(String user, int count, long total, long firstTs, long lastTs,
                          List<Betting.Entry> rows) {}

    private String payName = "";
    private long payAmt = 0;
    /** When the Pay button was last armed (see {@link #armBtn}) — a stray click must not send money. */
    private long payArmedAt = 0;
    private boolean slideClip;

    private int drawPaymentsPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        int r = card(g, x, y, w, 1, 0, "PAY SOMEONE", "same as /bet <name> <amount>");
        int cy = formRow(g, x, r, w, "Player + amount", "sends /pay and logs it below", true);
        int c = ctl(x, w);
        // Editing the name clears the arm, so a confirm armed for one player cannot pay another.
        input(g, c, cy, 100, "payname", payName, "player name", false, v -> { payName = v; payArmedAt = 0; });
        // Editing the amount also clears the arm; an unparsable entry leaves payAmt at whatever
        // parseAmount returns, and 0 keeps Pay disabled.
        input(g, c + 104, cy, 64, "payamt", payAmt > 0 ? amt(payAmt) : "", "amount", true, v -> { payAmt = Betting.parseAmount(v); payArmedAt = 0; });
        boolean ready = !payName.isBlank() && payAmt > 0;
        // payArmedAt of 0 is always far more than 4000 ms ago, so it reads as unarmed.
        boolean armed = ready && System.currentTimeMillis() - payArmedAt < 4000;
        // First click arms the button, a second click within 4 s pays.
        armBtn(g, "pay", c + 172, cy, 50, 110,
            !ready ? "§8Pay" : "§aPay", "§cConfirm " + Betting.fmt(payAmt) + "?", armed, mx, my, () -> {
                // ready and armed are captured from this frame, so the click acts on what the
                // button showed.
                if (!ready) return;
                if (!armed) { payArmedAt = System.currentTimeMillis(); return; }
                payArmedAt = 0;
                payTribute(payName, payAmt);
                // Only the amount is cleared, leaving the name for a repeat payment, which must be
                // armed again.
                payAmt = 0;
            });

        cy = y + cardH(1, 0);
        cy = drawSearchSort(g, x, cy, w, mx, my);

        // Aggregated ledger (one row per person); a click drills into the individual payouts.
        Theme.text(g, font, "§8PLAYER", x + 12, cy + 2, 0xFF6A7078);
        Theme.text(g, font, "§8PAYMENTS", x + 12 + 130, cy + 2, 0xFF6A7078);
        Theme.textRight(g, font, "§8TOTAL OUT §c-" + Betting.fmt(Betting.paidOut(scope())), x + w - 8, cy + 2, 0xFF6A7078);
        cy += 14;

        List<PayAgg> ps = aggregatePayouts();
        if (ps.isEmpty()) {
            g.centeredText(font, search.isEmpty() ? "§8nobody paid yet in this view" : "§8no payments match \"" + search + "\"", x + w / 2, cy + 8, 0xFF6A7078);
            return cy + 22;
        }
        for (PayAgg p : ps) {
            boolean open = p.user().equalsIgnoreCase(expandedPay);
            // A player row is highlighted only when no single payout under it is selected.
            boolean sel = selEntry == -1 && p.user().equalsIgnoreCase(selUser);
            boolean hover = hovering(x, cy, w, 22, mx, my);
            rowE(g, "p" + p.user(), x, cy, w, 22, hover, open || sel, 0xFFE86A5A);
            if (sel) { Theme.outline(g, x, cy, x + w, cy + 22, 0xFFFFD24A); selY = cy - originY; }
            Theme.text(g, font, (open ? "§f▾ " : "§7▸ ") + p.user(), x + 12, cy + 7, open ? 0xFFFFFFFF : 0xFFAAB0BC);
            Theme.text(g, font, "§8" + p.count() + " payment" + (p.count() == 1 ? "" : "s") + sortTime(p.firstTs(), p.lastTs()), x + 12 + 130, cy + 7, 0xFF6A7078);
            Theme.textRight(g, font, "§c-" + Betting.fmt(p.total()), x + w - 8, cy + 7, 0xFFE86A5A);
            String user = p.user();
            // Clicking the open player again collapses it; names compare case-insensitively.
            // Selecting the row drops any entry selection.
            hit(x, cy, w, 22, () -> { expandedPay = user.equalsIgnoreCase(expandedPay) ? null : user; selUser = user; selEntry = -1; });
            cy += 22;

            // rv runs from 0 (collapsed) to 1 (open) while the row animates.
            float rv = reveal("p" + p.user(), open); // animated
            // Near-zero reveal is treated as closed so nothing is drawn for a collapsed player.
            if (rv > 0.001f) {
                // Each payout is 15 px plus 4 px padding; 3 payouts give 49 px, and at rv 0.5
                // Math.round gives 25 px shown.
                int full = p.rows().size() * 15 + 4;
                int shown = Math.round(full * rv);
                // The hit count before the rows lets clipHits trim only the click areas added for
                // this player.
                int top0 = cy, h0 = hits.size();
                // Clipping is needed only mid-animation; at rv 1 every row fits.
                if (rv < 1f) g.enableScissor(x, cy, x + w, cy + shown);
                for (Betting.Entry e : p.rows()) {
                    boolean s = selEntry == e.id;
                    float sl = lineTint(g, "e" + e.id, x + 8, cy, x + w, 15, hovering(x + 8, cy, w - 8, 15, mx, my), s);
                    if (sl > 0f) g.fill(x + 8, cy, x + 10, cy + 15, Theme.alpha(0xFFFFD24A, sl));
                    if (s) selY = cy - originY;
                    // Within the current session the time alone is enough; past sessions or
                    // all-time views add the date.
                    String t = (sessionScope && !pastSession() ? CLOCK : DATECLOCK).format(Instant.ofEpochMilli(e.ts));
                    Theme.text(g, font, "§8" + t, x + 18, cy + 4, 0xFF6A7078);
                    // The date format is 30 px wider, so both following columns shift by 30 to
                    // stay aligned with the timestamp choice above.
                    Theme.text(g, font, "§c-" + Betting.fmt(e.amount), x + 18 + (sessionScope && !pastSession() ? 62 : 92), cy + 4, 0xFFE86A5A);
                    Theme.text(g, font, "§8paid via /bet", x + 18 + (sessionScope && !pastSession() ? 124 : 154), cy + 4, 0xFF6A7078);
                    long id = e.id;
                    hit(x + 8, cy, w - 8, 15, () -> { selUser = user; selEntry = id; });
                    cy += 15;
                }
                // Rows beyond the revealed height must not stay clickable, so their hit areas are
                // clipped to the visible edge.
                if (rv < 1f) { g.disableScissor(); clipHits(h0, top0 + shown); }
                // The next player row follows the animated height, not the full list height.
                cy = top0 + shown;
            }
        }
        return cy;
    }

    private void payTribute(String name, long amount) {
        // A false result from tribute is reported as not connected; nothing was sent.
        if (!Betting.tribute(name, amount)) Notice.show("§eNot connected — nothing sent to " + name, 4);
    }

    private int drawHouse(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        // ── BETS (min, max, payout — see NO DOUBLING below for the doubling band) ──
        int end = next("h.bets", y);
        // The flow layout decides each card's column and width, so x and w are reloaded from fx
        // and fw after every next().
        x = fx; w = fw;
        int c = ctl(x, w), right = x + w;
        int r = card(g, x, end, w, 4, 0, "BETS", "every change saves instantly");
        int cy = formRow(g, x, r, w, "Min bet", "less than this = a donation", false);
        // "none" in any case clears the minimum to 0; every edit is saved immediately.
        input(g, c, cy, 80, "min", amt(config.bettingMinBet), "e.g. 5m", true, v -> { config.bettingMinBet = v.equalsIgnoreCase("none") ? 0 : Betting.parseAmount(v); config.save(); });
        note(g, "/bet min", c + 88, cy, right);
        cy = formRow(g, x, r + 28, w, "Max bet", "more than this = split into even bets", false);
        input(g, c, cy, 80, "max", amt(config.bettingMaxBet), "e.g. 50m", true, v -> { config.bettingMaxBet = v.equalsIgnoreCase("none") ? 0 : Betting.parseAmount(v); config.save(); });
        note(g, "/bet max", c + 88, cy, right);
        cy = formRow(g, x, r + 56, w, "Payout", "a win pays the bet × this", false);
        btn(g, c, cy, 16, "§7–", mx, my, Betting::multiplierDown);
        input(g, c + 20, cy, 40, "mult", trimMult(Betting.multiplier()) + "×", "2", false, v -> {
            // The multiplier is clamped to 0.5–1000 after stripping "x" or "×": "2.5×" stores 2.5,
            // "5000" stores 1000. Unparsable text changes nothing.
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
        // The window is applied through the same noDouble path as the typed command rather than
        // written to config here.
        input(g, c, cy, 40, "dblwin", Betting.ratio(config.bettingDoubleWindowMin), "5", false, v -> noDouble("window " + v));
        note(g, "min", c + 46, cy, right);
        cy = formRow(g, x, r + 56, w, "Doubles", "this many × their lost bet", false);
        int ex = seg(g, c, cy, new String[]{"Refund", "Keep"}, config.bettingDoubleRefund ? 0 : 1, mx, my, i -> { config.bettingDoubleRefund = i == 0; config.save(); });
        rangeInputs(g, ex + 10, cy, "doubles", config.bettingDoubleFrom, config.bettingDoubleTo);
        cy = formRow(g, x, r + 84, w, "Close doubles", "nearly double — its own band", true);
        ex = seg(g, c, cy, new String[]{"Refund", "Keep"}, config.bettingCloseDoubleRefund ? 0 : 1, mx, my, i -> { config.bettingCloseDoubleRefund = i == 0; config.save(); });
        rangeInputs(g, ex + 10, cy, "close", config.bettingCloseFrom, config.bettingCloseTo);
        end += cardH(4, 0);

        // ── PACE — space our own commands so the server's cooldown never rejects them. ──
        BetPrefs.Pace pc = BetPrefs.pace();
        // Every pace change goes through BetPrefs.edit, so changes to the pace settings pass
        // through one path.
        Consumer<Consumer<BetPrefs.Pace>> setP = f -> BetPrefs.edit(BetPrefs::pace, f);
        end = next("h.pace", end);
        x = fx; w = fw;
        c = ctl(x, w); right = x + w;
        // The card is 5 rows of 28 px with pacing on and 1 row when off; slideOpen animates
        // between the two.
        r = slideOpen(g, "paceH", x, end, w, (pc.on ? 5 : 1) * 28, "COMMANDS", "never \"wait another 0.25 seconds\" · /bet pace");
        cy = formRow(g, x, r, w, "Pace commands",
            "spam outcomes + pays — each waits the server's cooldown", !pc.on && !slideClip);
        seg(g, c, cy, new String[]{"On", "Off"}, pc.on ? 0 : 1, mx, my, i -> setP.accept(o -> o.on = i == 0));
        // Rows are still drawn while slideClip is set so the card has content while it slides
        // shut.
        if (pc.on || slideClip) {
            cy = formRow(g, x, r + 28, w, "Gap", "time between two commands (server: 250 ms)", false);
            // The gap moves in 50 ms steps within 0–3000 ms: 250 becomes 200 with –, 300 with +.
            btn(g, c, cy, 16, "§7–", mx, my, () -> setP.accept(o -> o.gap = Math.max(0, o.gap - 50)));
            numBox(g, c + 20, cy, 50, "pgap", pc.gap + "ms", n -> setP.accept(o -> o.gap = clampInt(n, 0, 3000)));
            btn(g, c + 74, cy, 16, "§7+", mx, my, () -> setP.accept(o -> o.gap = Math.min(3000, o.gap + 50)));
            note(g, CommandPacer.waiting() > 0 ? CommandPacer.waiting() + " waiting to go" : "", c + 98, cy, right);
            cy = formRow(g, x, r + 56, w, "If one bounces anyway", "lag — send exactly that one again", false);
            int ex2 = seg(g, c, cy, new String[]{"Resend", "Leave it"}, pc.retry ? 0 : 1, mx, my, i -> setP.accept(o -> o.retry = i == 0));
            if (pc.retry) {
                // Retries are kept between 1 and 10.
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
        btnAuto(g, c, cy, "§fOpen editor ▸", mx, my, () -> openOver(new AutofillScreen(this)));
        return flowEnd(end + cardH(1, 0));
    }

    // ── REMOTE: two accounts, one operator ───────────

    /** The Remote page: pairing, the link status, layout or rule changes for the current role, and what this
     *  account hides while remoted. */
    private int drawRemote(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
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
        if (active) btn(g, right - 12 - 84, top + 5, 84, "§cEnd remote", mx, my, () -> Notice.show(RemoteBet.command("off"), 4));
        int cy = formRow(g, x, r, w, "Status", null, false);
        int dot = linked ? 0xFF4ADE80 : active ? 0xFFFBBF24 : 0xFF6B7280;
        // The status dot pulses while waiting for a link.
        float breathe = linked || !active ? 1f
            : 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.cos(now / 1600.0 * Math.PI * 2));
        g.fill(c, cy + 3, c + 6, cy + 9, Theme.alpha(dot, breathe));
        Theme.text(g, font, Theme.fit(font, RemoteBet.shortState(), Math.max(40, right - 12 - c - 12)), c + 12, cy + 2, 0xFFFFFFFF);
        cy = formRow(g, x, r + 28, w, "Other account", hosting ? "runs your bets" : remoting ? "you run its bets" : "nobody yet", false);
        Theme.text(g, font, linked || remoting ? "§f" + RemoteBet.peerName() : "§8—", c, cy + 2, 0xFFFFFFFF);
        cy = formRow(g, x, r + 56, w, "Ping", "same wifi = a few ms", true);
        long ping = RemoteBet.ping();
        // A numeric ping is shown only on the remoting side with a non-negative value; otherwise a
        // linked account just reads "linked".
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
        // One row per hideable part, plus the "Everything" row.
        r = card(g, x, end, w, parts.length + 1, 0, "THIS ACCOUNT WHILE REMOTED", "/bet remote hide|show <part>");
        cy = formRow(g, x, r, w, "Everything", "it plays normal — the money is still handled here", false);
        int hs = RemoteBet.hiddenState();
        // hiddenState 2 selects neither button (-1), used when the parts are mixed; 0 and 1 map
        // straight onto Hide and Show.
        seg(g, c, cy, new String[]{"Hide it all", "Show it all"}, hs == 2 ? -1 : hs, mx, my, i -> RemoteBet.setAllHidden(i == 0));
        for (int i = 0; i < parts.length; i++) {
            RemoteBet.Part pt = parts[i];
            // Only the last part row is flagged as the card's final row.
            cy = formRow(g, x, r + 28 * (i + 1), w, pt.label, pt.desc, i == parts.length - 1);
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

}
