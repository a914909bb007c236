/*
 * Cancels LavaFluid's random tick on server levels at positions Phase6.protects reports, so lava
 * there skips whatever that tick would do. Lava elsewhere, and all client-side lava, keeps its
 * vanilla random tick.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.Phase6;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.LavaFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LavaFluid.class)
public class Phase6LavaMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void noUntrackedFires(Level level, BlockPos pos, FluidState state, RandomSource random,
                                  CallbackInfo callback) {
        // The instanceof check makes the hook a no-op on the client, where Phase6 is never
        // consulted.
        if (level instanceof ServerLevel server && Phase6.protects(server, pos)) callback.cancel();
    }
}
