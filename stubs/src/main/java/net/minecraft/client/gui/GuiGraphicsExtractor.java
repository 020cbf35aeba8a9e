// Stand-in for Minecraft's client class net.minecraft.client.gui.GuiGraphicsExtractor (the game is not served by any registry):
// shapes, items and textures leave no trace; every drawn text is recorded with its on-screen position and colour.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One drawn string: its text, its top-left corner after the pose, and its ARGB colour. */
    public record Text(String text, float x, float y, int color) {}

    public final List<Text> texts = new ArrayList<>();
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int argb) {}

    public void item(ItemStack stack, int x, int y) {}

    public void map(MapRenderState state) {}

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(s, p.x, p.y, color));
    }

    public void text(Font font, Component c, int x, int y, int color, boolean shadow) {
        text(font, c.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String s, int x, int y, int color) {
        text(font, s, x - font.width(s) / 2, y, color, true);
    }
}
