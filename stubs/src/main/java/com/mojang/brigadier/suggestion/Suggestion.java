// Stand-in for Mojang's brigadier class com.mojang.brigadier.suggestion.Suggestion (the game's command library is not served by any registry): only what this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** A text to put over a span of the typed line, with an optional tooltip. */
public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }

    public String getText() { return text; }

    public Message getTooltip() { return tooltip; }

    /** The same replacement over the wider {@code range}: the typed text it now also covers is kept around it. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        String text = command.substring(range.start(), this.range.start()) + this.text + command.substring(this.range.end(), range.end());
        return new Suggestion(range, text, tooltip);
    }
}
