// Stand-in for Minecraft's client class net.minecraft.client.Minecraft (the game is not served by any registry): one client with its
// player, level, screen and managers; tasks handed to execute() run when the game thread calls runTasks().
package net.minecraft.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.loader.launch.Mixins;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkinRenderCache;
import net.minecraft.client.resources.sounds.MusicManager;
import net.minecraft.client.resources.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public User user = new User("Player");
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public ServerData currentServer;
    public boolean windowActive = true;
    /** Set by pauseGame; the launcher clears it when the window has focus again. */
    public boolean paused;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager = new ResourceManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final PlayerSkinRenderCache skinCache = new PlayerSkinRenderCache();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final MapRenderer mapRenderer = new MapRenderer();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private Window window;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Joins a world as the named player: user, level, connection and local player. */
    public void join(String name) {
        user = new User(name);
        level = new ClientLevel();
        player = new LocalPlayer(name, new ClientPacketListener());
        level.players().add(player);
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Window getWindow() {
        if (window == null) window = new Window();
        return window;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    /** Called when the window loses focus: the game pauses, unless a mod's handler cancels it. */
    public void pauseIfInactive() {
        if (Mixins.head(this, "pauseIfInactive")) return;
        if (!windowActive) pauseGame(false);
    }

    public void pauseGame(boolean showPauseMenu) {
        if (Mixins.head(this, "pauseGame", showPauseMenu)) return;
        paused = true;
    }

    /** Closes the open screen (removed()), then opens the new one at the GUI size (init, then added()). */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(this, getWindow().getGuiScaledWidth(), getWindow().getGuiScaledHeight());
            next.added();
        }
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the tasks queued by execute(); the game thread calls this every tick. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return skinCache;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }
}
