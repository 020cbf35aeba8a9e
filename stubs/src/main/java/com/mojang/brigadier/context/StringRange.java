// Stand-in for Mojang's brigadier class com.mojang.brigadier.context.StringRange (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.context;

/** A span [start, end) of the typed line. */
public record StringRange(int start, int end) {
    public static StringRange between(int start, int end) { return new StringRange(start, end); }

    /** The smallest span covering both. */
    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }
}
