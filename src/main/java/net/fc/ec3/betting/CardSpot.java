package net.fc.ec3.betting;

import net.fc.ec3.Config;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One movable spot on the betting card. */
public interface CardSpot {
    String name();

    /** Where x,y count from. */
    Config.Anchor anchor();

    void anchor(Config.Anchor v);

    int x();

    int y();

    void xy(int x, int y);

    int scale();

    void scale(int v);

    /** The scale percentage as a factor, clamped to 0.5–2.5. */
    default float scaleFactor() {
        // For example, a scale of 300 draws at 2.5× and a scale of 40 at 0.5×.
        return Math.max(0.5f, Math.min(2.5f, scale() / 100f));
    }

    /** The box for its edge checks, as {l,t,r,b} fractions of the screen. */
    double[] bounds();

    void bounds(double l, double t, double r, double b);

    /** Its box in pixels on a gw×gh screen; a box too narrow or too short spans the whole screen on that axis. */
    default float[] boundsPx(int gw, int gh) {
        double[] f = bounds();
        float l = (float) (f[0] * gw), t = (float) (f[1] * gh);
        float r = (float) (f[2] * gw), b = (float) (f[3] * gh);
        // With bounds of 0.50 to 0.52 on a 1920-wide screen, the width is 38.4 px, under 60, so
        // the box spans 0 to 1920.
        if (r - l < 60f) {
            l = 0;
            r = gw;
        }
        if (b - t < 40f) {
            t = 0;
            b = gh;
        }
        return new float[]{l, t, r, b};
    }

    void draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing);

    /** The top-left it was last drawn at. */
    int lastX();

    int lastY();

    int lastW();

    int lastH();

    float lastScale();

    void save();
}
