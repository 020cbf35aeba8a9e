// Stand-in for Mojang's brigadier class com.mojang.brigadier.context.CommandContext (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source a command runs for and the arguments read from the typed line. */
public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> type) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "'");
        return type.cast(v);
    }
}
