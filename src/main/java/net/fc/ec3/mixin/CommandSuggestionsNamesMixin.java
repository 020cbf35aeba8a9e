/*
 * Before the suggestion list is shown, a finished suggestion future is swapped for one already
 * completed with NameAutofill's augmented result. The replacement is kept in ec3$done so that
 * later showSuggestions calls recognise it and do not add names a second time.
 */
package net.fc.ec3.mixin;

import com.mojang.brigadier.suggestion.Suggestions;

import java.util.concurrent.CompletableFuture;

import net.fc.ec3.betting.NameAutofill;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds names to a finished suggestion result through NameAutofill. Only a
 * result that has already completed is touched, and our own replacement is
 * never augmented again.
 */
@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsNamesMixin {
    @Shadow @Final private EditBox input;
    @Shadow private CompletableFuture<Suggestions> pendingSuggestions;

    @Unique private CompletableFuture<Suggestions> ec3$done;

    @Inject(method = "showSuggestions", at = @At("HEAD"))
    private void ec3$names(boolean narrate, CallbackInfo ci) {
        CompletableFuture<Suggestions> p = pendingSuggestions;
        // Null, unfinished or failed futures are left unchanged, so the join below never blocks or
        // throws for a pending result.
        if (p == null || p == ec3$done || !p.isDone() || p.isCompletedExceptionally()) return;
        try {
            Suggestions base = p.join();
            Suggestions aug = NameAutofill.augment(input.getValue(), input.getCursorPosition(), base);
            // When augment hands back the same instance, the vanilla future stays in place.
            if (aug != base) {
                ec3$done = CompletableFuture.completedFuture(aug);
                // Since this runs at HEAD, the rest of showSuggestions reads the replaced future.
                pendingSuggestions = ec3$done;
            }
        } catch (Throwable ignored) {}
    }
}
