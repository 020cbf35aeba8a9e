// Stand-in for Minecraft's class net.minecraft.world.item.component.ResolvableProfile (the game is not served by any registry): a player profile
// known by name; no profile is looked up here.
package net.minecraft.world.item.component;

public class ResolvableProfile {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile();
    }
}
