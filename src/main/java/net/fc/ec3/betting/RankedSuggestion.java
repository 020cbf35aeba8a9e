package net.fc.ec3.betting;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;

/** A suggestion with an explicit rank (lower comes first), kept
 *  through {@link #expand}. */
public final class RankedSuggestion extends Suggestion {
    public final int rank;
    public RankedSuggestion(StringRange range, String text, int rank) { super(range, text); this.rank = rank; }
    public RankedSuggestion(StringRange range, String text, int rank, Message tooltip) {
        super(range, text, tooltip); this.rank = rank;
    }

    /**
     * super.expand builds a plain Suggestion, so without this override the rank would be lost
     * whenever the range is expanded.
     */
    @Override
    public Suggestion expand(String command, StringRange range) {
        Suggestion e = super.expand(command, range);
        // an unchanged expansion is returned as is; otherwise keep the rank
        return e == this ? this : new RankedSuggestion(e.getRange(), e.getText(), rank, e.getTooltip());
    }
}
