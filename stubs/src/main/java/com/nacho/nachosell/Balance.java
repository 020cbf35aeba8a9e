// Stand-in for another mod's API com.nacho.nachosell.Balance (not served by any registry): the player's balance as that mod reads it.
package com.nacho.nachosell;

import net.minecraft.client.Minecraft;

public final class Balance {
    /** The reading read() gives; null while the balance is unknown. */
    public static Reading current;

    public record Reading(double value) {}

    public static Reading read(Minecraft mc) {
        return current;
    }
}
