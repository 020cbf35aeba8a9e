package net.fc.ec3.ui;

import java.util.HashMap;
import java.util.Map;

import net.fc.ec3.Config;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BettingHud;
import net.fc.ec3.betting.CardSpot;
import net.fc.ec3.betting.StageFx;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Drag-to-place editor for a HUD card. The selected spot is painted at its real rendered size via
 * {@link CardSpot#draw}, and {@code lastX/Y/W/H} are read back here for drag math and boundary clamping.
 * Arrow keys nudge 1px (10px with Shift), -/= shrink/grow, R resets the boundary; a scale readout and hints ride along.
 **/
public final class BetHudMoveScreen extends Screen {
    private final Config config;
    private final CardSpot spot;
    private boolean dragging;
    private int grabDX, grabDY;    // pointer offset inside the card so it doesn't jump to the cursor
    private int boundGrab;         // 1/2/4/8 = L/T/R/B edge being dragged, 0 = not dragging
    private boolean clean;         // clean view: editor chrome hidden
    private long cleanAt;          // when clean mode last toggled; times the toast
    private long openAt;           // entrance fade

    /** Exponentially eased values, keyed by name. */
    private final Map<String, float[]> eases = new HashMap<>();
    private long lastNs;
    private float dt;
    private float ease(String key, float target, float tau) {
        // A new key starts at its target, so nothing animates on the first frame it is used.
        float[] v = eases.computeIfAbsent(key, k -> new float[]{target});
        // Frame-rate independent step: at 60 fps (dt 0.016) with tau 0.07 each frame covers about
        // 20% of the remaining gap. A dt of 0 snaps straight to the target.
        float t = dt <= 0 ? 1f : 1f - (float) Math.exp(-dt / tau);
        v[0] += (target - v[0]) * t;
        if (Math.abs(target - v[0]) < 1e-3f) v[0] = target;
        return v[0];
    }
    private static int mix(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // Alpha uses >>> so a high alpha byte does not sign-extend. mix(0x00000000, 0xFF000000,
        // 0.5) gives alpha 128.
        int aa = a >>> 24, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return Math.round(aa + (ba - aa) * t) << 24 | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8 | Math.round(ab + (bb - ab) * t);
    }
    private static int fade(int c, float a) {
        // Scales only the alpha byte, with a clamped to 0..1. Alpha 0xD0 (208) at 0.5 becomes 104.
        return Math.round((c >>> 24) * Math.max(0f, Math.min(1f, a))) << 24 | (c & 0xFFFFFF);
    }
    /** 1 while chrome shows, eased to 0 in clean mode so the panels fade out. */
    private float chrome = 1f;

    /**
     * The grab margin gives an 11 px wide band centred on each edge.
     */
    private static final int GRAB = 5; // px, screen-space grab margin for the bounds edges
    private static final int PICK_W = 72, PICK_H = 40, PICK_Y = 52; // the anchor corner picker's grid

    /** Edits the spot {@link BettingHud} currently selects. */
    public BetHudMoveScreen(Config config) { this(config, BettingHud.spot(config)); }

    /** Edits the given spot. */
    public BetHudMoveScreen(Config config, CardSpot spot) { super(Component.literal("Move " + spot.name())); this.config = config; this.spot = spot; }

    /**
     * The game keeps running underneath, so the HUD preview stays live.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** The spot being edited. */
    public CardSpot spot() { return spot; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // In-world, skip the background so the HUD preview stays visible.
        if (minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long t0 = System.nanoTime();
        // The first frame gets dt 0, so every eased value starts settled. The 0.1 s cap stops a
        // stall from jumping an animation through most of its range.
        dt = lastNs == 0 ? 0f : Math.min(0.1f, (t0 - lastNs) / 1e9f);
        lastNs = t0;
        if (openAt == 0) openAt = System.currentTimeMillis();
        float inT = Math.min(1f, (System.currentTimeMillis() - openAt) / 240f);
        // Cubic ease-out over 240 ms; halfway (120 ms) it is already at 0.875.
        inT = 1f - (1f - inT) * (1f - inT) * (1f - inT);
        // Every chrome layer drives off this one eased value, so clean mode fades it all away.
        chrome = inT * ease("chrome", clean ? 0f : 1f, 0.07f);
        // Corner brackets mark the four anchor corners.
        if (chrome > 0.003f) drawCornerBrackets(g);
        // Bounds first so the card paints on top.
        if (boundGrab != 0) dragBounds(mouseX, mouseY);
        if (chrome > 0.003f) drawBounds(g, mouseX, mouseY);
        spot.draw(g, minecraft, true);
        // Live-follow the cursor while dragging (the move is committed on release/close).
        if (dragging) {
            float s = scale();
            applyPosition((int) (mouseX / s) - grabDX, (int) (mouseY / s) - grabDY);
        }
        // The editor chrome speaks the active menu nacho font.
        Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
        if (chrome > 0.003f) {
            // The help line + anchor picker fade while you hold a card (or a boundary edge),
            // so they never cover what you are steering.
            float aside = ease("aside", (dragging || boundGrab != 0) ? 0.15f : 1f, dragging ? 0.05f : 0.09f);
            float ca = chrome * aside;

            // Dotted line from the pinned screen corner to the card.
            drawTether(g);

            // The anchor corner picker: click a cell to pin the card to that screen corner.
            drawAnchorPicker(g, mouseX, mouseY, ca);

            String help = "§fDrag§7 card or §fdashed box§7 · §fScroll§7 size · §fArrows§7 nudge · §fR§7 full boundary · §fSpace§7 clean view · §fEnter§7 done";
            int tw = Theme.width(font, help);
            int hx = (width - tw) / 2 - 8;
            g.fill(hx, height - 34, hx + tw + 16, height - 14, fade(0xD0101014, ca));
            Theme.text(g, font, help, hx + 8, height - 28, fade(0xFFAAB0BC, ca));

            // For example, lastScale 0.9 over scaleFactor 1.2 reads as "shrunk to 75%". The 0.995
            // threshold hides rounding noise.
            float shrink = spot.lastScale() / spot.scaleFactor(); // < 1 = fitted down to stay inside the boundary
            String size = "§6§l" + spot.name().toUpperCase(java.util.Locale.ROOT) + " §8· §7size §f" + spot.scale() + "%"
                    + (shrink < 0.995f ? " §8· §bshrunk to " + Math.round(shrink * 100) + "% to fit the boundary" : "");
            int sw = Theme.width(font, size);
            g.fill((width - sw) / 2 - 8, 10, (width - sw) / 2 + sw + 8, 30, fade(0xD0101014, ca));
            Theme.text(g, font, size, (width - sw) / 2, 16, fade(0xFFFFD24A, ca));
        }
        // Clean-view toast: fades in, holds a beat, dissolves.
        if (clean) {
            long el = System.currentTimeMillis() - cleanAt;
            // Fades in over 250 ms, holds until 1600 ms, then fades out over 450 ms. It is
            // multiplied by (1 - chrome) so it only shows once the chrome has faded.
            float ta = (el < 250 ? el / 250f : el < 1600 ? 1f : Math.max(0f, 1f - (el - 1600) / 450f)) * (1f - chrome);
            if (ta > 0.003f) {
                String tip = "§fSpace§7 or §fclick§7 · back to editing";
                int tw = Theme.width(font, tip);
                int hx = (width - tw) / 2 - 8;
                g.fill(hx, height - 34, hx + tw + 16, height - 14, fade(0xD0101014, ta));
                Theme.text(g, font, tip, hx + 8, height - 28, fade(0xFFAAB0BC, ta));
            }
        }
        // Cleared so the menu font applies only to this screen's chrome for this frame.
        Theme.activeFont = null;
    }

    private boolean anchorRight() { return spot.anchor() == Config.Anchor.TOP_RIGHT || spot.anchor() == Config.Anchor.BOTTOM_RIGHT; }
    private boolean anchorBottom() { return spot.anchor() == Config.Anchor.BOTTOM_LEFT || spot.anchor() == Config.Anchor.BOTTOM_RIGHT; }

    /**
     * An L bracket at each of the four screen corners. The pinned corner's bracket grows, thickens,
     * turns gold and tags itself; the brackets fade with the rest of the chrome in clean mode.
     */
    private void drawCornerBrackets(GuiGraphicsExtractor g) {
        for (Config.Anchor a : CORNERS) {
            // Each corner eases under its own key, so a re-pin swings the old corner out while the
            // new one grows.
            float au = ease("corner" + a, a == spot.anchor() ? 1f : 0f, 0.07f);
            boolean right = a == Config.Anchor.TOP_RIGHT || a == Config.Anchor.BOTTOM_RIGHT;
            boolean bottom = a == Config.Anchor.BOTTOM_LEFT || a == Config.Anchor.BOTTOM_RIGHT;
            float m = 40f + 16f * au; // arm length -- the pinned corner reaches further
            float t = 1f + 2f * au;   // stroke width
            int c = fade(mix(0x80FFB84A, 0xFFFFD24A, au), chrome);
            // Horizontal arm, then vertical arm.
            float hx = right ? width - m : 0, hy = bottom ? height - t : 0;
            StageFx.fillF(g, hx, hy, hx + m, hy + t, c);
            float vx = right ? width - t : 0, vy = bottom ? height - m : 0;
            StageFx.fillF(g, vx, vy, vx + t, vy + m, c);
            if (au > 0.01f) { // the pinned corner tags itself, fading in with the swing
                String tag = "§lPINNED HERE";
                int tw = Theme.width(font, tag) + 8;
                int tx = right ? width - tw - 6 : 6;
                int ty = bottom ? height - 18 : 6;
                g.fill(tx, ty, tx + tw, ty + 12, fade(0xFFFFD24A, chrome * au));
                Theme.text(g, font, tag, tx + 4, ty + 2, fade(0xFF000000, chrome * au), false);
            }
        }
    }

    /** The scale the last draw used, so the drag math stays locked to the painted pixels. */
    private float scale() { return spot.lastScale(); }

    /** Current boundary as {x0,y0,x1,y1} (floats) in screen px. */
    private float[] bounds() { return spot.boundsPx(width, height); }

    /** Bitmask of which boundary edges (1=L,2=T,4=R,8=B) are within grab range of the pointer. */
    private int boundEdgesAt(double mx, double my) {
        float[] b = bounds();
        // Outside the box widened by GRAB nothing is grabbed. Near a corner two bits can be set,
        // e.g. 1|2 = 3, and then both edges move together.
        if (mx < b[0] - GRAB || mx > b[2] + GRAB || my < b[1] - GRAB || my > b[3] + GRAB) return 0;
        int e = 0;
        if (Math.abs(mx - b[0]) <= GRAB) e |= 1;
        if (Math.abs(my - b[1]) <= GRAB) e |= 2;
        if (Math.abs(mx - b[2]) <= GRAB) e |= 4;
        if (Math.abs(my - b[3]) <= GRAB) e |= 8;
        return e;
    }

    /** Move the grabbed boundary edges to the cursor, clamped to the screen and a sane minimum size, in fractions. */
    private void dragBounds(int mx, int my) {
        double fx = Math.max(0, Math.min(1, (double) mx / width));
        double fy = Math.max(0, Math.min(1, (double) my / height));
        // The 80x50 px minimum is converted to fractions because bounds are stored as 0..1 of the
        // screen. At width 800, minW is 0.1.
        double minW = 80d / width, minH = 50d / height;
        double[] b = spot.bounds();
        // Each edge is clamped against the opposite edge's current value, so dragging past it
        // stops at the minimum size instead of flipping the box.
        if ((boundGrab & 1) != 0) b[0] = Math.min(fx, b[2] - minW);
        if ((boundGrab & 4) != 0) b[2] = Math.max(fx, b[0] + minW);
        if ((boundGrab & 2) != 0) b[1] = Math.min(fy, b[3] - minH);
        if ((boundGrab & 8) != 0) b[3] = Math.max(fy, b[1] + minH);
        spot.bounds(b[0], b[1], b[2], b[3]);
    }

    /** The boundary: a dim wash outside it, a dashed perimeter, grab handles and a centred tag. */
    private void drawBounds(GuiGraphicsExtractor g, int mx, int my) {
        float[] b = bounds();
        // r and bt are the last inclusive pixel, hence the -1. The scrim and perimeter fills add 1
        // back.
        int l = Math.round(b[0]), t = Math.round(b[1]), r = Math.round(b[2]) - 1, bt = Math.round(b[3]) - 1;
        // Highlight = the edge you're holding OR hovering; each edge eases to the highlight on its own.
        int hover = boundGrab != 0 ? boundGrab : boundEdgesAt(mx, my);
        int baseEdge = fade(0xBF5AC8E0, chrome), hotEdge = fade(0xFF9BE7F5, chrome);
        // Indexed directly by the edge bit (1, 2, 4, 8), so slots 0 and the rest stay unused.
        int[] edge = new int[16];
        for (int bit : new int[]{1, 2, 4, 8}) {
            edge[bit] = mix(baseEdge, hotEdge, ease("edge" + bit, (hover & bit) != 0 ? 1f : 0f, 0.05f));
        }
        // The scrim is drawn only when the boundary is smaller than the screen.
        if (l > 0 || t > 0 || r < width - 1 || bt < height - 1) {
            int scrim = fade(0x40000000, chrome);
            g.fill(0, 0, width, t, scrim);
            g.fill(0, bt + 1, width, height, scrim);
            g.fill(0, t, l, bt + 1, scrim);
            g.fill(r + 1, t, width, bt + 1, scrim);
        }
        // Always a dashed perimeter (reads as a movable fence, not a second widget shadowing the card).
        for (int x = l; x <= r; x += 6) { int w = Math.min(3, r - x + 1); g.fill(x, t, x + w, t + 1, edge[2]); g.fill(x, bt, x + w, bt + 1, edge[8]); }
        for (int y = t; y <= bt; y += 6) { int h = Math.min(3, bt - y + 1); g.fill(l, y, l + 1, y + h, edge[1]); g.fill(r, y, r + 1, y + h, edge[4]); }
        // Corner and midpoint grab handles.
        int[][] handles = {{l, t}, {r, t}, {l, bt}, {r, bt}, {(l + r) / 2, t}, {(l + r) / 2, bt}, {l, (t + bt) / 2}, {r, (t + bt) / 2}};
        for (int[] p : handles) g.fill(p[0] - 2, p[1] - 2, p[0] + 3, p[1] + 3, hotEdge);
        String tag = "§lBOUNDARY";
        // The tag sits 4 px inside the top edge, but moves up when the box is too short to fit it
        // above the bottom edge.
        int tw = Theme.width(font, tag) + 8, tx = (l + r) / 2 - tw / 2, ty = Math.min(bt - 14, t + 4);
        g.fill(tx, ty, tx + tw, ty + 11, hotEdge);
        Theme.text(g, font, tag, tx + 4, ty + 2, fade(0xFF000000, chrome), false);
    }

    /** A dotted line from the pinned screen corner to the card's matching corner. */
    private void drawTether(GuiGraphicsExtractor g) {
        // Before the first paint lastW is not a real size, so no tether is drawn.
        if (spot.lastW() <= 1) return;      // card not painted yet
        float s = scale();
        boolean right = anchorRight(), bottom = anchorBottom();
        int sx = right ? width - 1 : 0, sy = bottom ? height - 1 : 0;                         // the pinned corner
        // lastX/lastW are unscaled canvas px; multiplying by the last scale gives screen px.
        int hx = (int) ((right ? spot.lastX() + spot.lastW() : spot.lastX()) * s);            // card corner on screen
        int hy = (int) ((bottom ? spot.lastY() + spot.lastH() : spot.lastY()) * s);
        // Walk the straight run in dots so it reads as guidance, not a drawn object.
        int steps = Math.max(Math.abs(hx - sx), Math.abs(hy - sy));
        for (int i = 0; i <= steps; i += 4) {
            // Math.max(1, steps) avoids dividing by zero when the card corner lands exactly on the
            // pinned corner. Dots are spaced 4 px along the longer axis.
            int px = sx + (hx - sx) * i / Math.max(1, steps);
            int py = sy + (hy - sy) * i / Math.max(1, steps);
            g.fill(px, py, px + 2, py + 2, fade(0xFFFFD24A, chrome));
        }
        g.fill(hx - 2, hy - 2, hx + 3, hy + 3, fade(0xFFFFD24A, chrome));
    }

    /** Place the card's top-left at an unscaled canvas (x,y), clamped to the boundary, stored relative to the anchor corner. */
    private void applyPosition(int x, int y) {
        float s = scale(), fit = spot.scaleFactor();
        // Work in screen px at the real rendered size, clamp inside the bounds, then convert to an anchor-relative offset.
        float cw = Math.max(1, spot.lastW()) * s, ch = Math.max(1, spot.lastH()) * s;
        float[] b = bounds();
        // The Math.max keeps the clamp from inverting when the card is larger than the boundary;
        // the card then pins to the boundary's top-left.
        float maxSX = Math.max(b[0], b[2] - cw), maxSY = Math.max(b[1], b[3] - ch);
        // x and y are unscaled canvas px, so they are multiplied by the last draw scale to get
        // screen px before clamping.
        float sx = Math.max(b[0], Math.min(maxSX, x * s));
        float sy = Math.max(b[1], Math.min(maxSY, y * s));
        Config.Anchor a = spot.anchor();
        boolean anchRight = a == Config.Anchor.TOP_RIGHT || a == Config.Anchor.BOTTOM_RIGHT;
        boolean anchBottom = a == Config.Anchor.BOTTOM_LEFT || a == Config.Anchor.BOTTOM_RIGHT;
        // The offset is stored anchor-relative and divided by scaleFactor. For a right anchor,
        // width 800, sx 600, cw 150 and fit 2, the stored x is (800-600-150)/2 = 25.
        spot.xy(Math.round((anchRight ? width - sx - cw : sx) / fit), Math.round((anchBottom ? height - sy - ch : sy) / fit));
    }

    // ---- Anchor corner picker --------------------------------------------------------------------

    private static final Config.Anchor[] CORNERS = {
            Config.Anchor.TOP_LEFT, Config.Anchor.TOP_RIGHT, Config.Anchor.BOTTOM_LEFT, Config.Anchor.BOTTOM_RIGHT
    };

    private int pickX() { return (width - PICK_W) / 2; }

    /** Which corner cell the pointer is over, or null. */
    private Config.Anchor cornerAt(double mx, double my) {
        int px = pickX();
        if (mx < px || mx >= px + PICK_W || my < PICK_Y || my >= PICK_Y + PICK_H) return null;
        boolean right = mx >= px + PICK_W / 2.0;
        boolean bottom = my >= PICK_Y + PICK_H / 2.0;
        // Index = (bottom?2:0)+(right?1:0). This relies on CORNERS staying in TL, TR, BL, BR
        // order, which drawAnchorPicker also uses via i%2 and i/2.
        return CORNERS[(bottom ? 2 : 0) + (right ? 1 : 0)];
    }

    /**
     * The 2x2 anchor-corner chooser with a title and a readout of the current corner offset, or of the
     * hovered corner. Hovered cells lift, and the active corner's cell eases to the accent colour.
     */
    private void drawAnchorPicker(GuiGraphicsExtractor g, int mouseX, int mouseY, float alpha) {
        int px = pickX(), py = PICK_Y;
        int cw = PICK_W / 2, ch = PICK_H / 2;
        Config.Anchor hover = cornerAt(mouseX, mouseY);
        String title = "§6§lANCHOR CORNER";
        // A hover over the already active corner shows the current offset instead of a pin prompt.
        String readout = hover != null && hover != spot.anchor()
                ? "§fPin to the " + hover.display.toLowerCase(java.util.Locale.ROOT)
                : "§7" + spot.anchor().display.toLowerCase(java.util.Locale.ROOT) + " §8· §7" + spot.x() + ", " + spot.y() + " px";
        int boxW = Math.max(PICK_W, Theme.width(font, readout)) + 28;
        int bx = (width - boxW) / 2, top = py - 20, bottom = py + PICK_H + 22;
        g.fill(bx, top, bx + boxW, bottom, fade(0xD0101014, alpha));
        Theme.text(g, font, title, width / 2 - Theme.width(font, title) / 2, top + 5, fade(0xFFFFB84A, alpha));
        for (int i = 0; i < 4; i++) {
            Config.Anchor a = CORNERS[i];
            int cx = px + (i % 2) * cw, cy = py + (i / 2) * ch;
            boolean active = spot.anchor() == a;
            float au = ease("cell" + a, active ? 1f : 0f, 0.06f);                              // active
            float hu = ease("cellh" + a, (a == hover && !active) ? 1f : 0f, 0.05f);             // hover glow
            // Base cell wash, lifted on hover; the active cell eases to the accent.
            int base = mix(0x33FFFFFF, 0x59FFC94A, hu);
            int fill = mix(base, 0xFFFFB84A, au);
            g.fill(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1, fade(fill, alpha));
            // The corner tick, drawn into the quadrant's own corner — dark when active.
            int mx = (i % 2 == 0) ? cx + 3 : cx + cw - 9, my = (i / 2 == 0) ? cy + 3 : cy + ch - 4;
            int tick = fade(mix(0xFFAAB0BC, 0xFF000000, au), alpha);
            g.fill(mx, my, mx + 6, my + 1, tick);
            // The vertical arm runs upward from the tick in bottom cells, so each L opens toward
            // its own corner.
            int vx = (i % 2 == 0) ? mx : mx + 5, vy = (i / 2 == 0) ? my : my - 5;
            g.fill(vx, vy, vx + 1, vy + 6, tick);
            // The PIN label fades in on the active cell.
            if (au > 0.01f) {
                String lab = "§lPIN";
                Theme.text(g, font, lab, cx + (cw - Theme.width(font, lab)) / 2, cy + (ch - 8) / 2, fade(0xFF000000, alpha * au), false);
            }
        }
        Theme.text(g, font, readout, width / 2 - Theme.width(font, readout) / 2, py + PICK_H + 8, fade(0xFFAAB0BC, alpha));
    }

    /**
     * The offset resets to 8,8 because the old offset was measured from a different corner and
     * would misplace the card.
     */
    private void setAnchor(Config.Anchor a) { spot.anchor(a); spot.xy(8, 8); spot.save(); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // While in clean view, a click only returns to editing and is not passed on.
        if (clean) { clean = false; cleanAt = System.currentTimeMillis(); return true; } // click restores editing
        // The corner picker wins its grid cells — one click re-pins the card to that corner.
        Config.Anchor corner = cornerAt(event.x(), event.y());
        // The picker is checked before the card and the edges, so its cells win even where they
        // overlap them.
        if (corner != null) { setAnchor(corner); return true; }
        double cx = event.x() / scale(), cy = event.y() / scale(); // pointer in unscaled canvas px
        boolean overCard = cx >= spot.lastX() && cx < spot.lastX() + spot.lastW()
                && cy >= spot.lastY() && cy < spot.lastY() + spot.lastH();
        // Grab a boundary edge only when the pointer is not over the card.
        int edges = boundEdgesAt(event.x(), event.y());
        // When a boundary edge overlaps the card, the card wins the click.
        if (edges != 0 && !overCard) { boundGrab = edges; return true; }
        if (overCard) {
            dragging = true;
            // The grab offset is in canvas px, matching the live-follow math in
            // extractRenderState.
            grabDX = (int) cx - spot.lastX();
            grabDY = (int) cy - spot.lastY();
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A bound drag and a card drag are never both active, because mouseClicked returns after
        // starting either one.
        if (boundGrab != 0) { boundGrab = 0; spot.save(); return true; } // persist the new boundary
        if (dragging) { dragging = false; spot.save(); return true; }    // persist the new pin
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scroll deltas under 0.1 truncate to no change. Nothing is saved here; onClose saves.
        spot.scale(spot.scale() + (int) (sy * 10));  // scroll up = bigger, steps of 10
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Bit 1 is the GLFW Shift modifier.
        int step = (event.modifiers() & 1) != 0 ? 10 : 1; // Shift = coarse nudge
        // Esc leaves clean view first.
        if (clean && key == 256) { clean = false; cleanAt = System.currentTimeMillis(); return true; }
        switch (key) {
            case 263 -> nudge(-step, 0);          // left
            case 262 -> nudge(step, 0);           // right
            case 265 -> nudge(0, -step);          // up
            case 264 -> nudge(0, step);           // down
            case 45, 333 -> spot.scale(spot.scale() - 5);   // - or numpad - = shrink
            case 61, 334 -> spot.scale(spot.scale() + 5);   // = or numpad + = grow
            case 82 -> spot.bounds(0, 0, 1, 1);             // R = reset to the full screen
            case 32 -> { clean = !clean; cleanAt = System.currentTimeMillis(); return true; } // Space = toggle clean view
            // This returns early, so the save below is skipped here; onClose saves again anyway.
            case 257, 335 -> { spot.save(); onClose(); return true; }       // Enter / numpad Enter = done
            default -> { return super.keyPressed(event); }
        }
        spot.save(); // persist after every edit
        return true;
    }

    /**
     * Starts from the last painted position in canvas px; applyPosition clamps the result into the
     * boundary.
     */
    private void nudge(int dx, int dy) { applyPosition(spot.lastX() + dx, spot.lastY() + dy); }

    /** Persist the move and return to the gambling screen. */
    @Override
    public void onClose() {
        spot.save();
        minecraft.setScreenAndShow(new net.fc.ec3.ui.GamblingScreen(config));
    }
}
