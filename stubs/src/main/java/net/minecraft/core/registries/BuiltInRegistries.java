// Stand-in for Minecraft's class net.minecraft.core.registries.BuiltInRegistries (the game is not served by any registry): the item registry.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class BuiltInRegistries {
    public static final ItemRegistry ITEM = Items.REGISTRY;

    /** Items by id; an unknown id gives air. */
    public static final class ItemRegistry implements Iterable<Item> {
        private final Map<Identifier, Item> items = new LinkedHashMap<>();

        public void register(Item item) {
            items.put(item.id, item);
        }

        public Item getValue(Identifier id) {
            return items.getOrDefault(id, Items.AIR);
        }

        public Identifier getKey(Item item) {
            return item.id;
        }

        @Override
        public Iterator<Item> iterator() {
            return items.values().iterator();
        }
    }
}
