package net.fc.ec3.ui;

import net.fc.ec3.Config;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.BetNotices;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Lets the user move and resize the "+ BET" hotbar message by dragging a
 * sample notice, scrolling to change its size, or nudging it with the keys.
 */
public final class BetNoticeMoveScreen extends Screen {

    static final String SAMPLE = "§e＋ BET §f25.5M §8· §7Pebbleton";

    private final Config config;
    private boolean dragging;
    private int grabDX, grabDY;
    /** Chrome-free preview: help and position pills fade out, leaving only
     *  a short hint on how to return. */
    private boolean clean;
    private long cleanAt;
    /** Wall-clock time of the first rendered frame. */
    private long openAt;
    private long lastNs;
    /** Chrome opacity: 1 = editing chrome shown, 0 = clean view. */
    private float chromeV = 0f;

    /**
     * Scales only the alpha byte, with `a` clamped to 0..1. For example, fade(0xD0101014, 0.5)
     * gives alpha 208 * 0.5 = 104 (0x68) and keeps the RGB unchanged.
     */
    private static int fade(int c, float a) {
        return (Math.round((c >>> 24) * Math.max(0f, Math.min(1f, a))) << 24) | (c & 0x00FFFFFF);
    }

    public BetNoticeMoveScreen(Config config) {
        super(Component.literal("Move hotbar messages"));
        this.config = config;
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
        long now = System.nanoTime();
        // The first frame gets dt = 0 so the chrome does not jump. Later frames are capped at
        // 0.1s, so a stall does not finish the fade in one step.
        float dt = lastNs == 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        if (openAt == 0) openAt = System.currentTimeMillis();
        // Ease the chrome opacity toward its target (70ms time constant), snapping when close.
        float target = clean ? 0f : 1f;
        float tau = 0.07f;
        // With dt = 0 the opacity holds. At 60fps the step is 1 - exp(-0.0167/0.07) ≈ 0.21 of the
        // remaining gap.
        chromeV += (target - chromeV) * (dt <= 0 ? 0f : 1f - (float) Math.exp(-dt / tau));
        if (Math.abs(target - chromeV) < 0.002f) chromeV = target;
        float a = chromeV;
        Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
        BetNotices n = BetNotices.INSTANCE;

        if (dragging && n != null) {
            // Recover the notice's left edge from the cursor grab + measured
            // width, then convert to the stored offset-from-center (snapped
            // to 0 when within 4px).
            int cx = (mouseX - grabDX) + n.lastW / 2 - width / 2;
            config.betNoticeX = Math.abs(cx) <= 4 ? 0 : cx;
            // Stored Y is the distance up from the bottom of the screen.
            config.betNoticeY = Math.max(0,
                    Math.min(height - 8, (height - (mouseY - grabDY)) - n.lastH));
        }

        if (n != null) {
            n.draw(g, minecraft, SAMPLE, 1f, 0f);
            // Outline + centre marker fade out with the chrome.
            Theme.outline(g, n.lastX - 3, n.lastY - 3, n.lastX + n.lastW + 3, n.lastY + n.lastH + 3,
                    fade(0xFFFFD24A, a));
            if (config.betNoticeX == 0) {
                g.fill(width / 2, n.lastY - 8, width / 2 + 1, n.lastY - 4, fade(0xFFFFD24A, a));
            }
        }

        Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
        String help = "§fDrag§7 move · §fScroll§7 size · §fArrows§7 nudge · §fR§7 reset · §fSpace§7 clean view · §fEnter§7 done";
        int tw = Theme.width(font, help);
        int bx = (width - tw) / 2 - 8;
        if (a > 0.003f) {
            g.fill(bx, 12, bx + tw + 16, 32, fade(0xD0101014, a));
            Theme.text(g, font, help, bx + 8, 18, fade(0xFFAAB0BC, a));
            String pos = "§7size §f" + config.betNoticeScale + "% §8· §7"
                    + config.betNoticeY + "px up"
                    + (config.betNoticeX == 0 ? " §8· §7centred"
                       : " §8· §7" + Math.abs(config.betNoticeX) + "px "
                       + (config.betNoticeX < 0 ? "left" : "right"));
            int pw = Theme.width(font, pos);
            g.fill((width - pw) / 2 - 8, 38, (width - pw) / 2 + pw + 8, 58, fade(0xD0101014, a));
            Theme.text(g, font, pos, (width - pw) / 2, 44, fade(0xFFFFD24A, a));
        }

        // Clean-view hint: fades in, holds, then fades out, and only shows
        // as far as the chrome has faded.
        if (clean) {
            long t = System.currentTimeMillis() - cleanAt;
            // The hint fades in over 0–250ms, holds until 1600ms, and is gone by 2050ms.
            // Multiplying by (1 - a) keeps it hidden while the chrome is still fading out.
            float ra = (t < 250 ? t / 250f : t < 1600 ? 1f : Math.max(0f, 1f - (t - 1600) / 450f))
                    * (1f - a);
            if (ra > 0.003f) {
                String back = "§fSpace§7 or §fclick§7 · back to editing";
                int bw = Theme.width(font, back);
                int cx = (width - bw) / 2 - 8;
                g.fill(cx, 12, cx + bw + 16, 32, fade(0xD0101014, ra));
                Theme.text(g, font, back, cx + 8, 18, fade(0xFFAAB0BC, ra));
            }
        }
        // activeFont is shared static state. It is cleared so drawing after this frame does not
        // inherit the menu font.
        Theme.activeFont = null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // This click is consumed, so it cannot also start a drag.
        if (clean) { // any click leaves clean view
            clean = false;
            cleanAt = System.currentTimeMillis();
            return true;
        }
        BetNotices n = BetNotices.INSTANCE;
        // The hit box is the notice's last drawn bounds padded by 4px on each side.
        if (n != null && event.x() >= n.lastX - 4 && event.x() < n.lastX + n.lastW + 4
                && event.y() >= n.lastY - 4 && event.y() < n.lastY + n.lastH + 4) {
            dragging = true;
            // The grab offset is kept relative to the notice's top-left, so the notice does not
            // snap its corner to the cursor.
            grabDX = (int) event.x() - n.lastX;
            grabDY = (int) event.y() - n.lastY;
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            // The config is saved once on release, not on every dragged frame.
            config.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // `sy` is truncated after scaling, so one notch is ±10% and a scroll below 0.1 changes
        // nothing. The range is 50–300%.
        config.betNoticeScale = Math.max(50, Math.min(300, config.betNoticeScale + (int) (sy * 10)));
        config.save();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Bit 1 of the modifiers is GLFW's shift flag.
        int step = (event.modifiers() & 1) != 0 ? 10 : 1; // shift = coarse
        // Outside clean view, Esc falls through to the default branch.
        if (clean && event.key() == 256) { // Esc leaves clean view
            clean = false;
            cleanAt = System.currentTimeMillis();
            return true;
        }
        switch (event.key()) {
            case 263 -> config.betNoticeX -= step;   // left
            case 262 -> config.betNoticeX += step;   // right
            case 265 -> config.betNoticeY += step;   // up
            // Keys never push Y below 0. Up and sideways nudges are not capped here.
            case 264 -> config.betNoticeY = Math.max(0, config.betNoticeY - step); // down
            case 61, 334 -> config.betNoticeScale = Math.min(300, config.betNoticeScale + 10); // + / =
            case 45, 333 -> config.betNoticeScale = Math.max(50, config.betNoticeScale - 10);  // -
            case 82 -> { // R — reset to the default position and size
                config.betNoticeX = 0;
                config.betNoticeY = 80;
                config.betNoticeScale = 100;
            }
            // Returns before the save below, since toggling clean view changes no config.
            case 32 -> { // Space — clean-view toggle
                clean = !clean;
                cleanAt = System.currentTimeMillis();
                return true;
            }
            // Enter and keypad Enter close the screen, and onClose saves.
            case 257, 335 -> { onClose(); return true; }
            default -> { return super.keyPressed(event); }
        }
        config.save();
        return true;
    }

    @Override
    public void onClose() {
        config.save();
        // Always opens GamblingScreen, whichever screen opened this one.
        minecraft.setScreenAndShow(new GamblingScreen(config)); // back to the gambling screen
    }
}
