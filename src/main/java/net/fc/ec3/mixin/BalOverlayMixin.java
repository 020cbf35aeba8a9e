package net.fc.ec3.mixin;

import net.fc.ec3.betting.BalanceFeed;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Eats the action-bar echo of our own /bal when BalanceFeed claims it.
 * Anything else passes through untouched.
 */
@Mixin(Hud.class)
public abstract class BalOverlayMixin {
    @Inject(method = "setOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void ec3$hideBalReply(Component message, boolean animate, CallbackInfo ci) {
        // Cancelling at HEAD keeps the message off the action bar entirely. BalanceFeed decides
        // this per message.
        if (BalanceFeed.swallowActionBar(message)) ci.cancel();
    }
}
