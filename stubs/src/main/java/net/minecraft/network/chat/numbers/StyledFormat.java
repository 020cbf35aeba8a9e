// Stand-in for Minecraft's record net.minecraft.network.chat.numbers.StyledFormat (the game is not served by any registry): a score as a styled number.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public record StyledFormat(Style style) implements NumberFormat {
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(Style.EMPTY.withColor(ChatFormatting.RED.color));

    @Override
    public MutableComponent format(int value) {
        return Component.literal(Integer.toString(value)).withStyle(style);
    }
}
