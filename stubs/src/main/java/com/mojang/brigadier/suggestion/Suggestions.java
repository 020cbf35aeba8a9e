// Stand-in for Mojang's brigadier class com.mojang.brigadier.suggestion.Suggestions (the game's command library is not served by any registry): only what this mod and the dispatcher use.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The completions offered for one span of the typed line. */
public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = list;
    }

    public StringRange getRange() { return range; }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    /** Several results as one: every suggestion is widened to the span covering them all. */
    public static Suggestions merge(String command, Collection<Suggestions> all) {
        StringRange range = null;
        for (Suggestions s : all) if (!s.isEmpty()) range = range == null ? s.range : StringRange.encompassing(range, s.range);
        List<Suggestion> out = new ArrayList<>();
        if (range == null) return new Suggestions(StringRange.between(0, 0), out);
        for (Suggestions s : all) for (Suggestion x : s.list) out.add(x.expand(command, range));
        return new Suggestions(range, out);
    }
}
