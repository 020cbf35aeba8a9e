package net.fc.ec3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: the entrypoint loads the settings from the mod's folder and registers every part. */
class StartTest {

    @Test
    void startLoadsSettingsAndRegistersCommands() throws Exception {
        Game.start();
        assertNotNull(EC3Client.CONFIG);
        assertNotNull(EC3Client.BET_HUD);
        assertTrue(Files.exists(Game.dir.resolve("entityculling3/settings.txt")));
        Game.type("/bet on");
        assertTrue(EC3Client.CONFIG.bettingEnabled);
        assertTrue(Files.readString(Game.dir.resolve("entityculling3/settings.txt")).contains("bettingEnabled=true"));
        assertEquals("Betting ON", Game.lastChat().split(" · ")[0]);
    }
}
