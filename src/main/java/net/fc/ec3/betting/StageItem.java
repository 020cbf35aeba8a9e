package net.fc.ec3.betting;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Draws a real 3D item model (or a map's picture) into the GUI via the Fabric Picture-in-Picture API.
 *
 * The item is rendered into the offscreen PIP texture and that finished texture is then blitted into
 * the GUI as one textured quad. If the PIP path fails, the item is drawn as a flat GUI item instead.
 */
public final class StageItem {
    private StageItem() {}

    /** Pose-stamped snapshot of one item to render into the PIP texture. */
    public record State(
        TrackingItemStackRenderState item,
        int x0, int y0, int x1, int y1,
        float size,
        float yaw, float pitch, float roll,
        float alpha,
        ScreenRectangle scissorArea, ScreenRectangle bounds,
        Matrix3x2fc pose
    ) implements PictureInPictureRenderState {
        /**
         * The PIP renderer scales the model by this. draw() stores the on-screen diameter in
         * pixels here.
         */
        public float scale() {
            return size;
        }
    }

    private static boolean registered;
    /**
     * Once set, every draw uses the flat GUI-item path.
     */
    private static boolean broken;

    /** Register the picture-in-picture renderer (only once). */
    public static void register() {
        if (registered) return;
        registered = true;
        try {
            // The factory ignores its argument and builds a fresh Renderer.
            PictureInPictureRendererRegistry.register(c -> new Renderer());
        } catch (Throwable t) {
            broken = true;
        }
    }

    private static final Map<Object, TrackingItemStackRenderState> CACHE = new HashMap<>();

    /**
     * Queue one item drawn centred at (cx,cy) — in the CURRENT modelview space — with full-render
     * diameter {@code size}. {@code yaw}/{@code pitch}/{@code roll} (degrees) orient the REAL 3D item
     * model. Maps get their actual picture instead. {@code alpha} fades it.
     */
    public static void draw(GuiGraphicsExtractor g, ItemStack stack, float cx, float cy, float size,
                            float yaw, float pitch, float roll, float alpha) {
        // Ignores null or empty stacks, diameters under 2 and nearly invisible alpha.
        if (stack == null || stack.isEmpty() || size < 2f || alpha <= 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        // Maps: draw the map's picture as a flat card instead of the 3D model.
        if (drawMap(g, mc, stack, cx, cy, size, yaw, roll, alpha)) return;
        if (!broken) {
            try {
                // A fresh state per call, because the queued State keeps a reference to it until
                // the PIP is rendered.
                TrackingItemStackRenderState st = new TrackingItemStackRenderState();
                mc.getItemModelResolver().updateForTopItem(st, stack, ItemDisplayContext.GUI, mc.level, mc.player, 0);
                // Centre on the screen pixel containing (cx, cy) in true screen space, and carry the fractional
                // remainder as a pose translation.
                Matrix3x2f m = new Matrix3x2f(g.pose());
                // PIP bounds live in screen space, so (cx, cy) is pushed through the current pose
                // first.
                float sx = m.m00() * cx + m.m10() * cy + m.m20();
                float sy = m.m01() * cx + m.m11() * cy + m.m21();
                // Uses the length of the pose's x axis as its scale, which holds only for uniform
                // scaling. For example, pose scale 2 and size 40 give px = 80.
                float k = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
                float px = size * k;                              // on-screen diameter in pixels
                // For px = 80, half = 76, so the box runs from ix - 76 to ix + 77.
                int half = (int) Math.ceil(px * 0.95f);          // slightly generous bound
                int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy);
                // The box stays on whole pixels, while the sub-pixel remainder moves the finished
                // blit.
                Matrix3x2f pose = new Matrix3x2f().translation(sx - ix, sy - iy);
                int x0 = ix - half, y0 = iy - half, x1 = ix + half + 1, y1 = iy + half + 1;
                // The bounds are one pixel wider and taller than x0..x1 and y0..y1.
                ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
                // A null scissor area means the blit is not clipped.
                State s = new State(st, x0, y0, x1, y1, px, yaw, pitch, roll, alpha, null, bounds, pose);
                // A missing or renamed field throws here and switches this class to the flat path.
                guiState(g).addPicturesInPictureState(s);
                return;
            } catch (Throwable ex) {
                broken = true;
            }
        }
        // Fallback path: flat GUI item, squashed horizontally by the yaw.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate((float) Math.toRadians(roll));
        float k = size / 16f;
        // The flat item is 16x16 drawn at -8, -8 so it is centred. cos(yaw) narrows it to zero
        // width at 90° and mirrors it past that.
        g.pose().scale(k * (float) Math.cos(Math.toRadians(yaw)), k);
        g.item(stack, -8, -8);
        g.pose().popMatrix();
    }

    private static final Identifier MAP_BG = Identifier.parse("textures/map/map_background.png");
    /**
     * Shared and overwritten on every map draw.
     */
    private static final MapRenderState MAP_STATE = new MapRenderState();

    /**
     * Draws a held map's real picture as a flat card (the map background + the decoded map texture).
     * Returns true if it was a map and we drew it (so the caller should skip the 3D item path). Degrades
     * to not-handled on any error so a bad map id can never break the scene.
     */
    private static boolean drawMap(GuiGraphicsExtractor g, Minecraft mc, ItemStack stack,
                                   float cx, float cy, float size, float yaw, float roll, float alpha) {
        try {
            MapId mapId = stack.get(DataComponents.MAP_ID);
            if (mapId == null || mc.level == null) return false;
            MapItemSavedData data = MapItem.getSavedData(mapId, mc.level);
            if (data == null) return false;
            // For size 100, k = 0.799, so the card is about 115 units across.
            float k = size * 1.15f / 144f;                       // map background is 144px
            // abs() prevents mirroring, and the 0.04 floor keeps the card visible at yaw 90°.
            float sx = k * (float) Math.max(0.04, Math.abs(Math.cos(Math.toRadians(yaw))));
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate((float) Math.toRadians(roll));       // keep map upright in its camera plane
            g.pose().scale(sx, k);
            // Shifts so the 144-unit card is centred on (cx, cy).
            g.pose().translate(-72f, -72f);
            int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
            g.blit(RenderPipelines.GUI_TEXTURED, MAP_BG, 0, 0, 0f, 0f, 144, 144, 144, 144, (a << 24) | 0xFFFFFF);
            // The map picture takes no alpha here, so it is shown only once the card is fairly
            // opaque.
            if (alpha > 0.35f) {
                // An 8-unit inset on each side leaves 128 units, the size of a map picture.
                g.pose().translate(8f, 8f);
                mc.getMapRenderer().extractRenderState(mapId, data, MAP_STATE);
                g.map(MAP_STATE);
            }
            g.pose().popMatrix();
            return true;
        } catch (Throwable t) {
            // Any failure reports "not a map", so the caller goes on to draw the item normally.
            return false;
        }
    }

    /** Reach the (private) GUI render state through the GuiGraphicsExtractor so we can submit a PIP. */
    private static GuiRenderState guiState(GuiGraphicsExtractor g) throws Exception {
        if (stateField == null) {
            stateField = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
            stateField.setAccessible(true);
        }
        return (GuiRenderState) stateField.get(g);
    }
    private static Field stateField;

    /** The custom renderer: renders the item model into the PIP texture, then blits that texture into the GUI. */
    public static final class Renderer extends PictureInPictureRenderer<State> {
        public Renderer() {}

        public Class<State> getRenderStateClass() { return State.class; }

        protected String getTextureLabel() { return "examplemod_stage_item"; }

        /**
         * Puts the model origin at the vertical centre of the texture.
         */
        protected float getTranslateY(int h, int guiScale) { return (float) h / 2f; }

        @Override
        protected void renderToTexture(State state, PoseStack m, SubmitNodeCollector c) {
            // Flips Y and Z, because GUI Y runs down while model Y runs up.
            m.scale(1f, -1f, -1f);
            boolean block = state.item().usesBlockLight();
            // The ±30° X tilts cancel when all angles are zero. Otherwise yaw, pitch and roll turn
            // about axes tilted 30° around X.
            if (block) {
                m.mulPose(Axis.XP.rotationDegrees(30f));
                m.mulPose(Axis.ZP.rotationDegrees(-state.roll()));
                m.mulPose(Axis.XP.rotationDegrees(state.pitch()));
                m.mulPose(Axis.YP.rotationDegrees(state.yaw()));
                m.mulPose(Axis.XP.rotationDegrees(-30f));
            } else {
                m.mulPose(Axis.ZP.rotationDegrees(-state.roll()));
                m.mulPose(Axis.XP.rotationDegrees(state.pitch()));
                m.mulPose(Axis.YP.rotationDegrees(state.yaw()));
            }
            Minecraft.getInstance().gameRenderer.lighting().setupFor(
                block ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
            // 15728880 is packed full block and sky light, so the item is lit at full brightness.
            state.item().submit(m, c, 15728880, OverlayTexture.NO_OVERLAY, 0);
        }

        @Override
        protected void blitTexture(State state, GuiRenderState guiRenderState) {
            float a = Math.max(0f, Math.min(1f, state.alpha()));
            // Nearly opaque items use the stock blit.
            if (a >= 0.999f) { super.blitTexture(state, guiRenderState); return; }
            // fade the item by tinting the blit's vertex colour (premultiplied pipeline, so scaling
            // rgb+a by the same factor fades cleanly).
            try {
                if (viewField == null) {
                    viewField = PictureInPictureRenderer.class.getDeclaredField("textureView");
                    viewField.setAccessible(true);
                }
                GpuTextureView view = (GpuTextureView) viewField.get(this);
                int av = Math.round(a * 255f);
                // In the premultiplied pipeline the texel is multiplied by this colour. For
                // example, a = 0.5 gives 0x80808080, which halves both RGB and alpha.
                int argb = (av << 24) | (av << 16) | (av << 8) | av;   // uniform alpha 'a' = fade factor
                guiRenderState.addBlitToCurrentLayer(new BlitRenderState(
                    RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                    TextureSetup.singleTexture(view, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)),
                    state.pose(), state.x0(), state.y0(), state.x1(), state.y1(),
                    0f, 1f, 1f, 0f, argb, state.scissorArea(), null));
            } catch (Throwable t) {
                super.blitTexture(state, guiRenderState);   // fall back to opaque rather than crash
            }
        }
        private static Field viewField;
    }
}
