/*
 * Reorders the list returned by vanilla's suggestion sort: RankedSuggestion rows come first in
 * ascending rank, followed by every other row in its sorted order.
 */
package net.fc.ec3.mixin;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.List;

import net.fc.ec3.betting.RankedSuggestion;
import net.minecraft.client.gui.components.CommandSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * After vanilla sorts the suggestion list, moves the RankedSuggestion rows to
 * the top, ordered by rank; the other rows keep their order behind them.
 */
@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsRankMixin {
    @Inject(method = "sortSuggestions", at = @At("RETURN"), cancellable = true)
    private void ec3$rankedFirst(CallbackInfoReturnable<List<Suggestion>> cir) {
        List<Suggestion> in = cir.getReturnValue();
        List<Suggestion> ranked = new ArrayList<>();
        for (Suggestion s : in) if (s instanceof RankedSuggestion) ranked.add(s);
        // With no ranked rows, the vanilla list is returned untouched.
        if (ranked.isEmpty()) return;
        // Lower rank comes first; List.sort is stable, so equal ranks keep vanilla's relative
        // order.
        ranked.sort((a, b) -> Integer.compare(((RankedSuggestion) a).rank, ((RankedSuggestion) b).rank));
        // Example: sorted [a, R2, b, R1] becomes [R1, R2, a, b].
        List<Suggestion> out = new ArrayList<>(ranked);
        for (Suggestion s : in) if (!(s instanceof RankedSuggestion)) out.add(s);
        cir.setReturnValue(out);
    }
}
