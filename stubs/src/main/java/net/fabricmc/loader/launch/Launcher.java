// Stand-in for the Fabric loader's game launcher (the loader and the game are not served by any registry): starts the client
// entrypoints of fabric.mod.json in the stand-in game and plays the game's part from typed lines.
package net.fabricmc.loader.launch;

import example.market.MarketServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Arguments: player name, config folder, server address. Reads lines from stdin:
 * {@code /command}, {@code chat <text>}, {@code bar <text>}, {@code tick [n]}, {@code wait <ms>}, {@code hud},
 * {@code screen}, {@code click <x> <y>}, {@code scroll <x> <y> <amount>}, {@code key <name>}, {@code type <text>},
 * {@code press <key mapping>}, {@code hold <key>}, {@code release <key>}, {@code tab <command>}, {@code player <name> [x y z]},
 * {@code move <x> <y> <z>}, {@code blur}, {@code focus}, {@code quit}.
 * After each line it prints what the mod sent to the server, showed in chat and put on the action bar.
 */
public final class Launcher {
    private static Minecraft mc;
    private static FabricClientCommandSource source;
    private static Screen initialised;
    private static int sentSeen, chatSeen;
    private static Component barSeen;
    private static double mouseX, mouseY;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        // A fourth argument names a tape of trades for the stand-in market server.
        if (args.length > 3) System.out.println("[launcher] market " + MarketServer.start(Path.of(args[3])));
        boot(args.length > 0 ? args[0] : "Player", Path.of(args.length > 1 ? args[1] : "./run/config"), args.length > 2 ? args[2] : "localhost");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && handle(line); ) {}
        // Ends the market server's thread too.
        System.exit(0);
    }

    /** Starts the client entrypoints, joins {@code server} as {@code player} and registers the client commands. */
    public static void boot(String player, Path configDir, String server) throws Exception {
        Files.createDirectories(configDir);
        System.setProperty("fabric.configDir", configDir.toString());
        // The remote link's LAN probe stays on this machine.
        if (System.getProperty("entityculling3.loopback") == null) System.setProperty("entityculling3.loopback", "true");
        mc = Minecraft.getInstance();
        source = new FabricClientCommandSource(mc);
        ClientPacketListener.beforeCommand = Launcher::beforeCommand;
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(r).getAsJsonObject(), entrypoints = mod.getAsJsonObject("entrypoints");
                if (mod.has("mixins")) for (JsonElement m : mod.getAsJsonArray("mixins")) Mixins.load(m.getAsString());
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
                    System.out.println("[launcher] started " + e.getAsString());
                }
            }
        }
        mc.join(player);
        mc.currentServer = new ServerData(server);
        ClientCommands.activate();
        CommandSuggestions.provider = text -> ClientCommands.getActiveDispatcher().getCompletionSuggestions(text, 1, source);
        System.out.println("[launcher] " + player + " joined " + server + " · config " + configDir);
        report();
    }

    /**
     * A command on its way to the server: the send events may hold it back, a client command runs
     * here instead; true lets it reach the server.
     */
    private static boolean beforeCommand(String cmd) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(cmd)) return false;
        CommandDispatcher<FabricClientCommandSource> d = ClientCommands.getActiveDispatcher();
        if (d.getRoot().getChild(cmd.split(" ", 2)[0]) == null) {
            ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(cmd);
            return true;
        }
        try {
            d.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            System.out.println("[error] " + e.getMessage());
        }
        return false;
    }

    /** Runs one typed line; false ends the launcher. */
    public static boolean handle(String line) throws InterruptedException {
        String[] w = line.strip().split("\\s+");
        String arg = w.length > 1 ? w[1] : "";
        // The text after the first word and its space, other spaces kept (for `type` and `tab`).
        int sp = line.stripLeading().indexOf(' ');
        String rest = sp < 0 ? "" : line.stripLeading().substring(sp + 1);
        Screen s = mc.screen;
        int mods = (held(GLFW.GLFW_KEY_LEFT_SHIFT) ? GLFW.GLFW_MOD_SHIFT : 0) | (held(GLFW.GLFW_KEY_LEFT_CONTROL) ? GLFW.GLFW_MOD_CONTROL : 0);
        try {
            if (line.startsWith("/")) mc.getConnection().sendCommand(line.substring(1));
            else switch (w[0]) {
                case "" -> {}
                case "quit" -> { return false; }
                case "chat", "bar" -> receive(Component.literal(rest), w[0].equals("bar"));
                case "tick" -> { for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--) tick(); }
                case "wait" -> {
                    for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                        Thread.sleep(Math.max(0, Math.min(50, end - System.currentTimeMillis())));
                        tick();
                    }
                }
                case "hud" -> {
                    GuiGraphicsExtractor g = frame();
                    HudElementRegistry.extractAll(g, DeltaTracker.ZERO);
                    print(g);
                }
                case "screen" -> {
                    if (s == null) { System.out.println("(no screen open)"); break; }
                    GuiGraphicsExtractor g = frame();
                    s.extractBackground(g, (int) mouseX, (int) mouseY, 0f);
                    s.extractRenderState(g, (int) mouseX, (int) mouseY, 0f);
                    ScreenEvents.afterExtract(s).invoker().afterExtract(s, g, (int) mouseX, (int) mouseY, 0f);
                    System.out.println("[screen] " + s.getClass().getSimpleName());
                    print(g);
                }
                case "click", "scroll" -> {
                    if (s == null) { System.out.println("(no screen open)"); break; }
                    mouseX = Double.parseDouble(w[1]);
                    mouseY = Double.parseDouble(w[2]);
                    if (w[0].equals("scroll")) s.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(w[3]));
                    else {
                        MouseButtonEvent e = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, mods));
                        s.mouseClicked(e, false);
                        s.mouseReleased(e);
                    }
                }
                case "key" -> {
                    KeyEvent e = new KeyEvent(keyCode(arg), 0, mods);
                    mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, e);
                    mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_RELEASE, e);
                }
                case "type" -> {
                    if (s == null) { System.out.println("(no screen open)"); break; }
                    final int m = mods;
                    rest.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, m)));
                }
                case "player" -> {
                    // On the server's tab list; in the world at x y z when given.
                    if (mc.getConnection().getPlayerInfoIgnoreCase(arg) == null) mc.getConnection().online.add(new PlayerInfo(arg));
                    if (w.length < 5) break;
                    AbstractClientPlayer p = null;
                    for (AbstractClientPlayer x : mc.level.players()) if (x.getName().getString().equals(arg)) p = x;
                    if (p == null) mc.level.players().add(p = new AbstractClientPlayer(arg));
                    p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                }
                case "move" -> mc.player.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "blur" -> {
                    mc.windowActive = false;
                    mc.pauseIfInactive();
                    System.out.println(mc.paused ? "[launcher] the game paused" : "[launcher] the game runs on");
                }
                case "focus" -> {
                    mc.windowActive = true;
                    mc.paused = false;
                }
                case "press" -> press(arg);
                case "hold" -> InputConstants.HELD.add(keyCode(arg));
                case "release" -> InputConstants.HELD.remove(keyCode(arg));
                case "tab" -> {
                    for (Suggestion x : tab(rest, mods))
                        System.out.println("[tab] " + x.getText() + (x.getTooltip() == null ? "" : "  · " + strip(x.getTooltip().getString())));
                }
                default -> System.out.println("[launcher] unknown: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[launcher] failed: " + e);
            e.printStackTrace();
        }
        mc.runTasks();
        report();
        return true;
    }

    /** Puts the text in a chat box and presses TAB there; the suggestions it shows, the open screen kept. */
    public static List<Suggestion> tab(String text, int mods) {
        Screen was = mc.screen;
        ChatScreen chat = new ChatScreen(text, false);
        mc.setScreen(chat);
        chat.keyPressed(new KeyEvent(GLFW.GLFW_KEY_TAB, 0, mods));
        mc.setScreen(was);
        return chat.commandSuggestions.shown;
    }

    /** A server line arriving: hidden if a mod says so, else shown in chat or on the action bar. */
    private static void receive(Component m, boolean overlay) {
        boolean shown = ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(m, overlay);
        report();
        if (!shown) { System.out.println("(hidden by a mod)"); return; }
        // The line itself isn't reported back, only what the mods do with it.
        if (overlay) { mc.gui.hud.setOverlayMessage(m, false); barSeen = m; }
        else { mc.gui.hud.getChat().addClientSystemMessage(m); chatSeen++; }
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(m, overlay);
    }

    private static void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        initialised();
    }

    /** One click of a registered key mapping: down for one tick, released for the next. */
    private static void press(String name) {
        KeyMapping k = null;
        for (KeyMapping m : KeyBindingHelper.registered())
            if (m.getName().equals(name) || k == null && m.getName().endsWith("." + name)) k = m;
        if (k == null) {
            System.out.println("[launcher] no key mapping " + name + "; registered:");
            for (KeyMapping m : KeyBindingHelper.registered()) System.out.println("  " + m.getName());
            return;
        }
        k.setDown(true);
        k.click();
        tick();
        k.setDown(false);
        tick();
    }

    /** Fires AFTER_INIT for a screen opened since the last look. */
    private static void initialised() {
        if (mc.screen != null && mc.screen != initialised)
            ScreenEvents.AFTER_INIT.invoker().afterInit(mc, mc.screen, mc.screen.width, mc.screen.height);
        initialised = mc.screen;
    }

    /** Prints what is new since the last report: lines sent to the server, chat lines, the action bar. */
    private static void report() {
        initialised();
        List<String> sent = ClientPacketListener.SENT;
        synchronized (sent) {
            for (; sentSeen < sent.size(); sentSeen++) System.out.println("→ server: " + sent.get(sentSeen));
        }
        List<Component> chat = mc.gui.hud.getChat().messages;
        for (; chatSeen < chat.size(); chatSeen++) System.out.println("[chat] " + strip(chat.get(chatSeen).getString()));
        Component bar = mc.gui.hud.overlayMessage;
        if (bar != null && bar != barSeen) System.out.println("[bar] " + strip(bar.getString()));
        barSeen = bar;
    }

    private static GuiGraphicsExtractor frame() {
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    private static void print(GuiGraphicsExtractor g) {
        for (GuiGraphicsExtractor.Text t : g.texts) {
            String s = strip(t.text());
            if (!s.isBlank()) System.out.printf(Locale.ROOT, "%4d,%-4d %s%n", Math.round(t.x()), Math.round(t.y()), s);
        }
    }

    private static String strip(String s) { return s.replaceAll("§(#[0-9A-Fa-f]{6}|.)", ""); }

    private static boolean held(int key) { return InputConstants.HELD.contains(key); }

    /** GLFW key code for a name: a letter or digit, or escape, enter, tab, backspace, delete, arrows, home, end, space, shift, ctrl. */
    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return Character.toUpperCase(n.charAt(0));
        return switch (n) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "ctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }
}
