/*
 * Answers BiomeColors.getAverageWaterColor with the fixed 0xED0712 for positions below the
 * client's flood height while the client flood is active; in every other case the vanilla lookup
 * runs.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.BloodFloodClient;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BiomeColors.class)
public abstract class BloodWaterColorMixin {
    @Inject(method = "getAverageWaterColor", at = @At("HEAD"), cancellable = true)
    private static void bloodWater(BlockAndTintGetter level, BlockPos pos,
                                   CallbackInfoReturnable<Integer> cir) {
        // With height() at 62.5 the cut-off is 63.5, so positions whose m_123342_ is 63 or less
        // are replaced and 64 is not.
        if (BloodFloodClient.active() && pos.m_123342_() < BloodFloodClient.height() + 1.0) {
            // Setting a return value at HEAD of a cancellable injection skips the vanilla
            // averaging entirely.
            cir.setReturnValue(0xED0712);
        }
    }
}
