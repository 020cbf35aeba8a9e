package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.Notice;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.GamesCard;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GamblingScreen extends Panel {

    private final Config config;

    private String gameName = "";
    /**
     * A null value means the form adds a new game. Otherwise this holds the name the edited game
     * had, so saving can rename it.
     */
    private String gameEditing = null;
    private String gameAmount = "";
    private Betting.Kind gameKind = Betting.Kind.EXTRA;
    private Betting.AddOn gameAddOn = Betting.AddOn.REFUND;
    private final Map<String, float[]> hov = new HashMap<>();

    private final List<Hit> hits = new ArrayList<>();
    private int fx, fw;
    /** Unit the slider shows; sliderBox swaps in its own for one draw and puts "%" back. */
    private String sliderUnit = "%";

    /** One colour: its current and default value, where a pick goes, and the palette slot or
     *  game it belongs to (if any). */
    private record Swatch(String label, String desc, int color, int def, IntConsumer set,
                          BetTheme.C slot, String game) {
        /**
         * Used for colours that belong to no palette slot and no game.
         */
        Swatch(String label, String desc, int color, int def, IntConsumer set) {
            this(label, desc, color, def, set, null, null);
        }
    }

    /** The games tab: the list, the add/edit form, how games show, line words, tag step and colours. */
    private int drawGames(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        GamesCard.Prefs gc = GamesCard.prefs();
        flowBegin(x, y, w);
        int c = ctl(x, w);
        int right = x + w;
        int end = y;

        end = next("g.list", end, true);
        // next() can move the column, so x, w and every column derived from them are re-read from
        // fx/fw after each call.
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        List<Betting.GameFee> fees = Betting.gameFees();
        String err = Betting.lastGameFeeError();
        // Sizes the list as 14 for the header, 18 per row with at least one row for the empty
        // message, 16 if an error shows, and 4 of padding. Three games with no error give 14 + 54
        // + 4 = 72.
        int listH = 14 + Math.max(1, fees.size()) * 18 + (err.isEmpty() ? 0 : 16) + 4;
        // the list's height glides; while it is still short of its target the rows are clipped
        float shownH = easeTo("glistH", listH, 0.07f);
        int top = card(g, x, end, w, 0, Math.round(shownH), "YOUR GAMES", "click one to edit it");
        int hitFrom = hits.size();
        boolean clip = shownH < listH - 0.5f;
        if (clip) g.enableScissor(x, top, x + w, top + Math.round(shownH));
        int cy = top + 2;
        int cName = x + 12 + 30;
        int cLine = cName + 104;
        // right edge of the BETS column, leaving room for the add-on and HUD toggles and the × button
        int cBets = x + w - 12 - 16 - 6 - 50 - 4 - 58 - 10;
        Theme.text(g, font, "\u00a78GAME", cName, cy, -9801608);
        Theme.text(g, font, "\u00a78ON THE CARD", cLine, cy, -9801608);
        Theme.textRight(g, font, "\u00a78BETS", cBets, cy, -9801608);
        Theme.text(g, font, "\u00a78ADD-ON", cBets + 10, cy, -9801608);
        Theme.text(g, font, "\u00a78HUD", cBets + 10 + 62, cy, -9801608);
        cy += 14;
        if (!err.isEmpty()) {
            g.fill(x + 12, cy, x + w - 12, cy + 13, Theme.alpha(-1545638, 0.16f));
            Theme.text(g, font, "\u00a7c\u2716 " + err, x + 16, cy + 3, -1545638);
            cy += 16;
        }
        if (fees.isEmpty())
            Theme.text(g, font, "\u00a78no games yet \u2014 every bet is the base game. Add one below.", x + 12, cy + 4, -9801608);
        for (int i = 0; i < fees.size(); i++) {
            Betting.GameFee f = fees.get(i);
            // Rows are keyed by lowercased name, so a moved game slides from its old slot to its
            // new one.
            int gy = cy + Math.round(easeTo("gy:" + f.name().toLowerCase(Locale.ROOT), i * 18, 0.06f));
            int col = Betting.gameColor(f.name());
            boolean hover = hovering(x + 8, gy, w - 16, 18, mx, my);
            // When nothing is being edited, the row whose name matches the typed name is
            // highlighted, ignoring case.
            boolean editing = f.name().equalsIgnoreCase(gameEditing != null ? gameEditing : gameName.strip());
            lineTint(g, "g" + f.name(), x + 8, gy, x + w - 8, 18, hover, editing);
            // The loop index is copied because the lambda needs an effectively final value.
            int idx = i;
            if (i > 0) btn(g, x + 12, gy + 2, 13, "\u00a77\u2191", mx, my, () -> Betting.moveGame(f.name(), "up"));
            if (i < fees.size() - 1) btn(g, x + 12 + 15, gy + 2, 13, "\u00a77\u2193", mx, my, () -> Betting.moveGame(f.name(), "down"));
            g.fill(cName - 4, gy + 4, cName - 1, gy + 14, col);
            Theme.text(g, font, Theme.fit(font, f.name(), 96), cName, gy + 5, col);
            String line;
            if (f.kind() == Betting.Kind.EXTRA && !Betting.feeActive(f)) {
                line = "\u00a7chidden \u00a78\u00b7 must be under the min bet";
            } else {
                String[] ph = GamesCard.phrase(f);
                line = "\u00a77" + ph[0] + "\u00a7f" + ph[1] + "\u00a77" + ph[2] + " \u00a78\u00b7 "
                        + (f.exact() ? "exact" : f.tag() ? "tag" : "extra");
            }
            // Overlong lines lose their colour codes before fitting and are shown in plain grey.
            int avail = cBets - 40 - cLine;
            Theme.text(g, font, Theme.width(font, line) > avail ? "\u00a77" + Theme.fit(font, Theme.strip(line), avail) : line,
                    cLine, gy + 5, -5590852);
            int played = betsOnGame(f.name());
            Theme.textRight(g, font, played > 0 ? "\u00a77" + played : "\u00a78\u2014", cBets, gy + 5, -5590852);
            // Exact games have no add-on, so they get no toggle.
            if (!f.exact()) {
                toggle(g, cBets + 10, gy + 2, 58, f.addOn().label, f.addOn() != Betting.AddOn.KEEP, mx, my, () -> {
                    Betting.AddOn ao = Betting.setGameAddOn(f.name(), null);
                    // A null result means nothing changed, and no notice is shown.
                    if (ao != null)
                        Notice.show("\u00a76" + f.name() + " \u00a78\u00b7 \u00a77add-on " + ao.says
                                + " \u00a78\u00b7 \u00a77" + addOnExample(f.kind(), ao, f), 4);
                });
            }
            toggle(g, cBets + 10 + 62, gy + 2, 50, f.hud() ? "Shown" : "Hidden", f.hud(), mx, my,
                    () -> Betting.setGameHud(f.name(), null));
            btn(g, x + w - 12 - 16, gy + 2, 16, "\u00a7c\u00d7", mx, my, () -> {
                if (Betting.removeGameFee(f.name())) Notice.show("\u00a76Game removed \u00a78\u00b7 \u00a7f" + f.name(), 2);
            });
            hit(x + 8, gy, w - 16, 18, () -> loadGame(fees.get(idx)));
        }
        if (clip) {
            g.disableScissor();
            // hitFrom marks where this list's hit areas start, so only the rows' hits go to
            // clipHits.
            clipHits(hitFrom, top + Math.round(shownH));
        }
        // The cards below follow the eased height, not the target, so they slide along as the list
        // grows or shrinks.
        end += 24 + Math.round(shownH) + 4 + 10;

        // a game renamed or removed elsewhere drops out of edit mode
        if (Betting.gameNamed(gameEditing) == null) gameEditing = null;
        // A typed name that matches an existing game also turns the form into an edit.
        boolean exists = gameEditing != null || Betting.gameNamed(gameName) != null;
        end = next("g.add", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        int r = card(g, x, end, w, 4, 0, exists ? "EDIT GAME" : "ADD A GAME", null);
        String typeDesc = switch (gameKind) {
            case EXACT -> "a bet of exactly this amount";
            case TAG -> "a small add-on on top of a bet";
            default -> "paid after the bet, on its own";
        };
        int fy = formRow(g, x, r, w, "Type", typeDesc, false);
        // The labels are indexed by Kind ordinal in both directions, so their order must match the
        // declaration order of Betting.Kind.
        seg(g, c, fy, new String[]{"Extra", "Exact", "Tag"}, gameKind.ordinal(), mx, my,
                pick -> gameKind = Betting.Kind.values()[pick]);
        String nameDesc = switch (gameKind) {
            case EXACT -> "e.g. Elytra Arrow \u00b7 264m";
            case TAG -> "e.g. Coinflip \u00b7 1 (= +" + Betting.fmtTag(Betting.tagStep()) + ")";
            default -> config.bettingMinBet > 0L ? "e.g. Dice \u00b7 2m (under " + Betting.fmt(config.bettingMinBet) + ")"
                    : "set a min bet first";
        };
        fy = formRow(g, x, r + 28, w, "Name + amount", nameDesc, false);
        input(g, c, fy, 110, "gname", gameName, "game name", false, v -> gameName = v);
        String ph = switch (gameKind) {
            case EXACT -> "e.g. 264m";
            case TAG -> "e.g. 1";
            default -> "e.g. 2m";
        };
        input(g, c + 114, fy, 64, "gamt", gameAmount, ph, gameKind != Betting.Kind.TAG, v -> gameAmount = v,
                this::submitGame);
        if (gameKind == Betting.Kind.EXACT) {
            formRow(g, x, r + 56, w, "Add-on", "none \u2014 the bet IS the game", false);
        } else {
            fy = formRow(g, x, r + 56, w, "Add-on", addOnExample(gameKind, gameAddOn, null), false);
            // The labels map to AddOn by ordinal in both directions, so they must stay in AddOn's
            // declaration order.
            seg(g, c, fy, new String[]{"Refunded", "Kept", "In the bet"}, gameAddOn.ordinal(), mx, my,
                    pick -> gameAddOn = Betting.AddOn.values()[pick]);
        }
        fy = formRow(g, x, r + 84, w, "", null, true);
        int bx = btnAuto(g, c, fy, exists ? "\u00a76Save changes" : "\u00a7a+ Add game", mx, my, this::submitGame);
        // Clear shows only when there is something to clear. It leaves the type as it is.
        if (!gameName.isEmpty() || !gameAmount.isEmpty() || gameEditing != null) {
            btnAuto(g, bx + 4, fy, "\u00a77Clear", mx, my, () -> {
                gameName = ""; gameAmount = ""; gameEditing = null;
                gameAddOn = Betting.AddOn.REFUND;
            });
        }
        end += cardH(4, 0);

        end = next("g.show", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 4, 0, "HOW THEY SHOW", "/bet gamescard");
        fy = formRow(g, x, r, w, "Show games on",
                gc.split ? "their own card \u2014 set it up below" : "the betting card", false);
        seg(g, c, fy, new String[]{"Betting card", "Own card"}, gc.split ? 1 : 0, mx, my, pick -> {
            gc.split = pick == 1;
            gc.save();
        });
        fy = formRow(g, x, r + 28, w, "Order", "use \u2191 \u2193 on each game above", false);
        seg(g, c, fy, new String[]{"Your order", "By type"}, gc.byType ? 1 : 0, mx, my, pick -> {
            gc.byType = pick == 1;
            gc.save();
        });
        fy = formRow(g, x, r + 56, w, "Each line",
                gc.layout == 0 ? "BET 264M  ELYTRA ARROW" : "ELYTRA ARROW  \u00b7\u00b7\u00b7\u00b7\u00b7  BET 264M", false);
        seg(g, c, fy, new String[]{"Amount first", "Game first"}, gc.layout, mx, my, pick -> {
            gc.layout = pick;
            gc.save();
        });
        fy = formRow(g, x, r + 84, w, "Game names", "on a coloured box, or coloured text only", true);
        seg(g, c, fy, new String[]{"Box", "Text only"}, gc.mainBoxes ? 0 : 1, mx, my, pick -> {
            gc.mainBoxes = pick == 0;
            // Both flags always change together.
            gc.boxes = pick == 0;
            gc.save();
        });
        end += cardH(4, 0);

        end = next("g.words", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 4, 0, "LINE WORDS", "{amt} = the amount \u00b7 same on both cards");
        Betting.Kind[] kinds = {Betting.Kind.EXACT, Betting.Kind.TAG, Betting.Kind.EXTRA};
        String[] names = {"Exact games", "Tag games", "Extra games"};
        String[] defs = {"BET {amt}", "+{amt} ON BET", "{amt} AFTER BET"};
        for (int row = 0; row < 3; row++) {
            int k = row;
            String cur = GamesCard.template(kinds[row]);
            fy = formRow(g, x, r + 28 * row, w, names[row], "default: " + defs[row], false);
            input(g, c, fy, 120, "words" + row, cur, defs[row], false, v -> {
                // ';' is swapped for ',' before the words are stored
                String t = v.replace(";", ",");
                // Row 0 is exact, row 1 is tag and row 2 is extra, matching the kinds array.
                if (k == 0) gc.exact = t; else if (k == 1) gc.tag = t; else gc.extra = t;
                gc.save();
            });
            // {amt} is matched in any case and replaced by a sample amount in white before the
            // text turns back to grey.
            String sample = cur.replaceAll("(?i)\\{amt\\}",
                    "\u00a7f" + (k == 0 ? "264M" : k == 1 ? Betting.fmtTag(Betting.tagStep()) : "2M") + "\u00a77");
            note(g, "\u00a78\u2192 \u00a77" + sample, c + 128, fy, right);
        }
        fy = formRow(g, x, r + 84, w, "Back to default", "BET {amt} \u00b7 +{amt} ON BET \u00b7 {amt} AFTER BET", true);
        btnAuto(g, c, fy, "\u00a77Reset words", mx, my, () -> {
            gc.exact = defs[0]; gc.tag = defs[1]; gc.extra = defs[2];
            gc.save();
        });
        end += cardH(4, 0);

        end = next("g.tag", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, end, w, 1, 0, "TAG STEP", null);
        fy = formRow(g, x, r, w, "Tag digit", "auto: 5m min \u2192 0.1m, 100m min \u2192 1m", true);
        input(g, c, fy, 64, "tagstep", Betting.fmtTag(Betting.tagStep()).toLowerCase(Locale.ROOT), "e.g. 1m", true, v -> {
            // Negative amounts are clamped to 0, which means automatic.
            config.bettingTagStep = Math.max(0L, Betting.parseAmount(v));
            config.save();
        });
        // a tag step of 0 means automatic
        toggle(g, c + 68, fy, 44, "Auto", config.bettingTagStep <= 0L, mx, my, () -> {
            config.bettingTagStep = 0L;
            config.save();
        });
        note(g, "/bet tagstep", c + 118, fy, right);
        end += cardH(1, 0);

        end = drawGamesCardSection(g, end, mx, my);

        end = next("g.colours", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        end = colorGrid(g, x, end, w, "GAMES CARD COLOURS", "click one \u2014 the wheel opens over the real card",
                swatches(BetTheme.Group.GAMES), mx, my);

        // each game keeps its own colour; picking the default clears the override
        List<Swatch> each = new ArrayList<>();
        for (Betting.GameFee f : Betting.gameFees()) {
            final String n = f.name();
            final int def = Betting.defaultGameColor(n);
            each.add(new Swatch(n, "its name box, NOW UP badge, add-on line", Betting.gameColorTarget(n), def,
                    v -> { if (v == def) BetTheme.resetGame(n); else BetTheme.setGame(n, v); }, null, n));
        }
        end = next("g.each", end);
        x = fx; w = fw; c = ctl(x, w); right = x + w;
        if (!each.isEmpty()) end = colorGrid(g, x, end, w, "EACH GAME'S COLOUR", "everywhere that game shows", each, mx, my);
        return flowEnd(end);
    }

    /** A slider with a typed box beside it; the slider is left out when the row is too narrow for it. */
    private void sliderBox(GuiGraphicsExtractor g, int c, int cy, int right, String key, int value, int lo, int hi,
                           int def, int step, String unit, int mx, int my, IntConsumer set, Runnable done) {
        int boxW = 40;
        int sx = c;
        // The slider is capped at 320 and left out below 50. With 100 between c and right it would
        // be 38, so only the box shows, at c.
        int sw = Math.min(320, right - 12 - boxW - 10 - sx);
        if (sw >= 50) {
            // The unit is swapped in only for this one slider call.
            sliderUnit = unit;
            slider(g, sx, cy, sw, key, value, lo, hi, def, step, false, mx, my, set, done);
            sliderUnit = "%";
            sx += sw + 10;
        }
        numBox(g, sx, cy, boxW, key + "#", value + unit, n -> {
            // Typed values are clamped to lo..hi, and done runs after each one.
            set.accept(clampInt(n, lo, hi));
            done.run();
        });
    }

    /** A "–" button, a number box and a "+" button, kept within lo..hi. */
    private void stepper(GuiGraphicsExtractor g, int c, int cy, int right, String key, int value, int lo, int hi,
                         String shown, int mx, int my, IntConsumer set) {
        btn(g, c, cy, 16, "\u00a77\u2013", mx, my, () -> set.accept(Math.max(lo, value - 1)));
        numBox(g, c + 20, cy, 30, key, shown != null ? shown : String.valueOf(value),
                n -> set.accept(clampInt(n, lo, hi)));
        btn(g, c + 54, cy, 16, "\u00a77+", mx, my, () -> set.accept(Math.min(hi, value + 1)));
    }

    /** Eases the value stored under {@code key} toward {@code target} with time constant {@code tau}. */
    private float easeTo(String key, float target, float tau) {
        // The "ez" prefix keeps these entries apart from other keys in hov. A new entry starts at
        // the target, so nothing glides in on its first frame.
        float[] v = hov.computeIfAbsent("ez" + key, k1 -> new float[]{ target, 0, 1 });
        // The fraction of the gap closed this frame is 1 - e^(-dt/tau). With frameDt 0.016 and tau
        // 0.07 that is about 0.20 per frame. A zero or negative dt jumps straight to the target.
        float k = frameDt <= 0f ? 1f : 1f - (float) Math.exp(-frameDt / tau);
        v[0] += (target - v[0]) * k;
        // the tail decays asymptotically, so snap once it is close
        if (Math.abs(target - v[0]) < 0.3f) v[0] = target;
        v[1] = 1f;
        return v[0];
    }

    /** Click a game in the list to edit it: fills the form from that game. */
    private void loadGame(Betting.GameFee f) {
        // Runs before the form fields are overwritten.
        commitEdit();
        gameName = f.name(); gameEditing = f.name();
        // prefer the short form ("2m") when it parses back to the same amount
        String shortAmt = Betting.fmt(f.amount()).toLowerCase(Locale.ROOT);
        // Tag games show their raw digit. Other games show the short form only when it parses back
        // to the exact amount.
        gameAmount = f.tag() ? String.valueOf(f.amount())
            : Betting.parseAmount(shortAmt) == f.amount() ? shortAmt
            : String.valueOf(f.amount());   // not a round multiple — show the exact digits
        gameKind = f.kind();
        gameAddOn = f.addOn();
    }

    /** What a win and a loss pay for a sample bet with this add-on, using the typed amount when no game is given. */
    private String addOnExample(Betting.Kind kind, Betting.AddOn mode, Betting.GameFee editing) {
        long add, base;
        if (editing != null) { add = editing.tag() ? Betting.tagValue(editing) : editing.amount(); }
        else {
            // Example numbers are TYPED amounts, not labels — commas off, parse once.
            base = Betting.parseAmount(gameAmount.replace(",", "").replace("$", "").trim().toLowerCase(Locale.ROOT));
            // For tags, a typed digit from 1 to 9 is multiplied by the tag step, and anything else
            // counts as one step. Other kinds use the typed amount, or 1,000,000 when none parses.
            add = kind == Betting.Kind.TAG
                ? (base >= 1 && base <= 9 ? base : 1) * Betting.tagStep()
                : (base > 0 ? base : 1_000_000);
        }
        // The sample bet is the min bet, or 10,000,000 when none is set.
        base = config.bettingMinBet > 0 ? config.bettingMinBet : 10_000_000;
        if (kind == Betting.Kind.TAG) {
            // Rounds the sample bet down to a multiple of ten tag steps so the units digit is free
            // for the tag. With a step of 1,000,000, a min bet of 23,500,000 becomes 20,000,000.
            // Anything under ten steps drops to 0 and falls back to 50 steps.
            base -= base % (Betting.tagStep() * 10L);
            if (base <= 0) base = Betting.tagStep() * 50L;
        }
        double mult = Betting.multiplier();
        String baseTxt = Betting.fmt(base), addTxt = Betting.fmtTag(add), all = Betting.fmt(base + add);
        String body = switch (mode) {
            // Refunded: a win pays the multiplied bet plus the add-on, and a loss returns the
            // add-on. Kept: the add-on is never paid back. In the bet: the add-on is multiplied
            // with the bet.
            case REFUND -> "win pays " + Betting.fmt(Betting.roundEven(Math.round(base * mult)) + add) + " · lose: " + addTxt + " back";
            case KEEP   -> "win pays " + Betting.fmt(Betting.roundEven(Math.round(base * mult))) + " · lose: keep " + all;
            case STAKE  -> "win pays " + Betting.fmt(Betting.roundEven(Math.round((base + add) * mult))) + " · lose: keep " + all;
        };
        return baseTxt + " + " + addTxt + " → " + body;
    }

    /** Tag example: a round bet and the same bet with the tag added. */
    private String tagExample(Betting.GameFee f) {
        // Unlike addOnExample, this falls back to 50 tag steps when no min bet is set.
        long base = config.bettingMinBet > 0 ? config.bettingMinBet : Betting.tagStep() * 50L;
        base -= base % (Betting.tagStep() * 10L); // keep the units digit free for the tag
        if (base <= 0) base = Betting.tagStep() * 50L;
        return Betting.fmt(base) + " \u2192 " + Betting.fmt(base + Betting.tagValue(f));
    }

    private void submitGame() {
        commitEdit();
        if (gameName.isBlank()) { Notice.show("\u00a7c\u2716 Type a game name first", 3); return; }
        // Commas and "$" are dropped and the text is lowercased before parsing. An amount of zero
        // or below, or one that does not parse, is refused.
        long amt = Betting.parseAmount(gameAmount.replace(",", "").replace("$", "").trim().toLowerCase(Locale.ROOT));
        if (amt <= 0) { Notice.show("\u00a7c\u2716 Game not saved \u00a78\u00b7 \u00a77type an amount like 2m or 500k", 4); return; }
        // A null result is success. Only then is the form cleared, so a rejected save keeps what
        // was typed.
        if (Betting.editGame(gameEditing, gameName, amt, gameKind) == null) {
            if (gameKind != Betting.Kind.EXACT)
                Betting.setGameAddOn(gameName.replaceAll("[,:|]", " ").strip().replaceAll("\\s+"," "), gameAddOn);
            Notice.show("\u00a76Game saved \u00a78\u00b7 \u00a7f" + gameName.strip()
                + " \u00a78\u00b7 \u00a77" + gameKind.name().toLowerCase(Locale.ROOT)
                + (gameKind == Betting.Kind.EXACT ? "" : " \u00a78\u00b7 \u00a77add-on " + gameAddOn.label.toLowerCase(Locale.ROOT)), 3);
            gameName = ""; gameAmount = ""; gameEditing = null;
            gameAddOn = Betting.AddOn.REFUND;
        }
    }
}
