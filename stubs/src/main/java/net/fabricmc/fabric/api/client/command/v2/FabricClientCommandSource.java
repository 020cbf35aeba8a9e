// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource (Fabric API is not served by any registry): only what this mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Who a client command runs for: the local client; its feedback goes to the chat box. */
public final class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) { this.client = client; }

    public void sendFeedback(Component message) { client.gui.hud.getChat().addClientSystemMessage(message); }

    public Minecraft getClient() { return client; }
}
