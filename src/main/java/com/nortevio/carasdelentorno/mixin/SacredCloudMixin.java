/*
 * Cancels LevelRenderer.renderClouds at its start whenever FinaleAtmosphere.sanctuary() is true,
 * so no clouds are drawn; when false the vanilla cloud rendering runs.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.FinaleAtmosphere;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class SacredCloudMixin {
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void sacredClouds(PoseStack ps, Matrix4f proj, float partial, double x, double y, double z,
                              CallbackInfo ci) {
        if (FinaleAtmosphere.sanctuary()) ci.cancel();
    }
}
