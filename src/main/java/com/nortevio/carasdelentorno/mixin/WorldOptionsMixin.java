/*
 * Makes WorldOptions.randomSeed always return one fixed seed, so every call, including seeds
 * picked for new worlds, yields the same value.
 */
package com.nortevio.carasdelentorno.mixin;

import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldOptions.class)
public abstract class WorldOptionsMixin {
    @Inject(method = "randomSeed", at = @At("HEAD"), cancellable = true)
    private static void carasdelentorno$useMainSeed(CallbackInfoReturnable<Long> callback) {
        // The vanilla random generation is never reached, since the value is set at HEAD.
        callback.setReturnValue(-7022821511990905860L);
    }
}
