/*
 * Edits where the auction stage's parts sit and how they look, drawn over the stage itself. Each
 * frame draws a demo or live snapshot, then a dashed box for each element, an eased selection
 * frame and a side panel whose controls register click rectangles in `hits` as they are drawn. The
 * mouse handlers replay those rectangles newest first, so controls drawn later win; a click
 * outside the panel selects a part and starts a drag, and the drag is applied in dragTo during the
 * next frame. Animated values live in `eased` and advance by the frame time `dt`, which is set at
 * the start of each frame. All text boxes share one TextEdit, and commitField applies what was
 * typed before focus moves anywhere else.
 */
package net.fc.ec3.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fc.ec3.Config;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.StageFx;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Editor for the auction stage layout. Click a part to select it, drag it to move it, scroll to
 * resize it. The settings panel sits on the side of the screen away from the selected part.
 */
public final class AuctionStageScreen extends Screen
{
    /**
     * Supplies the menu font and the auction's item name and worth, and is passed on to
     * GamblingScreen when this screen closes.
     */
    private final Config config;
    /**
     * When this is null the screen stays blank: the render method returns right after its timing
     * step, and scrolling is swallowed.
     */
    private final AuctionStage st;
    /**
     * The selected part's key. It chooses the panel page, the amber frame, the size chip, and what
     * H and the arrow keys act on.
     */
    private String part = "item";
    /** Whether the canvas shows the demo rather than the live auction. */
    private boolean demo;
    /** Whether the demo plays its sounds. */
    private boolean demoSounds = false;
    /**
     * Playback state for the demo's sounds. It is stopped every frame unless the demo is showing
     * with sounds on, and reset whenever that setting or the demo restarts.
     */
    private final AuctionStage.SoundState sounds = new AuctionStage.SoundState();
    /**
     * Static, so the panel stays folded or open across every instance of this screen, not just
     * this one.
     */
    private static boolean folded = false;
    /** Hide the panel to see the auction laid out whole. */
    private boolean clean = false;
    /**
     * The time of the last clean-view toggle; the "back to editing" hint fades in and out relative
     * to it.
     */
    private long cleanAt = 0;

    /**
     * Loads the stored layout and picks what to show under the editor. Music is stopped and the
     * layout saved only in onClose.
     */
    public AuctionStageScreen(Config config)
    {
        super(Component.literal("Auction screen"));
        this.config = config;
        this.st = AuctionStage.INSTANCE;
        if (st != null) st.load();
        long ended = Betting.auctionEndedAt();
        // The demo is chosen only when no auction is running and none ended in the last 15
        // seconds. For example, an auction that ended 5000 ms ago keeps the live view, but one
        // that ended 20000 ms ago, or a stored end time of 0, gives the demo.
        this.demo = !Betting.auctionRunning()
                && (ended <= 0 || System.currentTimeMillis() - ended >= 15_000);
        // Restarts the demo even when the live view is picked, so switching to Demo later does not
        // start part way through.
        AuctionStage.restartDemo();
    }

    /**
     * Returning false keeps the game running behind the editor.
     */
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /** Draws the default background only when not in a world. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        // A null level means no world is loaded, so there is nothing to see behind the stage.
        if (minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    /* ---- motion ------------------------------------------------------------------------- */

    private final Map<String, float[]> eased = new HashMap<>();

    /**
     * The nanoTime of the previous frame, or 0 before the first frame.
     */
    private long lastNs = 0;
    /**
     * The wall-clock time of the first frame, which drives the opening fade.
     */
    private long openAt = 0;
    /**
     * Seconds since the last frame, capped at 0.1. It is 0 on the first frame, which makes every
     * ease jump straight to its target.
     */
    private float dt = 0;

    /**
     * Exponential smoothing that does not depend on frame rate: each call closes the fraction 1 -
     * e^(-dt/tau) of the gap. With dt 0.016 and tau 0.06 that is about 0.234, so roughly 23% of
     * the remaining distance per frame. A key seen for the first time starts at its target. A key
     * must be eased only once per frame, or it moves twice as far. Keys that collide share their
     * state.
     */
    private float ease(String key, float target, float tau)
    {
        float[] v = eased.computeIfAbsent(key, k -> new float[] { target });
        float k = dt <= 0 ? 1 : 1f - (float) Math.exp(-dt / tau);
        v[0] += (target - v[0]) * k;
        // Snaps the last thousandth so the value settles exactly on its target and threshold
        // checks like `> 0.003f` become stable.
        if (Math.abs(target - v[0]) < 0.001f) v[0] = target;
        return v[0];
    }

    private float hover(String key, boolean on)
    {
        // Rises with tau 0.035 and falls with 0.060, so a highlight appears faster than it fades.
        // The "h:" prefix keeps these keys apart from the other eased values.
        return ease("h:" + key, on ? 1 : 0, on ? 0.035f : 0.060f);
    }

    /* ---- colour ------------------------------------------------------------------------- */

