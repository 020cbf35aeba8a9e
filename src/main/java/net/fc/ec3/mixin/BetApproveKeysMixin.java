/*
 * Cancels each key press at the start of vanilla keyboard handling whenever RemoteGuard or the HUD
 * draft keys claim it.
 */
package net.fc.ec3.mixin;

import net.fc.ec3.betting.HudKeys;
import net.fc.ec3.betting.RemoteGuard;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets RemoteGuard and the HUD draft keys consume a key press before vanilla
 * handles it.
 */
@Mixin(value = KeyboardHandler.class, priority = 900)
public class BetApproveKeysMixin {
    /**
     * With require = 0, a keyPress target that fails to match leaves the hook absent instead of
     * failing the game.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true, require = 0)
    private void nacho_betApprove(long handle, int action, KeyEvent event, CallbackInfo ci) {
        // Because of the short-circuit, HudKeys.swapDraft is called only when RemoteGuard.onKey
        // declines, so one press never reaches both.
        if (RemoteGuard.onKey(event.key(), action) || HudKeys.swapDraft(event.key(), action)) ci.cancel();
    }
}
