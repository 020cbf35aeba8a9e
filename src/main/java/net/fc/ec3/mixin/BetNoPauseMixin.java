package net.fc.ec3.mixin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fc.ec3.betting.AuctionStage;
import net.fc.ec3.betting.BetPower;
import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While BetPower asks for it, never pause on window blur, and let the auction
 * stage take ESC first. A "pausetest.flag" file enables a stack trace of every
 * pauseGame call.
 */
@Mixin(Minecraft.class)
public class BetNoPauseMixin {
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true, require = 0)
    private void nacho_betNoPause(CallbackInfo ci) {
        // Cancelling skips the vanilla pause that happens when the window loses focus.
        if (BetPower.noPause) ci.cancel();
    }

    /** With the window active, ESC goes to the auction stage; if it handles it, no pause. */
    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true, require = 0)
    private void nacho_betEscStage(boolean showPauseMenu, CallbackInfo ci) {
        // A pauseGame call while the window is inactive skips the stage and pauses as usual.
        if (((Object) this instanceof Minecraft self) && self.isWindowActive()
                && AuctionStage.escape()) ci.cancel();
    }

    /**
     * This hook is not cancellable and only logs. The flag file is looked up relative to the
     * working directory on every call.
     */
    @Inject(method = "pauseGame", at = @At("HEAD"), require = 0)
    private void nacho_betPauseTrace(boolean showPauseMenu, CallbackInfo ci) {
        if (Files.exists(Path.of("pausetest.flag")))
            LoggerFactory.getLogger("BetPower").info("PAUSETEST pauseGame called", new Throwable());
    }
}
