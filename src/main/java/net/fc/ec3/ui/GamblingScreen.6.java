package net.fc.ec3.ui;

import java.util.List;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetPower;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.GuardBrain;
import net.fc.ec3.betting.RemoteBet;
import net.fc.ec3.betting.RemoteGuard;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GamblingScreen extends Panel {
    /**
     * Static, so the session-only filter is shared by every instance of this screen and kept when
     * the screen is reopened.
     */
    private static boolean sessionScope = true;

    private int fx;
    private int fw;

    // ---- remote guard ------------------------------------------------------------------

    private int drawApprovals(GuiGraphicsExtractor g, int end, int mx, int my, long now) {
        // Reads the current mode once per draw, so the card's row count and the early return below
        // agree with each other.
        var B = RemoteGuard.BRAIN;
        var modes = GuardBrain.Mode.values();

        end = next("r.approve", end);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        int top = end;
        boolean on = B.mode != GuardBrain.Mode.OFF;

        // The card is sized for 7 rows only when a mode other than OFF is set. Otherwise it holds
        // just the mode row, and the early return below must use the same row count.
        int r = card(g, x, end, w, on ? 7 : 1, 0, "APPROVALS",
                on ? null : "Enter approves \u00b7 Esc declines");
        if (on)
            btn(g, right - 12 - 76, top + 5, 76, "\u00a77Show me", mx, my, () ->
                    Notice.show(RemoteGuard.command("test"), 4));

        int cy = formRow(g, x, r, w, "Ask me first", B.mode.desc, !on);
        var labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) labels[i] = modes[i].label;
        seg(g, c, cy, labels, B.mode.ordinal(), mx, my,
                i -> approve(modes[i].name()));
        // With the guard off, the watchlist is not drawn at all.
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
        // A day limit of zero or less is shown as "none".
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
            watchRows = B.watch(now, 6);
            watchAt = now;
        }
        var list = watchRows;
        end = next("r.watch", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        // The card keeps at least one row so the "Nobody yet" placeholder has room when the list
        // is empty.
        int n = Math.max(1, list.size());
        r = card(g, x, end, w, n, 0, "WATCHLIST", "up money while the other account judged");
        if (list.isEmpty()) {
            cy = formRow(g, x, r, w, "Nobody yet", "players up money on remote-judged bets show here", true);
            Theme.text(g, font, "\u00a78\u2014", c, cy + 2, 0xFF6A7078);
        }
        for (int i = 0; i < list.size(); i++) {
            var row = list.get(i);
            // The "suspicious" cutoff moves with pickiness: 3.0 for Relaxed (sens 0), 2.3 for
            // Normal, 1.9 for Strict (sens 2). The "watch" cutoff stays at 1.3 whatever the
            // setting.
            int lvl = row.luck() >= 2.3 + (B.sens == 0 ? 0.7 : B.sens == 2 ? -0.4 : 0) ? 3
                    : row.luck() >= 1.3 ? 2 : 0;
            cy = formRow(g, x, r + 28 * i, w, row.name(),
                    "won " + row.w() + " of " + row.n() + " \u00b7 this week " + Betting.fmtSigned(row.take7()),
                    i == list.size() - 1);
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
     * Every guard setting goes through RemoteGuard.command, and its reply is always shown, whether
     * or not it succeeded.
     */
    private static void approve(String args) { Notice.show(RemoteGuard.command(args), 3); }

    private int drawRemotePair(GuiGraphicsExtractor g, int x, int end, int w, int c, int right,
            int mx, int my, boolean hosting, boolean remoting, boolean linked) {
        String code = RemoteBet.hostCode(), theirs = RemoteBet.viewCode();
        boolean allow = RemoteBet.waitingForAllow();
        boolean showBig = code != null || theirs != null;
        int bigH = showBig ? 36 : 0;
        // Idle shows two rows (host, join) and every other state shows one. This count must match
        // the branches below, because the returned height comes from it.
        int rowsWanted = (hosting || remoting) ? 1 : 2;
        int r = card(g, x, end, w, rowsWanted, bigH, "PAIR",
                "a one-time code on BOTH accounts");
        int ry = r;
        if (showBig) {
            // The host's own code takes precedence over a code shown for the peer.
            String big = RemoteBet.spacedCode(code != null ? code : theirs);
            Theme.text(g, font, "\u00a78" + (code != null
                    ? "type this on the account you stream from"
                    : "type this on " + RemoteBet.peerName()), x + 12, ry + 4, 0xFF6A7078);
            // The push must be matched by the pop below, or the 2× scale would leak into
            // everything drawn after it.
            g.pose().pushMatrix();
            g.pose().translate(x + 12, ry + 15);
            g.pose().scale(2f, 2f);
            Theme.text(g, font, "\u00a7l" + big, 0, 0, 0xFFFFD24A);
            g.pose().popMatrix();
            if (code != null) {
                // The code is drawn at 2× scale, so its measured width is doubled to place the
                // timer bar after it.
                int bx = x + 12 + Theme.width(font, "\u00a7l" + big) * 2 + 28;
                // The bar is 40 to 160 wide. It keeps 40 even when the space to the right is
                // smaller.
                int bw = Math.max(40, Math.min(160, right - 12 - bx));
                float left = RemoteBet.codeLeft();
                g.fill(bx, ry + 24, bx + bw, ry + 26, 0x22FFFFFF);
                // The filled part is bw scaled by codeLeft(). For example, with bw 160 and 0.25
                // left, it is 40 wide.
                g.fill(bx, ry + 24, bx + Math.round(bw * left), ry + 26, Theme.alpha(0xFFFFD24A, 0.85f));
                Theme.text(g, font, "\u00a77" + Betting.fmtClock(RemoteBet.codeMsLeft())
                        + " \u00a78\u00b7 works once", bx, ry + 13, 0xFFAAB0BC);
            }
            ry += bigH;
        }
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
        input(g, c, cy, 74, "rcode", "", "6 numbers", false, v -> {
            // Non-digits are stripped, so "123 456" is accepted. Anything that isn't exactly 6
            // digits is dropped without a notice.
            String d = v.replaceAll("\\D", "");
            if (d.length() != 6) return;
            // The pairing state is re-read when Enter is pressed, not taken from when the box was
            // drawn.
            Notice.show(RemoteBet.command((RemoteBet.waitingForAllow() ? "allow " : "join ") + d), 10);
        });
        note(g, "then Enter", c + 82, cy, right);
    }

    // ============================================================ battery

    /** Smoothed readout + meter, eased so they don't jump every frame. */
    private float batShownFps = -1f, batMeter = -1f;

    private float batWake = 0f;

    private int drawBattery(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);
        int c = ctl(x, w), right = x + w;
        int own = BetPower.ownLimit();
        // An own limit of 260 or more counts as unlimited, and the meter and readout then use 120
        // as the top.
        boolean unlimited = own >= 260;
        boolean holding = BetPower.holding(), on = BetPower.on;
        int r; // reused across cards

        int end = y;
        end = next("b.now", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        int top = end;
        r = card(g, x, end, w, 2, 0, "RIGHT NOW", null);
        float target = holding ? (float) BetPower.fps() : (unlimited ? 120 : own);
        // Frame-time based easing factor, so smoothing speed doesn't depend on the frame rate.
        float k = frameDt <= 0f || batShownFps < 0f ? 1f
                : 1f - (float) Math.exp(-frameDt / 0.18f);
        batShownFps = batShownFps < 0 ? target : batShownFps + (target - batShownFps) * k;
        int cy = formRow(g, x, r, w, "This window",
                holding ? "slowed down to save battery" : "running at your own frame limit", false);
        float lit = hover("batlit", holding);
        int dot = mix(0xFF4ADE80, 0xFFFFD24A, lit);
        // The gray dot for "off" overrides the hover blend.
        if (!on) dot = 0xFF6B7280;
        g.fill(c, cy + 3, c + 6, cy + 9, dot);
        String big = holding ? Math.round(batShownFps) + " fps"
                : unlimited ? "full speed" : own + " fps \u00b7 full speed";
        Theme.text(g, font, "\u00a7l" + big, c + 12, cy + 2, mix(0xFFFFFFFF, 0xFFFFD24A, lit));
        note(g, Theme.fit(font, BetPower.state(), Math.max(40, right - 12 - c - 110)),
                c + 24 + Theme.width(font, "\u00a7l" + big) + big.length(), cy, right);

        cy = formRow(g, x, r + 28, w, "Speed", "5 fps \u2190 \u2192 your limit", true);
        int bw = Math.max(60, Math.min(360, right - 12 - c));
        // The meter position is logarithmic from 5 up to the limit. For example, 30 fps with a 120
        // limit gives ln6/ln24 ≈ 0.56, so low speeds get more of the bar. Math.max(6, own) keeps
        // the divisor above zero.
        float mt = (float) ((Math.log(Math.max(5f, target)) - Math.log(5))
                / (Math.log(unlimited ? 120f : Math.max(6, own)) - Math.log(5)));
        mt = clamp01(mt);
        // A meter value of -1 marks the first draw, which jumps straight to the target.
        batMeter = batMeter < 0 ? mt : batMeter + (mt - batMeter) * k;
        g.fill(c, cy + 5, c + bw, cy + 7, 0x22FFFFFF);
        g.fill(c, cy + 5, c + Math.round(bw * batMeter), cy + 7,
                mix(Theme.alpha(0xFF4ADE80, 0.85f), Theme.alpha(0xFFFFD24A, 0.9f), lit));
        // Wake decay underneath: how much of the wake window is left at full speed.
        float wl = BetPower.wakeLeft();
        // Wake uses a shorter 0.06 time constant than the readout, so it follows wakeLeft() more
        // tightly.
        batWake += (wl - batWake) * (frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / 0.06f));
        // Values near zero are skipped so a sliver of the bar doesn't linger.
        if (batWake > 0.005f)
            g.fill(c, cy + 9, c + Math.round(bw * batWake), cy + 10, Theme.alpha(0xFF4ADE80, 0.6f));
        end += cardH(2, 0);

        end = next("b.saver", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        top = end;
        r = card(g, x, end, w, 8, 0, "BATTERY SAVER", null);
        btn(g, right - 12 - 50, top + 5, 50, "\u00a77Reset", mx, my, () -> bat("reset"));

        cy = formRow(g, x, r, w, "Battery saver", "betting keeps running at any speed", false);
        seg(g, c, cy, new String[]{"On", "Off"}, on ? 0 : 1, mx, my,
                i -> bat(i == 0 ? "on" : "off"));
        note(g, "/bet battery", c + 70, cy, right);

        cy = formRow(g, x, r + 28, w, "When", BetPower.when == 0
                ? "only while you're in another window" : "always, even while you look at it", false);
        seg(g, c, cy, new String[]{"In the background", "Always"}, BetPower.when, mx, my,
                i -> bat("when " + (i == 0 ? "unfocused" : "always")));

        int sw = Math.max(60, Math.min(320, right - 12 - c - 60));
        cy = formRow(g, x, r + 56, w, "Quiet speed", "nothing happening", false);
        // The slider writes the field directly and saves through BetPower::save. The number box
        // beside it goes through the command instead.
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
        int fy = end + cardH(1, 0);
        return flowEnd(fy);
    }

    /**
     * Only replies starting with the red format code are shown, so successful changes stay silent.
     */
    private static void bat(String args) {
        String r = BetPower.command(args);
        if (r.startsWith("\u00a7c")) Notice.show(r, 4);
    }

    // ---- settings ----------------------------------------------------------------------

    /** Low and high ratio boxes of a no-doubling band, drawn as "lo – hi ×". */
    private void rangeInputs(GuiGraphicsExtractor g, int x, int y, String band, double lo, double hi) {
        // Editing one bound resends the other bound's current value, so the command always gets
        // the band with both limits.
        input(g, x, y, 34, band + "lo", Betting.ratio(lo), "", false,
                v -> noDouble(band + " " + v + " " + Betting.ratio(hi)));
        Theme.text(g, font, "\u00a78\u2013", x + 37, y + 3, 0xFF6A7078);
        input(g, x + 45, y, 34, band + "hi", Betting.ratio(hi), "", false,
                v -> noDouble(band + " " + Betting.ratio(lo) + " " + v));
        Theme.text(g, font, "\u00a78\u00d7", x + 83, y + 3, 0xFF6A7078);
    }

    private static void noDouble(String args) {
        String r = Betting.noDoublingCommand(args);
        if (r.startsWith("\u00a7c")) Notice.show(r, 4);
    }

    private int betsOnGame(String game) {
        int n = 0, s = scope();
        // When sessionScope is set, only bets from the current scope count. Entries without a game
        // are skipped, and game names match without regard to case.
        for (var e : Betting.all())
            if ((!sessionScope || e.session == s) && e.hasGame()
                    && e.game.equalsIgnoreCase(game)) n++;
        return n;
    }
}
