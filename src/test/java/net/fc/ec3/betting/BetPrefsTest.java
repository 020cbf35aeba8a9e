/*
 * Checks BetPrefs, which decodes the semicolon-separated k=v strings in Config (betPace, betGroup,
 * betCardLook, betAuction) into objects with defaults and clamps, and writes them back in full on
 * save. The second test drives the same strings through the /bet pace, card, auction and group
 * commands; reset empties a string, so reading it falls back to the defaults.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;

/** The {@code k=v;…} preference strings behind {@code /bet pace|group|card|auction}: decode, encode and the commands. */
class BetPrefsTest {

    @Test
    void stringsDecodeWithDefaultsClampsAndVersions() {
        Game.start();
        Config c = EC3Client.CONFIG;
        // Spaces are trimmed, so gap reads 9000 and clamps to 3000; the empty piece, the keyless
        // "=1" and "junk" are skipped, tr=abc keeps the default 3 tries, and of the two "on" keys
        // the later 0 wins.
        c.betPace = " gap = 9000 ;;=1;junk;tr=abc;on=1;on=0";
        BetPrefs.Pace p = BetPrefs.pace();
        assertEquals(3000, p.gap);
        assertEquals(3, p.tries);
        assertFalse(p.on, "a later key wins");
        assertTrue(p.retry);

        c.betGroup = "m=2;e=1;t=0";
        // Without v=2 the e and t keys are ignored, so each and total keep their defaults, false
        // and true.
        assertFalse(BetPrefs.group().each, "each/total are read only from versioned strings");
        assertTrue(BetPrefs.group().total);
        c.betGroup = "v=2;e=1;t=0";
        // With v=2, e=1;t=0 reads as amount mode 1.
        assertEquals(1, BetPrefs.group().amountMode());

        BetPrefs.Group g = BetPrefs.group();
        g.setAmountMode(2);
        g.min = 4;
        g.save();
        // The save writes every key with v=2: amount mode 2 comes out as e=1;t=1 and min 4 as n=4.
        assertEquals("v=2;m=1;f=0;w=0;e=1;t=1;h=1;n=4;b=1;c=1;gc=1;sp=1", c.betGroup);
        assertEquals(2, BetPrefs.group().amountMode(), "saving keeps the edited object");
    }

    @Test
    void commandsEditSaveAndReset() {
        Game.start();
        Config c = EC3Client.CONFIG;
        Game.type("/bet pace gap 9000ms", "/bet pace tries 0", "/bet pace retry off");
        // gap 9000ms clamps to 3000, tries 0 is raised to 1, retry off is stored as re=0, and the
        // whole string is written out.
        assertEquals("on=1;gap=3000;re=0;tr=1;hd=1;ln=0", c.betPace);
        assertTrue(Game.lastChat().contains("gap 3000ms · retry off"), Game.lastChat());
        Game.type("/bet pace gap");
        // gap with no value prints the usage and changes nothing.
        assertTrue(Game.lastChat().startsWith("/bet pace on|off"), Game.lastChat());
        Game.type("/bet pace reset");
        assertEquals("", c.betPace);
        // The empty string decodes to the default gap of 350.
        assertEquals(350, BetPrefs.pace().gap);

        Game.type("/bet card outline off", "/bet card gap 99");
        assertFalse(c.hudOutline);
        // Outline goes to Config.hudOutline, not to the card string, and gap 99 is stored as g=16.
        assertEquals("p=12;t=11;b=8;g=16;s=1", c.betCardLook);
        Game.type("/bet auction raise increment", "/bet auction outbid refund", "/bet auction frobnicate");
        // raise increment sets r=1 and outbid refund sets o=1; the unknown word prints the usage
        // and leaves the string as it was.
        assertEquals("r=1;s=0;o=1", c.betAuction);
        assertTrue(Game.lastChat().startsWith("/bet auction raise"), Game.lastChat());
        Game.type("/bet group bunch", "/bet group style 5x", "/bet group reset");
        assertEquals("", c.betGroup);
        // Reset empties the string, so the group mode is back to its default of 1 whatever bunch
        // and style set.
        assertEquals(1, BetPrefs.group().mode);
    }
}
