package net.fc.ec3.betting;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * HUD win/lose keys. With shift held they mark an item win or start a
 * refund; without it they open the chat with /tpa or /orders and the
 * auction's winner filled in, falling back to the manual mark when there
 * is no winner.
 */
public final class HudKeys {

    private HudKeys() {}

    /** Either shift key - which one does not matter. */
    public static boolean shiftDown(Minecraft mc) {
        try {
            Window w = mc.getWindow();
            // Each call reads both keys, so either shift counts.
            return InputConstants.isKeyDown(w, InputConstants.KEY_LSHIFT) // left shift
                    || InputConstants.isKeyDown(w, InputConstants.KEY_RSHIFT); // right shift
        } catch (Throwable t) {
            return false;
        }
    }

    /** Win: shift → item win; otherwise /tpa with the winner, or the manual mark. */
    public static void win(Minecraft mc) {
        // Tells menuReleased that a hotkey fired, so the menu press around it is swallowed.
        if (shiftDown(mc)) { chordUsed = true; Betting.markWinItem(); }
        else if (!draft(mc, TPA)) Betting.markWin(mc);
    }

    /** Loss: shift → refund; otherwise /orders with the winner, or the manual mark. */
    public static void lose(Minecraft mc) {
        if (shiftDown(mc)) { chordUsed = true; Betting.refundFromHud(); }
        else if (!draft(mc, ORDERS)) Betting.markLose();
    }

    private static final String ORDERS = "/orders ";
    private static final String TPA = "/tpa ";

    /** Opens the chat with the command + winner already in it, never sends. */
    private static boolean draft(Minecraft mc, String cmd) {
        String winner = AuctionStage.soldTo();
        // No winner returns false, so the caller falls back to the manual mark.
        if (winner == null) return false;
        // Only opens the chat; sending is left to the player.
        mc.setScreenAndShow(new ChatScreen(cmd + winner, false));
        return true;
    }

    /**
     * ←/→ (without shift) while the chat holds one of the drafts switches it
     * between /orders and /tpa, keeping the winner's name. Returns true when
     * the key press is consumed.
     */
    public static boolean swapDraft(int key, int action) {
        // Action 0 is a release, so only presses and repeats of ← or → act.
        if (action == 0 || (key != InputConstants.KEY_LEFT && key != InputConstants.KEY_RIGHT)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gui == null || !(mc.gui.screen() instanceof ChatScreen chat)) return false;
        // Shift+arrow keeps its normal meaning in the box.
        if (shiftDown(mc)) return false;
        String winner = AuctionStage.soldTo();
        if (winner == null) return false;
        for (GuiEventListener c : chat.children()) {
            if (c instanceof EditBox box) {
                String current = box.getValue();
                // Text the player has edited is left alone, and the key reaches the box as usual.
                if (!current.equals(ORDERS + winner) && !current.equals(TPA + winner)) return false;
                String want = (key == InputConstants.KEY_LEFT ? ORDERS : TPA) + winner; // ← orders, → tpa
                // Consumed even when the draft is already the wanted one, so the cursor does not
                // move.
                if (!current.equals(want)) box.setValue(want);
                return true;
            }
        }
        return false;
    }

    /**
     * Polled once a tick: consumes every queued click and returns true only
     * for a click while the key was not already held on the previous poll.
     */
    private static final Map<KeyMapping, Boolean> HELD =
            new HashMap<>();

    public static boolean pressed(KeyMapping k) {
        boolean clicked = false;
        while (k.consumeClick()) clicked = true;
        // Holding the key gives one true: clicks queued while it stays down are drained and
        // dropped.
        boolean wasHeld = HELD.getOrDefault(k, false);
        HELD.put(k, k.isDown());
        return clicked && !wasHeld;
    }

    /**
     * The menu key acts on release, and only if no shift hotkey (win/lose)
     * fired while it was held.
     */
    private static boolean menuHeld;
    private static boolean chordUsed;   // a hotkey fired during this press →
                                        // swallow the whole press on release

    public static boolean menuReleased(KeyMapping menu) {
        boolean pressed = false;
        while (menu.consumeClick()) pressed = true;   // swallow any queued click

        // A new press resets chordUsed, so only hotkeys fired during this press count.
        if (pressed && !menuHeld) { menuHeld = true; chordUsed = false; } // a press starts
        // When both press and release fall between two polls, the same call starts and ends the
        // press.
        if (menuHeld && !menu.isDown()) {                                 // the release decides
            menuHeld = false;
            return !chordUsed;
        }
        return false;
    }
}
