package net.fc.ec3;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fc.ec3.bet.BetCommands;
import net.fc.ec3.betting.BetMarker;
import net.fc.ec3.betting.BetPower;
import net.fc.ec3.betting.Betting;
import net.fc.ec3.betting.BettingHud;
import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.ItemAutofill;
import net.fc.ec3.betting.NameAutofill;
import net.fc.ec3.betting.RemoteBet;
import net.fc.ec3.betting.TpTargets;
import net.fc.ec3.ui.GamblingScreen;
import net.minecraft.client.KeyMapping;

/**
 * The client entrypoint: loads the settings from the mod's folder and starts every part of the betting
 * table, its commands, HUD elements, chat feeds, ticks and keys.
 */
public final class EC3Client implements ClientModInitializer {

    /** Null until the entrypoint runs. */
    public static Config CONFIG;
    /** The betting card whose register() ran; the move screens read its last bounds. */
    public static BettingHud BET_HUD;

    private static final KeyMapping.Category KEYS = KeyMapping.Category.register(net.minecraft.resources.Identifier.fromNamespaceAndPath("entityculling3", "betting"));

    @Override
    public void onInitializeClient() {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("entityculling3");
        CONFIG = Config.loadOrDefault(dir.resolve("settings.txt"));
        Betting.init(dir);
        RemoteBet.init(dir);
        BetPower.init(dir);
        NameAutofill.init(dir);
        NameAutofill.items = ItemAutofill::augment;
        BetCommands.register();
        BET_HUD = new BettingHud(CONFIG);
        BET_HUD.register();

        ClientReceiveMessageEvents.GAME.register((msg, overlay) -> {
            if (overlay) return;
            String line = msg.getString();
            NameAutofill.onChatLine(line);
            TpTargets.onChatLine(line);
        });
        ClientSendMessageEvents.COMMAND.register(NameAutofill::onCommandSent);

        KeyMapping win = key("win", InputConstants.KEY_RIGHT);
        KeyMapping lose = key("lose", InputConstants.KEY_LEFT);
        KeyMapping menu = key("menu", InputConstants.KEY_RSHIFT);
        BetMarker.key = key("marker", InputConstants.KEY_M);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            TpTargets.tick(mc);
            ItemAutofill.tick(mc);
            BetMarker.tick(mc);
            // While a viewer runs the bets with the arrow keys hidden here, a press is taken and judges nothing.
            if (HudKeys.pressed(win) && !RemoteBet.hideHere(RemoteBet.Part.KEYS)) HudKeys.win(mc);
            if (HudKeys.pressed(lose) && !RemoteBet.hideHere(RemoteBet.Part.KEYS)) HudKeys.lose(mc);
            if (HudKeys.menuReleased(menu)) mc.setScreenAndShow(new GamblingScreen(CONFIG));
        });
    }

    private static KeyMapping key(String name, int code) {
        return KeyBindingHelper.registerKeyBinding(new KeyMapping("key.entityculling3." + name, code, KEYS));
    }

    /** Turns betting on or off, saves it, and opens or closes the live span the chart counts. */
    public static void setBettingEnabled(boolean on) {
        CONFIG.bettingEnabled = on;
        CONFIG.save();
        Betting.liveChanged(on);
    }
}
