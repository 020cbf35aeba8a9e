package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Game;

/**
 * The ledger survives a restart: the books written here are read by a second client started by the launcher
 * in a new JVM on the same folder (the mod's statics allow one start per JVM).
 */
class BettingRestartTest {

    @Test
    void ledgerAndSessionsComeBackAfterARestart() throws Exception {
        Game.start();
        Game.type("/bet on", "chat Bob paid you $1m", "/bet lose", "chat Cy paid you $2m", "/bet session new Late",
                "chat Dan paid you $3m");

        String out = restart("/bet sessions", "/bet refund Cy", "wait 1000", "quit");
        assertTrue(out.contains("#2 · ") && out.contains(" · Late · 2 bets · profit 0 (current)"), out);
        assertTrue(out.contains("#1 · ") && out.contains(" · 1 bet · profit +1M"), out);
        assertTrue(out.contains("[chat] ⟲ Refunded Cy 2M"), out);
        assertTrue(out.contains("→ server: /pay Cy 2000000"), out);
    }

    /** Starts the launcher in a new JVM on this test's folder, types {@code lines} and returns what it printed. */
    private static String restart(String... lines) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process p = new ProcessBuilder(java.toString(), "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.launch.Launcher", "Host", Game.dir.toString(), "play.donutsmp.net")
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), out);
        return out;
    }
}
