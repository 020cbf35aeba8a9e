package net.fc.ec3.betting;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/** Reads for the remote, pacer, autofill and key tests: a player's bet, the names TAB offers after /bet. */
final class Bets {
    private Bets() {}

    /** The newest bet of a player, or null. */
    static Betting.Entry of(String user) {
        Betting.Entry last = null;
        for (Betting.Entry e : Betting.all()) if (e.user.equals(user)) last = e;
        return last;
    }

    /** What TAB lists for {@code text} in a chat box, in the order shown. */
    static List<Suggestion> tab(String text) {
        Minecraft mc = Minecraft.getInstance();
        Screen was = mc.screen;
        ChatScreen chat = new ChatScreen(text, false);
        mc.setScreen(chat);
        chat.keyPressed(new KeyEvent(GLFW.GLFW_KEY_TAB, 0, 0));
        mc.setScreen(was);
        return chat.commandSuggestions.shown;
    }

    /** The ranked names TAB lists first after {@code /bet <typed>}. */
    static List<String> hints(String typed) {
        return tab("/bet " + typed).stream().takeWhile(x -> x instanceof RankedSuggestion).map(Suggestion::getText).toList();
    }
}
