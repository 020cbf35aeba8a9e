/*
 * Checks that settings round-trip through Config.loadOrDefault and save, whether changed by
 * in-game commands or by writing fields directly, and how loading treats out-of-range, duplicate,
 * unknown, malformed and differently encoded lines. Each test works on its own file, so the cases
 * share no state.
 */
package net.fc.ec3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings kept across restarts, and Config's load rules. */
class ConfigTest {

    @TempDir
    Path tmp;

    @Test
    void settingsChangedInGameSurviveARestart() {
        // The game keeps its settings under its own temporary folder, and reloading that file
        // after the commands shows they were saved to disk, not only held in memory.
        Game.start();
        Game.type("/bet lineup 7", "/bet marker text Break {n} = go", "/bet a");
        Config again = Config.loadOrDefault(Game.dir.resolve("entityculling3/settings.txt"));
        assertEquals(7, again.bettingHudRows);
        assertEquals("Break {n} = go", again.betMarkerText);
        assertEquals("AUCTION", again.bettingMode);
    }

    @Test
    void keysWrittenAreReadBack() {
        Path f = tmp.resolve("sub/settings.txt");
        Config c = Config.loadOrDefault(f);
        assertTrue(Files.exists(f), "first load writes the defaults");
        c.betHudAnchor = Config.Anchor.BOTTOM_RIGHT;
        c.bettingMultiplier = 2.5;
        // A value beyond the int range checks that this setting survives save and load as a long.
        c.bettingAuctionMinBid = 123_456_789_000L;
        // Equals signs and semicolons inside a value must come back unchanged.
        c.betMarkerFade = "a=b;c";
        c.betCoinOn = false;
        c.save();
        Config r = Config.loadOrDefault(f);
        assertEquals(Config.Anchor.BOTTOM_RIGHT, r.betHudAnchor);
        assertEquals(2.5, r.bettingMultiplier);
        assertEquals(123_456_789_000L, r.bettingAuctionMinBid);
        assertEquals("a=b;c", r.betMarkerFade);
        assertFalse(r.betCoinOn);
    }

    @Test
    void loadClampsIgnoresUnknownKeysAndSkipsBadLines() throws Exception {
        Path f = tmp.resolve("settings.txt");
        Files.writeString(f, String.join("\n",
                "# a comment=1",
                "bettingHudRows=99",
                "bettingMultiplier=0.1",
                "betHudBoundR=-3",
                "noSuchKey=5",
                "betHudX=1",
                "betHudX=2",
                "just some words",
                "bettingMinBet=12.5",
                "bettingDoubleTo=NaN",
                "betHudAnchor=Nowhere",
                "betHudAnchor=top_right",
                "bettingMode=auc",
                "remoteToken=",
                "remotePushUrl=https://legacy-relay.example/api/push",
                "remoteCommandUrl=https://legacy-relay.example.org/x",
                "  bettingTitle =  Lucky Den  "));
        // Worked cases: 99 rows clamps down to 30, multiplier 0.1 rises to 0.5, a negative bound
        // becomes 0, the second betHudX wins, 12.5 is not a whole number so the default 0 stays,
        // NaN falls back to 2.1, the unknown anchor is skipped and the lowercase one is accepted,
        // "auc" selects AUCTION, and spaces around key and value are dropped.
        Config c = Config.loadOrDefault(f);
        assertEquals(30, c.bettingHudRows);
        assertEquals(0.5, c.bettingMultiplier);
        assertEquals(0.0, c.betHudBoundR);
        assertEquals(2, c.betHudX, "a later duplicate wins");
        assertEquals(0L, c.bettingMinBet, "unparsable number keeps the default");
        assertEquals(2.1, c.bettingDoubleTo, "non-finite values are dropped");
        assertEquals(Config.Anchor.TOP_RIGHT, c.betHudAnchor);
        assertEquals("AUCTION", c.bettingMode);
        assertEquals(Config.DEFAULT_REMOTE_TOKEN, c.remoteToken);
        // The push address read from the file is replaced, while the command address is kept as
        // written.
        assertEquals("https://relay.example/api/push", c.remotePushUrl);
        assertEquals("https://legacy-relay.example.org/x", c.remoteCommandUrl);
        assertEquals("Lucky Den", c.bettingTitle);
        // Loading writes the cleaned settings back: clamped values appear, and unknown keys and
        // lines without a key are gone.
        String saved = Files.readString(f);
        assertTrue(saved.contains("\nbettingHudRows=30\n"), "the clamped value is written back");
        assertTrue(saved.contains("\nremotePushUrl=https://relay.example/api/push\n"));
        assertFalse(saved.contains("noSuchKey"));
        assertFalse(saved.contains("just some words"));
    }

    @Test
    void aFileThatCannotBeReadIsNotSavedOver() throws Exception {
        Path f = tmp.resolve("settings.txt");
        // In ISO-8859-1 the accented letter is a single byte; loading such a file must leave every
        // byte in place instead of overwriting it with defaults.
        byte[] edited = "bettingHudRows=7\nbettingTitle=Caf\u00e9\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        Files.write(f, edited);
        Config.loadOrDefault(f);
        assertArrayEquals(edited, Files.readAllBytes(f), "a file saved in another encoding keeps the user's settings");
    }
}
