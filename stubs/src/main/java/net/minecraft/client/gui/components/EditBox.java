// Stand-in for Minecraft's client class net.minecraft.client.gui.components.EditBox (the game is not served by any registry): a one-line text field with a cursor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public class EditBox implements GuiEventListener {
    private String value = "";
    private int cursor;

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        value = s;
        cursor = s.length();
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void insertText(String s) {
        value = value.substring(0, cursor) + s + value.substring(cursor);
        cursor += s.length();
    }

    public void deleteChars(int n) {
        int from = Math.max(0, Math.min(cursor, cursor + n)), to = Math.min(value.length(), Math.max(cursor, cursor + n));
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
    }
}
