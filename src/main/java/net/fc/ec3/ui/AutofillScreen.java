/*
 * Draws one editable block per NameAutofill command, with a row per step (count, reorder and
 * remove buttons), add buttons for unused sources, a skip-nearby toggle and a preview of the
 * current ranked names. Each drawContent pass rebuilds a list of clickable rectangles, and
 * clickContent tests clicks against it, so a click only reaches controls drawn in the last frame.
 * Every edit copies the command's stored step list, changes the copy and saves a new recipe at
 * once. Hover and toggle highlights ease over time through a map keyed by position, pruned once an
 * entry is unused and fully faded.
 */
package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.NameAutofill;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Recipe editor for the TAB autofill. Every click is {@link NameAutofill#save saved} right away.
 */
public final class AutofillScreen extends Panel {

    private final Screen back;

    /**
     * The y stored here is content-relative (screen y minus originY), the same space as the
     * contentY that clickContent receives.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final List<Hit> hits = new ArrayList<>();
    private int originY;
    /**
     * Starts at 800 until the first drawContent measures the real height; contentHeight reports
     * whatever the latest draw measured.
     */
    private int lastH = 800;

    public AutofillScreen(Screen back) {
        super("Name autofill");
        this.back = back;
        // The Back button appears only when a previous screen was given.
        if (back != null) addButton("< Back", () -> minecraft.setScreenAndShow(back));
        addButton("Close", this::onClose);
    }

    @Override
    protected boolean showSelfCoords() {
        return false;
    }

    @Override
    protected String subtitle() {
        return "\u00a77the first names TAB offers, top to bottom \u00a78\u00b7 \u00a77every change saves instantly";
    }

    @Override
    protected int contentHeight() {
        return lastH;
    }

    /**
     * Each value is {eased level 0..1, seen-this-frame flag}.
     */
    private final Map<String, float[]> hov = new HashMap<>();

    /** Eased 0..1 plus a liveness flag, zeroed again each frame. */
    private float ease(String key, boolean on) {
        // A new key starts at its target level, so a control does not fade in on its first frame.
        float[] v = hov.computeIfAbsent(key, k -> new float[]{on ? 1 : 0, 0});
        float d = Math.max(frameDt, 0.001f);
        // The 0.001 floor keeps easing moving if frameDt is zero. With frameDt 0.016, rising adds
        // about 0.178 per frame and reaches 1 in 6 frames; falling removes about 0.114 and reaches
        // 0 in 9.
        v[0] = on ? Math.min(1f, v[0] + d / 0.09f) : Math.max(0f, v[0] - d / 0.14f);
        v[1] = 1;
        return v[0];
    }

    private static int mix(int a, int b, float t) {
        if (t <= 0) return a;
        if (t >= 1) return b;
        // Alpha uses >>> so it stays 0..255 for opaque colours. Example: alphas 0x0D and 0x1A at t
        // 0.5 give 13 + 6.5 = 19.5, rounded to 20 (0x14).
        int aa = a >>> 24, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = b >>> 24, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    private void hit(int x, int screenY, int w, int h, Runnable r) {
        hits.add(new Hit(x, screenY - originY, w, h, r));
    }

    private boolean over(int x, int y, int w, int h, int mx, int my) {
        // Also requires the pointer inside the body band, so rows scrolled out of view do not
        // light up.
        return mx >= x && mx < x + w && my >= y && my < y + h && my >= bodyTop && my < bodyBottom;
    }

    /** A small label-button that sizes itself to its text. Returns its width. */
    private int btn(GuiGraphicsExtractor g, int x, int y, String label, int mx, int my, Runnable r) {
        int w = Theme.width(font, label) + 10;
        // The key uses content-relative y, so a button keeps its ease state while the content
        // scrolls.
        float hover = ease("b" + x + ":" + (y - originY), over(x, y, w, 14, mx, my));
        g.fill(x, y, x + w, y + 14, mix(0x0DFFFFFF, 0x1AFFFFFF, hover));
        Theme.text(g, font, label, x + 5, y + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, hover));
        hit(x, y, w, 14, r);
        return w;
    }

    /** A labelled toggle box. Eased so flipping one doesn't snap. */
    private void toggle(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean on, int mx, int my, Runnable r) {
        String k = x + ":" + (y - originY);
        float hover = ease("th" + k, over(x, y, w, 14, mx, my));
        float lit = ease("tl" + k, on);
        // Hover is blended first, then the lit colour over it, so an on toggle still shows hover
        // until fully lit.
        g.fill(x, y, x + w, y + 14, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, hover), 0x26FFB84A, lit));
        if (lit > 0.02f) g.fill(x, y, x + 2, y + 14, Theme.alpha(0xFFFFD24A, lit));
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - tw) / 2, y + 3,
                mix(mix(0xFFAAB0BC, 0xFFFFFFFF, hover), 0xFFFFD24A, lit));
        hit(x, y, w, 14, r);
    }

    /** Counts step through 1..20; 0 means "all" and sits past 20 in both directions. */
    private static int up(int n) { return n <= 0 ? 0 : n >= 20 ? 0 : n + 1; }
    /**
     * So + on 20 gives 0 and stays there, − on 0 gives 20, and − stops at 1.
     */
    private static int down(int n) { return n <= 0 ? 20 : Math.max(1, n - 1); }

    // ---- editing ----

    private void edit(NameAutofill.Cmd c, Consumer<List<NameAutofill.Step>> f, Boolean skip) {
        NameAutofill.Recipe r = NameAutofill.recipe(c);
        List<NameAutofill.Step> l = new ArrayList<>(r.steps());
        if (f != null) f.accept(l);
        NameAutofill.save(c, new NameAutofill.Recipe(l, skip == null ? r.skipNear() : skip));
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        hits.clear();
        originY = y;
        // Clear every seen flag; ease sets it again for each control drawn this frame.
        hov.values().forEach(v -> v[1] = 0);

        int cy = y;
        boolean betting = EC3Client.CONFIG != null && EC3Client.CONFIG.bettingEnabled;
        for (NameAutofill.Cmd c : NameAutofill.Cmd.values())
            cy = drawCmd(g, c, x, cy, w, mx, my, betting) + 8;

        lastH = cy - y;
        // Drops entries not drawn this frame whose level has already faded to 0.
        hov.values().removeIf(v -> v[1] == 0 && v[0] <= 0);
    }

    private int drawCmd(GuiGraphicsExtractor g, NameAutofill.Cmd c, int x, int y, int w,
                        int mx, int my, boolean betting) {
        NameAutofill.Recipe r = NameAutofill.recipe(c);
        int top = y, right = x + w;
        y += 7;

        Theme.text(g, font, "\u00a76" + c.label, x + 10, y, 0xFFFFB84A);
        String reset = "Reset to default";
        int rw = Theme.width(font, reset) + 10;
        btn(g, right - 10 - rw, y - 3, reset, mx, my, () -> NameAutofill.set(c, "default"));
        y += 15;

        List<NameAutofill.Step> steps = r.steps();
        for (int i = 0; i < steps.size(); i++) {
            final int idx = i;
            NameAutofill.Step s = steps.get(i);
            boolean dim = s.src().bettingOnly() && !betting;

            float hover = ease("r" + c + i, over(x + 6, y, w - 12, 16, mx, my));
            g.fill(x + 6, y, right - 6, y + 16, mix(0x0DFFFFFF, 0x1AFFFFFF, hover));

            Theme.text(g, font, "\u00a78" + (i + 1), x + 12, y + 4, 0xFF6A7078);
            Theme.text(g, font, (dim ? "\u00a77" : "\u00a7f") + s.src().label, x + 26, y + 4, 0xFFFFFFFF);

            int hx = x + 26 + Theme.width(font, s.src().label) + 8;
            String hint = s.src().desc + (dim ? " \u00b7 betting is off" : "");
            // Controls start 170 pixels left of the row's inner edge; the hint is drawn only if it
            // ends at least 6 pixels before them.
            int ctl = right - 6 - 170;
            if (hx + Theme.width(font, hint) < ctl - 6)
                Theme.text(g, font, "\u00a78" + hint, hx, y + 4, 0xFF6A7078);

            int bx = ctl;
            bx += btn(g, bx, y + 1, "\u2212", mx, my,
                    () -> edit(c, l -> l.set(idx, new NameAutofill.Step(l.get(idx).src(), down(l.get(idx).count()))), null)) + 2;
            String n = s.count() <= 0 ? "all" : String.valueOf(s.count());
            Theme.text(g, font, "\u00a7e" + n, bx + (24 - Theme.width(font, n)) / 2, y + 4, 0xFFFFD24A);
            bx += 26;
            bx += btn(g, bx, y + 1, "+", mx, my,
                    () -> edit(c, l -> l.set(idx, new NameAutofill.Step(l.get(idx).src(), up(l.get(idx).count()))), null)) + 8;
            if (i > 0) bx += btn(g, bx, y + 1, "\u25b2", mx, my, () -> edit(c, l -> Collections.swap(l, idx, idx - 1), null)) + 2;
            else bx += Theme.width(font, "\u25b2") + 12;
            if (i < steps.size() - 1) bx += btn(g, bx, y + 1, "\u25bc", mx, my, () -> edit(c, l -> Collections.swap(l, idx, idx + 1), null)) + 8;
            else bx += Theme.width(font, "\u25bc") + 18;
            btn(g, bx, y + 1, "\u00a7c\u2715", mx, my, () -> edit(c, l -> l.remove(idx), null));
            y += 18;
        }
        if (steps.isEmpty()) {
            Theme.text(g, font, "\u00a78nothing picked \u2014 TAB shows the server's own list", x + 12, y + 3, 0xFF6A7078);
            y += 16;
        }

        // Add what's missing — only the sources not already in the list
        y += 3;
        Theme.text(g, font, "\u00a77Add", x + 12, y + 3, 0xFFAAB0BC);
        int ax = x + 40;
        for (NameAutofill.Source s : NameAutofill.Source.values()) {
            // Only sources not already in the list get an add button, so this row never adds a
            // second step for the same source.
            if (steps.stream().anyMatch(t -> t.src() == s)) continue;
            String lbl = "+ " + s.label;
            int bw = Theme.width(font, lbl) + 10;
            // Wrap to a new line when the next button would pass the right margin.
            if (ax + bw > right - 10) { ax = x + 40; y += 16; }
            ax += btn(g, ax, y, "\u00a77" + lbl, mx, my,
                    () -> edit(c, l -> l.add(new NameAutofill.Step(s, 3)), null)) + 3;
        }
        y += 18;

        toggle(g, x + 12, y, 150, "Skip people next to me", r.skipNear(), mx, my,
                () -> edit(c, null, !r.skipNear()));
        y += 18;

        // Live result — what TAB would offer right now
        StringBuilder prev = new StringBuilder();
        int k = 0;
        for (NameAutofill.Pick p : NameAutofill.ranked(c)) {
            // After 9 names, an ellipsis is appended and the loop stops.
            if (k == 9) { prev.append(" \u00a78\u2026"); break; }
            if (k++ > 0) prev.append("\u00a78, ");
            prev.append("\u00a7f").append(p.name());
        }
        String line = "\u00a77Right now: " + (k == 0 ? "\u00a78nobody yet" : prev.toString());
        while (Theme.width(font, line) > w - 24 && line.length() > 20) line = line.substring(0, line.length() - 4) + "\u2026";
        Theme.text(g, font, line, x + 12, y + 2, 0xFFAAB0BC);
        y += 16;

        // Accent bar down the left edge covering the whole command block.
        g.fill(x, top, x + 2, y, 0xFFFFB84A);
        return y;
    }

    @Override
    protected boolean clickContent(double mouseX, double contentY, int button) {
        // Iterates a copy, so a callback that changes hits cannot disturb the loop; the first
        // matching rectangle consumes the click.
        for (Hit h : List.copyOf(hits)) {
            if (mouseX >= h.x() && mouseX < h.x() + h.w()
                    && contentY >= h.y() && contentY < h.y() + h.h()) {
                h.run().run();
                return true;
            }
        }
        return false;
    }
}
