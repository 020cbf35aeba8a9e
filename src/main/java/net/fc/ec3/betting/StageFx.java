/*
 * Builds six small white alpha-mask textures on first use and draws them as tinted, scaled and
 * rotated GUI quads, along with float-precision fills, gradients, rounded rectangles and rounded
 * outlines. ensure() creates every texture once through make(), which rasterises an alpha function
 * and records each texture's pixel size; ok() triggers that and reports whether creation failed.
 * Each drawing helper wraps its scaled draw in a pose push and pop, so the caller's transform is
 * left unchanged.
 */
package net.fc.ec3.betting;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Shared render-only overlays: soft radial points, luminous rings, light beams and rounded panels.
 * Textures are tiny procedural images (white with alpha falloff) generated lazily and tinted at
 * draw time via the GUI blit colour.
 */
public final class StageFx {
    private StageFx() {}


    public static final Identifier GLOW = id("glow");
    public static final Identifier RING = id("ring");
    public static final Identifier BEAM = id("beam");
    public static final Identifier STAR = id("star");
    public static final Identifier VIGNETTE = id("vignette");
    public static final Identifier DISC = id("disc");

    /**
     * Default texture edge in pixels, also used as the assumed size for any identifier without a
     * recorded size.
     */
    private static final int N = 128;
    private static boolean made;
    private static boolean failed;

    private static Identifier id(String p) {
        return Identifier.fromNamespaceAndPath("entityculling3", "stagefx/" + p);
    }

    private static void ensure() {
        if (made || failed) return;
        // Set before the attempt so that a throwing generator is never retried every frame; the
        // catch records the failure for ok().
        made = true;
        try {
            // glow: soft radial blob (white, alpha = (1 - r)^2.2).
            make(GLOW, N, N, (x, y) -> { float r = (float) Math.sqrt(x * x + y * y); return r >= 1f ? 0f : (float) Math.pow(1f - r, 2.2); });
            // ring: a bright band around r = 0.86.
            make(RING, N, N, (x, y) -> { float r = (float) Math.sqrt(x * x + y * y); float band = Math.abs(r - 0.86f) / 0.12f; return band >= 1f ? 0f : (float) Math.pow(1f - band, 1.6); });
            // beam: along-axis fade x across soft ribbon (rotated at draw time).
            make(BEAM, N, 32, (x, y) -> { float ax = (x + 1f) / 2f; float ay = Math.abs(y); return (float) (Math.pow(1f - ax, 1.4) * Math.pow(Math.max(0f, 1f - ay), 2.0)); });
            // star: four-point sparkle.
            make(STAR, 64, 64, (x, y) -> {
                float ax = Math.abs(x), ay = Math.abs(y);
                float arms = Math.max((float) Math.pow(Math.max(0f, 1f - ay * 9f), 2f) * (1f - ax), (float) Math.pow(Math.max(0f, 1f - ax * 9f), 2f) * (1f - ay));
                float centre = (float) Math.sqrt(x * x + y * y); float bright = centre >= 0.35f ? 0f : (float) Math.pow(1f - centre / 0.35f, 2f);
                return Math.min(1f, arms + bright);
            });
            // vignette: alpha rises smoothly towards the edges.
            make(VIGNETTE, N, N, (x, y) -> { float r = (float) Math.sqrt(x * x + y * y) / 1.4142f; float t = Math.max(0f, (r - 0.35f)) / 0.65f; return t * t * (3f - 2f * t); });
            // disc: solid round dot with a one-pixel soft edge.
            make(DISC, 64, 64, (x, y) -> { float r = (float) Math.sqrt(x * x + y * y) * 32f; return Math.max(0f, Math.min(1f, 32f - r)); });
        } catch (Throwable t) { failed = true; }
    }

