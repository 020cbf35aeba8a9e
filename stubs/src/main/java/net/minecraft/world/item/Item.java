// Stand-in for Minecraft's class net.minecraft.world.item.Item (the game is not served by any registry): an item type; its name comes from
// its id ("diamond_sword" -> "Diamond Sword").
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    public final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public String name() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.getPath().split("_"))
            if (!w.isEmpty()) sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }
}
