// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** AFTER_INIT fires each time a screen has been initialised; afterExtract(screen) after that screen has drawn. */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, g, mx, my, delta) -> {
            for (AfterExtract l : ls) l.afterExtract(sc, g, mx, my, delta);
        }));
    }

    @FunctionalInterface
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float tickDelta); }
}
