/*
 * Replaces the FluidInteractionRegistry.canInteract call inside LiquidBlock's onPlace and
 * neighborChanged. For positions Phase6.protects reports on a server level, the call is answered
 * true without consulting the registry; everywhere else the registry's own result is returned
 * unchanged.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.Phase6;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraftforge.fluids.FluidInteractionRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LiquidBlock.class)
public class Phase6LiquidBlockMixin {
    /**
     * remap is false because the target is a Forge class whose names are not remapped.
     */
    @Redirect(method = { "onPlace", "neighborChanged" },
              at = @At(
                      value = "INVOKE",
                      target = "Lnet/minecraftforge/fluids/FluidInteractionRegistry;canInteract(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z",
                      remap = false))
    private boolean noUntrackedObsidian(Level level, BlockPos pos) {
        // The || short-circuits, so for a protected position canInteract, and whatever it would
        // do, is never run.
        return level instanceof ServerLevel server && Phase6.protects(server, pos)
                || FluidInteractionRegistry.canInteract(level, pos);
    }
}