    private static int mix(int a, int b, float t)
    {
        // Values of t at or past either end return that colour unchanged, which skips the channel
        // arithmetic.
        if (t <= 0) return a;
        if (t >= 1) return b;
        // Alpha is read with an unsigned shift so it stays in 0..255 even when the sign bit is
        // set. Each channel is interpolated on its own; for example, mixing alphas 0x30 and 0x80
        // at t = 0.5 gives 88, which is 0x58.
        int aa = a >>> 24, ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = b >>> 24, br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Scale a colour's own alpha, so colours stay colours while everything fades. */
    private static int fade(int c, float a)
    {
        // Only the alpha byte is scaled, by a factor clamped to 0..1; RGB is kept. For example,
        // alpha 0xD0 (208) at a = 0.5 becomes 104, which is 0x68.
        return (Math.round((c >>> 24) * Math.max(0, Math.min(1, a))) << 24) | (c & 0xFFFFFF);
    }

    /* ---- hit regions -------------------------------------------------------------------- */

    private record Hit(float x, float y, float w, float h, Runnable run, boolean field) {}

    /**
     * Rebuilt every frame in drawing order. `field` marks a text box's rectangle, which must not
     * commit the open field before its own action runs.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Where the scrolling page's hits start in {@link #hits}, and the page's visible top. */
    private int pageHits, pageTop;

    /**
     * Registers a plain control, one that commits any open field when clicked.
     */
    private void hit(float x, float y, float w, float h, Runnable r)
    {
        hits.add(new Hit(x, y, w, h, r, false));
    }

    /* ---- drag --------------------------------------------------------------------------- */

    private String dragPart = null;
    /**
     * The offset from the part's top-left corner to the cursor when the press happened. It keeps
     * the box from jumping under the cursor.
     */
    private float grabDX,
                  grabDY;
    private boolean snapX;
    private boolean snapY;
    /**
     * A value of -1 means no guide line on that axis; mouseReleased and dragTo set them back to
     * it.
     */
    private float snapLineX = -1,
                  snapLineY = -1;

    /**
     * Panel width in pixels. With 12 px margins on each side, the content width `cw` is 214 - 24 =
     * 190.
     */
    private static final int PW = 214;
    /**
     * Row height. Controls check their hover areas and register clicks against this.
     */
    private static final int RH = 18;

    /**
     * The per-frame entry point. Its order matters: timing, then the drag, then the stage, then
     * clearing `hits`, then the outlines and panel that refill it, then the hints.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt)
    {
        long ns = System.nanoTime();
        // The first frame gets dt 0. After a stall, the cap lets animations advance by at most 100
        // ms of progress.
        dt = lastNs == 0 ? 0 : Math.min(0.1f, (ns - lastNs) / 1_000_000_000f);
        lastNs = ns;
        if (openAt == 0) openAt = System.currentTimeMillis();
        // Returning here still records the timing, so a later frame does not see a huge gap.
        if (st == null) return;

        // Opening progress over 260 ms, then shaped as a cubic ease-out. At 130 ms, in = 0.5 and
        // inE = 1 - 0.125 = 0.875.
        float in = Math.min(1, (System.currentTimeMillis() - openAt) / 260f);
        float inE = 1 - (1 - in) * (1 - in) * (1 - in);

        // A held part follows the cursor and snaps to centre/edges of the rest.
        if (dragPart != null) dragTo(mx, my);

        // The demo, or the live auction when it has something to show.
        AuctionStage.Snap s = demo ? st.demo() : st.live();
        // A live snapshot in phase OFF is swapped for the demo, so the boxes still have something
        // to show and drag.
        if (!demo && s.phase == AuctionStage.OFF) s = st.demo(); // nothing running yet: something to grab

        AuctionStage.tickPreview();
        // Stopping the music every other frame means switching to Live, or turning demo sounds
        // off, silences it straight away.
        if (demo && demoSounds) st.sounds(s, sounds); else sounds.stopMusic();

        st.draw(g, minecraft, s, inE, 0, !clean);
        // Set only while this screen draws and cleared at the end, so other drawing keeps its own
        // font.
        Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
        // Cleared after the stage is drawn and before outlines and panel add theirs, so clicks
        // always test the latest frame's layout.
        hits.clear();

        // Chrome fades out in clean view; the panel dims while a part is being dragged.
        float chrome = ease("chrome", clean ? 0 : 1, 0.07f);
        // The panel fades to 12% within about 0.05 s while a part is dragged and comes back more
        // slowly, with tau 0.09.
        float see = ease("dragsee", dragPart != null ? 0.12f : 1, dragPart != null ? 0.05f : 0.09f);

        // Once the chrome has faded out, no outlines, panel or hits are drawn at all. In clean
        // view, mouseClicked then just leaves clean view.
        if (chrome > 0.003f)
        {
            // Outlines belong to the canvas, so they fade with the canvas and not with the panel.
            outlines(g, mx, my, inE * chrome);
            // The panel's alpha also carries `see`, so only the panel dims while dragging; the
            // outlines stay at full strength.
            panel(g, mx, my, inE * chrome * see);

            String help = "\u00a7fDrag\u00a77 move \u00b7 \u00a7fScroll\u00a77 size \u00b7 "
                    + "\u00a7fH\u00a77 hide \u00b7 \u00a7fTab\u00a77 next \u00b7 "
                    + "\u00a7fSpace\u00a77 clean view \u00b7 \u00a7fEnter\u00a77 done";
            int tw = Theme.width(font, help);
            // Centres the hint box, with 8 px of padding on each side of the text.
            int bx = (width - tw) / 2 - 8;
            // Hidden where the panel covers it and while a part is being dragged.
            float ha = ease("help", (panelOver(bx, bx + tw + 16) || dragPart != null) ? 0 : 1, 0.08f)
                    * inE * chrome;
            if (ha > 0.003f)
            {
                g.fill(bx, height - 26, bx + tw + 16, height - 10, fade(0xD0101014, ha));
                Theme.text(g, font, help, bx + 8, height - 22, fade(0xFFAAB0BC, ha));
            }
        }

        if (clean)
        {
            long t = System.currentTimeMillis() - cleanAt;
            // Fades in over 250 ms, holds until 1600 ms, then fades out over 450 ms and is gone at
            // 2050 ms. At t = 1825, ra = 1 - 225/450 = 0.5.
            float ra = t < 250 ? t / 250f : t < 1600 ? 1 : Math.max(0, 1 - (t - 1600) / 450f);
            ra *= (1 - chrome); // gives way as the chrome comes back
            if (ra > 0.003f)
            {
                String back = "\u00a7fSpace\u00a77 or \u00a7fclick\u00a77 \u00b7 back to editing";
                int tw = Theme.width(font, back);
                int bx = (width - tw) / 2 - 8;
                g.fill(bx, height - 26, bx + tw + 16, height - 10, fade(0xD0101014, ra));
                Theme.text(g, font, back, bx + 8, height - 22, fade(0xFFAAB0BC, ra));
            }
        }

        Theme.activeFont = null;
    }

    /** Whether the panel covers the span x0..x1 near the bottom of the screen. */
    private boolean panelOver(int x0, int x1)
    {
        // True only if the spans overlap horizontally and the panel reaches below height - 30,
        // where the hint band, height - 26 to height - 10, sits.
        return x1 > panelX && x0 < panelX + PW && panelBottom > height - 30;
    }

    /**
     * Commits first so text being typed is applied before the chrome hides its box.
     */
    private void setClean(boolean on)
    {
        commitField(); clean = on; cleanAt = System.currentTimeMillis();
    }

    /** What every element looks like as a box, clickable whether or not it's showing. */
    private void outlines(GuiGraphicsExtractor g, int mx, int my, float a)
    {
        // Hover uses partAt, the same rule clicks use, so the brightened box is the one a click
        // would pick.
        String hov = partAt(mx, my);
        for (String p : AuctionStage.ELEMENTS)
        {
            float[] b = st.boxes.get(p);
            if (b == null) continue;
            // Parts that are turned off still get a box and a centred label, so they can be
            // selected and dragged.
            boolean on = AuctionStage.b(p + ".on");
            // The selected part gets no hover brightening and no dashed box; the eased frame below
            // replaces them.
            float h = hover("o" + p, p.equals(hov) && !p.equals(part));
            int c = mix(0x30FFFFFF, 0x80FFFFFF, h);
            if (!p.equals(part)) dashed(g, b[0] - 3, b[1] - 3, b[0] + b[2] + 3, b[1] + b[3] + 3, fade(c, a));
            if (!on)
            {
                String t = "\u00a78" + AuctionStage.partName(p).toUpperCase(Locale.ROOT) + " \u00b7 HIDDEN";
                int w = Theme.width(font, t);
                Theme.text(g, font, t, Math.round(b[0] + b[2] / 2f - w / 2f), Math.round(b[1] + b[3] / 2f - 4), fade(0xFF6A7078, a));
            }
        }

        // The selection frame eases between parts instead of snapping.
        float[] b = st.boxes.get(part);
        if (b != null)
        {
            // Each edge is eased on its own with a 4 px margin, so switching parts makes the frame
            // stretch and glide instead of jumping.
            float x0 = ease("sx0", b[0] - 4, 0.06f), y0 = ease("sy0", b[1] - 4, 0.06f);
            float x1 = ease("sx1", b[0] + b[2] + 4, 0.06f), y1 = ease("sy1", b[1] + b[3] + 4, 0.06f);
            int amber = fade(0xFFFFD24A, a);
            outline(g, x0, y0, x1, y1, amber);
            for (float[] cn : new float[][] { { x0, y0 }, { x1, y0 }, { x0, y1 }, { x1, y1 } })
                StageFx.fillF(g, cn[0] - 1.5f, cn[1] - 1.5f, cn[0] + 1.5f, cn[1] + 1.5f, amber);

            // The item's size reads as a pixel value under "item.px"; every other part shows its
            // "<part>.size" value with a percent sign.
            String chip = AuctionStage.partName(part) + " \u00b7 "
                    + (part.equals("item") ? AuctionStage.i("item.px") + "px" : AuctionStage.i(part + ".size") + "%");
            int cw = Theme.width(font, chip) + 8;
            // The chip sits 13 px above the frame, unless that would put it within 2 px of the
            // screen top; then it goes 2 px below the frame.
            float cy = y0 - 13 < 2 ? y1 + 2 : y0 - 13;
            StageFx.fillF(g, x0, cy, x0 + cw, cy + 11, fade(0xE0101014, a));
            Theme.text(g, font, chip, Math.round(x0 + 4), Math.round(cy + 2), fade(0xFFFFD24A, a));
        }

        // Guide lines where the dragged part snapped.
        if (dragPart != null)
        {
            // The guides run across the whole screen at the coordinates dragTo recorded; -1 means
            // that axis did not snap.
            if (snapLineX >= 0) StageFx.fillF(g, snapLineX - 0.5f, 0, snapLineX + 0.5f, height, 0x80FFD24A);
            if (snapLineY >= 0) StageFx.fillF(g, 0, snapLineY - 0.5f, width, snapLineY + 0.5f, 0x80FFD24A);
        }
    }

    /**
     * Four 1 px strips drawn inside the rectangle's bounds.
     */
    private static void outline(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int c)
    {
        StageFx.fillF(g, x0, y0, x1, y0 + 1, c);
        StageFx.fillF(g, x0, y1 - 1, x1, y1, c);
        StageFx.fillF(g, x0, y0, x0 + 1, y1, c);
        StageFx.fillF(g, x1 - 1, y0, x1, y1, c);
    }

    /**
     * A 3 px dash every 6 px, with the last dash clipped at the far edge. From x = 10 to 20 this
     * draws 10 to 13 and 16 to 19.
     */
    private static void dashed(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int c)
    {
        for (float x = x0; x < x1; x += 6)
        {
            StageFx.fillF(g, x, y0, Math.min(x + 3, x1), y0 + 1, c);
            StageFx.fillF(g, x, y1 - 1, Math.min(x + 3, x1), y1, c);
        }
        for (float y = y0; y < y1; y += 6)
        {
            StageFx.fillF(g, x0, y, x0 + 1, Math.min(y + 3, y1), c);
            StageFx.fillF(g, x1 - 1, y, x1, Math.min(y + 3, y1), c);
        }
    }

    /** Hit-tests each drawn box plus 3px slack; the selected part wins, otherwise the smallest box. */
    private String partAt(double mx, double my)
    {
        // Returns null if there is no stage or no box under the point.
        if (st == null) return null;
        String best = null;
        float area = Float.MAX_VALUE;
        for (String p : AuctionStage.ELEMENTS)
        {
            float[] b = st.boxes.get(p);
            if (b == null) continue;
            // The 3 px slack on every side makes thin parts easier to grab; the right and bottom
            // edges are exclusive.
            if (mx < b[0] - 3 || mx >= b[0] + b[2] + 3 || my < b[1] - 3 || my >= b[1] + b[3] + 3) continue;
            // The selected part is returned at once, so a smaller part overlapping it cannot take
            // the click away.
            if (p.equals(part)) return p;
            float ar = b[2] * b[3];
            // The strictly smaller area wins, so on a tie the earlier element in ELEMENTS wins. A
            // 100×20 box (2000) over a 40×40 box (1600) gives the 40×40 one.
            if (ar < area) { area = ar; best = p; }
        }
        return best;
    }

    /* ---- the panel ---------------------------------------------------------------------- */

    private float panelX = -1;
    /**
     * The bounds from the last drawn frame. inPanel, panelOver and the click filter in
     * mouseClicked read them between frames.
     */
    private int panelTop,
                panelBottom;
    /**
     * The scroll offset being aimed for; scrollShown eases toward it, and panel clamps it to the
     * content.
     */
    private float scroll = 0;
    private float scrollShown = 0;
    private float contentH = 0;
    /**
     * The height the panel needs to show the whole page without scrolling. It is 0 before the
     * first page is measured, which means full height.
     */
    private float natural = 0;
    /**
     * The part whose page was last laid out, and when it changed. A change resets scrolling and
     * replays the page's fade-in.
     */
    private String shownPart = null;
    private long partShownAt = 0;

    /**
     * The panel goes on the right when the selected box's centre is in the left half of the
     * screen, and on the right as well when there is no box.
     */
    private boolean panelRight()
    {
        float[] b = st.boxes.get(part);
        if (b == null) return true;
        return b[0] + b[2] / 2 < width / 2f;
    }

    private boolean inPanel(double mx, double my)
    {
        return mx >= panelX && mx < panelX + PW && my >= panelTop && my < panelBottom;
    }

    private void panel(GuiGraphicsExtractor g, int mx, int my, float a)
    {
        // Targets a 10 px inset from whichever edge the panel sits on.
        float target = panelRight() ? width - PW - 10 : 10;
        // The first frame places the panel at once; later frames ease it across when the side
        // changes.
        panelX = panelX < 0 ? target : ease("panelX", target, 0.09f);
        panelTop = 10;
        float full = height - 10;
        // When folded, the panel is only the 27 px title strip. Otherwise it fits its content, up
        // to 10 px from the screen bottom.
        float want = folded ? panelTop + 27 : natural <= 0 ? full : Math.min(full, panelTop + natural);
        panelBottom = Math.round(ease("panelB", want, 0.07f));

        // Slides in from the side it sits on.
        float slide = (1 - a) * 12;
        // While fading in or out, the panel is pushed up to 12 px toward its own edge, so it
        // appears to slide in from that side.
        float px = panelX + (panelRight() ? slide : -slide);
        StageFx.roundRect(g, px, panelTop, px + PW, panelBottom, 4, fade(0xEC0E0E12, a));
        StageFx.roundOutline(g, px, panelTop, px + PW, panelBottom, 4, 1, fade(0x2AFFFFFF, a));
        StageFx.fillF(g, px + 4, panelTop, px + PW - 4, panelTop + 1.2f, fade(0xFFFFB84A, a));

        // Clips the title and chip grid to the panel's eased height, so folding hides them instead
        // of drawing past the bottom.
        g.enableScissor(Math.round(px), panelTop, Math.round(px) + PW, panelBottom);
        int x = Math.round(px) + 12, cw = PW - 24;
        int y = panelTop + 10;

        // ---- title ----------------------------------------------------------------------

        boolean overTitle = mx >= px && mx < px + PW && my >= panelTop && my < panelTop + 25;
        float ht = hover("ptitle", overTitle);
        Theme.text(g, font, "\u00a7lAUCTION SCREEN", x, y, fade(mix(0xFFFFB84A, 0xFFFFD24A, ht), a));
        // Added before the buttons on the same strip. Hits are tested newest first, so the buttons
        // win over this fold toggle.
        hit(px, panelTop, PW, 25, () -> folded = !folded);

        int fw = 13, vw = Theme.width(font, "VIEW") + 10;
        btn(g, x + cw - fw, y - 3, fw, folded ? "+" : "-", mx, my, a, () -> folded = !folded);
        btn(g, x + cw - fw - 3 - vw, y - 3, vw, "VIEW", mx, my, a, () -> setClean(true));
        y += 15;

        // ---- the parts, as a grid of chips -------------------------------------------------

        int cols = 3, chipW = (cw - (cols - 1) * 3) / cols, chipH = 14;
        // If `part` is not in PARTS, the highlight rests on the first chip.
        int sel = 0;
        for (int k = 0; k < AuctionStage.PARTS.length; k++)
            if (AuctionStage.PARTS[k].equals(part)) sel = k;

        // The highlight slides to the selected part's chip.
        float hx = ease("chipX", x + (sel % cols) * (chipW + 3), 0.06f);
        float hy = ease("chipY", y + (sel / cols) * (chipH + 3), 0.06f);

        for (int k = 0; k < AuctionStage.PARTS.length; k++)
        {
            String p = AuctionStage.PARTS[k];
            int cx = x + (k % cols) * (chipW + 3), cy = y + (k / cols) * (chipH + 3);
            boolean over = mx >= cx && mx < cx + chipW && my >= cy && my < cy + chipH;
            float h = hover("chip" + p, over);
            // Hover only brightens the chip; the sliding highlight marks the selection.
            g.fill(cx, cy, cx + chipW, cy + chipH, fade(mix(0x0DFFFFFF, 0x1FFFFFFF, h), a));
            hit(cx, cy, chipW, chipH, () -> pickPart(p));
        }
        // Drawn after the chip backgrounds and before the labels, so the labels stay on top of the
        // highlight.
        StageFx.fillF(g, hx, hy, hx + chipW, hy + chipH, fade(0x26FFB84A, a));
        StageFx.fillF(g, hx, hy + chipH - 1.5f, hx + chipW, hy + chipH, fade(0xFFFFD24A, a));

        for (int k = 0; k < AuctionStage.PARTS.length; k++)
        {
            String p = AuctionStage.PARTS[k];
            int cx = x + (k % cols) * (chipW + 3), cy = y + (k / cols) * (chipH + 3);
            float lit = ease("chiplit" + p, p.equals(part) ? 1 : 0, 0.06f);

            // Hidden parts are dimmed; the selected part is amber.
            boolean hidden = !p.equals("stage") && !p.equals("sound") && !AuctionStage.b(p + ".on");
            String label = AuctionStage.PART_NAMES[k];
            int lw = Theme.width(font, label);
            int col = mix(hidden ? 0xFF6A7078 : 0xFFAAB0BC, 0xFFFFD24A, lit);
            Theme.text(g, font, label, cx + (chipW - lw) / 2, cy + 3, fade(col, a));
        }
        // Ceiling division: 11 parts in 3 columns make 4 rows.
        y += ((AuctionStage.PARTS.length + cols - 1) / cols) * (chipH + 3) + 4;
        g.fill(x, y, x + cw, y + 1, fade(0x14FFFFFF, a));
        y += 4;
        // The page below sets its own scissor, starting where the chips end.
        g.disableScissor();

        // ---- the page of this part, scrolling --------------------------------------------

        int top = y;
        // Hits from this index on belong to the scrolling page. mouseClicked drops any of them
        // above pageTop, since scrolled rows still register there.
        pageHits = hits.size();
        pageTop = top;
        // Switching parts starts the new page at the top, with no scrolling animation carried
        // over.
        if (!part.equals(shownPart)) { shownPart = part; partShownAt = System.currentTimeMillis(); scroll = 0; scrollShown = 0; }
        // The page fades in over 220 ms with a cubic ease-out, sliding up from 6 px lower.
        float pin = Math.min(1, (System.currentTimeMillis() - partShownAt) / 220f);
        float pinE = 1 - (1 - pin) * (1 - pin) * (1 - pin);
        // Smooths the displayed scroll with tau 0.06. It is kept in its own field so a part switch
        // can zero it directly.
        scrollShown += (scroll - scrollShown) * (dt <= 0 ? 1 : 1 - (float) Math.exp(-dt / 0.06f));
        // Keeps the clip at least 1 px tall even when the panel is folded above the page's top.
        g.enableScissor(Math.round(px), top, Math.round(px) + PW, Math.max(top + 1, panelBottom - 4));
        float ca = a * pinE;
        int cy = Math.round(top + 4 - scrollShown + (1 - pinE) * 6);
        int end = page(g, x, cy, cw, mx, my, ca, top);
        g.disableScissor();

        // Adds the scroll offset back to measure the content's true height.
        contentH = end - (top + 4 - scrollShown);
        natural = (top - panelTop) + 4 + contentH + 2;
        // The furthest the page can scroll. With 300 px of content in a 200 px view, max is 100.
        float max = Math.max(0, contentH - (panelBottom - 4 - top));
        // Pulls the scroll back when the content shrinks. The clamp is skipped while folded.
        if (scroll > max && !folded) scroll = max;

        // The bar is drawn only when there is something to scroll and more than 30 px to show it
        // in.
        if (max > 0 && panelBottom - 4 - top > 30)
        {
            float viewH = panelBottom - 4 - top;
            // The bar takes the visible share of the track, at least 14 px. A 200 px view of 400
            // px of content gives a 100 px bar.
            float barH = Math.max(14, viewH * viewH / contentH);
            float by = top + (viewH - barH) * (scrollShown / max);
            StageFx.fillF(g, px + PW - 4, by, px + PW - 2.5f, by + barH, fade(0x40FFFFFF, a));
        }
    }

    /**
     * Commits first so text typed for the old part is applied before its page goes away.
     */
    private void pickPart(String p)
    {
        commitField();
        part = p;
    }

    /** Draws the selected part's settings and returns the y it ended at. */
    private int page(GuiGraphicsExtractor g, int x, int y, int cw, int mx, int my, float a, int top)
    {
        // The stage page gets its layout, source and demo controls before the generic rows.
        if (part.equals("stage")) y = stageExtras(g, x, y, cw, mx, my, a);

        // The item name and worth are written through Betting and read from config, not stored as
        // layout values.
        if (part.equals("name")) { y = head(g, x, y, cw, "THIS AUCTION", a);
            y = textRow(g, x, y, cw, "name.text", "Item name", config.bettingAuctionItemName, "the item's own name", mx, my, a,
                    v -> Betting.setAuctionItemName(v));
            y = note(g, x, y, "Spawners just say \u201cSpawner\u201d \u2014 call it what it is.", a); }
        if (part.equals("worth")) { y = head(g, x, y, cw, "THIS AUCTION", a);
            // A worth of 0 or less shows as empty with the "not set" placeholder. Typed text goes
            // through Betting.parseAmount when committed.
            y = textRow(g, x, y, cw, "worth.value", "Item worth",
                    config.bettingAuctionWorth > 0 ? Betting.fmt(config.bettingAuctionWorth) : "",
                    "not set", mx, my, a,
                    v -> Betting.setAuctionWorth(Betting.parseAmount(v)));
            y = note(g, x, y, "Profit = what it pulls on top of this.", a); }
        if (part.equals("hint"))
        {
            y = note(g, x, y, "Words in {braces} fill in: {min} {high} {next} {winner} {worth} {item}", a);
        }

        // A header is drawn each time the group changes. Defs of a part are expected to be listed
        // group by group, or a header repeats.
        String group = null;
        for (AuctionStage.Def d : AuctionStage.defs())
        {
            if (!d.part.equals(part)) continue;
            // Rows that appear or disappear grow and shrink instead of popping.
            float show = ease("row:" + d.key, d.shown() ? 1 : 0, 0.07f);
            // A row that has fully faded takes no space and registers no hits.
            if (show <= 0.001f) continue;
            if (!d.group.equals(group)) { group = d.group; y = head(g, x, y, cw, group, a); }
            int rowTop = y;
            // The row's space shrinks with `show`, so the rows below slide up or down smoothly.
            int h = Math.round(rowHeight(d) * show);
            if (show < 0.999f)
            {
                // Clipped to the part of the row that has grown in so far.
                g.enableScissor(x - 12, Math.max(top, rowTop), x + cw + 12, Math.max(top, rowTop + h));
                row(g, d, x, y, cw, mx, my, a * show);
                g.disableScissor();
            }
            else row(g, d, x, y, cw, mx, my, a);
            y += h;
        }

        // Every part except the stage gets a reset button at the bottom of its page. It needs a
        // second click within 3 s.
        if (!part.equals("stage"))
        {
            y += 6;
            y = button(g, x, y, cw, "Reset " + AuctionStage.partName(part), mx, my, a, () ->
                    confirm("reset:" + part, () -> { AuctionStage.reset(part); st.save(); }));
        }
        // Leaves 10 px of bottom padding; this is included in the natural height.
        return y + 10;
    }

    private int rowHeight(AuctionStage.Def d)
    {
        // A choice that cannot fit beside its label takes two rows: the label, then the segments
        // on the line below.
        if (d.type == AuctionStage.T.CHOICE && !inlineChoice(d)) return 36;
        return RH;
    }

    /** Whether a choice fits on its label's row; long lists always do, as a picker. */
    private boolean inlineChoice(AuctionStage.Def d)
    {
        // More than four choices use the picker, which always fits on the label's row.
        if (d.choices.length > 4) return true;
        int total = 0;
        // Measures the way seg does: each segment is at least 22 px, the label plus 10, plus a 2
        // px gap. With a 50 px label the segments must total at most 190 - 50 - 10 = 130 px.
        for (String c : d.choices) total += Math.max(22, Theme.width(font, c) + 10) + 2;
        return total <= PW - 24 - Theme.width(font, d.label) - 10;
    }

    private int stageExtras(GuiGraphicsExtractor g, int x, int y, int cw, int mx, int my, float a)
    {
        y = head(g, x, y, cw, "LAYOUT", a);
        // Two columns of (190 - 3) / 2 = 93 px.
        int bw = (cw - 3) / 2;
        for (int k = 0; k < AuctionStage.PRESETS.length; k++)
        {
            String p = AuctionStage.PRESETS[k];
            // Fills two columns, one row per pair, with rows 17 px apart.
            int bx = x + (k % 2) * (bw + 3), by = y + (k / 2) * 17;
            btn(g, bx, by, bw, AuctionStage.PRESET_NAMES[k], mx, my, a,
                    () -> { AuctionStage.preset(p); st.save(); });
        }
        // Leaves space for two rows of preset buttons.
        y += 2 * 17 + 4;

        y = head(g, x, y, cw, "WHAT'S UNDERNEATH", a);
        label(g, x, y, "Showing", a);
        // Index 0 is Demo and 1 is Live. Choosing Demo restarts it from the beginning.
        seg(g, "src", x + cw, y, new String[] { "Demo", "Live" }, demo ? 0 : 1,
                i -> { demo = i == 0; if (demo) AuctionStage.restartDemo(); }, mx, my, a);
        y += RH;
        label(g, x, y, "Demo sounds", a);
        // Resetting the sound state when toggling keeps a stale playback position from carrying
        // over.
        toggle(g, "demosnd", x + cw, y, demoSounds, v -> { demoSounds = v; sounds.reset(); }, mx, my, a);
        y += RH;
        y = button(g, x, y, cw, "\u25B6 Play the demo from the start", mx, my, a,
                () -> { AuctionStage.restartDemo(); demo = true; sounds.reset(); });

        // Passing null to reset clears every part. Like the per-part resets, it waits for a
        // confirming second click.
        y = button(g, x, y, cw, "Reset everything", mx, my, a,
                () -> confirm("reset:all", () -> { AuctionStage.reset(null); st.save(); }));
        return y + 2;
    }

    /**
     * Draws the label, then the control matching the def's type on the right.
     */
    private void row(GuiGraphicsExtractor g, AuctionStage.Def d, int x, int y, int cw, int mx, int my, float a)
    {
        label(g, x, y, d.label, a);
        int r = x + cw;
        switch (d.type)
        {
            // Booleans are stored as 1 or 0 and saved at once.
            case BOOL -> toggle(g, d.key, r, y, AuctionStage.b(d.key),
                    v -> { AuctionStage.set(d.key, v ? 1 : 0); st.save(); }, mx, my, a);
            case CHOICE ->
            {
                if (d.choices.length > 4)
                    picker(g, d, r, y, mx, my, a);
                else if (inlineChoice(d))
                    seg(g, d.key, r, y, d.choices, AuctionStage.i(d.key),
                            i -> { AuctionStage.set(d.key, i); st.save(); }, mx, my, a);
                else
                    // Too wide for the label's row: the segments go on the line below.
                    seg(g, d.key, r, y + RH, d.choices, AuctionStage.i(d.key),
                            i -> { AuctionStage.set(d.key, i); st.save(); }, mx, my, a);
            }
            case COLOR -> swatch(g, d, r, y, mx, my, a);
            case TEXT ->
            {
                textRow(g, x, y, cw, d.key, null, AuctionStage.s(d.key), "(none)", mx, my, a,
                        v -> { AuctionStage.setS(d.key, v); st.save(); });
                return;
            }
            // Every other type is drawn as a slider with a value box.
            default -> slider(g, d, x, r, y, mx, my, a);
        }
    }

    private void label(GuiGraphicsExtractor g, int x, int y, String text, float a)
    {
        // Moves the text down 5 px so it sits centred in an 18 px row.
        Theme.text(g, font, text, x, y + 5, fade(0xFFAAB0BC, a));
    }

    /** Draws a group header and returns the y for the next row. */
    private int head(GuiGraphicsExtractor g, int x, int y, int cw, String text, float a)
    {
        // A header takes 6 px of space above plus 16 px, so 22 px in all.
        y += 6;
        Theme.text(g, font, "\u00a7l" + text, x, y, fade(0xFF6A7078, a));
        g.fill(x, y + 11, x + cw, y + 12, fade(0x14FFFFFF, a));
        return y + RH - 2;
    }

    private int note(GuiGraphicsExtractor g, int x, int y, String text, float a)
    {
        // Wraps to the content width, with 10 px per line and 4 px after the note.
        for (String ln : wrap(text, PW - 24))
        {
            Theme.text(g, font, "\u00a78" + ln, x, y + 2, fade(0xFF6A7078, a));
            y += 10;
        }
        return y + 4;
    }

    /**
     * Greedy word wrap on single spaces. A word wider than the limit still gets its own line,
     * unbroken.
     */
    private List<String> wrap(String s, int w)
    {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" "))
        {
            String t = line.isEmpty() ? word : line + " " + word;
            // The check on an empty line makes sure the first word of each line is always placed,
            // even when it is too wide.
            if (Theme.width(font, t) > w && !line.isEmpty()) { out.add(line.toString()); line = new StringBuilder(word); }
            else line = new StringBuilder(t);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    /* ---- the controls ------------------------------------------------------------------- */

    /** A switch whose knob glides between states. */
    private void toggle(GuiGraphicsExtractor g, String key, int right, int y, boolean on, Consumer<Boolean> set, int mx, int my, float a)
    {
        // A 24 × 11 px track, right-aligned, sitting 3 px down in the row.
        int w = 24, h = 11, x = right - w, ty = y + 3;
        // The hover area reaches 4 px left of the track and covers the full row height, matching
        // the hit rectangle.
        boolean over = mx >= x - 4 && mx < right && my >= y && my < y + RH;
        float k = ease("tg:" + key, on ? 1 : 0, 0.05f);
        float hv = hover("tg" + key, over);
        StageFx.roundRect(g, x, ty, x + w, ty + h, h / 2f,
                fade(mix(mix(0x26FFFFFF, 0x38FFFFFF, hv), 0xFFFFB84A, k), a));
        // The knob travels w - h = 13 px from off to on, following the eased state.
        float kx = x + 1.5f + (w - h) * k;
        StageFx.roundRect(g, kx, ty + 1.5f, kx + h - 3, ty + h - 1.5f, (h - 3) / 2f,
                fade(mix(0xFFB8BCC4, 0xFFFFFFFF, Math.max(k, hv)), a));
        // The action flips the value as it was drawn this frame.
        hit(x - 4, y, w + 4, RH, () -> set.accept(!on));
    }

    /** Short choices only -- a segment has to be able to fit its label. */
    private void seg(GuiGraphicsExtractor g, String key, int right, int y, String[] labels, int on,
                     IntConsumer pick, int mx, int my, float a)
    {
        // Widths are measured once; positions follow from them.
        int[] ws = new int[labels.length];
        int total = 0;
        // Each segment is at least 22 px, or its label plus 10; every segment adds a 2 px gap.
        for (int i = 0; i < labels.length; i++) { ws[i] = Math.max(22, Theme.width(font, labels[i]) + 10); total += ws[i] + 2; }
        // Right-aligns the row; the +2 removes the gap counted after the last segment.
        int x0 = right - total + 2;
        int[] xs = new int[labels.length];
        int x = x0;
        for (int i = 0; i < labels.length; i++) { xs[i] = x; x += ws[i] + 2; }

        // One highlight slides between the segments.
        float idx = ease("seg:" + key, on, 0.06f);
        int i0 = (int) Math.floor(idx), i1 = Math.min(labels.length - 1, i0 + 1);
        float f = idx - i0;
        // Interpolates position and width between neighbours. At idx 0.25, with widths 30 and 50,
        // the highlight is 35 px wide.
        float lx = xs[i0] + (xs[i1] - xs[i0]) * f;
        float lw = ws[i0] + (ws[i1] - ws[i0]) * f;

        for (int i = 0; i < labels.length; i++)
        {
            boolean over = mx >= xs[i] && mx < xs[i] + ws[i] && my >= y + 2 && my < y + RH - 2;
            float hv = hover("sg" + key + i, over);
            g.fill(xs[i], y + 2, xs[i] + ws[i], y + RH - 2, fade(mix(0x0DFFFFFF, 0x1FFFFFFF, hv), a));
            int choice = i;
            hit(xs[i], y + 2, ws[i], RH - 4, () -> pick.accept(choice));
        }
        StageFx.fillF(g, lx, y + 2, lx + lw, y + RH - 2, fade(0x26FFB84A, a));
        StageFx.fillF(g, lx + 2, y + RH - 3.5f, lx + lw - 2, y + RH - 2, fade(0xFFFFD24A, a));

        for (int i = 0; i < labels.length; i++)
        {
            // A label is fully lit when idx is on it and fades over one segment's distance.
            float lit = Math.max(0, 1 - Math.abs(idx - i));
            int lwid = Theme.width(font, labels[i]);
            Theme.text(g, font, labels[i], xs[i] + (ws[i] - lwid) / 2, y + 5, fade(mix(0xFFAAB0BC, 0xFFFFD24A, lit), a));
        }
    }

    /** Steps through a long list of choices; sound choices get a play button. */
    private void picker(GuiGraphicsExtractor g, AuctionStage.Def d, int right, int y, int mx, int my, float a)
    {
        boolean sound = d.part.equals("sound");
        // The value box is at least 50 px, grows to the widest choice plus 10, and is capped at
        // 110.
        int play = sound ? 16 : 0, vw = 50;
        for (String c : d.choices) vw = Math.max(vw, Theme.width(font, c) + 10);
        vw = Math.min(110, vw);
        // From the right: the play button when present, 14 px for the right arrow, the value box,
        // then 14 px for the left arrow.
        int x = right - play - 14 - vw - 14;
        int cur = AuctionStage.i(d.key), n = d.choices.length;

        // Wraps backward: with cur 0 and n 6 the new value is 5. Seeding the new value's eased key
        // at 0 makes it slide in.
        btn(g, x, y + 2, 13, "\u25C0", mx, my, a, () ->
                { eased.put("pk:" + d.key + ":" + (cur + n - 1) % n, new float[] { 0 });
                  AuctionStage.set(d.key, (cur + n - 1) % n); st.save(); if (sound) hear(d); });

        // A newly picked value slides up and fades in.
        String v = d.choices[Math.max(0, Math.min(n - 1, cur))];
        // The first time a value is seen, it starts fully shown; only values picked with the
        // arrows animate from 0.
        float k = ease("pk:" + d.key + ":" + cur, 1, 0.05f);
        int lw = Theme.width(font, v);
        g.fill(x + 14, y + 2, x + 14 + vw, y + RH - 2, fade(0x0DFFFFFF, a));
        // Text too wide for the box is shortened to fit, 3 px inside each side.
        if (lw > vw - 6) { v = Theme.fit(font, v, vw - 6); lw = Theme.width(font, v); }
        Theme.text(g, font, v, x + 14 + (vw - lw) / 2,
                Math.round(y + 5 + (1 - k) * 3), fade(cur == 0 && sound ? 0xFF6A7078 : 0xFFFFFFFF, a * k));

        // Wraps forward: with cur 5 and n 6 the new value is 0.
        btn(g, x + 14 + vw + 1, y + 2, 13, "\u25B6", mx, my, a, () ->
                { eased.put("pk:" + d.key + ":" + (cur + 1) % n, new float[] { 0 });
                  AuctionStage.set(d.key, (cur + 1) % n); st.save(); if (sound) hear(d); });
        if (sound)
        {
            btn(g, right - 14, y + 2, 14, "\u266A", mx, my, a, () -> hear(d));
        }
    }

    private void hear(AuctionStage.Def d)
    {
        // The music setting has its own preview; every other sound uses the plain preview with the
        // stored index.
        if (d.key.equals("sound.music")) AuctionStage.previewMusic(AuctionStage.i(d.key));
        else AuctionStage.preview(AuctionStage.i(d.key));
    }

    private void swatch(GuiGraphicsExtractor g, AuctionStage.Def d, int right, int y, int mx, int my, float a)
    {
        int c = AuctionStage.i(d.key), w = 40, x = right - w;
        // The hover and click area reaches 60 px left of the swatch, over where the hex code
        // appears.
        boolean over = mx >= x - 60 && mx < right && my >= y && my < y + RH;
        float hv = hover("sw" + d.key, over);
        // Checker behind the colour so transparency shows.
        for (int i = 0; i < 4; i++)
            g.fill(x + i * 10, y + 3, x + i * 10 + 10, y + 15, fade(i % 2 == 0 ? 0xFF555555 : 0xFF333333, a));
        g.fill(x, y + 3, x + w, y + 15, fade(c, a));
        Theme.outline(g, x, y + 3, x + w, y + 15, fade(mix(0x40FFFFFF, 0xC0FFFFFF, hv), a));
        // The hex code shows on hover.
        String hex = BetTheme.hex(c);
        Theme.textRight(g, font, "\u00a78" + hex, x - 4, y + 5, fade(0xFF6A7078, a * hv));
        // Commits any open text field, then opens the colour picker with this screen and the
        // current and default colours. The chosen colour is stored and saved through the callback.
        hit(x - 60, y, w + 60, RH, () ->
        {
            commitField();
            minecraft.setScreenAndShow(new ColorPickerScreen(this,
                    AuctionStage.partName(d.part) + " \u00b7 " + d.label, c, AuctionStage.themeDefault(d.key),
                    v -> { AuctionStage.set(d.key, v); st.save(); }));
        });
    }

    /** A slider being dragged: its key, the track's x and width, and its definition. */
    private record Drag(String key, float x, float w, AuctionStage.Def d) {}
    /**
     * The slider being dragged, or null. While it is set, mouseDragged moves this slider and
     * nothing else.
     */
    private Drag drag = null;

    private void slider(GuiGraphicsExtractor g, AuctionStage.Def d, int x, int right, int y, int mx, int my, float a)
    {
        // From the right: a 36 px value box, a 6 px gap, then a 64 px track.
        int boxW = 36, trackW = 64, bx = right - boxW, tx = bx - 6 - trackW;
        int v = AuctionStage.i(d.key);
        // The value's position along the track as a fraction. Math.max keeps it from dividing by
        // zero when min equals max.
        float target = (float) (v - d.min) / Math.max(1, d.max - d.min);
        // The knob follows more tightly while it's held.
        boolean held = drag != null && drag.key().equals(d.key);
        // While held, the knob follows with tau 0.02 so it stays close to the cursor.
        float k = ease("kn:" + d.key, target, held ? 0.020f : 0.06f);
        boolean over = held || (mx >= tx - 3 && mx < tx + trackW + 3 && my >= y && my < y + RH);
        float hv = hover("sl" + d.key, over);
        int ty = y + 8;
        g.fill(tx, ty, tx + trackW, ty + 2, fade(mix(0x1FFFFFFF, 0x38FFFFFF, hv), a));

        // A tick marks the default value.
        if (d.defI >= d.min && d.defI <= d.max)
        {
            // The tick for the default value sits at the same fraction of the track as the value
            // would.
            int dx = tx + Math.round((float) (trackW * (d.defI - d.min)) / Math.max(1, d.max - d.min));
            g.fill(dx, ty - 2, dx + 1, ty + 4, fade(mix(0x30FFFFFF, 0x55FFFFFF, hv), a));
        }

        float kx = tx + trackW * k;
        StageFx.fillF(g, tx, ty, kx, ty + 2, fade(mix(0xFFFFB84A, 0xFFFFD24A, hv), a));
        float kw = 3 + 2 * hv, kh = 5 + 1 * hv;
        StageFx.fillF(g, kx - kw / 2f, ty + 1 - kh, kx + kw / 2f, ty + 1 + kh,
                fade(mix(0xFFFFFFFF, 0xFFFFFFFF, hv), a));
        // A press starts the drag and sets the value at once from pressX, so a click on the track
        // jumps to that spot.
        hit(tx - 3, y, trackW + 6, RH, () ->
        {
            drag = new Drag(d.key, tx, trackW, d);
            dragSlider(pressX);
        });
        valueBox(g, d, bx, y, boxW, mx, my, a);
    }

    /**
     * Maps the cursor to the track, clamps it to 0..1, and rounds to the nearest step from min.
     * With min 0, max 100, step 5 and t = 0.43, 43/5 = 8.6 rounds to 9, giving 45. The value is
     * saved only on release.
     */
    private void dragSlider(double mouseX)
    {
        if (drag == null) return;
        AuctionStage.Def d = drag.d();
        float t = (float) ((mouseX - drag.x()) / Math.max(1f, drag.w()));
        t = Math.max(0, Math.min(1, t));
        int v = d.min + Math.round(t * (d.max - d.min) / Math.max(1, d.step)) * Math.max(1, d.step);
        AuctionStage.set(d.key, v);
    }

    /* ---- typing ------------------------------------------------------------------------ */

    private String field = null;
    /**
     * One editor is shared by every box; `field` names the box that currently owns it.
     */
    private final TextEdit ed = new TextEdit();
    /**
     * The text when the field was focused. commitField applies a value only if the text has
     * changed from this.
     */
    private String edStart = "";

    /** x of the text the editor's offsets are measured against. The drag handler has only the
     * mouse, not the box, so it needs this to work out where in the text a click landed. */
    private int edTx;
    /**
     * Set by a click in a field and cleared on release, so dragging after the click extends the
     * selection.
     */
    private boolean selDrag;
    /**
     * Where the committed text goes; this is cleared together with `field`.
     */
    private Consumer<String> fieldSet = null;

    /** A numeric value box that opens a text editor when clicked; the typed value is applied on commit. */
    private void valueBox(GuiGraphicsExtractor g, AuctionStage.Def d, int x, int y, int w, int mx, int my, float a)
    {
        // The "v:" prefix keeps value-box keys apart from text-row keys that use the same def key.
        String key = "v:" + d.key;
        boolean on = key.equals(field);
        boolean over = mx >= x && mx < x + w && my >= y + 2 && my < y + RH - 2;
        float hv = hover("vb" + d.key, over);
        float f = ease("vf" + d.key, on ? 1 : 0, 0.05f);
        g.fill(x, y + 2, x + w, y + RH - 2, fade(mix(mix(0x0DFFFFFF, 0x22FFFFFF, hv), 0x26FFB84A, f), a));

        // The focus underline grows out from the middle.
        int uw = Math.round(w * f);
        if (uw > 0) g.fill(x + (w - uw) / 2, y + RH - 3, x + (w + uw) / 2, y + RH - 2, fade(0xFFFFD24A, a));

        String shown = d.show();
        // Centres the text, measuring the edited text while focused, and caps the width at the box
        // minus 6 px.
        int tx = x + (w - Math.min(w - 6, Theme.width(font, on ? ed.text() : shown))) / 2;
        if (on)
        {
            ed.render(g, font, tx, y + 5, y + 4, y + RH - 4, w - 6, TextEdit.SEL, 0xFFFFD24A);
            edTx = tx;
        }
        else Theme.text(g, font, shown, tx, y + 5, fade(0xFFFFFFFF, a));

        // Editing starts from the displayed value without its formatting. AuctionStage.apply
        // returns an error string or null, and the layout is saved only on null.
        hits.add(new Hit(x, y + 2, w, RH - 4, () -> edit(key, Theme.strip(shown), tx,
                s -> { String err = AuctionStage.apply(d, s); if (err == null) st.save(); }), true));
    }

    /** A free-text field row; returns the y for the next row. */
    private int textRow(GuiGraphicsExtractor g, int x, int y, int cw, String key, String label,
                        String value, String empty, int mx, int my, float a, Consumer<String> set)
    {
        if (label != null) label(g, x, y, label, a);
        int fw = 104, fx = x + cw - fw;
        boolean on = key.equals(field);
        boolean over = mx >= fx && mx < fx + fw && my >= y + 2 && my < y + RH - 2;
        float hv = hover("tf" + key, over);
        float f = ease("tff" + key, on ? 1 : 0, 0.05f);
        g.fill(fx, y + 2, fx + fw, y + RH - 2, fade(mix(mix(0x14FFFFFF, 0x22FFFFFF, hv), 0x26FFB84A, f), a));
        g.fill(fx, y + RH - 3, fx + fw, y + RH - 2, fade(mix(0x80FFB84A, 0xFFFFD24A, f), a));

        // An empty field shows a dim placeholder.
        String shown = value == null || value.isEmpty() ? "\u00a78" + empty : value;
        if (on)
        {
            ed.render(g, font, fx + 5, y + 5, y + 4, y + RH - 4, fw - 10, TextEdit.SEL, 0xFFFFD24A);
            edTx = fx + 5;
        }
        else Theme.text(g, font, Theme.fit(font, Theme.strip(shown), fw - 10).equals(Theme.strip(shown)) ? shown
                : Theme.fit(font, Theme.strip(shown), fw - 10), fx + 5, y + 5, fade(0xFFFFFFFF, a));

        // A null value starts editing from an empty string.
        hits.add(new Hit(fx, y + 2, fw, RH - 4, () -> edit(key, value == null ? "" : Theme.strip(value), fx + 5, set), true));
        return y + RH;
    }

    /** Focuses a field, committing any other one first, and places the caret at the click. */
    private void edit(String key, String start, int tx, Consumer<String> set)
    {
        // Clicking the field that is already open keeps its text and only moves the caret.
        if (!key.equals(field))
        {
            commitField();
            field = key;
            // Limits the text to 48 characters and rejects ';' and '='.
            ed.open(start, 48, c -> !c.matches("[;=]"));
            edStart = ed.text();
            fieldSet = set;
        }
        // Places the caret at the click, measured from the text's left edge; holding Shift extends
        // the selection.
        ed.click(font, pressX - tx, HudKeys.shiftDown(minecraft));
        selDrag = true;
    }

    private void commitField()
    {
        if (field == null) return;
        // The trimmed text is applied only if it changed. Escape in keyPressed clears the field
        // without calling this, which discards the edit.
        if (fieldSet != null && !ed.text().equals(edStart)) fieldSet.accept(ed.text().strip());
        field = null;
        fieldSet = null;
    }

    private void btn(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my, float a, Runnable run)
    {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + 14;
        // The hover key includes the label and position, so buttons with the same label in
        // different places animate separately.
        float hv = hover("b" + label + x + ":" + y, over);
        g.fill(x, y, x + w, y + 14, fade(mix(0x0DFFFFFF, 0x24FFFFFF, hv), a));
        int lw = Theme.width(font, label);
        Theme.text(g, font, label, x + (w - lw) / 2, y + 3, fade(mix(0xFFAAB0BC, 0xFFFFFFFF, hv), a));
        hit(x, y, w, 14, run);
    }

    /** A full-width button; an armed reset button asks to be clicked again. */
    private int button(GuiGraphicsExtractor g, int x, int y, int cw, String label, int mx, int my, float a, Runnable run)
    {
        // The warning replaces the label only on the armed button, and only for 3 s after it was
        // armed.
        String l = armed != null && label.startsWith("Reset") && System.currentTimeMillis() - armedAt < 3000
                && armedLabel.equals(label) ? "\u00a7cClick again to reset" : label;
        // The label is recorded before run, so confirm's arming is tied to this button; a click on
        // another button disarms, since its warning would no longer show.
        btn(g, x, y, cw, l, mx, my, a, () -> { if (!label.equals(armedLabel)) armed = null; armedLabel = label; run.run(); });
        return y + 17;
    }

    private String armed = null;
    private String armedLabel = "";
    private long armedAt = 0;

    private void confirm(String key, Runnable run)
    {
        // A second click on the same key within 3000 ms runs the action and disarms. Otherwise
        // this click arms it; a click 4 s after arming re-arms instead of running.
        if (key.equals(armed) && System.currentTimeMillis() - armedAt < 3000) { armed = null; run.run(); return; }
        armed = key; armedAt = System.currentTimeMillis();
    }

    /* ---- moving ------------------------------------------------------------------------- */

    /**
     * Moves the dragged part, snapping to the screen's centre lines and to the other parts'
     * centres and top and bottom edges.
     */
    private void dragTo(double mx, double my)
    {
        // Uses the box size from the last drawn frame. Nothing happens if that part has no box.
        float[] b = st.boxes.get(dragPart);
        if (b == null) return;
        String p = dragPart;
        float left = (float) mx - grabDX;
        float top = (float) my - grabDY;
        // Half the stored alignment values, giving anchor fractions: stored 0, 1 and 2 become 0,
        // 0.5 and 1 of the box.
        float al = AuctionStage.i(p + ".al") / 2f;
        float va = AuctionStage.i(p + ".va") / 2f;
        // Position is stored for the anchor point, so snapping shifts the anchor by the same
        // amount it shifts the box.
        float ax = left + b[2] * al, ay = top + b[3] * va;
        snapLineX = -1; snapLineY = -1;

        float cx = left + b[2] / 2f, cy = top + b[3] / 2f;
        // The box centre snaps to the screen's centre lines when it is within 4 px of them.
        if (Math.abs(cx - width / 2f) < 4) { ax += width / 2f - cx; snapLineX = width / 2f; }
        if (Math.abs(cy - height / 2f) < 4) { ay += height / 2f - cy; snapLineY = height / 2f; }

        // Then to the other parts.
        for (String o : AuctionStage.ELEMENTS)
        {
            if (o.equals(p)) continue;
            float[] ob = st.boxes.get(o);
            if (ob == null) continue;
            float ocx = ob[0] + ob[2] / 2f;
            // Only the first snap on each axis applies, so the screen centre takes priority over
            // other parts.
            if (snapLineX < 0 && Math.abs(cx - ocx) < 4) { ax += ocx - cx; snapLineX = ocx; }
            float oy0 = ob[1], oy1 = ob[1] + ob[3];
            // Top edges snap to top edges and bottom edges to bottom edges, each within 4 px.
            if (snapLineY < 0 && Math.abs(top - oy0) < 4) { ay += oy0 - top; snapLineY = oy0; }
            if (snapLineY < 0 && Math.abs(top + b[3] - oy1) < 4) { ay += oy1 - top - b[3]; snapLineY = oy1; }
        }

        // Positions are stored in thousandths of the screen. On a 400 px-wide screen, an anchor at
        // x = 200 becomes 500.
        AuctionStage.set(p + ".x", Math.round(ax / width * 1000));
        AuctionStage.set(p + ".y", Math.round(ay / height * 1000));
        st.jump(p + ".x"); st.jump(p + ".y");
    }

    // X of the last mouse press, for hit actions that need where the click landed.
    private double pressX = 0;

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled)
    {
        // pressX is recorded before any hit action runs, since slider and text-field actions read
        // it.
        double mx = e.x(), my = e.y();
        pressX = mx;
        // In clean view, any click only returns to editing.
        if (clean) { setClean(false); return true; }

        if (inPanel(mx, my))
        {
            // Clicks inside the panel never reach the canvas; the topmost hit wins.
            for (int i = hits.size() - 1; i >= 0; i--)
            {
                Hit h = hits.get(i);
                // Rows scrolled out of view are clipped by the scissor but still register hits, so
                // hits outside the panel's visible height, or page rows above the page's top, are ignored.
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()
                        && !(my < panelTop) && !(my >= panelBottom) && !(i >= pageHits && my < pageTop))
                {
                    // Text-field hits skip the commit here, because edit decides whether focus
                    // actually moves.
                    if (!h.field()) commitField();
                    h.run().run();
                    return true;
                }
            }
            // A click on empty panel space closes the field and is consumed, so it never starts a
            // canvas drag.
            commitField();
            return true;
        }

