package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fc.ec3.EC3Client;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Base class for every EC3 panel: shared chrome (brand header, buttons bar,
 * clipped scrolling body) so the tabs feel like one application.
 */
public abstract class Panel extends Screen {

    protected static final int PAD = 14;
    protected static final int HEADER_H = 46;
    protected static final int FOOTER_H = 34;

    /** Footer action button. */
    public static final class Btn {
        public int x, y, w, h;
        public final Supplier<String> label;
        public final Runnable onClick;
        /** Rendered highlighted when true (e.g. a toggle state). */
        public Supplier<Boolean> active = () -> false;

        Btn(Supplier<String> label, Runnable onClick) {
            this.label = label;
            this.onClick = onClick;
        }
    }

    protected final List<Btn> buttons = new ArrayList<>();
    protected int bodyTop, bodyBottom;
    protected double scroll = 0;
    /** Smoothed scroll position that eases toward {@link #scroll}. */
    protected double scrollShown = 0;

    /** Snap the eased position for a content swap, so the new view starts at
     *  its own offset instead of sliding from the old one. */
    protected void snapScroll() { scrollShown = scroll; }
    private long lastFrameNs = 0;
    /** Wall-clock delta of the current frame (max 0.1s) — for ease-curve
     *  panel animations. */
    protected float frameDt = 0f;

    protected Panel(String title) {
        super(Component.literal(title));
    }

    /** EC3 panels never pause the game. */
    @Override
    public boolean isPauseScreen() { return false; }

    /** Whether the header shows the player's coordinates. */
    protected boolean showSelfCoords() { return true; }

    /** Subtitle line under the brand in the header. */
    protected abstract String subtitle();

    /** Total content height. */
    protected abstract int contentHeight();

