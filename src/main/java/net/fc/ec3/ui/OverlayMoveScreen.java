package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BalanceFeed;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.StreamOverlays;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Standalone layout editor for the stream-mode HUDs. */
public final class OverlayMoveScreen extends Screen {
    // A clickable area of the controls panel, rebuilt every frame.
    private record Btn(int x, int y, int w, String label, Runnable run) {}

    private final List<Btn> btns = new ArrayList<>();
    private final Config config;
    private final StreamOverlays ov;
    private StreamOverlays.Id sel = StreamOverlays.Id.TOP;
    private boolean dragging;
    private int grabDX;
    private int grabDY;
    private int field = 0;               // open input (0 none): 1..3 label/title, 4 head-start, 5 title2, 6 name text, 100+ steppers
    private final TextEdit ed = new TextEdit();
    private String edStart = "";         // field value when edit began; commit only saves if it changed
    private int edTx;                    // last-drawn text x, for recomputing the drag column

    public OverlayMoveScreen(Config config) {
        super(Component.literal("Stream overlays"));
        this.config = config;
        this.ov = StreamOverlays.INSTANCE;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Only draw the backdrop when no world is loaded.
        if (minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
    }

    private StreamOverlays.W selected() { return ov.get(sel); }
    private String balName() { return ov.get(StreamOverlays.Id.BAL).nameText; }

    // ---- Motion system ------------------------------------------------
    // Hover/selection animators keyed by identity in one pool. Each control calls ease() once per
    // frame; entries that weren't touched and have settled at 0 are pruned at the end of the frame.
    private final Map<String, float[]> hover = new HashMap<>();
    private long lastNs = 0;
    private float dt = 0;

    /** 0..1 ease of a control identified by key toward on/off. */
    private float ease(String key, boolean on) {
        // A new entry starts already at its target, so controls don't animate in on their first
        // frame. v[1] is the seen-this-frame flag.
        float[] v = hover.computeIfAbsent(key, k -> new float[]{on ? 1f : 0f, 0f});
        float d = Math.max(dt, 0.001f);                       // ~90ms in, ~140ms out
        // Each frame moves by dt over the full transition time. At 60fps that is about 0.19 per
        // frame going in and 0.12 going out.
        v[0] = on ? Math.min(1f, v[0] + d / 0.09f) : Math.max(0f, v[0] - d / 0.14f);
        v[1] = 1f;                                            // seen this frame, so it survives the prune
        return v[0];
    }

    /** Integer linear blend of two ARGB colours, done per channel. */
    private static int mix(int a, int b, float t) {
        if (t <= 0) return a;
        if (t >= 1) return b;
        // Alpha is read with >>> so colours with a high alpha byte don't come out negative.
        int aa = a >>> 24, ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = b >>> 24, br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (Math.round(aa + (ba - aa) * t) << 24)
            | (Math.round(ar + (br - ar) * t) << 16)
            | (Math.round(ag + (bg - ag) * t) << 8)
            | Math.round(ab + (bb - ab) * t);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        long ns = System.nanoTime();
        // The first frame gets dt = 0, and smooth() treats that as an instant snap to the target.
        // A gap longer than 100ms, such as a stall or returning from the colour picker, is capped
        // so animations don't jump.
        dt = lastNs == 0 ? 0 : Math.min(0.1f, (ns - lastNs) / 1_000_000_000f);
        lastNs = ns;

        // Set on the first drawn frame rather than in the constructor, so the fade starts when the
        // screen actually shows.
        if (openAt == 0L) openAt = System.currentTimeMillis();
        // Opening fade, eased out over 180ms.
        float in = Math.min(1f, (System.currentTimeMillis() - openAt) / 180f);
        in = 1f - (1f - in) * (1f - in) * (1f - in);
        if (ov == null) return;
        // Mark every control unseen; ease() marks the ones drawn this frame, the rest get pruned.
        hover.values().forEach(v -> v[1] = 0f);

        Identifier menuFont = NachoFont.resolve(config.nachoFontMenu);
        // In clean view the controls fade away.
        float chrome = in * smooth("chrome", clean ? 0f : 1f, 0.07f);

        if (dragging) applyPosition(mouseX - grabDX, mouseY - grabDY);
        // The sweep uses the text x from the last frame the field was drawn.
        if (selDrag && field != 0) ed.drag(font, mouseX - edTx); // sweep to select
        for (StreamOverlays.Id id : StreamOverlays.Id.values()) {
            StreamOverlays.W o = ov.get(id);
            // Hidden overlays still draw here (dimmed), except once fully hidden in clean view.
            float hid = smooth("hid" + id, o.on ? 0f : 1f, 0.07f);
            if (hid < 0.999f || !clean || chrome > 0.003f) ov.draw(g, minecraft, o, true);
            Theme.activeFont = menuFont;
            // A board with no width has no scoreboard showing, so it gets no outline or hidden
            // mask.
            if (id == StreamOverlays.Id.BOARD && o.bw <= 0) continue;
            float lit = smooth("sel" + id, id == sel ? 1f : 0f, 0.06f);
            int c = mix(0x55FFFFFF, 0xFFFFD24A, lit);     // dim white to gold on the selected overlay
            if (chrome > 0.003f)
                Theme.outline(g, o.bx - 3, o.by - 3, o.bx + o.bw + 3, o.by + o.bh + 3, fade(c, chrome));
            if (hid > 0.003f) {                           // dims in on turning off, out on turning back on
                g.fill(o.bx - 3, o.by - 3, o.bx + o.bw + 3, o.by + o.bh + 3,
                    fade(0x99000000, chrome > 0.003f ? hid * chrome : 0f));
                if (chrome > 0.003f) {
                    String t = "\u00a77HIDDEN";
                    Theme.text(g, font, t, o.bx + o.bw / 2 - Theme.width(font, t) / 2,
                        o.by + o.bh / 2 - 4, fade(0xFFAAB0BC, hid * chrome));
                }
            }
        }
        Theme.activeFont = menuFont;
        // The panel is drawn after all overlays so it sits on top of them.
        drawControls(g, mouseX, mouseY);
        // The help line is chrome and fades with the panel; the "back" hint belongs to clean view.
        if (chrome > 0.003f) {
            String help = "\u00a7fDrag\u00a77 move \u00b7 \u00a7fScroll\u00a77 size \u00b7 \u00a7fTab\u00a77 switch \u00b7 \u00a7fSpace\u00a77 clean view \u00b7 \u00a7fEnter\u00a77 done";
            int tw = Theme.width(font, help);
            int bx = (width - tw) / 2 - 8;
            // Fades out where the panel reaches down over it, and while dragging.
            boolean under = bx < panelX + PW && bx + tw + 16 > panelX;
            float ha = chrome * smooth("help", ((under && panelBottom > height - 34) || dragging) ? 0f : 1f, 0.08f);
            g.fill(bx, height - 30, bx + tw + 16, height - 12, fade(0xD0101014, ha));
            Theme.text(g, font, help, bx + 8, height - 25, fade(0xFFAAB0BC, ha));
        }
        if (clean) {
            long t = System.currentTimeMillis() - cleanAt;
            // The hint fades in over 250ms, holds until 1600ms, then fades out over 450ms. It is
            // also scaled down by whatever chrome is left. At t = 1825ms it sits at 0.5.
            float ra = (t < 250 ? t / 250f : t < 1600 ? 1f : Math.max(0f, 1f - (t - 1600) / 450f)) * (1f - chrome);
            if (ra > 0.003f) {
                String back = "\u00a7fSpace\u00a77 or \u00a7fclick\u00a77 \u00b7 back to editing";
                int tw = Theme.width(font, back);
                int bx = (width - tw) / 2 - 8;
                g.fill(bx, height - 30, bx + tw + 16, height - 12, fade(0xD0101014, ra));
                Theme.text(g, font, back, bx + 8, height - 25, fade(0xFFAAB0BC, ra));
            }
        }
        Theme.activeFont = null;                          // back to the default font
        // An entry still easing out stays until it reaches 0, even if it was not drawn this frame.
        hover.values().removeIf(v -> v[1] == 0f && v[0] <= 0f); // forget settled, undrawn controls
    }

    // ---- Panel + animation primitives ----
    private long openAt = 0L;            // when the menu opened, for the opening fade
    private boolean clean;               // hide the controls and show only the overlays
    private long cleanAt;                // when clean view last toggled, for the hint's fade
    /**
     * Static, so the folded state survives closing and reopening the screen.
     */
    private static boolean folded = false;     // panel folded state, kept across openings
    private final Map<String, float[]> smoothed = new HashMap<>();

    /** Frame-rate-independent ease toward {@code target} with time constant {@code tau};
     *  snaps once it's close enough. */
    private float smooth(String key, float target, float tau) {
        float[] v = smoothed.computeIfAbsent(key, k -> new float[]{target});
        // A first-order ease that takes the same time at any frame rate. At 60fps with tau 0.07, k
        // = 1 - e^(-0.0167/0.07) ≈ 0.21 of the remaining distance per frame.
        float k = dt <= 0 ? 1f : 1f - (float) Math.exp(-dt / tau);
        v[0] += (target - v[0]) * k;
        if (Math.abs(target - v[0]) < 0.001f) v[0] = target;
        return v[0];
    }

    /** An ARGB colour with its alpha scaled by a 0..1 opacity. */
    private static int fade(int c, float a) {
        // The opacity is clamped to 0..1 before scaling, so an overshooting ease never wraps the
        // alpha byte.
        return (Math.round((c >>> 24) * Math.max(0, Math.min(1, a))) << 24) | (c & 0xFFFFFF);
    }

    /** Turn clean view on/off, committing any open text edit first. */
    private void setClean(boolean on) {
        commitField();
        clean = on;
        cleanAt = System.currentTimeMillis();
    }

    private int panelScroll = 0;         // the controls can grow past the screen, so the panel scrolls
    private int panelContentH = 0;       // how tall the content was, measured last frame

    private static final int PW = 184;
    private static final int RH = 18;

    private int panelX, panelTop, panelBottom;
    private float hiTab = -1f;           // animated position of the selected tab's highlight

    /** Which side the controls dock to, chosen by which half of the screen has the overlay. */
    private boolean panelRight() {
        StreamOverlays.W o = selected();
        // True when the selected overlay's centre is in the left half, so the panel docks on the
        // right.
        return o.bx + o.bw / 2 < width / 2;
    }

    private boolean inPanel(double mx, double my) {
        return !clean && mx >= panelX && mx < panelX + PW && my >= panelTop && my < panelBottom;
    }

    private void drawControls(GuiGraphicsExtractor g, int mx, int my) {
        // Buttons are rebuilt every frame, so clicks are tested against the layout from the last
        // drawn frame.
        btns.clear();
        stepN = 0;
        StreamOverlays.W o = selected();

        // Dock opposite the selected overlay.
        boolean right = panelRight();
        float dock = smooth("dock", right ? width - PW - 10 : 10f, 0.09f);

        // In clean view the panel slides off the nearest edge.
        float away = smooth("away", clean ? 1f : 0f, 0.08f);
        // The panel slides out past whichever screen edge is nearer. Squaring away makes it start
        // slowly. With dock = 10 and PW = 184 it ends at x = -188, fully off screen.
        float off = (dock + PW / 2f < width / 2f ? -(dock + PW + 4) : width - dock + 4) * away * away;
        panelX = Math.round(dock + off);
        panelTop = 10;
        int full = height - 40;
        // Folded shows only the header strip, 26px. Before any content has been measured
        // (panelContentH 0) the panel uses the full height.
        float want = folded ? panelTop + 26 : panelContentH <= 0 ? full : Math.min(full, panelTop + panelContentH + 2);
        // Fold and unfold glide instead of snapping.
        int bottom = Math.round(smooth("bottom", want, 0.07f));
        panelBottom = bottom;
        g.fill(panelX, panelTop, panelX + PW, bottom, 0xE6101012);
        Theme.outline(g, panelX, panelTop, panelX + PW, bottom, 0x33FFFFFF);
        g.fill(panelX, panelTop, panelX + 2, bottom, 0xFFFFB84A); // accent stripe

        // Clip rows to the panel while it scrolls or glides.
        g.enableScissor(panelX, panelTop, panelX + PW, bottom);

        int x = panelX + 12;
        int cw = PW - 24;
        int y = panelTop + 10 - panelScroll;
        Theme.text(g, font, "\u00a76\u00a7lSTREAM OVERLAYS", x, y, 0xFFFFB84A);
        int vw = Theme.width(font, "VIEW") + 10;          // fits its word whatever font it's set in
        btn(g, x + cw - 13, y - 3, 13, folded ? "+" : "-", () -> folded = !folded, mx, my);
        btn(g, x + cw - 16 - vw, y - 3, vw, "VIEW", () -> setClean(true), mx, my);
        y += 16;
        // Four equal tabs; the selected one gets a sliding highlight with a gold underline.
        int tw = (cw - 6) / 4;
        // The highlight position comes from the ordinal, so the four tabs must stay in the order
        // StreamOverlays.Id declares.
        hiTab = smooth("tab", sel.ordinal(), 0.06f);
        g.fill(x, y, x + cw, y + 16, 0x14FFFFFF);          // the whole bar, faint
        int hx = x + Math.round(hiTab * (tw + 2));         // the highlight slides to the selected tab
        g.fill(hx, y, hx + tw, y + 16, 0x26FFB84A);
        g.fill(hx, y + 14, hx + tw, y + 16, 0xFFFFD24A);
        tab(g, x, y, tw, "Wins", sel == StreamOverlays.Id.TOP, () -> select(StreamOverlays.Id.TOP));
        tab(g, x + (tw + 2), y, tw, "Given", sel == StreamOverlays.Id.GIVEN, () -> select(StreamOverlays.Id.GIVEN));
        tab(g, x + (tw + 2) * 2, y, tw, "Bal", sel == StreamOverlays.Id.BAL, () -> select(StreamOverlays.Id.BAL));
        tab(g, x + (tw + 2) * 3, y, tw, "Board", sel == StreamOverlays.Id.BOARD, () -> select(StreamOverlays.Id.BOARD));
        y += 24;

        y = row(g, x, y, cw, "Show on screen", null);
        // row() has already moved y down one row, so y - 18 puts the control on the label's row.
        // The same pattern is used by every seg below.
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.on ? 0 : 1, i -> { o.on = i == 0; ov.save(); }, mx, my);

        if (sel == StreamOverlays.Id.BAL) {
            y = balControls(g, x, y, cw, o, mx, my);
            finish(g, y, bottom);
            return;
        }
        if (sel == StreamOverlays.Id.BOARD) {
            y = boardControls(g, x, y, cw, o, mx, my);
            finish(g, y, bottom);
            return;
        }

        y = head(g, x, y, cw, "SIZE & SPACING");
        y = stepRow(g, x, y, cw, "Size", o.scale + "%", () -> resize(-10), () -> resize(10), mx, my,
            v -> num(v, n -> o.scale = Math.max(50, Math.min(300, n))));
        // The top-wins board calls it a title, the given-away overlay a label.
        y = stepRow(g, x, y, cw, sel == StreamOverlays.Id.TOP ? "Title size" : "Label size", o.titleScale + "%",
            () -> { o.titleScale = Math.max(50, o.titleScale - 10); ov.save(); },
            () -> { o.titleScale = Math.min(300, o.titleScale + 10); ov.save(); }, mx, my,
            v -> num(v, n -> o.titleScale = Math.max(50, Math.min(300, n))));
        y = stepRow(g, x, y, cw, "Opacity", o.opacity + "%",
            () -> { o.opacity = Math.max(10, o.opacity - 10); ov.save(); },
            () -> { o.opacity = Math.min(100, o.opacity + 10); ov.save(); }, mx, my,
            v -> num(v, n -> o.opacity = Math.max(10, Math.min(100, n))));
        // 0..6px, or "auto" (typed, or stepping from it starts at 1px).
        y = stepRow(g, x, y, cw, "Letter spacing", o.track < 0 ? "auto" : o.track + "px",
            () -> { o.track = Math.max(0, (o.track < 0 ? 1 : o.track) - 1); ov.save(); },
            () -> { o.track = Math.min(6, (o.track < 0 ? 1 : o.track) + 1); ov.save(); }, mx, my,
            v -> { if (v.strip().toLowerCase(Locale.ROOT).startsWith("a")) o.track = -1;
            else num(v, n -> o.track = Math.max(0, Math.min(6, n))); });
        y = gapRow(g, x, y, cw, sel == StreamOverlays.Id.TOP ? "Title gap" : "Label gap", o.tgap, 40, n -> o.tgap = n, mx, my);
        if (sel == StreamOverlays.Id.TOP) {
            y = gapRow(g, x, y, cw, "Row spacing", o.gap, 24, n -> o.gap = n, mx, my);
            // Only a combined board has a gap between its two boards.
            if (o.scope == 3) y = gapRow(g, x, y, cw, "Board gap", o.sgap, 60, n -> o.sgap = n, mx, my);
            y = gapRow(g, x, y, cw, "Column gap", o.cgap, 20, n -> o.cgap = n, mx, my);
            y = stepRow(g, x, y, cw, "Row text size", o.rowScale + "%",
                () -> { o.rowScale = Math.max(50, o.rowScale - 10); ov.save(); },
                () -> { o.rowScale = Math.min(300, o.rowScale + 10); ov.save(); }, mx, my,
                v -> num(v, n -> o.rowScale = Math.max(50, Math.min(300, n))));
            if (o.heads) y = stepRow(g, x, y, cw, "Head size", o.head + "px",
                () -> { o.head = Math.max(6, o.head - 1); ov.save(); },
                () -> { o.head = Math.min(32, o.head + 1); ov.save(); }, mx, my,
                v -> num(v, n -> o.head = Math.max(6, Math.min(32, n))));
        } else {
            if (o.lines == 3) y = gapRow(g, x, y, cw, "Block gap", o.sgap, 60, n -> o.sgap = n, mx, my);
            if (o.icons != 0) y = gapRow(g, x, y, cw, "Icon gap", o.cgap, 20, n -> o.cgap = n, mx, my);
        }
        if (sel == StreamOverlays.Id.GIVEN) {
            y = stepRow(g, x, y, cw, "Number size", o.numScale + "%",
                () -> { o.numScale = Math.max(100, o.numScale - 25); ov.save(); },
                () -> { o.numScale = Math.min(400, o.numScale + 25); ov.save(); }, mx, my,
                v -> num(v, n -> o.numScale = Math.max(100, Math.min(400, n))));
        }
        y = row(g, x, y, cw, "Align", null);
        seg(g, x + cw, y - 18, new String[]{"L", "C", "R"}, o.align,
            i -> { o.align = i; ov.save(); }, mx, my);

        y = head(g, x, y, cw, "TEXT");
        y = row(g, x, y, cw, "Shadow", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.shadow ? 0 : 1,
            i -> { o.shadow = i == 0; ov.save(); }, mx, my);
        y = head(g, x, y, cw, "BOLD");
        // Per-element weight, one bit each; rows for elements that aren't shown are skipped.
        String[] boldNames = sel == StreamOverlays.Id.TOP
            ? new String[]{o.scope == 3 ? "Stream title" : "Title", "Rank", "Names", "Amounts", o.scope == 3 ? "All-time title" : "Title"}
            : new String[]{"Line 1 label", "Total number", "Line 2 label", "Stream number"};
        for (int b = 0; b < boldNames.length; b++) {
            // Bit 0, the stream title, only exists when scope has flag 2. Bit 4, the all-time
            // title, only exists when scope has flag 1.
            if (sel == StreamOverlays.Id.TOP && ((b == 0 && (o.scope & 2) == 0) || (b == 4 && (o.scope & 1) == 0))) continue;
            if (sel == StreamOverlays.Id.GIVEN && (o.lines & (b < 2 ? 1 : 2)) == 0) continue;
            int bit = 1 << b;
            y = row(g, x, y, cw, boldNames[b], null);
            seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.bold(bit) ? 0 : 1,
                i -> { o.bold = i == 0 ? o.bold | bit : o.bold & ~bit; ov.save(); }, mx, my);
        }

