// Stand-in for Minecraft's class net.minecraft.world.item.Items (the game is not served by any registry): the item types this mod names,
// and the registry they live in (BuiltInRegistries.ITEM).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries.ItemRegistry;
import net.minecraft.resources.Identifier;

public class Items {
    public static final ItemRegistry REGISTRY = new ItemRegistry();
    public static final Item AIR = register("air");
    public static final Item SPAWNER = register("spawner");

    /** Makes and registers an item type by id ("diamond" or "ns:path"). */
    public static Item register(String id) {
        Item it = new Item(Identifier.parse(id));
        REGISTRY.register(it);
        return it;
    }
}
