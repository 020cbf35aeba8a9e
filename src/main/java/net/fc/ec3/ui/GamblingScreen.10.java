package net.fc.ec3.ui;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.betting.BetHudParts;
import net.fc.ec3.betting.BetMarker;
import net.fc.ec3.betting.BetPrefs;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.BettingHud;
import net.fc.ec3.betting.GamesCard;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A settings panel for the betting HUD, laid out as cards in a vertical flow that ends with
 * flowEnd.
 */
public final class GamblingScreen extends Panel {

    private final Config config;

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Each section calls next(...) and then reloads x and w from these before drawing.
     */
    private int fx, fw;
    /**
     * While true, the multi-bet card draws all its rows even with grouping off, and its first row
     * is not marked as the last.
     */
    private boolean slideClip;

    private record Swatch(String label, String desc, int color, int def, IntConsumer set, BetTheme.C slot, String game) {
        /**
         * A swatch with no theme slot or game, for colours kept outside BetTheme.
         */
        Swatch(String label, String desc, int color, int def, IntConsumer set) {
            this(label, desc, color, def, set, null, null);
        }
    }

    /** One row of a parts card: whether it applies here, its show switch, and its size slider. */
    private record PartRow(String key, String label, String desc, boolean here, Boolean shown,
                           int pct, int def, int hi, IntConsumer set, Runnable done,
                           Consumer<Boolean> show) {
        /**
         * A null shown means the row has no show switch, only a size. done and show are left null.
         */
        PartRow(String key, String label, String desc, boolean here, Boolean shown,
                int pct, int def, int hi, IntConsumer set) {
            this(key, label, desc, here, shown, pct, def, hi, set, null, null);
        }

        /**
         * Same as above, with a callback run when the size slider is done but still no show
         * switch.
         */
        PartRow(String key, String label, String desc, boolean here, Boolean shown,
                int pct, int def, int hi, IntConsumer set, Runnable done) {
            this(key, label, desc, here, shown, pct, def, hi, set, done, null);
        }
    }

    private record SizeRow(String label, String desc, int pct, int def, int hi, IntConsumer set) {}

    /**
     * The effects page draws the chat marker, hotbar messages and gift animation cards with their
     * colour grids, and returns the flow's end.
     */
    private int drawEffectsPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        // ── chat marker ──────────────────────────────────────────────────────
        int end = next("e.marker", y);
        // x and w are reloaded after next(...), so the incoming arguments only matter for
        // flowBegin.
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
        // The input never gets narrower than 60 px, even when the row is cramped.
        input(g, c, cy, Math.max(60, right - c - 12), "mk.text", config.betMarkerText, "what the line says", false, v -> {
            // A blank entry restores the default line. Any other entry is stored with its outer
            // whitespace removed.
            config.betMarkerText = v.isBlank() ? "\u2500\u2500\u2500\u2500\u2500\u2500\u2500 BET {time} \u2500\u2500\u2500\u2500\u2500\u2500\u2500" : v.strip();
            config.save();
        });
        cy = formRow(g, x, r + 56, w, "Fade", "the colour runs into a second one along the line", false);
        // A blank fade string is the only thing that means Off.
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
        // The scale never goes above 1. For example, 200 px of room and a 400 px line gives 0.5.
        // Push and pop keep the scale and translate from reaching anything drawn later.
        g.pose().pushMatrix();
        g.pose().translate(c, cy + 3);
        g.pose().scale(markerFit, markerFit);
        g.text(font, markerLine, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        // cardH(5, 0) covers the five 28-px rows from r to r + 112. Change both together.
        end += cardH(5, 0);

        end = next("e.markercol", end);
        x = fx;
        w = fw;
        List<Swatch> markerCols = new ArrayList<>();
        // The same default colour is passed as the fallback for reading the stored value and as
        // the swatch's def.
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
        // The value is clamped to 50–300 again inside the setter, so the stored scale stays in
        // range even if the slider passes a value outside it.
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
        List<Swatch> list = new ArrayList<>();
        // The list follows the enum's declaration order and keeps only slots whose group matches,
        // so an empty group gives an empty list.
        for (BetTheme.C k : BetTheme.C.values()) if (k.group == grp) list.add(swatch(k));
        return list;
    }

