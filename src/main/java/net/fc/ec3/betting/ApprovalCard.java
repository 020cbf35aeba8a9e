package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fc.ec3.Theme;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * The approval card for a remote bet ask.
 *
 * <p>One Ask is the current card; a replaced card fades out while the new one fades in.
 * <ul>
 *   <li><b>ENTRANCE</b> - the card fades and rises in, the amount counts up and the
 *       history cells and reasons stagger in.</li>
 *   <li><b>LIFE</b> - while unresolved, a level-3 card's left stripe breathes slowly;
 *       lower levels stay still.</li>
 *   <li><b>RESOLUTION</b> - the stripe shifts to the outcome color, the key strip is
 *       replaced by the outcome line, the card holds HOLD_MS and then fades out over
 *       OUT_MS.</li>
 * </ul>
 * Rendered as a HUD layer while no screen is open, and also drawn after every screen's
 * own rendering so it sits above open screens. This class never consumes input. The
 * layer is self-guarded so it is only registered once.
 */
public final class ApprovalCard implements HudElement {

    private static final ApprovalCard INSTANCE = new ApprovalCard();

    // ---- timing (ms) -------------------------------------------------------
    static final long IN_MS = 220, ARM_MS = 650, HOLD_MS = 700, OUT_MS = 280, SWAP_MS = 180;

    private static final int W = 320, PAD_X = 14, PAD_T = 12, PAD_B = 12;

    private static boolean layered;

    // ---- animation state ---------------------------------------------------
    private static final class Shown {
        final RemoteGuard.Ask a;
        final long at;
        long doneAt;        // 0 until resolved
        long goneAt;        // set when replaced by a newer Ask; its swap fade starts there
        int outcome;        // +1 approve, -1 decline, anything else skipped
        String doneText = "";
        Shown(RemoteGuard.Ask a, long at) { this.a = a; this.at = at; }
    }
    private static Shown cur, old; // old = the card easing out during a swap
    private static float shownH = -1f; // eased card height
    private static long lastFrame;

