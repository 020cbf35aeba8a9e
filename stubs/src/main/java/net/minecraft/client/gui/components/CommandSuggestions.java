// Stand-in for Minecraft's client class net.minecraft.client.gui.components.CommandSuggestions (the game is not served by any registry):
// the suggestion list under the chat box, shown on TAB.
package net.minecraft.client.gui.components;

import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.loader.launch.Mixins;

public class CommandSuggestions {
    /** The suggestions for the box's text, read past its "/", over spans of the whole text (the launcher sets it). */
    public static Function<String, Suggestions> provider = s -> new Suggestions(StringRange.between(0, 0), List.of());

    private EditBox input;
    private CompletableFuture<Suggestions> pendingSuggestions;
    public List<Suggestion> shown = List.of();

    public CommandSuggestions(EditBox input) {
        this.input = input;
    }

    /** Asks for the suggestions at the cursor; each keeps its own class. */
    public void updateCommandInfo() {
        String text = input.getValue().substring(0, input.getCursorPosition());
        pendingSuggestions = CompletableFuture.completedFuture(text.startsWith("/") ? provider.apply(text) : new Suggestions(StringRange.between(0, 0), new ArrayList<>()));
    }

    public void showSuggestions(boolean narrate) {
        if (Mixins.head(this, "showSuggestions", narrate)) return;
        if (pendingSuggestions != null && pendingSuggestions.isDone()) shown = sortSuggestions(pendingSuggestions.join());
    }

    private List<Suggestion> sortSuggestions(Suggestions s) {
        List<Suggestion> out = new ArrayList<>(s.getList());
        out.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return Mixins.ret(this, "sortSuggestions", out, s);
    }
}
