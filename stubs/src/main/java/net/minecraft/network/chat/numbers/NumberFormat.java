// Stand-in for Minecraft's interface net.minecraft.network.chat.numbers.NumberFormat (the game is not served by any registry): how a score is written.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int value);
}
