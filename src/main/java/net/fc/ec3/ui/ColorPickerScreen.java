package net.fc.ec3.ui;

import java.util.function.IntConsumer;

import net.fc.ec3.EC3Client;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetNotices;
import net.fc.ec3.betting.BetTheme;
import net.fc.ec3.betting.GamesCard;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The shared colour picker: a saturation/brightness square, a hue bar, an
 * opacity bar and a hex field, with a sample of what is being coloured. Each
 * finished pick goes to {@code set}; Reset picks the default; Done, Enter or
 * Esc return to the screen that opened it.
 */
public final class ColorPickerScreen extends Screen {

    private static final int SV = 128, BAR = 12, PW = SV + 2 * BAR + 32, PH = SV + 72;

    private final Screen parent;
    private final String name;
    private final int def;
    private final IntConsumer set;
    private final TextEdit hex = new TextEdit();
    /** Which sample to draw: "card", "verdict", "auction", "game", "games", "notice"; anything else gets a plain line. */
    private String what = "";
    private float hue, sat, val;
    private int argb;
    /** What the mouse holds: 0 nothing, 1 the square, 2 the hue bar, 3 the opacity bar. */
    private int drag;
    /** The panel's top-left, placed in init(). */
    private int px, py;

    public ColorPickerScreen(Screen parent, String title, int current, int def, IntConsumer set) {
        super(Component.literal(title));
        this.parent = parent;
        this.name = title;
        this.def = def;
        this.set = set;
        load(current);
    }

    /** Picks the sample drawn while picking. */
    public ColorPickerScreen showing(String what) {
        this.what = what;
        return this;
    }

    private boolean cardSample() {
        return switch (what) { case "card", "verdict", "auction", "game", "games", "notice" -> true; default -> false; };
    }

    @Override
    protected void init() {
        // A card or notice sample takes the right side; a plain line goes under the panel.
        px = cardSample() ? 16 : (width - PW) / 2;
        py = Math.max(8, (height - PH - (cardSample() ? 0 : 26)) / 2);
    }

    @Override
    public void added() {
        super.added();
        BetTheme.inPreview = true;   // the slot being edited pulses in the sample
    }

