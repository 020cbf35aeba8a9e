// Stand-in for Minecraft's class net.minecraft.world.item.component.ResolvableProfile (the game is not served by any registry): a player profile known by name.
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name);
    }
}