        y = head(g, x, y, cw, sel == StreamOverlays.Id.TOP ? "BOARD" : "LINES");
        if (sel == StreamOverlays.Id.TOP) {
            // Scope bits: 2 = stream, 1 = all-time, 3 = both.
            y = row(g, x, y, cw, "Show", null);
            // The index maps to scope as 0 → 3 (both), 1 → 2 (stream) and 2 → 1 (all-time).
            seg(g, x + cw, y - 18, new String[]{"Both", "Stream", "All-time"}, o.scope == 3 ? 0 : o.scope == 2 ? 1 : 2,
                i -> { o.scope = i == 0 ? 3 : i == 1 ? 2 : 1; ov.save(); }, mx, my);
            if ((o.scope & 2) != 0) y = fieldRow(g, x, y, cw, 1, o.scope == 3 ? "Stream title" : "Title", o.title, mx, my);
            if ((o.scope & 1) != 0) y = fieldRow(g, x, y, cw, 5, o.scope == 3 ? "All-time title" : "Title", o.title2, mx, my);
            y = stepRow(g, x, y, cw, "Rows", String.valueOf(o.rows),
                () -> { o.rows = Math.max(1, o.rows - 1); ov.save(); }, () -> { o.rows = Math.min(10, o.rows + 1); ov.save(); }, mx, my,
                v -> num(v, n -> o.rows = Math.max(1, Math.min(10, n))));
            y = row(g, x, y, cw, "Player heads", null);
            seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.heads ? 0 : 1, i -> { o.heads = i == 0; ov.save(); }, mx, my);
            y = row(g, x, y, cw, "Rank by", null);
            seg(g, x + cw, y - 18, new String[]{"Total", "Best"}, o.biggest ? 1 : 0, i -> { o.biggest = i == 1; ov.save(); }, mx, my);
        } else {
            y = fieldRow(g, x, y, cw, 2, "Line 1", o.label1, mx, my);
            y = fieldRow(g, x, y, cw, 3, "Line 2", o.label2, mx, my);
            y = row(g, x, y, cw, "Show", null);
            // Index follows the bitmask: both, total, stream (flag 1 = total, 2 = stream).
            seg(g, x + cw, y - 18, new String[]{"Both", "Total", "Stream"}, o.lines == 3 ? 0 : o.lines == 1 ? 1 : 2,
                i -> { o.lines = i == 0 ? 3 : i == 1 ? 1 : 2; ov.save(); }, mx, my);
            y = row(g, x, y, cw, "Coin", null);
            seg(g, x + cw, y - 18, new String[]{"On", "Off"}, (o.icons & 1) != 0 ? 0 : 1,
                i -> { o.icons = i == 0 ? o.icons | 1 : o.icons & ~1; ov.save(); }, mx, my);
            y = row(g, x, y, cw, "Live dot", null);
            seg(g, x + cw, y - 18, new String[]{"On", "Off"}, (o.icons & 2) != 0 ? 0 : 1,
                i -> { o.icons = i == 0 ? o.icons | 2 : o.icons & ~2; ov.save(); }, mx, my);
            y = fieldRow(g, x, y, cw, 4, "Head start",
                config.betGivenBase > 0 ? Betting.fmt(config.betGivenBase) : "none", mx, my);
        }

        y = head(g, x, y, cw, "COLOURS");
        if (sel == StreamOverlays.Id.TOP) {
            y = swatches(g, x, y, cw, mx, my,
                new Object[]{"Title", o.c1, (Runnable) () -> pick("Top wins \u00b7 title", o.c1, 0xFFFFD24A, c -> { o.c1 = c; ov.save(); })},
                new Object[]{"Names",   o.c4, (Runnable) () -> pick("Top wins \u00b7 names", o.c4, 0xFFFFFFFF, c -> { o.c4 = c; ov.save(); })},
                new Object[]{"Amounts", o.c2, (Runnable) () -> pick("Top wins \u00b7 amounts", o.c2, 0xFF6BD98A, c -> { o.c2 = c; ov.save(); })},
                new Object[]{"Rank",    o.c3, (Runnable) () -> pick("Top wins \u00b7 rank", o.c3, 0xFFFFB84A, c -> { o.c3 = c; ov.save(); })},
                new Object[]{"No wins yet", o.c6, (Runnable) () -> pick("Top wins \u00b7 no wins yet", o.c6, 0xB0FFFFFF, c -> { o.c6 = c; ov.save(); })});
        } else {
            y = swatches(g, x, y, cw, mx, my,
                new Object[]{"Labels", o.c1, (Runnable) () -> pick("Given away \u00b7 labels", o.c1, 0xFFC9B8FF, c -> { o.c1 = c; ov.save(); })},
                new Object[]{"Total", o.c2, (Runnable) () -> pick("Given away \u00b7 total", o.c2, 0xFFFFD24A, c -> { o.c2 = c; ov.save(); })},
                new Object[]{"Stream", o.c3, (Runnable) () -> pick("Given away \u00b7 this stream", o.c3, 0xFF6BD98A, c -> { o.c3 = c; ov.save(); })},
                new Object[]{"Coin", o.c4, (Runnable) () -> pick("Given away \u00b7 coin", o.c4, 0xFFFFD24A, c -> { o.c4 = c; ov.save(); })},
                new Object[]{"Dot", o.c5, (Runnable) () -> pick("Given away \u00b7 red dot", o.c5, 0xFFE8413A, c -> { o.c5 = c; ov.save(); })});
        }

        y += 6;
        Theme.text(g, font, "\u00a78" + (sel == StreamOverlays.Id.GIVEN
            ? "Head start = earlier giving."
            : "Stream = this run \u00b7 All-time."), x, y, 0xFF6A7078);
        y += 14;
        finish(g, y, bottom);
    }

    /** Close the panel: measure how tall it ended up and keep the scroll inside it. */
    private void finish(GuiGraphicsExtractor g, int y, int bottom) {
        g.disableScissor();
        // Rows start at panelTop + 10 - panelScroll, so adding panelScroll back gives the
        // unscrolled content height. For example, a scroll of 40 and an end y of 300 with panelTop
        // 10 gives 330.
        panelContentH = y + panelScroll - panelTop;
        int maxScroll = Math.max(0, panelContentH - (bottom - panelTop));
        // The scroll is left alone while folded, so unfolding returns to the same place. The upper
        // clamp for mouseScrolled also happens here, one frame later.
        if (panelScroll > maxScroll && !folded) panelScroll = maxScroll;
    }

    private int balControls(GuiGraphicsExtractor g, int x, int y, int cw, StreamOverlays.W o, int mx, int my) {
        y = head(g, x, y, cw, "LAYOUT");
        y = row(g, x, y, cw, "Name line", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.showName ? 0 : 1,
            i -> { o.showName = i == 0; ov.save(); }, mx, my);
        if (o.showName) y = fieldRow(g, x, y, cw, 6, "Name text",
            (o.nameText != null && !o.nameText.isBlank()) ? o.nameText : "your IGN", mx, my);
        y = row(g, x, y, cw, "Player head", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.heads ? 0 : 1,
            i -> { o.heads = i == 0; ov.save(); }, mx, my);
        // Which side of the text the head sits on, and at what height.
        if (o.heads) {
            y = row(g, x, y, cw, "Head side", null);
            seg(g, x + cw, y - 18, new String[]{"Left", "Right"}, o.headRight ? 1 : 0,
                i -> { o.headRight = i == 1; ov.save(); }, mx, my);
            // headV: 1 = top, 0 = middle, 2 = bottom.
            y = row(g, x, y, cw, "Head height", null);
            seg(g, x + cw, y - 18, new String[]{"Top", "Mid", "Bottom"}, o.headV == 1 ? 0 : o.headV == 2 ? 2 : 1,
                i -> { o.headV = i == 0 ? 1 : i == 2 ? 2 : 0; ov.save(); }, mx, my);
        }
        // Arrange only matters with a name line; without it there's one line.
        if (o.showName) {
            y = row(g, x, y, cw, "Arrange", null);
            seg(g, x + cw, y - 18, new String[]{"Stacked", "One line"}, o.layout,
                i -> { o.layout = i; ov.save(); }, mx, my);
        }
        y = row(g, x, y, cw, "Text align", null);
        seg(g, x + cw, y - 18, new String[]{"L", "C", "R"}, o.align,
            i -> { o.align = i; ov.save(); }, mx, my);
        // Short (16.18B) or full number.
        y = row(g, x, y, cw, "Number", null);
        seg(g, x + cw, y - 18, new String[]{"16.18B", "Full"}, o.full ? 1 : 0,
            i -> { o.full = i == 1; ov.save(); }, mx, my);
        y = row(g, x, y, cw, "$ sign", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.dollar ? 0 : 1,
            i -> { o.dollar = i == 0; ov.save(); }, mx, my);

        y = head(g, x, y, cw, "SIZE");
        y = stepRow(g, x, y, cw, "Whole thing", o.scale + "%", () -> resize(-10), () -> resize(10), mx, my,
            v -> num(v, n -> o.scale = Math.max(50, Math.min(300, n))));
        if (o.showName) y = stepRow(g, x, y, cw, "Name", o.titleScale + "%",
            () -> { o.titleScale = Math.max(50, o.titleScale - 10); ov.save(); },
            () -> { o.titleScale = Math.min(300, o.titleScale + 10); ov.save(); }, mx, my,
            v -> num(v, n -> o.titleScale = Math.max(50, Math.min(300, n))));
        y = stepRow(g, x, y, cw, "Balance", o.numScale + "%",
            () -> { o.numScale = Math.max(100, o.numScale - 25); ov.save(); },
            () -> { o.numScale = Math.min(400, o.numScale + 25); ov.save(); }, mx, my,
            v -> num(v, n -> o.numScale = Math.max(100, Math.min(400, n))));
        if (o.heads) y = stepRow(g, x, y, cw, "Head", o.head + "px",
            () -> { o.head = Math.max(6, o.head - 1); ov.save(); },
            () -> { o.head = Math.min(32, o.head + 1); ov.save(); }, mx, my,
            v -> num(v, n -> o.head = Math.max(6, Math.min(32, n))));
        if (o.pop) y = stepRow(g, x, y, cw, "+/\u2212 change", o.chgScale + "%",
            () -> { o.chgScale = Math.max(20, o.chgScale - 10); ov.save(); },
            () -> { o.chgScale = Math.min(150, o.chgScale + 10); ov.save(); }, mx, my,
            v -> num(v, n -> o.chgScale = Math.max(20, Math.min(150, n))));
        y = stepRow(g, x, y, cw, "Opacity", o.opacity + "%",
            () -> { o.opacity = Math.max(10, o.opacity - 10); ov.save(); },
            () -> { o.opacity = Math.min(100, o.opacity + 10); ov.save(); }, mx, my,
            v -> num(v, n -> o.opacity = Math.max(10, Math.min(100, n))));

        y = head(g, x, y, cw, "SPACING");
        // Each gap only shows when the element it spaces is shown.
        if (o.heads) y = gapRow(g, x, y, cw, "Head \u2192 text", o.cgap, 20, n -> o.cgap = n, mx, my);
        if (o.showName) y = gapRow(g, x, y, cw, o.layout == 0 ? "Name \u2192 balance (down)" : "Name \u2192 balance", o.tgap, 40, n -> o.tgap = n, mx, my);
        if (o.dollar) y = gapRow(g, x, y, cw, "$ \u2192 number", o.dolGap, 20, n -> o.dolGap = n, mx, my);
        if (o.pop) y = gapRow(g, x, y, cw, "Number \u2194 change", o.chgGap, 40, n -> o.chgGap = n, mx, my);
        y = stepRow(g, x, y, cw, "Letter spacing", o.track < 0 ? "auto" : o.track + "px",
            () -> { o.track = Math.max(0, (o.track < 0 ? 1 : o.track) - 1); ov.save(); },
            () -> { o.track = Math.min(6, (o.track < 0 ? 1 : o.track) + 1); ov.save(); }, mx, my,
            v -> { if (v.strip().toLowerCase(Locale.ROOT).startsWith("a")) o.track = -1;
            else num(v, n -> o.track = Math.max(0, Math.min(6, n))); });

        y = head(g, x, y, cw, "TEXT");
        y = row(g, x, y, cw, "Shadow", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.shadow ? 0 : 1,
            i -> { o.shadow = i == 0; ov.save(); }, mx, my);
        y = head(g, x, y, cw, "BOLD");
        Object[][] boldRows = { // label, bit, shown
            {"Name", 1, o.showName}, {"$ sign", 4, o.dollar},
            {"Balance", 2, true}, {"+/\u2212 change", 8, o.pop }};
        for (Object[] br : boldRows) {
            if (!(boolean) br[2]) continue;                 // only elements that are actually visible
            int bit = (int) br[1];
            y = row(g, x, y, cw, (String) br[0], null);
            seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.bold(bit) ? 0 : 1,
                i -> { o.bold = i == 0 ? o.bold | bit : o.bold & ~bit; ov.save(); }, mx, my);
        }

        y = head(g, x, y, cw, "ANIMATION");
        // A typed word starting with "o" ("off") sets 0. Anything else is parsed as milliseconds
        // in 0..3000.
        y = stepRow(g, x, y, cw, "Count-up time", o.roll == 0 ? "off" : o.roll + "ms",
            () -> { o.roll = Math.max(0, o.roll - 100); ov.save(); },
            () -> { o.roll = Math.min(3000, o.roll + 100); ov.save(); }, mx, my,
            v -> { if (v.strip().toLowerCase(Locale.ROOT).startsWith("o")) o.roll = 0;
            else num(v, n -> o.roll = Math.max(0, Math.min(3000, n))); });
        // Off, or on with one of three motions (pop + popStyle).
        y = row(g, x, y, cw, "Show +/\u2212 change", null);
        // Four options are too wide to share the label's row, so the segment sits on its own line
        // at y, and y then advances past it.
        seg(g, x + cw, y, new String[]{"Off", "Fade", "Float", "Slide"}, !o.pop ? 0 : o.popStyle + 1,
            i -> { o.pop = i > 0; if (i > 0) o.popStyle = i - 1; ov.save(); }, mx, my);
        y += RH;

        // Where the change sits and how long it stays.
        if (o.pop) {
            y = row(g, x, y, cw, "Change sits", null);
            // Both 0 and 5 show as "Next", and picking it stores 5. The other indexes are stored
            // as they are.
            seg(g, x + cw, y, new String[]{"Next", "L", "R", "Above", "Below"}, o.chgPos == 5 || o.chgPos == 0 ? 0 : o.chgPos,
                i -> { o.chgPos = i == 0 ? 5 : i; ov.save(); }, mx, my);
            y += RH;
            y = stepRow(g, x, y, cw, "Change shows for", o.chgMs + "ms",
                () -> { o.chgMs = Math.max(800, o.chgMs - 200); ov.save(); },
                () -> { o.chgMs = Math.min(10000, o.chgMs + 200); ov.save(); }, mx, my,
                v -> num(v, n -> o.chgMs = Math.max(800, Math.min(10000, n))));
        }
        y = row(g, x, y, cw, "Tint on change", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.flash ? 0 : 1,
            i -> { o.flash = i == 0; ov.save(); }, mx, my);

        y = head(g, x, y, cw, "WHERE IT COMES FROM");
        y = stepRow(g, x, y, cw, "Double-check /bal every", o.poll + "s",
            () -> { o.poll = Math.max(5, o.poll - 5); ov.save(); },
            () -> { o.poll = Math.min(600, o.poll + 5); ov.save(); }, mx, my,
            v -> num(v, n -> o.poll = Math.max(5, Math.min(600, n))));
        y = row(g, x, y, cw, "Hide those replies", null);
        seg(g, x + cw, y - 18, new String[]{"On", "Off"}, o.hideReplies ? 0 : 1,
            i -> { o.hideReplies = i == 0; ov.save(); }, mx, my);
        // Shortcut to the scoreboard overlay's visibility.
        StreamOverlays.W bd = ov.get(StreamOverlays.Id.BOARD);
        y = row(g, x, y, cw, "Scoreboard", null);
        seg(g, x + cw, y - 18, new String[]{"Show", "Hide"}, bd.on ? 0 : 1,
            i -> { bd.on = i == 0; ov.save(); }, mx, my);
        y = row(g, x, y, cw, "Check now", null);
        btn(g, x + cw - 52, y - 18 + 1, 52, "\u00a7f/bal \u25b8", BalanceFeed::refreshNow, mx, my);
        // Where the current reading comes from.
        long v = BalanceFeed.value();
        // A negative value means no reading has arrived yet.
        String src = v < 0 ? "\u00a77waiting for the first reading\u2026"
            : BalanceFeed.isExact()
                ? "\u00a7aexact \u00a78\u00b7 \u00a77from /bal"
                : "\u00a7erounded \u00a78\u00b7 \u00a77from the scoreboard";
        Theme.text(g, font, "\u00a78Now: " + src, x, y + 2, 0xFF6A7078);
        y += 14;

        y = head(g, x, y, cw, "COLOURS");
        y = swatches(g, x, y, cw, mx, my,
            new Object[]{"Name", o.c1, (Runnable) () -> pick("Balance \u00b7 name", o.c1, 0xFFFFFFFF, c -> { o.c1 = c; ov.save(); })},
            new Object[]{"Balance", o.c2, (Runnable) () -> pick("Balance \u00b7 number", o.c2, 0xFFFFD24A, c -> { o.c2 = c; ov.save(); })},
            new Object[]{"$ sign", o.c5, (Runnable) () -> pick("Balance \u00b7 $ sign", o.c5, 0xFF6BD98A, c -> { o.c5 = c; ov.save(); })},
            new Object[]{"Went up", o.c3, (Runnable) () -> pick("Balance \u00b7 went up", o.c3, 0xFF6BD98A, c -> { o.c3 = c; ov.save(); })},
            new Object[]{"Went down", o.c4, (Runnable) () -> pick("Balance \u00b7 went down", o.c4, 0xFFE86A5A, c -> { o.c4 = c; ov.save(); })});

        y += 6;
        Theme.text(g, font, "\u00a78Scoreboard = its own tab now.", x, y, 0xFF6A7078);
        return y + 14;
    }

    private int boardControls(GuiGraphicsExtractor g, int x, int y, int cw, StreamOverlays.W o, int mx, int my) {
        y = head(g, x, y, cw, "SCOREBOARD");
        // The whole tab shrinks to this note until a scoreboard appears.
        if (o.bw <= 0) { // no scoreboard drawn, so there's nothing to size or move
            Theme.text(g, font, "\u00a78No scoreboard showing.", x, y, 0xFF6A7078);
            Theme.text(g, font, "\u00a78It'll show up here.", x, y + 10, 0xFF6A7078);
            return y + 22;
        }
        y = stepRow(g, x, y, cw, "Size", o.scale + "%", () -> resize(-10), () -> resize(10), mx, my,
            v -> num(v, n -> o.scale = Math.max(50, Math.min(300, n))));
        // Reset clears the custom placement; the label is brighter when there is one.
        y = row(g, x, y, cw, "Position", null);
        btn(g, x + cw - 50, y - 18 + 1, 50, o.placed ? "\u00a7fReset" : "\u00a77Reset",
            () -> { o.placed = false; ov.save(); }, mx, my);
        y += 4;
        Theme.text(g, font, "\u00a78Drag to move.", x, y, 0xFF6A7078);
        y += 11;
        Theme.text(g, font, "\u00a78Scroll to resize.", x, y, 0xFF6A7078);
        return y + 14;
    }

    private int head(GuiGraphicsExtractor g, int x, int y, int cw, String label) {
        y += 6;
        Theme.text(g, font, "\u00a78" + label, x, y, 0xFF6A7078);
        g.fill(x, y + 11, x + cw, y + 12, 0x14FFFFFF);
        return y + 16;
    }

    private int row(GuiGraphicsExtractor g, int x, int y, int cw, String label, String value) {
        Theme.text(g, font, "\u00a77" + label, x, y + 4, 0xFFAAB0BC);
        if (value != null) Theme.textRight(g, font, value, x + cw, y + 4, 0xFFFFFFFF);
        return y + RH;
    }

    /** Stepper value boxes on screen, numbered in draw order (ids from 100), with their typed-value handlers. */
    private int stepN = 0;
    private final Map<Integer, Consumer<String>> stepTyped = new HashMap<>();

    /** A gap control: the ± stepper in pixels, clamped to 0..max. */
    private int gapRow(GuiGraphicsExtractor g, int x, int y, int cw, String label, int v, int max,
                       IntConsumer set, int mx, int my) {
        return stepRow(g, x, y, cw, label, v + "px",
            () -> { set.accept(Math.max(0, v - 1)); ov.save(); },
            () -> { set.accept(Math.min(max, v + 1)); ov.save(); }, mx, my,
            t -> num(t, n -> set.accept(Math.max(0, Math.min(max, n)))));
    }

    /** A label, then –, a value box and +. A label too long to fit beside the controls gets its
     *  own line. Click the value to type it. */
    private int stepRow(GuiGraphicsExtractor g, int x, int y, int cw, String label, String value,
                        Runnable down, Runnable up, int mx, int my, Consumer<String> typed) {
        // This is the space left of the minus button: cw minus the +, value box, minus and margin.
        // With cw = 160 that is 160 - 18 - 34 - 18 - 6 = 84px.
        if (Theme.width(font, label) > cw - 18 - 34 - 18 - 6)
            y = row(g, x, y, cw, label, null); else row(g, x, y, cw, label, null);
        int r = x + cw;
        btn(g, r - 14, y + 1, 14, "\u00a77+", up, mx, my);
        // Value boxes are numbered from 100 in draw order, and stepN is reset every frame. An open
        // field's id therefore only points at the same stepper while the same rows draw in the
        // same order. stepTyped is overwritten each frame rather than cleared.
        int id = 100 + stepN++;
        stepTyped.put(id, typed);
        int vx = r - 18 - 34, vw = 34;
        boolean on = field == id;
        float hv = ease("sh" + id, mx >= vx && mx < vx + vw && my >= y + 1 && my < y + 15); // hover
        float f = ease("sf" + id, on);                                                       // editing
        if (hv > 0 || f > 0)
            g.fill(vx, y + 1, vx + vw, y + 15, mix(mix(0x00FFFFFF, 0x22FFFFFF, hv), 0x26FFB84A, f));
        int uw = Math.round(vw * f);            // the underline grows out from the middle
        if (uw > 0) g.fill(vx + (vw - uw) / 2, y + 14, vx + (vw + uw) / 2, y + 15, 0xFFFFD24A);
        // The value text is centred in the 34px box, and its width is capped at vw - 6.
        int tx = vx + (vw - Math.min(vw - 6, Theme.width(font, on ? ed.text() : value))) / 2;
        if (on) {
            ed.render(g, font, tx, y + 4, y + 3, y + 13, vw - 6, TextEdit.SEL, 0xFFFFD24A);
            edTx = tx;
        } else Theme.text(g, font, "\u00a7f" + value, tx, y + 4, 0xFFFFFFFF);
        // The yellow-code label marks this box as a field for mouseClicked.
        btns.add(new Btn(vx, y + 1, vw, "\u00a7e", () -> edit(id, value, tx)));
        btn(g, r - 18 - 34 - 18, y + 1, 14, "\u00a77\u2013", down, mx, my);
        return y + RH;
    }

    /** Digits (and a minus) out of typed text; anything unparseable is ignored. */
    private static void num(String v, IntConsumer set) {
        // Everything but digits and minus is dropped, so "12px" gives 12 and "50%" gives 50. Text
        // like "1-2" fails to parse and leaves the value unchanged.
        String d = v.replaceAll("[^0-9-]", "");
        if (d.isEmpty() || d.equals("-")) return;
        try { set.accept(Integer.parseInt(d)); } catch (NumberFormatException ignored) {}
    }

    /** A labelled text box. Click to type; Enter or click-off commits, and only saves if the
     *  value changed. */
    private int fieldRow(GuiGraphicsExtractor g, int x, int y, int cw, int id, String label, String value, int mx, int my) {
        row(g, x, y, cw, label, null);
        int fw = 96, fx = x + cw - fw;
        boolean on = field == id;
        float hv = ease("fh" + id, mx >= fx && mx < fx + fw && my >= y + 1 && my < y + 15); // hover
        float f = ease("ff" + id, on);                                                       // editing
        g.fill(fx, y + 1, fx + fw, y + 15, mix(mix(0x22FFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, f));
        g.fill(fx, y + 14, fx + fw, y + 15, mix(0x80FFB84A, 0xFFFFD24A, f));
        if (on) {
            ed.render(g, font, fx + 5, y + 4, y + 3, y + 13, fw - 10, TextEdit.SEL, 0xFFFFD24A);
            edTx = fx + 5;
        } else Theme.text(g, font, "\u00a7f" + Theme.fit(font, value, fw - 10), fx + 5, y + 4, 0xFFFFFFFF);
        // The edit starts from the raw value, not the placeholder text shown when it's empty.
        String start = id == 4 ? (config.betGivenBase > 0 ? Betting.fmt(config.betGivenBase).toLowerCase(Locale.ROOT) : "")
            : id == 6 ? (balName() == null ? "" : balName()) : value;
        btns.add(new Btn(fx, y + 1, fw, "\u00a7e", () -> edit(id, start, fx + 5)));
        return y + RH;
    }

    /** Grid of colour samples; clicking one opens the colour picker. */
    private int swatches(GuiGraphicsExtractor g, int x, int y, int cw, int mx, int my, Object[]... list) {
        int colW = (cw - 6) / 2; // two columns
        for (int i = 0; i < list.length; i++) {
            String name = (String) list[i][0];
            int c = (int) list[i][1];
            Runnable run = (Runnable) list[i][2];
            int sx = x + (i % 2) * (colW + 6);
            int sy = y + (i / 2) * 18;
            // The key includes the selected overlay, so swatches with the same name on different
            // tabs animate separately.
            float hv = ease("sw" + name + sel, mx >= sx && mx < sx + colW && my >= sy && my < sy + 16);
            if (hv > 0) g.fill(sx - 2, sy, sx + colW, sy + 16, Theme.alpha(0x1AFFFFFF, hv));
            g.fill(sx, sy + 3, sx + 10, sy + 13, c);
            Theme.outline(g, sx, sy + 3, sx + 10, sy + 13, 0x59FFFFFF);
            Theme.text(g, font, name, sx + 15, sy + 4, mix(0xFFAAB0BC, 0xFFFFFFFF, hv));
            btns.add(new Btn(sx - 2, sy, colW + 2, name, run));
        }
        // Two per row, rounded up: 5 swatches take 3 rows, or 54px.
        return y + ((list.length + 1) / 2) * 18;
    }

    private void tab(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean on, Runnable run) {
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - tw) / 2, y + 4,
            mix(0xFFAAB0BC, 0xFFFFD24A, smooth("tab:" + label, on ? 1 : 0, 0.06f)));
        btns.add(new Btn(x, y, w, label, run));
    }

    /** A connected segmented control ending at {@code right}: the chosen part lights up gold. */
    private void seg(GuiGraphicsExtractor g, int right, int y, String[] labels, int on,
                     IntConsumer pick, int mx, int my) {
        int total = 0;
        int[] ws = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each part is at least 22px wide, so short labels like "L" stay clickable.
            ws[i] = Math.max(22, Theme.width(font, labels[i]) + 12);
            total += ws[i] + 2;
        }
        // total includes a trailing 2px gap, so adding 2 makes the last part end exactly at right.
        int x = right - total + 2;
        for (int i = 0; i < labels.length; i++) {
            // The key combines the overlay, the first label, the part count, the index and the
            // row's y. Two segmented controls at different heights or on different tabs therefore
            // don't share animation state.
            String k = sel + labels[0] + labels.length + ":" + i + "@" + y;
            float hv = ease("sh" + k, mx >= x && mx < x + ws[i] && my >= y + 1 && my < y + 15);
            float lit = ease("sl" + k, i == on);
            g.fill(x, y + 1, x + ws[i], y + 15, mix(mix(0x0DFFFFFF, 0x1AFFFFFF, hv), 0x26FFB84A, lit));
            if (lit > 0.02f) { // underline grows in from the centre
                int bw = Math.round(ws[i] * (0.4f + 0.6f * lit));
                g.fill(x + (ws[i] - bw) / 2, y + 13, x + (ws[i] + bw) / 2, y + 15, Theme.alpha(0xFFFFD24A, lit));
            }
            int lw = Theme.width(font, labels[i]);
            Theme.text(g, font, labels[i], x + (ws[i] - lw) / 2, y + 4, mix(mix(0xFFAAB0BC, 0xFFFFFFFF, hv), 0xFFFFD24A, lit));
            int idx = i;
            btns.add(new Btn(x, y + 1, ws[i], labels[i], () -> pick.accept(idx)));
            x += ws[i] + 2;
        }
    }

    private void btn(GuiGraphicsExtractor g, int x, int y, int w, String label, Runnable run, int mx, int my) {
        // Plain buttons are keyed by position, so two buttons drawn at the same spot share a hover
        // state.
        float hv = ease("b" + x + ":" + y, mx >= x && mx < x + w && my >= y && my < y + 14);
        g.fill(x, y, x + w, y + 14, mix(0x0DFFFFFF, 0x1AFFFFFF, hv));
        int lw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - lw) / 2, y + 3, mix(0xFFAAB0BC, 0xFFFFFFFF, hv));
        btns.add(new Btn(x, y, w, label, run));
    }

    /** Open the colour picker for one colour, with this screen as its parent. */
    private void pick(String title, int current, int def, IntConsumer set) {
        commitField();
        // Committing first means a half-typed value is saved before this screen is left.
        minecraft.setScreenAndShow(new ColorPickerScreen(this, title, current, def, set));
    }

    private void select(StreamOverlays.Id id) { commitField(); sel = id; }

    /** Open a field for typing (committing any other open one) and place the caret at the click. */
    private void edit(int id, String start, int tx) {
        if (field != id) {
            commitField();
            field = id;
            // Head start takes amounts like "10m".
            if (id == 4) ed.open(start, 14, c -> c.matches("[0-9.kKmMbBtT]"));
            // Stepper value boxes: short numbers, or words like "auto"/"off".
            else if (id >= 100) ed.open(start, 6, c -> c.matches("[0-9%a-zA-Z-]"));
            else ed.open(start, 32, c -> !c.matches("[;=]"));
            // The baseline is read back from the editor after open() rather than taken from start.
            // An edit that changes nothing therefore compares equal.
            edStart = ed.text();
        }
        // pressX is set in mouseClicked before the button runs, so the caret lands where the click
        // was. Shift extends the selection.
        ed.click(font, pressX - tx, HudKeys.shiftDown(minecraft));
        // Held until mouseReleased. Each frame, the render drags the selection to the cursor.
        selDrag = true;
    }

    private boolean selDrag;
    private double pressX;

    private void commitField() {
        if (field == 0) return;
        String buf = ed.text();
        // An unchanged value closes the field without saving.
        if (buf.equals(edStart)) { field = 0; return; }
        StreamOverlays.W o = selected();
        switch (field) {
            // A blank entry keeps the old title. The same holds for labels 1 and 2 and title2.
            case 1 -> o.title = buf.strip().isEmpty() ? o.title : buf.strip();
            case 2 -> o.label1 = buf.strip().isEmpty() ? o.label1 : buf.strip();
            case 3 -> o.label2 = buf.strip().isEmpty() ? o.label2 : buf.strip();
            case 4 -> config.betGivenBase = Math.max(0, Betting.parseAmount(buf.strip()));
            case 5 -> o.title2 = buf.strip().isEmpty() ? o.title2 : buf.strip();
            // The name may be set blank; the row then shows the "your IGN" placeholder.
            case 6 -> o.nameText = buf.strip();
            // Stepper value boxes hand the text to their own parser.
            default -> {
                Consumer<String> t = stepTyped.get(field);
                // Blank text leaves the stepper's value as it was.
                if (t != null && !buf.isBlank()) t.accept(buf.strip());
            }
        }
        field = 0;
        ov.save();
    }

    private void resize(int d) { var o = selected(); o.scale = Math.max(50, Math.min(300, o.scale + d)); ov.save(); }

    private void applyPosition(int x, int y) {
        StreamOverlays.W o = selected();
        // Clamp so the box stays fully on screen.
        x = Math.max(0, Math.min(width - o.bw, x));
        y = Math.max(0, Math.min(height - o.bh, y));
        boolean right = x + o.bw / 2 > width / 2, bottom = y + o.bh / 2 > height / 2;
        o.anchor = right ? (bottom ? Config.Anchor.BOTTOM_RIGHT : Config.Anchor.TOP_RIGHT)
                         : (bottom ? Config.Anchor.BOTTOM_LEFT  : Config.Anchor.TOP_LEFT);
        // Offsets are stored from the nearest edges. For example, with width 400, bw 100 and x
        // 280, the anchor is on the right and o.x = 400 - 280 - 100 = 20.
        o.x = right ? width - x - o.bw : x;
        o.y = bottom ? height - y - o.bh : y;
        // Any move, by mouse or by arrow key, marks the scoreboard as custom-placed.
        if (o.id == StreamOverlays.Id.BOARD) o.placed = true; // the scoreboard now uses its own position
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        double mx = e.x(), my = e.y();
        // While in clean view, a click only brings the editor back and never starts a drag.
        if (clean) { setClean(false); return true; }        // any click brings the editor back
        pressX = mx;
        if (inPanel(mx, my)) {
            for (Btn bt : btns)
                if (mx >= bt.x() && mx < bt.x() + bt.w() && my >= bt.y() && my < bt.y() + 16) {
                    // Buttons whose label starts with the yellow code are the text and value boxes
                    // made in stepRow and fieldRow. Clicking one must not commit first, because
                    // edit() commits the old field itself and keeps the edit open when the same
                    // box is clicked again. No other button label may start with that code.
                    if (!bt.label().startsWith("\u00a7e")) commitField(); // clicking a field keeps the edit open
                    bt.run().run();
                    return true;
                }
            commitField(); // a click on empty panel space just commits
            return true;
        }
        commitField();
        // Grab the selected overlay first when boxes overlap, then the others.
        List<StreamOverlays.Id> order = new ArrayList<>(List.of(StreamOverlays.Id.values()));
        // The selected overlay is tried first, then the rest in declaration order.
        order.remove(sel); order.add(0, sel);
        for (StreamOverlays.Id id : order) {
            StreamOverlays.W o = ov.get(id);
            if (mx >= o.bx - 3 && mx < o.bx + o.bw + 3 && my >= o.by - 3 && my < o.by + o.bh + 3) {
                sel = id;
                dragging = true;
                // The grab offset keeps the same point of the box under the cursor while dragging.
                grabDX = (int) mx - o.bx;
                grabDY = (int) my - o.by;
                return true;
            }
        }
        return super.mouseClicked(e, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        selDrag = false;
        // A drag writes position on every frame, but it is saved once here.
        if (dragging) { dragging = false; ov.save(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the controls the wheel scrolls them; elsewhere it sizes the selected overlay.
        if (clean) return true;
        if (inPanel(mx, my)) {
            // Each wheel notch moves one row of 18px. Scrolling up (positive sy) moves toward the
            // top.
            panelScroll = Math.max(0, panelScroll - (int) (sy * RH));
            return true;
        }
        // One notch is ±10%. Fractional deltas below one notch truncate to 0 and change nothing.
        resize((int) (sy * 10));
        return true;
    }

    // Typing into an open field goes to the field only.
    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (field == 0) return super.charTyped(event);
        ed.insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int k = event.key();
        // Typing a value: the field gets every key.
        if (field != 0) {
            // 257 and 335 are GLFW Enter and keypad Enter. Esc (256) only closes the field, so the
            // typed text is dropped without saving.
            if (k == 257 || k == 335) commitField();
            else if (k == 256) field = 0;                 // Esc cancels the edit
            else ed.key(event);
            return true;
        }
        // Arrows nudge the overlay; shift steps by 10.
        int step = (event.modifiers() & 1) != 0 ? 10 : 1;
        StreamOverlays.W o = selected();
        // LEFT 263, RIGHT 262, UP 265, DOWN 264, Tab 258, ENTER 257.
        // In clean view Esc goes back to editing instead of closing.
        if (clean && k == 256) { setClean(false); return true; }
        switch (k) {
            case 262 -> applyPosition(o.bx + step, o.by);
            case 263 -> applyPosition(o.bx - step, o.by);
            case 264 -> applyPosition(o.bx, o.by + step);
            case 265 -> applyPosition(o.bx, o.by - step);
            // Tab cycles through the overlays in declaration order and wraps from the last back to
            // the first.
            case 258 -> select(StreamOverlays.Id.values()[(sel.ordinal() + 1) % StreamOverlays.Id.values().length]);
            // 45 and 333 are GLFW minus and keypad minus.
            case 45, 333 -> resize(-5);                 // - : smaller
            // 61 and 334 are GLFW equals and keypad plus.
            case 61, 334 -> resize(5);                  // = : bigger
            // Space toggles clean view.
            case 32 -> { setClean(!clean); return true; }
            // Enter leaves the editor through onClose, which commits and saves.
            case 257, 335 -> { onClose(); return true; }
            default -> { return super.keyPressed(event); }
        }
        // Nudges are saved on every key press. Drags are saved only on release.
        ov.save();
        return true;
    }

    @Override
    public void onClose() {
        commitField();      // an open field is committed rather than lost
        ov.save();
        minecraft.setScreenAndShow(new GamblingScreen(config));    // return to the menu, not the world
    }
}
