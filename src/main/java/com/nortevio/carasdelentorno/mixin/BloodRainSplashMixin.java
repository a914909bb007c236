/*
 * Runs after every WaterDropParticle constructor finishes, so its own setup is already done. While
 * FinaleAtmosphere.red() or BloodFloodClient.active() reports true, it passes 0.8F, 0.008F and
 * 0.022F to the new particle's m_107253_.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.BloodFloodClient;
import com.ixreria.theworldisalive.client.FinaleAtmosphere;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.WaterDropParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WaterDropParticle.class)
public abstract class BloodRainSplashMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bloodSplash(CallbackInfo ci) {
        // Either flag alone is enough, and both are read at creation time, so particles made
        // earlier keep their values.
        if (FinaleAtmosphere.red() || BloodFloodClient.active()) {
            ((Particle) (Object) this).m_107253_(0.8F, 0.008F, 0.022F);
        }
    }
}