    /** The betting card, multi-bet grouping, card parts and always-on sizes. */
    private int drawBettingCardSection(GuiGraphicsExtractor g, int y, int mx, int my) {
        int end = next("d.card", y);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        int r = card(g, x, end, w, 10, 0, "BETTING CARD", "the HUD the stream sees \u00b7 /bet card");
        int cy = formRow(g, x, r, w, "Position + size", "drag it, resize it, pick its corner", false);
        btnAuto(g, c, cy, "§fMove / resize ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config)));
        cy = formRow(g, x, r + 28, w, "Title", "the casino name on top", false);
        // A null or blank title shows the default name, but whatever is typed, blank included, is
        // stored as is.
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
        BetPrefs.Card cl = BetPrefs.card();
        // The spacing sliders and the edge bar save the card prefs. Outline lives in Config, so it
        // saves config instead.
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
        // Every multi-bet change goes through BetPrefs.edit with BetPrefs::group instead of
        // writing gp directly. Keep new rows on the same path.
        java.util.function.Consumer<java.util.function.Consumer<BetPrefs.Group>> setG =
                f -> BetPrefs.edit(BetPrefs::group, f);
        // Mode 0 is "Off". Any other mode shows all eight rows.
        final boolean gOn = gp.mode != 0;
        end = next("d.multi", end);
        x = fx;
        w = fw;
        c = ctl(x, w);
        right = x + w;
        // While grouping is off only the first row is shown.
        r = slideOpen(g, "multiH", x, end, w, (gOn ? 8 : 1) * 28, "MULTI-BETS",
                "same player \u00b7 same amount \u00b7 same game \u00b7 /bet group");
        // This row is marked last only when grouping is off and the card isn't sliding, because
        // then it is the only row.
        cy = formRow(g, x, r, w, "Group them",
                "5 arrows of 3M = one row with \u00d75", !gOn && !slideClip);
        seg(g, c, cy, new String[]{"Off", "Only in a row", "Bunch them up"}, gp.mode, mx, my,
                i -> setG.accept(o -> o.mode = i));
        // The extra rows are also drawn while sliding, so they are present as the card opens or
        // closes.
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
            int tx = c;
            toggle(g, tx, cy, 44, "Bold", gp.bold, mx, my, () -> setG.accept(o -> o.bold = !o.bold));
            // Each toggle moves right by its width plus 2 px: 44 then 62.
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
            // The middle label is whatever gp.count(5) produces, so it matches the chosen count
            // style.
            seg(g, c, cy, new String[]{"No count", gp.count(5), "4 MORE"}, gp.head, mx, my,
                    i -> setG.accept(o -> o.head = i));
            cy = formRow(g, x, r + 168, w, "Group from",
                    "fewest identical bets that make a group", false);
            // At least two identical bets are needed to form a group, and at most ten can be
            // required.
            stepper(g, c, cy, right, "gmin", gp.min, 2, 10, null, mx, my,
                    v -> setG.accept(o -> o.min = v));
            toggle(g, c + 80, cy, 110, "Count split bets", gp.splits, mx, my,
                    () -> setG.accept(o -> o.splits = !o.splits));
            var ms = BetTheme.S.MULTI;
            cy = formRow(g, x, r + 196, w, "Count size", "how big the \u00d75 is \u00b7 /bet size multibet", true);
            sliderBox(g, c, cy, right, "sz:multi", BetTheme.pct(ms), 50, 300, ms.def, 5, "%", mx, my,
                    v -> BetTheme.setPct(ms, v), config::save);
        }
        // This closes what slideOpen on this card started, so it must come after every row of the
        // multi-bet card.
        end = slideClose(g, end);

        // ── CARD PARTS ───────────────────────────────────────────────────────
        // Game lines never apply here, and the donation rule doesn't while the games card holds it.
        var split = gc.split;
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
        // The "a:" prefix keeps these keys apart from the part keys in the card above.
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
        var gc = GamesCard.prefs();
        y = next("g.card", y);
        int x = fx, w = fw, c = ctl(x, w), right = x + w;
        Runnable save = gc::save;

        // The settings card eases open while the games have a card of their own and shut otherwise.
        boolean on = gc.split;
        // The 11 rows run from r to r + 280 in steps of 28. The card height and the row count must
        // match.
        int full = cardH(11, 0);
        // The drawn height eases toward the full 11-row height or toward 0, so toggling split
        // animates instead of jumping.
        float shown = easeTo("gcCardH", on ? full : 0f, 0.07f);
        // The following parts card starts below the eased height, so it slides along with the
        // card.
        int end = y + Math.round(shown);

        // Under half a pixel nothing is drawn at all, which also skips the scissor and hit
        // bookkeeping.
        if (shown > 0.5f) {
            // Clip the rows only while the card is still easing open or shut.
            boolean clip = shown < full - 0.5f;
            // Remember how many hit areas existed before the card, so clipHits can trim only the
            // ones added while the card is partly shown.
            int h0 = hits.size();
            if (clip) g.enableScissor(x, y, x + w, y + Math.round(shown));
            int r = card(g, x, y, w, 11, 0, "GAMES CARD", "the games on a card of their own");

        // Moves the games card, not the betting card.
        int cy = formRow(g, x, r, w, "Position + size", "drag it, resize it, pick its corner", false);
        btnAuto(g, c, cy, "§fMove / resize ▸", mx, my,
                () -> openOver(new BetHudMoveScreen(config, GamesCard.SPOT)));
        // Title and its alignment share the row.
        cy = formRow(g, x, r + 28, w, "Title", "the words on top \u00b7 left or centred", false);
        input(g, c, cy, 110, "gc.ti", gc.title, "GAMES", false,
                v -> {
                    // After an edit the title never contains ';'. Typing a title also turns its
                    // display back on.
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
        // 0 means no limit and is labelled "all". The range is 0 to 50.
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

            // The scissor is turned off before clipHits so later drawing isn't cut. The hits are
            // trimmed to the same bottom edge the scissor used.
            if (clip) {
                g.disableScissor();
                clipHits(h0, y + Math.round(shown));
            }
        }

        List<PartRow> rows = new ArrayList<>();
        // Game lines always apply on this card. Only the description follows where they currently
        // sit.
        rows.add(part("games", "Game lines", on ? "on the games card" : "on the betting card", true));
        // The setter clamps the scale to 50–250. The row only applies while the games card is
        // split off.
        rows.add(new PartRow("gc:scale", "Whole games card", "everything on it at once", on, null,
                gc.scale, 100, 250, v -> gc.scale = clampInt(v, 50, 250), save));
        rows.add(new PartRow("gc:title", "Games card title", "the words on top", on,
                gc.showTitle, gc.titleSize, 100, 300, v -> gc.titleSize = clampInt(v, 50, 300), save,
                b -> {
                    gc.showTitle = b;
                    gc.save();
                }));
        // This applies only while the games card is split off and holds the rule.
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

}
