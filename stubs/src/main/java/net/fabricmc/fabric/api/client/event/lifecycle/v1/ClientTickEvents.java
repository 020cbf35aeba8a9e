// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Fired at the start and end of every client tick. */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(ls -> mc -> { for (StartTick l : ls) l.onStartTick(mc); });
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> mc -> { for (EndTick l : ls) l.onEndTick(mc); });

    @FunctionalInterface
    public interface StartTick { void onStartTick(Minecraft client); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(Minecraft client); }
}
