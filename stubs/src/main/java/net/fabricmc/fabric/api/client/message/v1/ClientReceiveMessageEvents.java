// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/**
 * Game (server system) messages as they arrive, chat lines and action-bar ({@code overlay}) lines
 * alike: ALLOW_GAME may hide one (the first false stops the rest); GAME sees each one shown.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (msg, overlay) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(msg, overlay)) return false;
        return true;
    });
    public static final Event<Game> GAME = new Event<>(ls -> (msg, overlay) -> { for (Game l : ls) l.onReceiveGameMessage(msg, overlay); });

    @FunctionalInterface
    public interface AllowGame { boolean allowReceiveGameMessage(Component message, boolean overlay); }

    @FunctionalInterface
    public interface Game { void onReceiveGameMessage(Component message, boolean overlay); }
}
