/*
 * Lets Phase6 hold back the sending of a chunk to a player and send it later. Each
 * playerLoadedChunk call first asks Phase6.deferChunk with the chunk map's ServerLevel, player and
 * chunk; a true answer cancels the vanilla send. The mixin also implements Phase6ChunkDelivery, so
 * code holding the chunk map as that interface can call phase6$deliver to run the same vanilla
 * method on demand. That call re-enters the HEAD hook, so the send only goes through if deferChunk
 * answers false the second time.
 */
package com.nortevio.carasdelentorno.mixin;

import com.ixreria.theworldisalive.world.Phase6;
import com.ixreria.theworldisalive.world.Phase6ChunkDelivery;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkMap.class)
public abstract class Phase6ChunkMapMixin implements Phase6ChunkDelivery {
    /**
     * The ServerLevel this chunk map belongs to, passed to Phase6 so its decision can depend on
     * the level.
     */
    @Shadow @Final private ServerLevel f_140133_;

    @Inject(method = "playerLoadedChunk(Lnet/minecraft/server/level/ServerPlayer;Lorg/apache/commons/lang3/mutable/MutableObject;Lnet/minecraft/world/level/chunk/LevelChunk;)V",
            at = @At("HEAD"), cancellable = true)
    private void prepareDestroyedChunk(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packetCache,
                                       LevelChunk chunk, CallbackInfo callback) {
        // Cancelling here skips the whole vanilla body, including building or reusing the cached
        // packet.
        if (Phase6.deferChunk(this.f_140133_, player, chunk)) callback.cancel();
    }

    /**
     * Exposes the private playerLoadedChunk so phase6$deliver can call it from outside the target
     * class.
     */
    @Invoker("playerLoadedChunk")
    protected abstract void phase6$invokeDelivery(ServerPlayer player,
                                                  MutableObject<ClientboundLevelChunkWithLightPacket> packetCache,
                                                  LevelChunk chunk);

    @Override
    public void phase6$deliver(ServerPlayer player, LevelChunk chunk) {
        // A fresh, empty MutableObject means no cached packet is shared with other players, so the
        // packet is built anew for this one call.
        this.phase6$invokeDelivery(player, new MutableObject<>(), chunk);
    }
}
