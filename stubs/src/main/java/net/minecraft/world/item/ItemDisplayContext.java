// Stand-in for Minecraft's enum net.minecraft.world.item.ItemDisplayContext (the game is not served by any registry): where an item model is shown.
package net.minecraft.world.item;

public enum ItemDisplayContext { GUI }
