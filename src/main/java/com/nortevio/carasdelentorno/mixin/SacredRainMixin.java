/*
 * Forces rain on the client while FinaleAtmosphere.red() or BloodFloodClient.active() is true:
 * hasPrecipitation answers true and getPrecipitationAt answers RAIN for every position, overriding
 * biomes that would be dry or snowy. Both checks run at HEAD and return early when not on the
 * client thread.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.BloodFloodClient;
import com.ixreria.theworldisalive.client.FinaleAtmosphere;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Biome.class)
public abstract class SacredRainMixin {
    @Inject(method = "hasPrecipitation", at = @At("HEAD"), cancellable = true)
    private void sacredRainInDryBiomes(CallbackInfoReturnable<Boolean> cir) {
        // Only on the client thread; the server's biome logic stays untouched.
        if (!Minecraft.m_91087_().m_18695_()) return;
        if (FinaleAtmosphere.red() || BloodFloodClient.active()) cir.setReturnValue(true);
    }

    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void sacredRain(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // Same thread guard as hasPrecipitation, so server-side callers always get the vanilla
        // answer.
        if (!Minecraft.m_91087_().m_18695_()) return;
        if (FinaleAtmosphere.red() || BloodFloodClient.active()) {
            // RAIN is returned regardless of pos, so cold biomes show rain instead of snow.
            cir.setReturnValue(Biome.Precipitation.RAIN);
        }
    }
}
