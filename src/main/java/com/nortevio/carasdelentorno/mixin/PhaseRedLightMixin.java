/*
 * Rewrites each pixel LightTexture writes while RitualScreenFx.phaseRed() is true, building a
 * brightness level from the block and sky light indices (0 to 15). In the FinaleAtmosphere.red()
 * case the pixel uses a warm ratio with a 0.18 floor; otherwise it is almost pure red with no
 * floor. Outside the phase the original write passes straight through.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.client.FinaleAtmosphere;
import com.ixreria.theworldisalive.client.RitualScreenFx;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LightTexture.class)
public class PhaseRedLightMixin {
    @Redirect(method = "updateLightTexture", at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/NativeImage;setPixelRGBA(III)V"))
    private void redLighting(NativeImage image, int block, int sky, int abgr) {
        if (!RitualScreenFx.phaseRed()) {
            image.m_84988_(block, sky, abgr);
            return;
        }
        // Sky light is cubed and scaled by 0.90, so full sky gives 0.9 and sky 8 gives about 0.14;
        // block light stays linear, and the brighter of the two wins.
        float level = Math.max((float) Math.pow(sky / 15.0, 3.0) * 0.90F, block / 15.0F);
        if (FinaleAtmosphere.red()) {
            // The floor keeps dark cells visible: block 0 and sky 0 give red 45, green 27, blue
            // 20.
            level = Math.max(0.18F, level);
            int red = (int) (255.0F * level);
            int green = (int) (150.0F * level);
            int blue = (int) (115.0F * level);
            // Channels are packed with alpha 0xFF in the top byte, then blue, green and red in the
            // lowest byte, matching the abgr argument's order.
            image.m_84988_(block, sky, 0xFF000000 | (blue << 16) | (green << 8) | red);
            return;
        }
        int red = (int) (255.0F * level);
        int green = (int) (6.0F * level);
        int blue = (int) (9.0F * level);
        // Full sky and no block light give level 0.9, so red 229, green 5, blue 8, written as
        // 0xFF0805E5.
        image.m_84988_(block, sky, 0xFF000000 | (blue << 16) | (green << 8) | red);
    }
}
