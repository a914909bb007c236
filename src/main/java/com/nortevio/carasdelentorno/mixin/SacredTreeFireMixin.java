/*
 * Stops fire spreading onto server-level positions FinaleSequence.protects reports: tryCatchFire
 * is cancelled before it runs, so those blocks are not set alight or replaced. Client levels and
 * unprotected positions use vanilla behaviour.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.FinaleSequence;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireBlock.class)
public class SacredTreeFireMixin {
    /**
     * remap is false because this tryCatchFire signature, with its Direction parameter, is
     * Forge-added rather than a remapped Minecraft name.
     */
    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void preserveSacredWood(Level level, BlockPos pos, int chance, RandomSource random,
                                    int age, Direction face, CallbackInfo callback) {
        if (level instanceof ServerLevel server && FinaleSequence.protects(server, pos)) {
            callback.cancel();
        }
    }
}
