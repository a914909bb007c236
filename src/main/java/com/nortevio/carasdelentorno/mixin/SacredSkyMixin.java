/*
 * Pulls the client sky colour toward a dark red while FinaleAtmosphere.corruptionBlend() is
 * positive. The vanilla result is combined through m_165921_ with (0.64, 0.008, 0.026), using the
 * blend as weight; at zero or below the vanilla colour is returned unchanged.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.FinaleAtmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public class SacredSkyMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void sacredSky(Vec3 pos, float partial, CallbackInfoReturnable<Vec3> cir) {
        float corruption = FinaleAtmosphere.corruptionBlend();
        if (corruption > 0.0F) {
            cir.setReturnValue(cir.getReturnValue().m_165921_(new Vec3(0.64, 0.008, 0.026), corruption));
        }
    }
}
