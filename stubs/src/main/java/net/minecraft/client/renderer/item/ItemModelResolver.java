// Stand-in for Minecraft's client class net.minecraft.client.renderer.item.ItemModelResolver (the game is not served by any registry): no models here.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForTopItem(TrackingItemStackRenderState state, ItemStack stack, ItemDisplayContext ctx, Level level,
                                 LivingEntity entity, int seed) {}
}
