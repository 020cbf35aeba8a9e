// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Commands (without the slash) the client sends to the server: ALLOW_COMMAND may hold one back
 * (the first false stops the rest); COMMAND sees each one sent.
 */
public final class ClientSendMessageEvents {
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(ls -> cmd -> {
        for (AllowCommand l : ls) if (!l.allowSendCommandMessage(cmd)) return false;
        return true;
    });
    public static final Event<Command> COMMAND = new Event<>(ls -> cmd -> { for (Command l : ls) l.onSendCommandMessage(cmd); });

    @FunctionalInterface
    public interface AllowCommand { boolean allowSendCommandMessage(String command); }

    @FunctionalInterface
    public interface Command { void onSendCommandMessage(String command); }
}