    /** Draw content with its top-left at (x, y) of width w; y may be above the
     *  viewport (the caller clips with a scissor). */
    protected abstract void drawContent(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

    /** Click inside the content area; contentY is in content coordinates. */
    protected boolean clickContent(double mouseX, double contentY, int button) {
        return false;
    }

    protected Btn addButton(Supplier<String> label, Runnable onClick) {
        Btn b = new Btn(label, onClick);
        buttons.add(b);
        return b;
    }

    protected Btn addButton(String label, Runnable onClick) {
        return addButton(() -> label, onClick);
    }

    /** Optional sub-header bar between the chrome header and the scrollable
     *  body (e.g. config page tabs). 0 = none. */
    protected int subHeaderHeight() { return 0; }

    /** Draw the sub-header at (x, y) with the given width. */
    protected void drawSubHeader(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {}

    /** Sub-header click; return true to swallow it. */
    protected boolean clickSubHeader(double mouseX, double mouseY, int button) { return false; }

    /** Page step hook: dir -1/+1. Does nothing by default. */
    protected void flipPage(int dir) {}
    protected int pageIndex() { return -1; }

    /** Top of the sub-header, just below the header. */
    protected int subHeaderTop() { return HEADER_H + 6; }

    @Override
    protected void init() {
        // bodyBottom uses footerRows from the previous layout. The render pass recomputes it after
        // layoutFooter each frame.
        bodyTop = subHeaderTop() + subHeaderHeight();
        bodyBottom = height - footerHeight() - 6;
        layoutFooter();
    }

    /** Lays out the footer buttons in left-to-right rows; a button labelled
     *  Close is pinned to the right end of the first row. */
    protected void layoutFooter() {
        int avail = width - 2 * PAD;
        Btn close = null;
        List<Btn> flow = new ArrayList<>();
        for (Btn b : buttons) {
            String text = Theme.strip(b.label.get());
            b.w = Math.max(56, font.width(text) + 18);
            b.h = 18;
            // Matching uses the stripped label. If several buttons read "Close", only the last one
            // is pinned and the others are dropped from the flow.
            if ("Close".equals(text)) close = b; else flow.add(b);
        }
        // rows are computed with the same flow rule used when positioning, so
        // the Close reservation below is applied consistently
        int rows = 1, used = 0;
        // Space for Close plus a 10px gap is reserved on the first row only. For example, with
        // width 400, avail is 372, and a 56px Close leaves 306 for the flow.
        int reserve = close == null ? 0 : close.w + 10;
        for (Btn b : flow) {
            int limit = avail - (rows == 1 ? reserve : 0);
            // The used > 0 test places a row's first button even if it is wider than the limit.
            // This means an over-wide button never creates an empty row.
            if (used > 0 && used + b.w + 6 > limit) { rows++; used = 0; }
            used += b.w + 6;
        }
        footerRows = rows;

        // Each further row goes 22px below the previous one.
        int y = height - footerHeight() + 8;
        int x = PAD;
        int row = 1;
        used = 0;
        for (Btn b : flow) {
            int limit = avail - (row == 1 ? reserve : 0);
            if (used > 0 && used + b.w + 6 > limit) { row++; used = 0; x = PAD; y += 22; }
            b.x = x;
            b.y = y;
            x += b.w + 6;
            used += b.w + 6;
        }
        if (close != null) {
            close.x = width - PAD - close.w;
            // Aligned with the first row, the only row that reserved space for it.
            close.y = height - footerHeight() + 8;
        }
    }

    private int footerRows = 1;

    /**
     * The footer is 34px for one row plus 22px for each further row.
     */
    protected int footerHeight() { return FOOTER_H + (footerRows - 1) * 22; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Apply the user's menu font for this frame; layoutFooter()
        // measures button labels, so resolve before it.
        Theme.activeFont = NachoFont.resolve(EC3Client.CONFIG.nachoFontMenu);
        // Laid out every frame because labels are suppliers whose text, and so width, can change.
        layoutFooter();
        bodyBottom = height - footerHeight() - 6;
        // Scrim behind everything; subclasses return 0 to keep the world visible.
        int scrim = scrimColor();
        if (scrim != 0) g.fill(0, 0, width, height, scrim);

        // --- header ---
        Theme.surface(g, 0, 0, width, HEADER_H);
        // accent stripe + brand
        g.fill(0, 0, 2, HEADER_H, 0xFFFFB84A);
        Theme.text(g, font, "§l" + brand(), PAD, 12, 0xFFFFB84A);
        Theme.text(g, font, subtitle(), PAD, 26, 0xFFAAB0BC);
        if (showSelfCoords() && minecraft != null && minecraft.player != null) {
            Vec3 p = minecraft.player.position();
            // Player coordinates, right-aligned in the header.
            Theme.textRight(g, font, String.format("§7you §f%d %d %d",
                    (int) p.x, (int) p.y, (int) p.z), width - PAD, 12, 0xFFFFFFFF);
        }
        // Per-panel status
        Theme.textRight(g, font, headerStatus(), width - PAD, 26, 0xFFAAB0BC);
        Theme.divider(g, 0, HEADER_H, width);

        // --- sub-header (optional, fixed above the scrolled body) ---
        if (subHeaderHeight() > 0) {
            drawSubHeader(g, PAD, subHeaderTop(), width - 2 * PAD, mouseX, mouseY);
        }

        // --- clipped, scrolled body — eased toward `scroll`, frame-rate
        // independent (dt-scaled lerp, ~45ms time constant) ---
        int contentH = contentHeight();
        int viewH = bodyBottom - bodyTop;
        // The clamp runs every frame, so a shrinking content or viewport pulls scroll back into
        // range.
        double scrollMax = Math.max(0, contentH - viewH);
        if (scroll > scrollMax) scroll = scrollMax;
        if (scroll < 0) scroll = 0;
        long now = System.nanoTime();
        frameDt = lastFrameNs == 0 ? 0f : Math.min(0.1f, (now - lastFrameNs) / 1_000_000_000f);
        lastFrameNs = now;
        // On the first frame the factor is 1, so the position snaps. At 60fps the factor is 1 -
        // exp(-0.0167/0.045) ≈ 0.31 per frame.
        scrollShown += (scroll - scrollShown) * (frameDt <= 0 ? 1 : 1 - Math.exp(-frameDt / 0.045));
        if (Math.abs(scroll - scrollShown) < 0.3) scrollShown = scroll; // snap once close
        g.enableScissor(0, bodyTop, width, bodyBottom);
        int cy = bodyTop - (int) Math.round(scrollShown);
        drawContent(g, PAD, cy, width - 2 * PAD, mouseX, mouseY);
        g.disableScissor();

        // --- scrollbar ---
        if (contentH > viewH) {
            // The multiply is done in long to avoid int overflow. The bar is viewH²/contentH with
            // a minimum of 20. For example, with viewH 200 and content 800, the bar is 50.
            int barH = Math.max(20, (int) ((long) viewH * viewH / contentH));
            int trackH = viewH - barH;
            // Math.max(1, …) guards the division. Math.min keeps the bar inside the track while
            // the eased position lags.
            int barY = bodyTop + (int) (Math.min(scrollMax, scrollShown) * trackH / Math.max(1, scrollMax));
            g.fill(width - 5, bodyTop, width - 3, bodyBottom, 0x14FFFFFF);
            g.fill(width - 5, barY, width - 3, barY + barH, 0x80FFB84A);
        }

        // --- footer + buttons ---
        Theme.divider(g, 0, height - footerHeight(), width);
        Theme.surface(g, 0, height - footerHeight() + 1, width, height);
        for (Btn b : buttons) drawButton(g, b, mouseX, mouseY);
    }

    /** Status text drawn right-aligned in the header; empty by default. */
    protected String headerStatus() { return ""; }

    /** Backdrop dim drawn before anything else; return 0 to keep the game
     *  world visible. */
    protected int scrimColor() { return 0xD0000000; }

    protected String brand() { return "NACHOLABS"; }

    private void drawButton(GuiGraphicsExtractor g, Btn b, int mouseX, int mouseY) {
        // Accent tick only on the active toggle state.
        boolean hover = mouseX >= b.x && mouseX < b.x + b.w && mouseY >= b.y && mouseY < b.y + b.h;
        boolean on = b.active.get();
        // Uses the same background shades as row(), so toggles match list rows.
        int bg = on ? 0x26FFB84A : hover ? 0x1AFFFFFF : 0x0DFFFFFF;
        g.fill(b.x, b.y, b.x + b.w, b.y + b.h, bg);
        if (on) g.fill(b.x, b.y, b.x + 2, b.y + b.h, 0xFFFFD24A);
        String label = b.label.get();
        int tw = Theme.width(font, label);
        Theme.text(g, font, label, b.x + (b.w - tw) / 2, b.y + 5,
                on ? 0xFFFFD24A : (hover ? 0xFFFFFFFF : 0xFFAAB0BC));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x(), my = event.y();
        // Footer buttons are tested first, so they win over the sub-header and body.
        for (Btn b : buttons) {
            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                b.onClick.run();
                return true;
            }
        }
        if (subHeaderHeight() > 0 && my >= subHeaderTop() && my < bodyTop
                && clickSubHeader(mx, my, event.button())) {
            return true;
        }
        // The same rounded scrollShown as the drawing offset is used, so clicks land on what is
        // shown mid-animation.
        if (my >= bodyTop && my < bodyBottom && clickContent(mx, my - bodyTop + Math.round(scrollShown), event.button())) return true;
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Left/right arrows flip the page.
        int key = event.key();
        // Arrows are always consumed, even when flipPage does nothing.
        if (key == 263 /*LEFT*/) { flipPage(-1); return true; }
        if (key == 262 /*RIGHT*/) { flipPage(1); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int viewH = bodyBottom - bodyTop;
        double max = Math.max(0, contentHeight() - viewH);
        // Each notch moves the target by 26px. scrollShown then eases toward it.
        scroll = Math.max(0, Math.min(max, scroll - sy * 26));
        return true;
    }

    /** Row background helper: accent on hover or active. */
    protected void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, boolean active, int stripe) {
        g.fill(x, y, x + w, y + h, active ? 0x26FFB84A : (hover ? 0x1AFFFFFF : 0x0DFFFFFF));
        if (stripe != 0) g.fill(x, y, x + 3, y + h, stripe);
    }

    protected boolean hovering(int x, int y, int w, int h, int mouseX, int mouseY) {
        // The mouse must also be inside the body, so rows scrolled under the header or footer do
        // not highlight.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseY >= bodyTop && mouseY < bodyBottom;
    }
}
