// Stand-in for Minecraft's client class net.minecraft.client.MouseHandler (the game is not served by any registry): the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    public double x, y;

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }
}
