/*
 * Drives the /bet switches through the simulated game and checks three places at once: the mode
 * Betting reports, the Config fields with the settings file they are saved to, and the chat lines
 * the commands print. The short forms "a", "g" and "mode g" must land on the same mode as the long
 * ones.
 */
package net.fc.ec3.bet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;
import net.fc.ec3.Theme;
import net.fc.ec3.betting.Betting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Betting on/off, gamble or auction mode, the status line and the settings summary. */
class BetStatusCommandsTest {

    @Test
    void switchesAndReportsModeAndSettings() throws Exception {
        Game.start();
        Game.type("/bet on", "/bet a");
        assertEquals(Betting.Mode.AUCTION, Betting.mode());
        // The auction status line carries the delay and refund fields, which the gamble line
        // checked below leaves out.
        assertEquals("Betting ON · auction mode · session #1 · profit 0 · delay 20s · refund off · GUI /bet", Game.lastChat());
        Game.type("/bet mode g");
        assertEquals(Betting.Mode.GAMBLE, Betting.mode());
        assertEquals("Betting ON · gamble mode · session #1 · profit 0 · GUI /bet", Game.lastChat());
        // The last mode command in this chain is "mode a", so AUCTION is the mode saved while
        // betting is off.
        Game.type("/bet mode auction", "/bet g", "/bet mode a", "/bet off");
        assertFalse(EC3Client.CONFIG.bettingEnabled);
        assertEquals("AUCTION", EC3Client.CONFIG.bettingMode);
        String saved = Files.readString(Game.dir.resolve("entityculling3/settings.txt"));
        // The newline on each side makes every key=value match a whole line of the file and not
        // part of a longer one.
        assertTrue(saved.contains("\nbettingEnabled=false\n") && saved.contains("\nbettingMode=AUCTION\n"), saved);

        List<Component> chat = Minecraft.getInstance().gui.hud.getChat().messages;
        // The chat size is noted first so that only the lines /bet settings adds are read;
        // Theme.strip drops formatting so the comparisons are on visible text.
        int from = chat.size();
        Game.type("/bet settings");
        List<String> lines = chat.subList(from, chat.size()).stream().map(c -> Theme.strip(c.getString())).toList();
        assertTrue(lines.get(0).startsWith("Betting off · auction mode"), lines.toString());
        assertEquals("Min none · Max none · Payout x2.0 · Lineup 3 · Title The Red Room", lines.get(1));
        // The last settings line holds the "none yet" text, since nothing has been bet in this
        // game.
        assertTrue(lines.get(lines.size() - 1).contains("none yet"), lines.toString());
    }
}
