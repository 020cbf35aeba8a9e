// Stand-in for Minecraft's interface net.minecraft.core.Holder (the game is not served by any registry): a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