    @Override
    public void removed() {
        BetTheme.inPreview = false;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dim the background only when there is no world behind the screen.
        if (minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The samples set and clear the font themselves, so the menu font is applied after them.
        int l = px + PW + 16, b = height - 8;
        switch (what) {
            case "card", "verdict", "auction", "game" -> {
                if (EC3Client.BET_HUD != null) EC3Client.BET_HUD.drawPreview(g, minecraft, l, py, width - 8, b);
            }
            case "games" -> {
                if (GamesCard.INSTANCE != null) GamesCard.INSTANCE.drawPreview(g, minecraft, l, py, width - 8, b);
            }
            case "notice" -> {
                if (BetNotices.INSTANCE != null) BetNotices.INSTANCE.draw(g, minecraft,
                        "§#" + String.format("%06X", argb & 0xFFFFFF) + name + " §f25.5M §8· §7Pebbleton", 1f, 0f);
            }
            default -> {
                g.fill(px, py + PH + 6, px + PW, py + PH + 26, 0xF0101014);
                Theme.text(g, font, Theme.fit(font, name, PW - 16), px + 8, py + PH + 12, argb);
            }
        }
        Theme.activeFont = EC3Client.CONFIG == null ? null : NachoFont.resolve(EC3Client.CONFIG.nachoFontMenu);
        g.fill(px, py, px + PW, py + PH, 0xF0101014);
        Theme.outline(g, px, py, px + PW, py + PH, 0x59FFFFFF);
        Theme.text(g, font, Theme.fit(font, "§l" + name, PW - 20), px + 10, py + 8, 0xFFFFB84A);

        int sx = px + 10, sy = py + 22, hx = sx + SV + 6, ax = hx + BAR + 6;
        // Saturation across, brightness down: one vertical gradient per 2 px column.
        for (int i = 0; i < SV; i += 2)
            g.fillGradient(sx + i, sy, sx + i + 2, sy + SV, hsv(hue, (i + 1) / (float) SV, 1f), 0xFF000000);
        for (int k = 0; k < 6; k++)
            g.fillGradient(hx, sy + k * SV / 6, hx + BAR, sy + (k + 1) * SV / 6, hsv(k / 6f, 1f, 1f), hsv((k + 1) / 6f, 1f, 1f));
        checker(g, ax, sy, ax + BAR, sy + SV);
        g.fillGradient(ax, sy, ax + BAR, sy + SV, argb | 0xFF000000, argb & 0xFFFFFF);
        int mx = sx + Math.round(sat * (SV - 1)), my = sy + Math.round((1f - val) * (SV - 1));
        Theme.outline(g, mx - 2, my - 2, mx + 3, my + 3, 0xFFFFFFFF);
        int hy = sy + Math.round(hue * (SV - 1)), ay = sy + Math.round((1f - (argb >>> 24) / 255f) * (SV - 1));
        Theme.outline(g, hx - 1, hy - 1, hx + BAR + 1, hy + 2, 0xFFFFFFFF);
        Theme.outline(g, ax - 1, ay - 1, ax + BAR + 1, ay + 2, 0xFFFFFFFF);

        // The colour over a checker, the hex field and the opacity in percent.
        int ry = sy + SV + 8;
        checker(g, sx, ry, sx + 30, ry + 14);
        g.fill(sx, ry, sx + 30, ry + 14, argb);
        Theme.outline(g, sx, ry, sx + 30, ry + 14, 0x59FFFFFF);
        g.fill(sx + 36, ry, sx + 106, ry + 14, 0x1AFFFFFF);
        hex.render(g, font, sx + 40, ry + 3, ry + 2, ry + 12, 62, TextEdit.SEL, 0xFFFFD24A);
        Theme.textRight(g, font, "§7" + Math.round((argb >>> 24) / 2.55f) + "%", px + PW - 10, ry + 3, 0xFFAAB0BC);
        button(g, sx, ry + 20, "Reset", mouseX, mouseY);
        button(g, px + PW - 70, ry + 20, "Done", mouseX, mouseY);
        Theme.activeFont = null;
    }

    private void button(GuiGraphicsExtractor g, int x, int y, String label, int mx, int my) {
        boolean h = in(mx, my, x, y, 60, 14);
        g.fill(x, y, x + 60, y + 14, h ? 0x1AFFFFFF : 0x0DFFFFFF);
        Theme.text(g, font, label, x + (60 - Theme.width(font, label)) / 2, y + 3, h ? 0xFFFFFFFF : 0xFFAAB0BC);
    }

    private static void checker(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        for (int y = y1; y < y2; y += 6)
            for (int x = x1; x < x2; x += 6)
                g.fill(x, y, Math.min(x + 6, x2), Math.min(y + 6, y2),
                        ((x - x1) / 6 + (y - y1) / 6) % 2 == 0 ? 0xFF555555 : 0xFF333333);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        int sx = px + 10, sy = py + 22, by = sy + SV + 28;
        if (in(e.x(), e.y(), sx, sy, SV, SV)) drag = 1;
        else if (in(e.x(), e.y(), sx + SV + 6, sy, BAR, SV)) drag = 2;
        else if (in(e.x(), e.y(), sx + SV + BAR + 12, sy, BAR, SV)) drag = 3;
        else if (in(e.x(), e.y(), sx, by, 60, 14)) { load(def); set.accept(def); return true; }
        else if (in(e.x(), e.y(), px + PW - 70, by, 60, 14)) { onClose(); return true; }
        else return super.mouseClicked(e, doubled);
        dragTo(e.x(), e.y());
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (drag == 0) return super.mouseDragged(e, dx, dy);
        dragTo(e.x(), e.y());
        return true;
    }

    /** The pick is handed over on release, so a drag saves once. */
    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (drag == 0) return super.mouseReleased(e);
        drag = 0;
        set.accept(argb);
        return true;
    }

    private void dragTo(double mx, double my) {
        float fx = clamp01((float) (mx - px - 10) / (SV - 1)), fy = clamp01((float) (my - py - 22) / (SV - 1));
        int a = argb >>> 24;
        switch (drag) {
            case 1 -> { sat = fx; val = 1f - fy; }
            case 2 -> hue = fy;
            default -> a = Math.round(255 * (1f - fy));
        }
        argb = a << 24 | hsv(hue, sat, val) & 0xFFFFFF;
        hex.open(BetTheme.hex(argb), 9, c -> c.matches("[#0-9a-fA-F]"));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        hex.insert(event.codepointAsString());
        typed();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 257 || event.key() == 335) { onClose(); return true; }   // Enter = done
        if (hex.key(event)) { typed(); return true; }
        return super.keyPressed(event);
    }

    /** A complete hex code in the field is picked as it is typed. */
    private void typed() {
        Integer v = BetTheme.parseHex(hex.text());
        if (v == null || v == argb) return;
        argb = v;
        toHsv(v);
        set.accept(v);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    private void load(int c) {
        argb = c;
        toHsv(c);
        hex.open(BetTheme.hex(c), 9, ch -> ch.matches("[#0-9a-fA-F]"));
    }

    /** Hue stays as it was for greys, where it is undefined. */
    private void toHsv(int c) {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        val = max / 255f;
        sat = max == 0 ? 0f : (max - min) / (float) max;
        if (max == min) return;
        float d = max - min;
        float h = max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
        hue = (h / 6f + 1f) % 1f;
    }

    /** Opaque RGB for hue, saturation and value in 0..1. */
    private static int hsv(float h, float s, float v) {
        int rgb = 0;
        for (int n : new int[]{5, 3, 1}) {
            float k = (n + h * 6f) % 6f;
            rgb = rgb << 8 | Math.round(255 * (v - v * s * Math.max(0f, Math.min(1f, Math.min(k, 4f - k)))));
        }
        return 0xFF000000 | rgb;
    }

    private static float clamp01(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
