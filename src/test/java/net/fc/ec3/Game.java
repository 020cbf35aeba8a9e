package net.fc.ec3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * The game for tests: starts the mod once per JVM through the launcher, as a player on a server, and types
 * lines as a user would. Each test class runs in its own JVM (see the pom), so each starts fresh.
 */
public final class Game {

    public static Path dir;

    private Game() {}

    /** Starts the client in a new config folder; later calls do nothing. */
    public static void start() {
        if (dir != null) return;
        try {
            dir = Files.createTempDirectory("ec3-test");
            Launcher.boot("Host", dir, "play.donutsmp.net");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types each line into the launcher: a command, {@code chat …}, {@code tick n}, {@code key …}, … */
    public static void type(String... lines) {
        try {
            for (String l : lines) Launcher.handle(l);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every line the mod sent to the server so far. */
    public static List<String> sent() {
        synchronized (ClientPacketListener.SENT) { return List.copyOf(ClientPacketListener.SENT); }
    }

    /** The chat HUD's newest line, codes stripped. */
    public static String lastChat() {
        List<Component> m = Minecraft.getInstance().gui.hud.getChat().messages;
        return m.isEmpty() ? "" : Theme.strip(m.get(m.size() - 1).getString());
    }

    /** The text of one frame of the open screen, codes stripped, one line per drawn string. */
    public static String screen() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.screen.extractBackground(g, 0, 0, 0f);
        mc.screen.extractRenderState(g, 0, 0, 0f);
        StringBuilder sb = new StringBuilder();
        for (GuiGraphicsExtractor.Text t : g.texts) sb.append(Theme.strip(t.text())).append('\n');
        return sb.toString();
    }
}