        // A click on the canvas ends typing, then selects the part under the cursor and starts
        // dragging it.
        commitField();
        String p = partAt(mx, my);
        if (p != null)
        {
            part = p;
            float[] b = st.boxes.get(p);
            dragPart = p; grabDX = (float) mx - b[0]; grabDY = (float) my - b[1];
            return true;
        }
        return super.mouseClicked(e, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy)
    {
        // A slider drag takes priority over text selection and over everything else.
        if (drag != null) { dragSlider(e.x()); return true; }
        if (selDrag && field != null)
        {
            ed.drag(font, e.x() - edTx);
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e)
    {
        // Ending a slider or part drag saves once here, not on every move.
        selDrag = false;
        if (drag != null) { drag = null; st.save(); return true; }
        if (dragPart != null) { dragPart = null; snapLineX = -1; snapLineY = -1; st.save(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy)
    {
        if (clean || st == null) return true;
        // Each scroll notch moves the page 22 px; the upper limit is applied in panel().
        if (inPanel(mx, my)) { scroll = Math.max(0, scroll - (float) sy * 22); return true; }

        // Scrolling over empty canvas resizes the selected part. Scrolling over a part selects it
        // first.
        String p = partAt(mx, my);
        if (p == null) p = part;
        part = p;

        boolean shift = GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS;
        // The item grows by 4 px per notch, or 16 with Shift held. Other parts change their size
        // by 5, or 20 with Shift, so one notch up takes 100 to 105.
        if (p.equals("item")) AuctionStage.set("item.px", AuctionStage.i("item.px") + (int) Math.signum(sy) * (shift ? 16 : 4));
        else AuctionStage.set(p + ".size", AuctionStage.i(p + ".size") + (int) Math.signum(sy) * (shift ? 20 : 5));
        st.save();
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event)
    {
        // Characters go to the editor only while a field is open.
        if (field == null) return super.charTyped(event);
        ed.insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        int k = event.key();

        if (field != null)
        {
            // While a field is open it takes every key: Enter commits, Escape drops the edit, and
            // all others go to the editor.
            if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) commitField();
            else if (k == GLFW.GLFW_KEY_ESCAPE) { field = null; fieldSet = null; }
            else ed.key(event);
            return true;
        }

        // In clean view, Escape returns to editing instead of closing the screen.
        if (clean && k == GLFW.GLFW_KEY_ESCAPE) { setClean(false); return true; }

        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        // Only stage elements have positions and an on flag, so H and the arrow keys do nothing on
        // other pages.
        boolean el = Arrays.asList(AuctionStage.ELEMENTS).contains(part);
        // Steps are in the thousandths dragTo stores, so 2 is 0.2% of the screen and 10 with Shift
        // is 1%.
        int step = shift ? 10 : 2;

        switch (k)
        {
            case GLFW.GLFW_KEY_SPACE -> setClean(!clean);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { onClose(); return true; }
            case GLFW.GLFW_KEY_TAB ->
            {
                List<String> ps = Arrays.asList(AuctionStage.PARTS);
                int n = ps.indexOf(part);
                // Wraps both ways; with Shift it adds size - 1 to step back. From index 0 with 11
                // parts, this gives 10.
                pickPart(ps.get((n + (shift ? ps.size() - 1 : 1)) % ps.size()));
            }
            // H flips the selected element between shown and hidden and saves.
            case GLFW.GLFW_KEY_H -> { if (el) { AuctionStage.set(part + ".on", AuctionStage.b(part + ".on") ? 0 : 1); st.save(); } }
            case GLFW.GLFW_KEY_LEFT -> { if (el) nudge("x", -step); }
            case GLFW.GLFW_KEY_RIGHT -> { if (el) nudge("x", step); }
            case GLFW.GLFW_KEY_UP -> { if (el) nudge("y", -step); }
            case GLFW.GLFW_KEY_DOWN -> { if (el) nudge("y", step); }
            default ->
            {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    private void nudge(String axis, int d)
    {
        // Adds the step to the stored coordinate and saves at once.
        AuctionStage.set(part + "." + axis, AuctionStage.i(part + "." + axis) + d);
        st.save();
    }

    @Override
    public void onClose()
    {
        // Commits typing, stops music and saves before leaving, then always opens GamblingScreen
        // rather than whatever screen came before.
        commitField();
        sounds.stopMusic(); // stop any music still playing
        if (st != null) st.save();
        minecraft.setScreenAndShow(new GamblingScreen(config));
    }
}
