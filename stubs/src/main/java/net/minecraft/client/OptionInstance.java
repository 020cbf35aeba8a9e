// Stand-in for Minecraft's client class net.minecraft.client.OptionInstance (the game is not served by any registry): one option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
