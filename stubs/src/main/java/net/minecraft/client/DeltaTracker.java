// Stand-in for Minecraft's client interface net.minecraft.client.DeltaTracker (the game is not served by any registry): frame timing, passed to HUD elements.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {};
}
