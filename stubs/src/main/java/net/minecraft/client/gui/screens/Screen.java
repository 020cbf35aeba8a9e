// Stand-in for Minecraft's client class net.minecraft.client.gui.screens.Screen (the game is not served by any registry): only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final List<GuiEventListener> children = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    /**
     * The title is dropped, unlike the game's Screen, which keeps it.
     */
    protected Screen(Component title) {}

    /** Called by Minecraft.setScreen with the GUI size. */
    public final void init(Minecraft mc, int width, int height) {
        minecraft = mc;
        font = mc.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {}

    public void added() {}

    public void removed() {}

    public List<GuiEventListener> children() {
        return children;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    /**
     * Mouse and typed input never reach children here, unlike the game's Screen, which forwards
     * them.
     */
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean charTyped(CharacterEvent e) {
        return false;
    }

    /** Escape closes the screen. */
    public boolean keyPressed(KeyEvent e) {
        // Escape always closes here, while the game first checks shouldCloseOnEsc.
        if (e.key() != GLFW.GLFW_KEY_ESCAPE) return false;
        onClose();
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
