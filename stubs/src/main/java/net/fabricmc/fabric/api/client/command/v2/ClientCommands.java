// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommands (Fabric API is not served by any registry): only what this mod and the launcher use.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** Builders for client command trees, and the dispatcher in use. */
public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> active;

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Null until {@link #activate()} ran. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() { return active; }

    /** Builds a new dispatcher, lets every mod register into it, and makes it the active one (on joining a world). */
    public static CommandDispatcher<FabricClientCommandSource> activate() {
        CommandDispatcher<FabricClientCommandSource> d = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(d, null);
        active = d;
        return d;
    }
}
