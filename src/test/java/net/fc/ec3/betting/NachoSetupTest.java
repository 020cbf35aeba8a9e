/*
 * Applies the /bet nachosetup preset over the user's own settings, then undoes it from the backup
 * file written in the betting folder. The preset changes the config, the card and group prefs, and
 * settings.txt on disk. Undo restores them and deletes the backup, after which a second undo has
 * nothing to do. If the backup can't be written, the preset must change nothing.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;

/** The one-shot preset {@code /bet nachosetup}, its backup in the betting folder, and its undo. */
class NachoSetupTest {

    @Test
    void presetIsAppliedAndUndoGivesOwnSettingsBack() throws Exception {
        Game.start();
        Config c = EC3Client.CONFIG;
        // The user's own values are set first, so undo has something other than defaults to bring
        // back.
        Game.type("/bet lineup 7", "/bet marker text mine", "/bet card pad 20");
        Path backup = Game.dir.resolve("entityculling3/betting/before-nacho-setup.txt");

        Game.type("/bet nachosetup");
        assertTrue(Game.lastChat().startsWith("Rico's setup"), Game.lastChat());
        assertTrue(NachoSetup.canUndo());
        String old = Files.readString(backup);
        // The backup holds the settings as key=value lines taken before the preset, here rows 7
        // and the top-left anchor.
        assertTrue(old.contains("\nbettingHudRows=7\n") && old.contains("\nbetHudAnchor=TOP_LEFT\n"), old);
        assertEquals(Config.Anchor.TOP_RIGHT, c.betHudAnchor);
        assertEquals(0, c.bettingStreamDelaySeconds);
        assertEquals("==== BREAK {time} ====", c.betMarkerText);
        assertEquals(0.7605820105820106, c.betHudBoundL);
        assertEquals(12, BetPrefs.card().pad);
        assertFalse(BetPrefs.card().stripe);
        assertEquals(2, BetPrefs.group().amountMode(), "the preset's grouped bets read each and total");
        // The preset is saved to disk, not only held in memory: reading settings.txt back gives
        // the new anchor.
        assertEquals(Config.Anchor.TOP_RIGHT, Config.loadOrDefault(Game.dir.resolve("entityculling3/settings.txt")).betHudAnchor);

        Game.type("/bet nachosetup undo");
        assertTrue(Game.lastChat().startsWith("Your setup is back"), Game.lastChat());
        assertEquals(7, c.bettingHudRows);
        assertEquals("mine", c.betMarkerText);
        // Undo also returns betMarkerFade to an empty string.
        assertEquals("", c.betMarkerFade);
        assertEquals(Config.Anchor.TOP_LEFT, c.betHudAnchor);
        assertEquals(20, c.bettingStreamDelaySeconds);
        assertEquals(20, BetPrefs.card().pad);
        assertTrue(BetPrefs.card().stripe);
        assertFalse(Files.exists(backup));
        Game.type("/bet nachosetup undo");
        assertTrue(Game.lastChat().startsWith("Nothing to undo"), Game.lastChat());
    }

    @Test
    void noBackupNoChanges() throws Exception {
        Game.start();
        Path backup = Betting.dir().resolve("before-nacho-setup.txt");
        // A directory holding a subdirectory sits at the backup's path, so writing the backup
        // fails.
        Files.createDirectories(backup.resolve("blocker"));
        try {
            Game.type("/bet nachosetup");
            assertTrue(Game.lastChat().startsWith("Couldn't save a backup of your setup, so nothing changed"), Game.lastChat());
            // The anchor and the stream delay keep the values they had before the command.
            assertEquals(Config.Anchor.TOP_LEFT, EC3Client.CONFIG.betHudAnchor);
            assertEquals(20, EC3Client.CONFIG.bettingStreamDelaySeconds);
        } finally {
            // The inner directory goes first, because Files.delete refuses a directory that isn't
            // empty.
            Files.delete(backup.resolve("blocker"));
            Files.delete(backup);
        }
    }
}
