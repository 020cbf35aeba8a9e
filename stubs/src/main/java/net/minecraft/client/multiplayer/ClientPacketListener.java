// Stand-in for Minecraft's client class net.minecraft.client.multiplayer.ClientPacketListener (the game is not served by any registry): the
// server connection. Every line sent is appended to SENT as the server receives it; online players come from a settable list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class ClientPacketListener {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());
    /** Asked before a command (without "/") or a chat line is sent; false keeps it from the server. */
    public static Predicate<String> beforeCommand = c -> true, beforeChat = c -> true;

    public final List<PlayerInfo> online = new ArrayList<>();

    public void sendCommand(String command) {
        if (beforeCommand.test(command)) SENT.add("/" + command);
    }

    public void sendChat(String message) {
        if (beforeChat.test(message)) SENT.add(message);
    }

    public List<PlayerInfo> getOnlinePlayers() {
        return online;
    }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo p : online) if (p.getProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }
}
