/*
 * Checks the item names TAB offers after /ah, /auction and /orders, fed by a local MarketServer
 * that reads a tape file. Suggestions come from NameAutofill.augment, which merges its names into
 * what the chat box already had. Because the market data arrives in the background, the first
 * check polls until it shows up. A held item is put ahead of the market's.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import example.market.MarketServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** TAB after /ah, /auction or /orders offers items, the market's most traded first. */
class ItemAutofillTest {
    /**
     * An empty suggestion set at range 0–0; assertSame below uses it to see augment hand its input
     * back untouched.
     */
    static final Suggestions NONE = new Suggestions(StringRange.between(0, 0), List.of());

    @BeforeAll
    static void start() throws Exception {
        long now = System.currentTimeMillis();
        Path tape = Files.createTempFile("tape", ".txt");
        // Each tape line is a time, two numbers and an item name; Cobblestone's 500 ranks it most
        // traded, and its 12 shows in the tooltip as ~$12.
        Files.writeString(tape, now + " 40 1200 Diamond\n" + now + " 500 12 Cobblestone\n" + now + " 5 90 Golden Apple\n");
        MarketServer.start(tape);
        Game.start();
    }

    /** What the chat box offers for {@code text}, as CommandSuggestionsNamesMixin asks for it. */
    static List<Suggestion> tab(String text) {
        return NameAutofill.augment(text, text.length(), NONE).getList();
    }

    @Test
    void tabAfterAhPutsTheMarketsMostTradedFirst() {
        List<Suggestion> s = tab("/ah ");
        // Up to 100 passes of wait 100, about 10 s, until Cobblestone leads the list.
        for (int i = 0; i < 100 && (s.isEmpty() || !s.get(0).getText().equals("Cobblestone")); i++) {
            Game.type("wait 100");
            s = tab("/ah ");
        }
        assertEquals(List.of("Cobblestone", "Diamond", "Golden Apple"), s.stream().map(Suggestion::getText).toList());
        assertTrue(s.get(0).getTooltip().getString().contains("#1 most traded §8· §7~$12"), s.get(0).getTooltip().getString());
        // Prefixes match regardless of case and word by word: dia finds Diamond, and gold ap finds
        // Golden Apple.
        assertEquals("Diamond", tab("/orders dia").get(0).getText());
        assertEquals("Golden Apple", tab("/auction gold ap").get(0).getText());
        assertSame(NONE, NameAutofill.augment("/ah sell ", 9, NONE), "/ah sell is left to the server");

        // A diamond sword in the first slot ranks first for /ah d, ahead of market items that
        // start with d.
        Minecraft.getInstance().player.getInventory().setItem(0, new ItemStack(Items.register("diamond_sword"), 1));
        Suggestion first = tab("/ah d").get(0);
        assertEquals("Diamond Sword", first.getText(), "what you hold comes first");
        assertTrue(first.getTooltip().getString().contains("in your hand"));
    }
}
