/*
 * Runs the real client entrypoint against a settings file in a temporary config folder, checking
 * that the stored value is read, the parts come up, and a later setting change saves the whole
 * file without losing that value.
 */
package net.fc.ec3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fc.ec3.betting.Betting;

/** Without the launcher: the entrypoint loads the settings from the mod's folder and starts every part. */
class StartTest {

    @Test
    void entrypointLoadsAndSavesItsSettingsInTheModFolder() throws Exception {
        Path dir = Files.createTempDirectory("ec3-start"), file = dir.resolve("entityculling3/settings.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "bettingHudRows=7\n");
        // Set before the entrypoint runs, so it resolves its settings and betting folders under
        // this one.
        System.setProperty("fabric.configDir", dir.toString());

        new EC3Client().onInitializeClient();
        assertEquals(7, EC3Client.CONFIG.bettingHudRows);
        assertNotNull(EC3Client.BET_HUD);
        assertEquals(4, KeyBindingHelper.registered().size());
        assertEquals(dir.resolve("entityculling3/betting"), Betting.dir());

        // Changing a setting rewrites the file, and both the new key and the loaded one must be
        // present.
        EC3Client.setBettingEnabled(true);
        String saved = Files.readString(file);
        assertTrue(saved.contains("bettingEnabled=true") && saved.contains("bettingHudRows=7"), saved);
    }
}