    /** f(x, y) in [-1, 1] quad-local coords -> alpha; emitted as white with that alpha. */
    private static void make(Identifier id, int w, int h, Px f) {
        NativeImage img = new NativeImage(w, h, false);
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            // Maps each pixel centre into [-1, 1]: for w = 128, i = 0 gives about -0.992 and i =
            // 127 gives about 0.992, so the function is never sampled exactly on the border.
            float x = ((i + 0.5f) / w) * 2f - 1f, y = ((j + 0.5f) / h) * 2f - 1f;
            // The alpha is clamped to [0, 1] before scaling, so 0.5 becomes round(127.5) = 128.
            int a = Math.round(Math.max(0f, Math.min(1f, f.alpha(x, y))) * 255f);
            // The colour bits are all set, so the pixel is white in any channel order; the blit's
            // ARGB tint supplies the colour.
            img.setPixel(i, j, (a << 24) | 0xFFFFFF);
        }
        // Linear filtering with clamp-to-edge keeps the soft falloff smooth when scaled and stops
        // opposite edges bleeding into each other.
        DynamicTexture tex = new DynamicTexture(() -> "examplemod " + id.getPath(), img) { { sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR); } };
        Minecraft.getInstance().getTextureManager().register(id, tex);
        // Recorded sizes let draw() scale each texture from its own resolution, since STAR and
        // DISC are 64 rather than N.
        TEXW.put(id, w); TEXH.put(id, h);
    }

    private interface Px { float alpha(float x, float y); }

    private static final Map<Identifier, Integer> TEXW = new HashMap<>();
    private static final Map<Identifier, Integer> TEXH = new HashMap<>();

    public static boolean ok() { ensure(); return !failed; }

    /** Renders y positive down. draw a tinted (ARGB) sprite centred at (cx, cy), size w x h, rotated {@code rad}. */
    public static void draw(GuiGraphicsExtractor g, Identifier tex, float cx, float cy, float w, float h, float rad, int argb) {
        // Skips near-invisible tints (alpha below 2) and sprites under half a pixel before forcing
        // texture creation.
        if ((argb >>> 24) < 2 || w <= 0.5f || h <= 0.5f || !ok()) return;
        int tw = TEXW.getOrDefault(tex, N), th = TEXH.getOrDefault(tex, N);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        if (rad != 0f) g.pose().rotate(rad);
        // The blit covers the texture's native size centred on the origin, so this scale yields
        // exactly w x h; for example, STAR at w = 32 scales by 0.5.
        g.pose().scale(w / tw, h / th);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -tw / 2, -th / 2, 0f, 0f, tw, th, tw, th, argb);
        g.pose().popMatrix();
    }

    /** Draws a soft light beam from (cx,cy) along +X rotated {@code rad}, length {@code len}, thickness {@code wid}. */
    public static void beam(GuiGraphicsExtractor g, float cx, float cy, float len, float wid, float rad, int argb) {
        if ((argb >>> 24) < 2 || !ok()) return;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(rad);
        // The beam quad starts at x = 0 rather than being centred, so it begins at (cx, cy) and
        // runs len along the rotated axis, with y from -16 to 16 centring the thickness.
        g.pose().scale(len / 128f, wid / 32f);
        g.blit(RenderPipelines.GUI_TEXTURED, BEAM, 0, -16, 0f, 0f, 128, 32, 128, 32, argb);
        g.pose().popMatrix();
    }

    public static void roundRect(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float r, int argb) {
        if ((argb >>> 24) < 2 || x1 - x0 < 1 || y1 - y0 < 1) return;
        // Clamps the radius to half the shorter side: a 40 x 10 rectangle with r = 8 uses r = 5.
        r = Math.max(0f, Math.min(r, Math.min(x1 - x0, y1 - y0) / 2f));
        // Sub-pixel radii, or unavailable textures, fall back to a plain square-cornered fill.
        if (r < 0.75f || !ok()) { fillF(g, x0, y0, x1, y1, argb); return; }
        // Fills a full-height centre column plus left and right strips between the corners, so
        // that with the four corner quads nothing overlaps and translucent colours are not
        // doubled.
        fillF(g, x0 + r, y0, x1 - r, y1, argb); fillF(g, x0, y0 + r, x0 + r, y1 - r, argb); fillF(g, x1 - r, y0 + r, x1, y1 - r, argb);
        // Each corner blits one 32 x 32 quadrant of the 64 x 64 DISC texture, chosen by u and v,
        // so its rounded edge faces outward.
        corner(g, x0, y0, r, 0, 0, argb); corner(g, x1 - r, y0, r, 32, 0, argb);
        corner(g, x0, y1 - r, r, 0, 32, argb); corner(g, x1 - r, y1 - r, r, 32, 32, argb);
    }
    private static void corner(GuiGraphicsExtractor g, float x, float y, float r, int u, int v, int argb) {
        g.pose().pushMatrix(); g.pose().translate(x, y); g.pose().scale(r / 32f, r / 32f);
        g.blit(RenderPipelines.GUI_TEXTURED, DISC, 0, 0, u, v, 32, 32, 64, 64, argb);
        g.pose().popMatrix();
    }
    public static void roundOutline(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float r, float t, int argb) {
        if ((argb >>> 24) < 2) return;
        fillF(g, x0 + r, y0, x1 - r, y0 + t, argb); fillF(g, x0 + r, y1 - t, x1 - r, y1, argb);
        fillF(g, x0, y0 + r, x0 + t, y1 - r, argb); fillF(g, x1 - t, y0 + r, x1, y1 - r, argb);
        // Written as a negation so a NaN radius also skips the corners.
        if (!(r >= 0.75f) || !ok()) return;
        // Roughly one step per pixel of radius with a minimum of 3: r = 10 gives 10 steps, or 11
        // dots per corner.
        int steps = Math.max(3, Math.round(r));
        for (int i = 0; i <= steps; i++) {
            double a = (Math.PI / 2) * i / steps;
            // Dots sit on an arc of radius r - t/2 so that the stroke's centre line matches the
            // straight edges, which are also inset by half of t.
            float ox = (float) Math.cos(a) * (r - t / 2f), oy = (float) Math.sin(a) * (r - t / 2f);
            dot(g, x0 + r - ox, y0 + r - oy, t, argb); dot(g, x1 - r + ox, y0 + r - oy, t, argb);
            dot(g, x0 + r - ox, y1 - r + oy, t, argb); dot(g, x1 - r + ox, y1 - r + oy, t, argb);
        }
    }
    private static void dot(GuiGraphicsExtractor g, float x, float y, float t, int argb) { fillF(g, x - t / 2f, y - t / 2f, x + t / 2f, y + t / 2f, argb); }

    /**
     * A fixed 64 x 64 integer fill scaled to the float bounds allows sub-pixel rectangle edges
     * that the integer fill alone cannot give.
     */
    public static void fillF(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int argb) {
        if (x1 <= x0 || y1 <= y0 || (argb >>> 24) < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale((x1 - x0) / 64f, (y1 - y0) / 64f);
        g.fill(0, 0, 64, 64, argb);
        g.pose().popMatrix();
    }

    /**
     * Unlike fillF, nothing is skipped for low alpha, because each end has its own colour; top
     * blends into bot vertically.
     */
    public static void gradF(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int top, int bot) {
        if (x1 <= x0 || y1 <= y0) return;
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale((x1 - x0) / 64f, (y1 - y0) / 64f);
        g.fillGradient(0, 0, 64, 64, top, bot);
        g.pose().popMatrix();
    }
}
