// Stand-in for Minecraft's client class net.minecraft.client.input.MouseButtonEvent (the game is not served by any registry): a click at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
