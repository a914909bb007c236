/*
 * Stops the scheduled tick of every flowing fluid at positions Phase6.protects reports for the
 * server level, so such fluid neither spreads nor updates there. Client levels, and any position
 * not protected, tick as usual.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.Phase6;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applied to FlowingFluid itself, so water, lava and any other subclass that keeps this tick are
 * covered.
 */
@Mixin(FlowingFluid.class)
public class Phase6FluidMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void keepTestLavaContained(Level level, BlockPos pos, FluidState fluidState, CallbackInfo callback) {
        if (level instanceof ServerLevel server && Phase6.protects(server, pos)) callback.cancel();
    }
}
