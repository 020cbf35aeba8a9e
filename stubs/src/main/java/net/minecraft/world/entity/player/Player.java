// Stand-in for Minecraft's class net.minecraft.world.entity.player.Player (the game is not served by any registry): a player with an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public ItemStack offhand = ItemStack.EMPTY;

    public Player(String name) {
        super(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }
}
