package net.fc.ec3.betting;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.fabricmc.loader.launch.Launcher;

/** Reads for the remote, pacer, autofill and key tests: a player's bet, the names TAB offers after /bet. */
final class Bets {
    private Bets() {}

    /** The newest bet of a player, or null. */
    static Betting.Entry of(String user) {
        Betting.Entry last = null;
        for (Betting.Entry e : Betting.all()) if (e.user.equals(user)) last = e;
        return last;
    }

    /** The ranked names TAB lists first after {@code /bet <typed>}. */
    static List<String> hints(String typed) {
        return Launcher.tab("/bet " + typed, 0).stream().takeWhile(x -> x instanceof RankedSuggestion).map(Suggestion::getText).toList();
    }
}
