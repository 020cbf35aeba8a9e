/*
 * Checks the player names offered on TAB, learned from whispers, tpa requests, server replies and
 * the user's own /msg. Bets.hints gives the /bet list, whose sources the /bet autofill command
 * filters. hints() calls NameAutofill.augment on an empty suggestion set, and tabbed() goes
 * through Launcher.tab. Names the server said it didn't know are dropped, the user's own name is
 * never offered, and a player seen leaving is left out only for commands that need them online.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.launch.Launcher;
import net.fc.ec3.Game;
import net.fc.ec3.ui.AutofillScreen;
import net.minecraft.client.Minecraft;

/** TAB offers the player names learned from chat and from what the user typed. */
class NameAutofillTest {

    @BeforeAll
    static void start() {
        Game.start();
    }

    /** The names TAB puts first in the chat box for a server command, as CommandSuggestionsNamesMixin asks. */
    static List<String> hints(String text) {
        // An empty suggestion set at the cursor, so every name returned is one that augment added.
        Suggestions s = NameAutofill.augment(text, text.length(), new Suggestions(StringRange.between(text.length(), text.length()), List.of()));
        return s.getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void tabAfterBetHintsLearnedNames() {
        // Three ways to learn a name: a whisper to this account, a /msg typed here, and a tpa
        // request.
        Game.type("chat Alice whispers to you: hi", "/msg Bob hey", "chat Carl sent you a tpa request");
        List<String> names = Bets.hints("");
        assertTrue(names.containsAll(List.of("Alice", "Bob", "Carl")), names.toString());
        // A lower-case prefix still finds Bob.
        assertEquals(List.of("Bob"), Bets.hints("b"));

        // Limited to players who messaged this account, the list is just Alice; a bare /bet
        // autofill bet then shows the filter in force.
        Game.type("/bet autofill bet msgin:all");
        assertTrue(Game.lastChat().contains("Messaged me ×all"), Game.lastChat());
        assertEquals(List.of("Alice"), Bets.hints(""));
        Game.type("/bet autofill bet");
        assertTrue(Game.lastChat().contains("(msgin:all)"), Game.lastChat());
        // default resets the filter, and junk is refused.
        Game.type("/bet autofill bet default", "/bet autofill bet junk");
        assertTrue(Game.lastChat().startsWith("Didn't understand"), Game.lastChat());
        Game.type("/bet autofill nope");
        assertTrue(Game.lastChat().startsWith("No autofill for"), Game.lastChat());

        // The edit screen opens and shows the filter in force under Right now.
        Game.type("/bet autofill edit");
        assertInstanceOf(AutofillScreen.class, Minecraft.getInstance().screen);
        assertTrue(Game.screen().contains("Right now"), Game.screen());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void linkDmsNotOnlineAndSelf() {
        // Eve's DM holds a link, and Host is this account's own name.
        Game.type("chat Eve whispers to you: free giveaway at discord.gg/x", "chat Host whispers to you: me");
        assertEquals("Eve", hints("/ignore ").get(0), "a DM with a link makes its sender the one to ignore");
        assertFalse(hints("/msg ").contains("Eve"), "and not someone to message");
        assertFalse(Bets.hints("").contains("Host"), "never yourself");

        // Player not found after /msg Zed removes Zed from the names.
        Game.type("/msg Zed hi", "chat Player not found.");
        assertFalse(hints("/msg ").contains("Zed"), "a name the server didn't know is dropped");
    }

    @Test
    void aNameSeenGoneIsLeftOutOnlyWhereTheCommandNeedsThemOnline() {
        Game.type("/msg Steve hi", "chat Steve left the game");
        assertFalse(tabbed("/msg St").contains("Steve"), tabbed("/msg St").toString());
        assertFalse(tabbed("/tpa St").contains("Steve"));
        assertEquals("Steve", tabbed("/pay St").get(0), "paying needs nobody online");
        // An entry in the player list brings Steve back for /msg.
        Game.type("player Steve");
        assertEquals("Steve", tabbed("/msg St").get(0), "back in the tab list");
    }

    static List<String> tabbed(String text) {
        return Launcher.tab(text, 0).stream().map(Suggestion::getText).toList();
    }
}
