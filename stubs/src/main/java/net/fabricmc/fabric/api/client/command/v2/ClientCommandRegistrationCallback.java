// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback (Fabric API is not served by any registry): only what this mod uses.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

/** Fired with a fresh client dispatcher for mods to add their commands to (see {@link ClientCommands#activate()}). */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(ls -> (dispatcher, access) -> {
        for (ClientCommandRegistrationCallback l : ls) l.register(dispatcher, access);
    });

    /** {@code registryAccess} is the game's registry context, which this stand-in doesn't model (always null). */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
