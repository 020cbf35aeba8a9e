// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry (Fabric API is not served by any registry): only what this mod and the launcher use.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order: the game's own first, then the mods' in the order added. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // The stand-in game has no sidebar of its own to draw.
        ELEMENTS.put(VanillaHudElements.SCOREBOARD, (g, dt) -> {});
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }

    /** {@code replacer} gets the current element and returns the one drawn in its place. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.computeIfPresent(id, (k, old) -> replacer.apply(old));
    }

    /** Draws every layer in order (what the game's HUD does each frame). */
    public static void extractAll(GuiGraphicsExtractor g, DeltaTracker dt) {
        for (HudElement e : List.copyOf(ELEMENTS.values())) e.extractRenderState(g, dt);
    }
}