    /**
     * The set is backed by a WeakHashMap, so closed screens can still be collected.
     */
    private static final java.util.Set<Screen> HOOKED =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    static void register() {
        // One HUD layer for the whole game.
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            // This runs on every tick but adds the layer only the first time.
            if (layered) return;
            layered = true;
            HudElementRegistry.addLast(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("entityculling3", "bet_approve"), INSTANCE);
        });
        // Also draw the card as the last thing on every freshly-initialised screen, so it
        // sits above the screen's own contents (the HUD layer alone draws below any open
        // screen). Each screen is hooked only once.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // A screen already in the set is not hooked again, so a repeated AFTER_INIT for the
            // same screen can't add a second listener that draws the card twice.
            if (!HOOKED.add(screen)) return;
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, d) -> INSTANCE.draw(g));
        });
    }

    /** HUD layer: skipped whenever a screen is open; the screen hook draws the card then. */
    @Override public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // While a screen is open, the per-screen hook draws the card instead; drawing here too
        // would draw it twice.
        if (mc.gui != null && mc.gui.screen() != null) return;
        draw(g);
    }

    // ---- state transitions --------------------------------------------------------

    static void show(RemoteGuard.Ask a) {
        long now = System.currentTimeMillis();
        if (cur != null) { // an Ask while another is up: fade the old one out
            old = cur;
            old.goneAt = now;
            // Replacing a card that was never answered marks it resolved with outcome 2, so it
            // fades with the note color and the SKIPPED line. Any card still in old is dropped
            // here.
            if (old.doneAt == 0) { // never answered: mark it as skipped
                old.doneAt = now;
                old.outcome = 2; // light/skip
            }
        }
        cur = new Shown(a, now);
        Minecraft mc = Minecraft.getInstance();
        // Chime when a card pops up.
        if (RemoteGuard.sound) try {
            mc.getSoundManager().play(new AuctionStage.OneShot(
                    net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 1.19f, 0.6f));
        } catch (Throwable ignored) {}
        // Flash the taskbar, but only while the game window is unfocused.
        try {
            if (!mc.isWindowActive())
                org.lwjgl.glfw.GLFW.glfwRequestWindowAttention(mc.getWindow().handle());
        } catch (Throwable ignored) {}
    }

    static void resolve(RemoteGuard.Ask a, int outcome, String text) {
        // Only the card currently shown and still unresolved accepts an outcome. A late or
        // repeated resolve, or one for an Ask already replaced, is ignored by identity.
        if (cur == null || cur.a != a || cur.doneAt != 0) return; // not the shown one
        cur.outcome = outcome;
        cur.doneAt = System.currentTimeMillis();
        // Null text becomes "" so the body's isEmpty check can skip the detail text.
        cur.doneText = text == null ? "" : text;
    }

    // ---- queries ------------------------------------------------------------------

    /** True while an unresolved card is shown and RemoteGuard is holding an ask. */
    static boolean answerable() { return cur != null && cur.doneAt == 0 && RemoteGuard.holding(); }

    /** True once ARM_MS has passed since the current card appeared. */
    static boolean armed() { return cur != null && System.currentTimeMillis() - cur.at >= ARM_MS; }

    // ---- drawing ------------------------------------------------------------------

    private void draw(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        // The first frame assumes 16ms, and the step is capped at 0.1s so a long stall doesn't
        // make the height easing jump.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        if (cur == null && old == null) { shownH = -1; return; }

        // Expire faded cards (the current one lingers HOLD_MS after its outcome)...
        float aCur = cur == null ? 0 : alpha(cur, now);
        float aOld = old == null ? 0 : alpha(old, now);
        if (old != null && aOld <= 0.01f) old = null;
        // A fresh card has alpha near 0 on its first frame, so the doneAt check is what keeps a
        // just-shown, unresolved card from being expired at once. The current card only goes once
        // it is resolved, past HOLD_MS and faded out.
        if (cur != null && aCur <= 0.01f && cur.doneAt > 0 && now - cur.doneAt > HOLD_MS) {
            cur = null; aCur = 0;
        }
        if (cur == null && old == null) { shownH = -1; return; }

        Minecraft mc = Minecraft.getInstance();
        var font = mc.font;
        // The card's font follows our own menu font setting, whichever screen draws it.
        Theme.activeFont = net.fc.ec3.NachoFont.resolve(config().nachoFontMenu);
        try {
            // Both cards share the panel. Its height eases toward the main card's
            // measured height so a swap glides instead of jumping.
            Shown main = cur != null ? cur : old;
            // 320 - 2 - 14 - 14 = 290px of body width.
            int inner = W - 2 - PAD_X - 14; // body width: under the stripe, kicker chip clearance
            int h = PAD_T + body(null, font, main, 0, 0, inner, 1f, now) + PAD_B;
            // The first frame snaps to the measured height, and later frames ease toward it at a
            // frame-rate-independent rate with a 0.06s time constant. At dt = 0.016 each frame
            // closes about 23% of the gap; at the 0.1s cap it closes about 81%.
            shownH = shownH < 0 ? h : shownH + (h - shownH) * (1f - (float) Math.exp(-dt / 0.06f));
            int H = Math.round(shownH);

            int gw = g.guiWidth(), gh = g.guiHeight();
            // The scale fits the card into the GUI minus a 32px margin, clamped to 0.75..1.5. For
            // example, gw = 480 gives (480 - 32) / 320 = 1.4. Math.max(1, H) guards a zero height.
            float s = Math.max(0.75f, Math.min(1.5f, Math.min((gw - 32f) / W, (gh - 32f) / Math.max(1, H))));
            float frame = Math.max(aCur, aOld);
            // Live card rises in; a lingering resolved card lifts away.
            float rise = cur != null && cur.doneAt == 0 ? 4f * (1f - easeOut(clamp01((now - cur.at) / (float) IN_MS))) : 0f;
            float lift = main.doneAt > 0 && now - main.doneAt > HOLD_MS
                    ? -4f * clamp01((now - main.doneAt - HOLD_MS) / (float) OUT_MS) : 0f;

            // The card is centered horizontally and on 45% of the screen height, never higher than
            // 12px from the top.
            float x = (gw - W * s) / 2f, y = Math.max(12f, gh * 0.45f - H * s / 2f) + (rise + lift) * s;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(s, s);

            // Card chrome (opaque pane): pane + border + accent stripe that shows the
            // verdict level while live and the outcome color once answered.
            int bg = BetTheme.get(BetTheme.C.CARD_BG), border = BetTheme.get(BetTheme.C.CARD_BORDER);
            // The background is forced opaque first, so frame alone controls its alpha.
            g.fill(0, 0, W, H, mulA(bg | 0xFF000000, frame));
            Theme.outline(g, 0, 0, W, H, mulA(border, frame));
            g.fill(0, 0, 2, H, mulA(stripe(main, now), frame));

            // Both cards are clipped to the panel, so a taller card never draws
            // outside it while the panel height is still easing.
            g.enableScissor(0, 0, W, H);
            if (old != null && aOld > 0.01f) body(g, font, old, PAD_X + 2, PAD_T, inner, aOld, now);
            if (cur != null && aCur > 0.01f) body(g, font, cur, PAD_X + 2, PAD_T, inner, aCur, now);
            g.disableScissor();
            g.pose().popMatrix();
        } finally {
            // Always reset, even if drawing throws, so other UI drawn afterwards doesn't keep the
            // card's font.
            Theme.activeFont = null;
        }
    }

    private static net.fc.ec3.Config config() { return net.fc.ec3.EC3Client.CONFIG; }

    /** Fade curve for one card: entrance in, swap out, resolve fade. */
    private static float alpha(Shown sh, long now) {
        float a = easeOut(clamp01((now - sh.at) / (float) IN_MS));
        // A swapped-out card fades over SWAP_MS from goneAt. This takes precedence over the
        // resolved hold, because show() also sets doneAt on such cards.
        if (sh.goneAt > 0) {
            a *= 1f - clamp01((now - sh.goneAt) / (float) SWAP_MS);
        } else if (sh.doneAt > 0) {
            // Resolved: hold HOLD_MS, then fade out over OUT_MS.
            a *= 1f - easeInOut(clamp01((now - sh.doneAt - HOLD_MS) / (float) OUT_MS));
        }
        return a;
    }

    /** Left accent stripe: the verdict level's color until answered, then the outcome's. */
    private static int stripe(Shown sh, long now) {
        int lvl = lvlColor(sh);
        // Unresolved level-3 card: slow breathing stripe.
        if (sh.a.v != null && sh.a.v.level >= 3 && sh.doneAt == 0) {
            // The multiplier runs 0.7..1.0 with a 1400ms period. It starts at full strength, since
            // cos(0) = 1.
            float br = 0.7f + 0.3f * (0.5f + 0.5f * (float) Math.cos((now - sh.at) / 1400.0 * Math.PI * 2));
            lvl = mulA(lvl, br);
        }
        if (sh.doneAt == 0) return lvl;
        // Once resolved, the stripe blends from the level color to the outcome color over 160ms.
        float k = easeOut(clamp01((now - sh.doneAt) / 160f)); // 160ms color settle
        return lerp(lvl, outcomeColor(sh), k);
    }

    private static int lvlColor(Shown sh) {
        // A missing verdict counts as level 1, the same as in chip().
        int lvl = sh.a.v == null ? 1 : sh.a.v.level;
        return lvl >= 3 ? BetTheme.get(BetTheme.C.V_LOSE) : lvl == 2 ? BetTheme.get(BetTheme.C.NO_DOUBLE) : BetTheme.get(BetTheme.C.V_TRIBUTE);
    }

    private static int outcomeColor(Shown sh) {
        return sh.outcome ==  1 ? BetTheme.get(BetTheme.C.V_WIN)
             : sh.outcome == -1 ? BetTheme.get(BetTheme.C.V_LOSE) : BetTheme.get(BetTheme.C.NOTE);
    }

    /** Kicker chip label from the verdict level. */
    private static String chip(Shown sh) {
        int lvl = sh.a.v == null ? 1 : sh.a.v.level;
        return lvl >= 3 ? "SUSPICIOUS" : lvl == 2 ? "WATCH"
                : (sh.a.headline != null ? "CHECK" : "BIG");
    }

    private static String fromWords(Shown sh) {
        String who = RemoteBet.peerName().toUpperCase(java.util.Locale.ROOT);
        if (sh.a.demo) who = "DEMOPLAYER";
        return "APPROVE " + sh.a.kind + "  \u00B7  FROM " + who;
    }

    // ---- card body -------------------------------------------------------------

    /** Draws one card's body (or only measures it when g is null) and returns its height. */
    private static int body(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, Shown sh,
                     int x, int y0, int w, float a, long now) {
        RemoteGuard.Ask ask = sh.a;
        GuardBrain.Verdict v = ask.v;
        long t = now - sh.at;
        int y = y0;
        int kick = BetTheme.get(BetTheme.C.KICKER), terms = BetTheme.get(BetTheme.C.TERMS), ink = BetTheme.get(BetTheme.C.NAME);
        int section = BetTheme.get(BetTheme.C.SECTION), div = BetTheme.get(BetTheme.C.DIVIDER), note = BetTheme.get(BetTheme.C.NOTE);
        int lvl = lvlColor(sh);

        // --- kicker row: APPROVE <kind> · FROM <who> ...................... [chip] ---
        if (g != null) {
            String c = "\u00A7l" + chip(sh);
            int cw = Theme.width(f, c);
            // The sender line is ellipsized so it never runs under the chip.
            txt(g, f, fit(f, fromWords(sh), w - cw - 16), x, y, mulA(kick, a));
            g.fill(x + w - cw - 8, y - 2, x + w, y + 9, mulA(lvl, 0.18f * a));
            txt(g, f, c, x + w - cw - 4, y, mulA(lvl, a));
        }
        y += 18;

        // --- big amount row (one-shot count-up) ---
        if (ask.headline == null) {
            // The count-up starts 40ms after the card appears and runs for 380ms. For example,
            // amount 1000 at t = 230ms gives k = easeOut(0.5) = 0.875, so 875 is shown.
            float k = easeOut(clamp01((t - 40) / 380f)); // settle ~420ms
            // A resolved card always shows the exact amount. Math.round on the double product
            // keeps large amounts from float rounding.
            long shown = sh.doneAt > 0 ? ask.amount : Math.round(ask.amount * (double) k);
            if (g != null) bigText(g, f, "\u00A7l" + GuardBrain.fmt(shown), x, y, 3f, mulA(ink, a));
            y += 30;
        } else {
            if (g != null) bigText(g, f, "\u00A7l" + ask.headline, x, y, 2f, mulA(ink, a));
            y += 22;
        }
        // --- who to ---
        String to = ask.to.isEmpty() ? ("\u00A77" + ask.sub) : ("\u00A77to \u00A7f" + ask.to + " \u00A78\u00B7 \u00A77" + ask.sub);
        if (g != null) txt(g, f, fit(f, to, w), x, y, mulA(terms, a));
        y += 19;

        // --- history triptych (verdict cards only) ---
        GuardBrain.Record r = v == null ? null : v.record;
        if (r != null && ask.headline == null) {
            if (g != null) g.fill(x, y, x + w, y + 1, mulA(div, a));
            y += 8;
            int col = w / 3;
            String[] lab = {"WHILE REMOTED", "TAKEN OFF YOU", "THIS WEEK"};
            String[] val = {
                r.n() == 0 ? "\u00A78no bets yet" : ("\u00A7f" + r.w() + " of " + r.n() + " \u00A78\u00B7 " + GuardBrain.pct(r.w(), r.n())),
                r.n() == 0 ? "\u00A78\u2014" : (("\u00A7f" + (r.net() > 0 ? "+" : "") + GuardBrain.fmt(r.net()))),
                v.take7 == 0 ? "\u00A78\u2014" : (("\u00A7f" + (v.take7 > 0 ? "+" : "") + GuardBrain.fmt(v.take7)))
            };
            for (int i = 0; i < 3; i++) {
                // Cell i starts at 90 + 40·i ms and fades in over 160ms.
                float ka = a * clamp01((t - 90 - i * 40) / 160f); // cell staggers in
                if (g != null) {
                    txt(g, f, fit(f, lab[i], col - 6), x + col * i, y, mulA(section, ka));
                    txt(g, f, fit(f, val[i], col - 6), x + col * i, y + 11, mulA(ink, ka));
                }
            }
            y += 30;
        }

        // --- verdict reasons ---
        List<GuardBrain.Reason> rs = v == null ? List.of() : v.sorted();
        if (!rs.isEmpty()) {
            if (g != null) g.fill(x, y, x + w, y + 1, mulA(div, a));
            y += 8;
            // At most 5 reasons are shown; the rest collapse into a "+N more" line.
            int shown = Math.min(5, rs.size()); // space-budgeted
            for (int i = 0; i < shown; i++) {
                GuardBrain.Reason rr = rs.get(i);
                int dot = !rr.asks() ? note
                        : (rr.level() >= 3 ? BetTheme.get(BetTheme.C.V_LOSE) : rr.level() == 2 ? BetTheme.get(BetTheme.C.NO_DOUBLE) : BetTheme.get(BetTheme.C.V_TRIBUTE));
                // Reason i starts at 160 + 60·i ms and eases in over 200ms.
                float ka = a * easeOut(clamp01((t - 160 - i * 60) / 200f)); // drift-in, staggered
                // ka / a is this row's own 0..1 progress, apart from the card's alpha, so the 3px
                // slide finishes even while the card fades. The max() avoids dividing by zero when
                // a is 0.
                float dy = 3f * (1f - ka / Math.max(0.001f, a)); // slides up into place as it fades in
                List<String> lines = wrap(f, rr.text(), w - 10);
                if (g != null) {
                    g.pose().pushMatrix();
                    g.pose().translate(0, dy);
                    g.fill(x, y + 3, x + 3, y + 6, mulA(dot, ka)); // level-colored tick
                    for (int l = 0; l < lines.size(); l++) txt(g, f, "\u00A77" + lines.get(l), x + 9, y + l * 10, mulA(terms, ka));
                    g.pose().popMatrix();
                }
                y += lines.size() * 10 + 3;
            }
            if (rs.size() > shown && g != null)
                txt(g, f, "+" + (rs.size() - shown) + " more", x + 9, y, mulA(note, a));
            // Every y step sits outside the g != null guards, so measuring (g == null) and drawing
            // give the same height. Keep new rows that way or the panel height and the drawn body
            // will disagree.
            if (rs.size() > shown) y += 10;
            y += 5;
        }

        // --- key strip: Enter approves, Esc declines. Enter's keycap arms over ARM_MS;
        //     the outcome line eases over the same slot on resolution. ---
        if (g != null) g.fill(x, y, x + w, y + 1, mulA(div, a));
        y += 8;
        if (g != null) {
            // On resolution the key strip fades out and the outcome line fades in over the same
            // 180ms.
            float ans = sh.doneAt == 0 ? 0f : easeOut(clamp01((now - sh.doneAt) / 180f));
            float naA = a * (1f - ans);
            if (naA > 0.01f) {
                float arm = clamp01(t / (float) ARM_MS);
                int kx = keycap(g, f, "ENTER", x, y, naA, arm);
                txt(g, f, "Approve", kx + 5, y + 3, mulA(terms, naA));
                int ex = kx + 5 + Theme.width(f, "Approve") + 14;
                // A negative arm draws the keycap without an arming bar or green tint.
                int ex2 = keycap(g, f, "ESC", ex, y, naA, -1f); // never arms
                txt(g, f, "Decline", ex2 + 5, y + 3, mulA(terms, naA));
                String right = RemoteGuard.typing() ? "close chat to answer"
                             : RemoteGuard.waiting() > 0 ? (RemoteGuard.waiting() + " MORE WAITING") : "";
                if (!right.isEmpty()) {
                    int rc = RemoteGuard.typing() ? BetTheme.get(BetTheme.C.NO_DOUBLE) : note;
                    txt(g, f, right, x + w - Theme.width(f, right), y + 3, mulA(rc, naA));
                }
            }
            if (ans > 0.01f) { // the RESOLVED line eases in over the same strip
                String word = sh.outcome == 1 ? "\u00A7l\u2713 APPROVED"
                            : sh.outcome == -1 ? "\u00A7l\u2717 DECLINED" : "\u00A7lSKIPPED";
                int oc = outcomeColor(sh);
                float dy = 3f * (1f - ans);
                g.pose().pushMatrix();
                g.pose().translate(0, dy);
                txt(g, f, word, x, y + 3, mulA(oc, a * ans));
                int wx = x + Theme.width(f, word) + 6;
                if (!sh.doneText.isEmpty()) txt(g, f, fit(f, "\u00A78\u00B7 \u00A77" + sh.doneText, x + w - wx),
                        wx, y + 3, mulA(terms, a * ans));
                g.pose().popMatrix();
            }
        }
        y += 14;
        return y - y0;
    }

    // ---- pixel helpers -----------------------------------------------------------

    /** A keycap chip; arm >= 0 fills a 0..1 arming bar under it and tints the outline green at 1. */
    private static int keycap(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f,
                              String label, int x, int y, float a, float arm) {
        int tw = Theme.width(f, label), w = tw + 10, h = 13;
        int good = BetTheme.get(BetTheme.C.V_WIN);
        g.fill(x, y, x + w, y + h, mulA(0x1CFFFFFF, a));
        if (arm >= 0f) {
            float k = easeOut(arm);
            if (k > 0.01f) g.fill(x, y + h - 2, x + Math.round(w * k), y + h, mulA(good, 0.85f * a));
            // The outline takes on the green tint only once arm reaches 1, not gradually.
            Theme.outline(g, x, y, x + w, y + h, mulA(lerp(0x33FFFFFF, good, arm >= 1f ? 0.75f : 0f), a));
        } else {
            Theme.outline(g, x, y, x + w, y + h, mulA(0x33FFFFFF, a));
        }
        txt(g, f, label, x + 5, y + 3, mulA(arm >= 1f ? 0xFFFFFFFF : 0xFFC8CCD4, a));
        return x + w;
    }

    private static void bigText(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, String s, int x, int y, float sc, int color) {
        // Text with alpha below 4 is skipped, so faded-out draws cost nothing.
        if ((color >>> 24) < 4) return; // skip fully-faded draws cheaply
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        Theme.text(g, f, s, 0, 0, color);
        g.pose().popMatrix();
    }

    private static void txt(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, String s, int x, int y, int color) {
        if ((color >>> 24) < 4) return;
        Theme.text(g, f, s, x, y, color);
    }

    /** Ellipsize a §-formatted string to a pixel width. */
    private static String fit(net.minecraft.client.gui.Font f, String s, int maxW) {
        if (Theme.width(f, s) <= maxW) return s;
        String out = s;
        while (out.length() > 1 && Theme.width(f, out + "\u2026") > maxW) out = out.substring(0, out.length() - 1);
        // Never leave a dangling format code at the cut.
        if (out.endsWith("\u00A7")) out = out.substring(0, out.length() - 1);
        return out + "\u2026";
    }

    /** Greedy word wrap on spaces to width, max 3 lines (the last one ellipsized). */
    private static List<String> wrap(net.minecraft.client.gui.Font f, String s, int maxW) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String tryL = line.length() == 0 ? word : line + " " + word;
            // A single word wider than maxW still gets a line of its own, unbroken.
            if (Theme.width(f, tryL) > maxW && line.length() != 0) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(tryL);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.size() > 3) {
            List<String> cut = new ArrayList<>(out.subList(0, 3));
            cut.set(2, fit(f, cut.get(2) + " " + out.get(3), maxW));
            return cut;
        }
        return out;
    }

    private static int mulA(int argb, float a) {
        a = Math.max(0, Math.min(1, a));
        // This scales the color's existing alpha rather than replacing it. For example, alpha 0x80
        // with a = 0.5 becomes 0x40.
        int al = Math.round((argb >>> 24 & 0xFF) * a);
        return (al << 24) | (argb & 0xFFFFFF);
    }
    private static int lerp(int c0, int c1, float t) {
        t = clamp01(t);
        // All four channels, alpha included, are interpolated separately.
        int a0 = c0 >>> 24, r0 = c0 >> 16 & 0xFF, g0 = c0 >> 8 & 0xFF, b0 = c0 & 0xFF;
        int a1 = c1 >>> 24, r1 = c1 >> 16 & 0xFF, g1 = c1 >> 8 & 0xFF, b1 = c1 & 0xFF;
        return (Math.round(a0 + (a1 - a0) * t) << 24) | (Math.round(r0 + (r1 - r0) * t) << 16)
                | (Math.round(g0 + (g1 - g0) * t) << 8) | Math.round(b0 + (b1 - b0) * t);
    }
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static float easeOut(float t) { float u = 1f - t; return 1f - u * u * u; }   // cubic-out
    private static float easeInOut(float t) {                                            // cubic in-out
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }
}
