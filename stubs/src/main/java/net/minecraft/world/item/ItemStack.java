// Stand-in for Minecraft's class net.minecraft.world.item.ItemStack (the game is not served by any registry): an item type and a count;
// stacks here carry no data components. CODEC writes and reads {"id": "...", "count": n} through JsonOps.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Holds an item and a count and looks items up in BuiltInRegistries.ITEM. Unlike the game's
 * ItemStack, get returns null for every component type, and CODEC gives an error for any format
 * other than JsonOps.INSTANCE, whereas the game's codec accepts any DynamicOps.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack st) {
            if (ops != JsonOps.INSTANCE || st.isEmpty()) return DataResult.error();
            JsonObject o = new JsonObject();
            o.addProperty("id", st.item.id.toString());
            o.addProperty("count", st.count);
            return DataResult.success((T) o);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (ops != JsonOps.INSTANCE || !(input instanceof JsonObject o) || !o.has("id")) return DataResult.error();
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("id").getAsString()));
            JsonElement n = o.get("count");
            return it == Items.AIR ? DataResult.error() : DataResult.success(new ItemStack(it, n == null ? 1 : n.getAsInt()));
        }
    };

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public Component getHoverName() {
        return Component.literal(getItem().name());
    }

    public <T> T get(DataComponentType<T> type) {
        return null;
    }
}
