package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.BloodFlood;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The flood is a volume, not floor paint: every fluid read streams through
 * LevelChunk#getFluidState, so while the flood is active, empty and water
 * positions are answered by BloodFlood.
 */
@Mixin(LevelChunk.class)
public abstract class BloodFloodFluidMixin {
    @Inject(method = "getFluidState(III)Lnet/minecraft/world/level/material/FluidState;",
            at = @At("RETURN"), cancellable = true)
    private void bloodFloodVolume(int x, int y, int z, CallbackInfoReturnable<FluidState> cir) {
        // The mixin instance is the chunk itself at runtime; the double cast gets past the
        // compiler's type check.
        LevelChunk chunk = (LevelChunk) (Object) this;
        FluidState vanilla = cir.getReturnValue();
        // Only empty or water answers are replaced, so lava and other fluids keep their own state.
        // The level is checked for an active flood before any position object is built.
        if ((vanilla.m_76178_() || vanilla.m_205070_(FluidTags.f_13131_))
                && BloodFlood.active(chunk.m_62953_())) {
            BlockPos pos = new BlockPos(x, y, z);
            // The block state at the position is passed along so BloodFlood can decide per block;
            // the untouched result is passed as a fallback.
            cir.setReturnValue(BloodFlood.fluidAt(
                    chunk.m_62953_(), pos, chunk.m_8055_(pos), vanilla));
        }
    }
}
