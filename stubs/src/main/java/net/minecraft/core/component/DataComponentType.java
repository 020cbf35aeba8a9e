// Stand-in for Minecraft's class net.minecraft.core.component.DataComponentType (the game is not served by any registry): the key of one item data component.
package net.minecraft.core.component;

public final class DataComponentType<T> {}
