package net.fc.ec3.ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fc.ec3.Config;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.BetNotices;
import net.fc.ec3.betting.BetPrefs;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.ItemStack;

public final class GamblingScreen extends Panel {
    private final Config config;
    private boolean searching = false;

    private static enum Page {
        BETS("Bets"), AUCTIONS("Auctions"), PAYMENTS("Payments"),
        HOUSE("House rules"), GAMES("Games"), AUCTION("Auction"), SESSIONS("Sessions"),
        CARD("Betting card"), OVERLAYS("Stream overlays"), EFFECTS("Messages & effects"),
        REMOTE("Remote"), BATTERY("Battery");

        private final String label;
        Page(String label) { this.label = label; }

        boolean ledger() { return this == BETS || this == AUCTIONS || this == PAYMENTS; }

        boolean shown() { return true; }
    }

    /**
     * The page is static, so it survives closing and reopening the screen.
     */
    private static Page page = Page.BETS;

    private final List<Hit> hits = new ArrayList<>();

    private String editKey = null;
    private final TextEdit ed = new TextEdit();
    private final TextEdit sed = new TextEdit();
    private int editTx;

    private int searchTx;
    private boolean selDrag;

    private int fx, fw;

    private int drawAuction(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        flowBegin(x, y, w);

        int c = ctl(x, w), right = x + w, r, cy;
        float liveH = easeTo("aucLiveH", Betting.auctionRunning() ? cardH(2, 0) : 0, 0.07f);
        {
            y = next("a.live", y, true); x = fx; w = fw; c = ctl(x, w); right = x + w;
            if (liveH > 0.5f) {
                // clip while the live card is still easing in or out
                boolean clipLive = Math.abs(liveH - cardH(2, 0)) > 0.5f;
                // hits.size() is recorded so clipHits can trim the live card's click areas to the
                // part still visible while it eases.
                int h0 = hits.size();
                if (clipLive) g.enableScissor(x, y, x + w, y + Math.round(liveH));
                long left = Betting.auctionMsLeft();
                r = card(g, x, y, w, 2, 0, "AUCTION LIVE", null);
                Theme.textRight(g, font, (left <= 10_000 ? "§c" : "§f") + "§l" + Betting.fmtClock(left),
                        x + w - 12, y + 8, -1);
                cy = formRow(g, x, r, w, "Leading",
                        Betting.auctionAnyHigher() && Betting.auctionHigh() > 0
                                ? "any bid over " + Betting.fmt(Betting.auctionHigh()) + " takes it"
                                : "next bid must be ≥ " + Betting.fmt(Betting.auctionRequired()), false);
                Theme.text(g, font, Betting.auctionHighBidder() == null
                        ? "§8no valid bids yet"
                        : "§6🏆 §f" + Betting.auctionHighBidder() + " §8· §a" + Betting.fmt(Betting.auctionHigh()),
                        c, cy + 3, -1);
                cy = formRow(g, x, r + 28, w, "Stop early",
                        config.bettingStreamDelaySeconds > 0
                                ? "bids still win " + config.bettingStreamDelaySeconds + "s after 0:00"
                                : "locks the instant it hits 0:00", true);
                if (Betting.auctionRunning())
                    btn(g, c, cy, 100, "§cStop auction", mx, my, () -> Betting.stopAuction(false));

                if (clipLive) { g.disableScissor(); clipHits(h0, y + Math.round(liveH)); }
                y += Math.round(liveH);
            }
        }

        y = next("a.setup", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 10, 0, "SET UP AUCTION", Betting.auctionRunning()
                ? "applies to the next one"
                : "shift-click ± for bigger steps");

        cy = formRow(g, x, r, w, "Item", "whatever you're holding when you start", false);
        ItemStack held = Betting.heldItem();
        if (held.isEmpty()) {
            note(g, "hold the item you're auctioning", c, cy, right);
        } else {
            g.item(held, c, cy - 1);

            Theme.text(g, font, "§f" + Theme.fit(font, held.getHoverName().getString(), right - c - 40), c + 20, cy + 3, -1);
        }

        cy = formRow(g, x, r + 28, w, "Item name", "what the auction screen calls it", false);
        // Typing "reset" clears the custom name.
        input(g, c, cy, 120, "aname", config.bettingAuctionItemName, held.isEmpty() ? "its own name" : held.getHoverName().getString(), false, v -> Betting.setAuctionItemName(v.equalsIgnoreCase("reset") ? "" : v));
        if (!config.bettingAuctionItemName.isBlank())
            btn(g, c + 124, cy, 14, "§7×", mx, my, () -> Betting.setAuctionItemName(""));

        // kind follows the segment order below: 0 paid, 1 free, 2 re-auction.
        int kind = config.bettingAuctionKind;
        cy = formRow(g, x, r + 56, w, "Worth",
                kind == 0 ? "what you paid, off your profit at start"
                : "shown on the auction screen", false);
        input(g, c, cy, 84, "aworth", config.bettingAuctionWorth > 0 ? Betting.fmt(config.bettingAuctionWorth) : "", kind == 0 ? "needed to start" : "optional", true, v -> Betting.setAuctionWorth(Betting.parseAmount(v)));

        cy = formRow(g, x, r + 84, w, "Was it free?",
                kind == 1 ? "nothing off, every payment is profit"
                : kind == 2 ? "its cost came off the first time"
                : "no = paid for it, worth comes off", false);
        seg(g, c, cy, new String[]{ "No", "Free", "Re-auction" }, kind, mx, my, Betting::setAuctionKind);
        r += 112;

        cy = formRow(g, x, r, w, "Timer", "how long bids are open", false);
        // Unparsable or non-positive input is ignored. Valid input is clamped to between 5 seconds
        // and 86400 seconds (a day).
        stepper(g, c, cy, "atime", Betting.fmtClock(config.bettingAuctionSeconds * 1000L), mx, my, s -> step(0, s), v -> { int secs = parseSecs(v); if (secs > 0) { config.bettingAuctionSeconds = clampInt(secs, 5, 86400); config.save(); } }, false);
        cy = formRow(g, x, r + 28, w, "Min bid", "the opening bid", false);
        stepper(g, c, cy, "amin", Betting.fmt(config.bettingAuctionMinBid), mx, my, s -> step(1, s), v -> { config.bettingAuctionMinBid = Math.max(0, Betting.parseAmount(v)); config.save(); }, true);
        BetPrefs.Auction ar = BetPrefs.auction();
        String raise = ar.raise == 0
                ? "the suggested step — any higher bid still takes it"
                : "each new bid beats the last by this";
        cy = formRow(g, x, r + 56, w, "Increment", raise, false);
        stepper(g, c, cy, "ainc", Betting.fmt(config.bettingAuctionIncrement), mx, my, s -> step(2, s), v -> { config.bettingAuctionIncrement = Math.max(1, Betting.parseAmount(v)); config.save(); }, true);
        cy = formRow(g, x, r + 84, w, "Stream delay", "bids still win this long after 0:00", false);
        // A trailing "s" is allowed. Non-numbers are ignored and the delay is clamped to 0–120s.
        stepper(g, c, cy, "adelay", config.bettingStreamDelaySeconds + "s", mx, my, s -> step(3, s), v -> { try { config.bettingStreamDelaySeconds = clampInt(Integer.parseInt(v.replace("s","")), 0, 120); config.save(); } catch (NumberFormatException e) {} }, false);
        cy = formRow(g, x, r + 112, w, "Late bids", "after the delay window runs out", false);
        seg(g, c, cy, new String[]{ "Count them", "Auto-refund" }, config.bettingAutoRefund ? 1 : 0, mx, my, i -> { config.bettingAutoRefund = i == 1; config.save(); });

        cy = formRow(g, x, r + 140, w, "", null, true);
        if (!Betting.auctionRunning()) {
            // A paid auction cannot start until a worth above 0 is set.
            boolean ready = kind != 0 || config.bettingAuctionWorth > 0;
            // Any text still being typed is committed first so it counts. The mode is switched to
            // AUCTION if it isn't already.
            if (ready) btnAuto(g, c, cy, "§a§lStart auction ▶ §r§7" + (kind == 1 ? "free" : kind == 2 ? "re-auction" : "-" + Betting.fmt(config.bettingAuctionWorth) + " profit"), mx, my,
                    () -> { commitEdit(); if (Betting.mode() != Betting.Mode.AUCTION) { config.bettingMode = "AUCTION"; config.save(); } Betting.startAuction(config.bettingAuctionSeconds, config.bettingAuctionMinBid, config.bettingAuctionIncrement); });
            else { button(g, c, cy, Theme.width(font, "Start auction ▶") + 16, "§8Start auction ▶", mx, my); note(g, "set the worth first", c + Theme.width(font, "Start auction ▶") + 24, cy, right); }
        } else note(g, "an auction is already running", c, cy, right);
        y += cardH(10, 0);

        y = next("a.stage", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 3, 0, "AUCTION SCREEN", "/bet stage");
        cy = formRow(g, x, r, w, "Auction screen", "item, timer, bidders + profit, big on screen", false);
        // Segment 0 is "On", which stores 1.
        seg(g, c, cy, new String[]{ "On", "Off" }, AuctionStage.b("stage.on") ? 0 : 1, mx, my,
                i -> { AuctionStage.set("stage.on", i == 0 ? 1 : 0); if (AuctionStage.INSTANCE != null) AuctionStage.INSTANCE.save(); });
        cy = formRow(g, x, r + 28, w, "Bet card", "while the auction screen is up", false);
        seg(g, c, cy, new String[]{ "Hide it", "Keep it" }, AuctionStage.b("stage.hidecard") ? 0 : 1, mx, my,
                i -> { AuctionStage.set("stage.hidecard", i == 0 ? 1 : 0); if (AuctionStage.INSTANCE != null) AuctionStage.INSTANCE.save(); });
        cy = formRow(g, x, r + 56, w, "Look + layout", "every part placed, sized and coloured", true);
        btnAuto(g, c, cy, "§fEdit the auction screen ▸", mx, my, () -> openOver(new AuctionStageScreen(config)));
        y += cardH(3, 0);

        y = next("a.win", y); x = fx; w = fw; c = ctl(x, w); right = x + w;
        r = card(g, x, y, w, 3, 0, "WHO WINS", "/bet auction raise · short · outbid");
        cy = formRow(g, x, r, w, "A new bid", "what it takes to take the lead", false);
        seg(g, c, cy, new String[]{ "Any higher bid", "Beat by increment" }, ar.raise, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.raise = i));
        cy = formRow(g, x, r + 28, w, "Too-low payments", "didn't take the lead (or under the min)", false);
        seg(g, c, cy, new String[]{ "Keep as tip", "Pay back" }, ar.shortBids, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.shortBids = i));
        cy = formRow(g, x, r + 56, w, "Outbid bids", "everyone who didn't win, when it ends", true);
        seg(g, c, cy, new String[]{ "Keep", "Pay back" }, ar.outbid, mx, my, i -> BetPrefs.edit(BetPrefs::auction, a -> a.outbid = i));
        y += cardH(3, 0);

        y = next("a.colours", y); x = fx; w = fw;
        y = colorGrid(g, x, y, w, "AUCTION COLOURS", "the card in auction mode", swatches(BetTheme.Group.AUCTION), mx, my);
        return flowEnd(y);
    }

    private void stepper(GuiGraphicsExtractor g, int x, int y, String key, String value, int mx, int my, IntConsumer stepBy, Consumer<String> commit, boolean amount) {
        btn(g, x, y, 16, "§7–", mx, my, () -> stepBy.accept(-1));
        input(g, x + 20, y, 64, key, value, "", amount, commit);
        btn(g, x + 88, y, 16, "§7+", mx, my, () -> stepBy.accept(1));
    }

    private void numBox(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, IntConsumer set) {
        input(g, x, y, w, key, value, "", false, v -> {
            // Only digits and '-' are kept. An empty result or a lone '-' is ignored, and strings
            // like "1-2" or ones too large for an int fail to parse and are dropped.
            String d = v.replaceAll("[^0-9-]", "");
            if (d.isEmpty() || d.equals("-")) return;
            try { set.accept(Integer.parseInt(d)); } catch (NumberFormatException ignored) {}
        });
    }

    private record Drag(String key, int x, int w, int lo, int hi, int step, IntConsumer set, Runnable done, String label, String unit, IntSupplier value) {}

    private Drag drag = null;
    private String rowName = "";

    private String sliderUnit = "%";
    private double pressX = 0;
    private final Map<String, float[]> knobs = new HashMap<>();

    private void slider(GuiGraphicsExtractor g, int x, int y, int w, String key, int value, int lo, int hi, int def, boolean dim, int mx, int my, IntConsumer set, Runnable done) {
        slider(g, x, y, w, key, value, lo, hi, def, 5, dim, mx, my, set, done);
    }

    private void slider(GuiGraphicsExtractor g, int x, int y, int w, String key, int value, int lo, int hi, int def, int step, boolean dim, int mx, int my, IntConsumer set, Runnable done) {
        // The value is clamped to [lo, hi] and turned into a 0..1 fraction, which needs hi > lo.
        float target = (float) (Math.max(lo, Math.min(hi, value)) - lo) / (hi - lo);
        float[] k = knobs.computeIfAbsent(key, kk -> new float[]{ target });
        boolean held = drag != null && drag.key().equals(key);
        // the knob eases towards its value, faster while it is being dragged
        float tau = held ? 0.03f : 0.08f;
        // This is exponential easing that does not depend on frame rate. With frameDt 0.016 and
        // tau 0.08, each frame moves the knob 1 − e^−0.2 ≈ 18% of the remaining gap. A frameDt of
        // 0 or less snaps straight to the target.
        k[0] += (target - k[0]) * (frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / tau));
        // The knob snaps to the target once it is this close, so it stops creeping.
        if (Math.abs(target - k[0]) < 0.0005f) k[0] = target;
        float hv = hover("slh" + key, held || hovering(x, y, w, 14, mx, my));
        float dm = hover("sld" + key, dim);
        int ty = y + 6;

        g.fill(x, ty, x + w, ty + 2, mix(0x1FFFFFFF, 0x38FFFFFF, hv));

        // tick at the default value
        int dx = x + Math.round((float) (w * (def - lo)) / (hi - lo));
        g.fill(dx, ty - 2, dx + 1, ty + 4, mix(0x30FFFFFF, 0x55FFFFFF, hv));

        int kx = x + Math.round(w * k[0]);
        int accent = mix(mix(0xFFFFB84A, 0xFFFFD24A, hv), 0xFF6A7078, dm * 0.65f);
        g.fill(x, ty, kx, ty + 2, accent);
        float kw = 3 + 2f * hv;
        int kl = Math.round(kx - kw / 2f), kr = Math.round(kx + kw / 2f), kh = Math.round(5 + hv);
        g.fill(kl, ty + 1 - kh, kr, ty + 1 + kh, mix(mix(0xFFFFFFFF, 0xFFFFFFFF, hv), 0xFF6A7078, dm * 0.5f));

        // rowName and sliderUnit change from row to row, so they are captured now for the drag
        // bubble.
        String label = rowName, unit = sliderUnit;
        // last holds the most recent dragged value, which the ghost bubble reads without going
        // back to the setting.
        int[] last = { value };
        // Pressing jumps the value to the press point at once, before any movement.
        hit(x - 3, y, w + 6, 14, () -> { drag = new Drag(key, x, w, lo, hi, step, v -> { last[0] = v; set.accept(v); }, done, label, unit, () -> last[0]); dragMoved = false; dragTo(pressX); });
    }

    private boolean dragMoved = false;

    private float ghost = 0f;
    private long ghostNs = 0;
    private String ghostLabel = "", ghostValue = "";
    private boolean lastWasDrag = false;

    /**
     * A pending open always ghosts the screen. Otherwise this happens only during a real drag, on
     * pages whose settings show in the world, and only when a world is loaded behind.
     */
    private boolean ghostWanted() {
        if (pendingOpen != null) return true;
        boolean onScreenPage = page == Page.CARD || page == Page.GAMES || page == Page.EFFECTS || page == Page.OVERLAYS;
        return drag != null && dragMoved && onScreenPage && minecraft != null && minecraft.level != null;
    }

    private Runnable pendingOpen = null;
    private static boolean slideBackIn = false;

    private static final Map<Page, Double> scrollMemo = new HashMap<>();

    private static final int MIN_W = 760, MIN_H = 400;

    private float ui = 1f;

    /**
     * Any open edit is committed and the scroll for this page is stored before leaving.
     * slideBackIn makes added() reset the ghost state when this screen comes back.
     */
    private void openOver(Screen next) {
        commitEdit();
        scrollMemo.put(page, scroll);
        slideBackIn = true;
        // in a world, slide this screen away first and open the next one once it is gone
        if (minecraft != null && minecraft.level != null)
            pendingOpen = () -> minecraft.setScreenAndShow(next);
        else
            minecraft.setScreenAndShow(next);
    }

    /**
     * ghost starts at 1 so the screen slides back in from fully hidden.
     */
    public void returning() {
        ghost = 1f;
        ghostNs = 0;
        pendingOpen = null;
        slideBackIn = false;
        lastWasDrag = false;
    }

    @Override
    public void added() {
        super.added();

        if (slideBackIn) returning();
    }

    /**
     * This is how much of the view this screen covers, from 0 to 1. It is 0 when another screen is
     * open.
     */
    public static float covers() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.gui != null && mc.gui.screen() instanceof GamblingScreen gs ? 1f - gs.ghost : 0f;
    }

    @Override protected int scrimColor() { return 0; }

    @Override
    protected void init() {
        // below the minimum size, lay out at the minimum size and scale down when drawing
        ui = Math.min(1f, Math.min(width / (float) MIN_W, height / (float) MIN_H));
        // Below the minimum size, lay out at the minimum and scale down when drawing. For a
        // 570×400 window, ui = min(570/760, 400/400) = 0.75, so the layout runs at 760×533 and is
        // drawn at 0.75.
        if (ui < 1f) { width = Math.round(width / ui); height = Math.round(height / ui); }
        super.init();
    }

    /**
     * Maps a raw click into layout space by dividing by ui, matching the scale set in init. At
     * full size the event is passed through unchanged.
     */
    private MouseButtonEvent in(MouseButtonEvent e) {
        return ui >= 1f ? e
                : new MouseButtonEvent(e.x() / ui, e.y() / ui, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // While sliding away to open another screen, clicks are swallowed so nothing underneath
        // reacts.
        if (ghost > 0f && pendingOpen != null) return true;
        return super.mouseClicked(in(e), doubled);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {

        // In a world the default background is skipped; render() draws its own fading backdrop
        // instead.
        if (minecraft == null || minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX0, int mouseY0, float partialTick) {
        int mouseX = Math.round(mouseX0 / ui), mouseY = Math.round(mouseY0 / ui);
        boolean scaled = ui < 1f;
        // The pop sits in finally so a throw while drawing cannot leave the pose scaled for
        // whatever draws next.
        if (scaled) { g.pose().pushMatrix(); g.pose().scale(ui, ui); }
        try { render(g, mouseX, mouseY, partialTick); }
        finally { if (scaled) g.pose().popMatrix(); }
    }

    private void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {

        long ns = System.nanoTime();
        // The frame step is capped at 0.1s so a stall cannot skip the whole fade. It is 0 on the
        // first frame after returning, because returning() clears ghostNs.
        float dt = ghostNs == 0 ? 0f : Math.min(0.1f, (ns - ghostNs) / 1_000_000_000f);
        ghostNs = ns;
        boolean want = ghostWanted();
        // ghost climbs from 0 to 1 in GHOST_IN seconds while wanted and falls back in GHOST_OUT
        // seconds. At 60fps that is about 10 frames in and 11 out.
        ghost = want ? Math.min(1f, ghost + dt / GHOST_IN) : Math.max(0f, ghost - dt / GHOST_OUT);
        // ease in-out cubic
        float e = ghost < 0.5f ? 4f * ghost * ghost * ghost
                : 1f - (float) Math.pow(-2f * ghost + 2f, 3) / 2f;

        // lastWasDrag keeps the value bubble up while the ghost fades out after release. It drops
        // once the fade ends or a screen open is pending.
        if (drag != null) lastWasDrag = true; else if (ghost <= 0f || pendingOpen != null) lastWasDrag = false;

        // The label and value are copied every frame of a drag, so the fade-out keeps showing the
        // last value.
        if (drag != null) { ghostLabel = drag.label(); ghostValue = drag.value().getAsInt() + drag.unit(); }

        // pendingOpen is cleared before it runs, so the next screen opens exactly once, and only
        // after this one has fully slid away. Nothing more is drawn on that frame.
        if (pendingOpen != null && ghost >= 1f) {
            Runnable r = pendingOpen; pendingOpen = null; r.run(); return;
        }

        g.fill(0, 0, width, height, fadeA(minecraft != null && minecraft.level != null ? 0xEE0A0A0C : 0xD0000000, 1f - e));
        // The panel slides down by e × height and is skipped once fully gone.
        if (e < 0.999f) {
            boolean move = e > 0.001f;
            if (move) { g.pose().pushMatrix(); g.pose().translate(0, Math.round(e * height)); }
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            if (move) g.pose().popMatrix();
        }

        if (e > 0.01f && lastWasDrag && "Hotbar line".equals(ghostLabel) && BetNotices.INSTANCE != null)
            BetNotices.INSTANCE.draw(g, minecraft, "§e＋ BET §f25.5M §8· §7SampleBidder", e, 0f);

        if (e > 0.01f && lastWasDrag) {
            Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
            String a = ghostLabel.isBlank() ? "" : ghostLabel + "  ", b = ghostValue;
            int tw = Theme.width(font, a) + Theme.width(font, b) + 16;
            int bx = Math.max(4, Math.min(width - tw - 4, mouseX + 12));
            int by = Math.max(4, Math.min(height - 22, mouseY - 22));
            g.fill(bx, by, bx + tw, by + 18, fadeA(0xE0101014, e));
            g.fill(bx, by, bx + 2, by + 18, fadeA(0xFFFFD24A, e));
            Theme.text(g, font, a, bx + 8, by + 5, fadeA(0xFFAAB0BC, e));
            Theme.text(g, font, b, bx + 8 + Theme.width(font, a), by + 5, fadeA(0xFFFFD24A, e));
            Theme.activeFont = null;
        }
    }

    private static final float GHOST_IN = 0.16f, GHOST_OUT = 0.18f;

    private void dragTo(double mouseX) {
        if (drag == null) return;
        // Math.max(1, …) guards against a zero-width track.
        float t = (float) ((mouseX - drag.x()) / Math.max(1, drag.w()));
        t = Math.max(0, Math.min(1, t));
        // The value snaps to multiples of step counted from lo. With lo 0, hi 100, step 5 and t
        // 0.43, 43/5 = 8.6 rounds to 9, giving 45. The clamp below matters when the range is not a
        // multiple of step: with hi 13 and t 1, 13/5 rounds to 3, giving 15, which is cut back to
        // 13.
        int v = drag.lo() + Math.round(t * (drag.hi() - drag.lo()) / drag.step()) * drag.step();
        drag.set().accept(Math.max(drag.lo(), Math.min(drag.hi(), v)));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e0, double dx, double dy) {
        MouseButtonEvent e = in(e0);
        // Drag deltas are scaled like positions, so a 3px move at ui 0.75 becomes 4 layout px.
        dx /= ui; dy /= ui;
        // dragMoved is set only after the pointer moves more than 2px from the press, so a plain
        // click on a slider never triggers the ghost preview.
        if (drag != null) { if (Math.abs(e.x() - pressX) > 2) dragMoved = true; dragTo(e.x()); return true; }

        if (selDrag && editKey != null) { ed.drag(font, e.x() - editTx); return true; }

        if (selDrag && searching) { sed.drag(font, e.x() - searchTx); return true; }
        return super.mouseDragged(e, dx, dy);
    }

}
