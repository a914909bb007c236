/*
 * Defines a versioned Forge channel carrying two client-to-server notices: one names a statue by
 * entity id, the other names a face core by block position. Client code calls observeStatue or
 * observeFace, and the lambdas given in register encode and decode the records. On the server,
 * each handler defers its work to the main thread, checks the sender, the distance and the
 * target's type, then calls markObservedByCamera. Both sides must call register in the same order
 * before anything is sent.
 */
package com.nortevio.carasdelentorno.network;

import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;
import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Client → server packets for camera-observation mechanics. */
public final class ModNetwork {

    /**
     * A peer is accepted only when its version string exactly equals this one, so changing it cuts
     * off installs that still use the old value.
     */
    private static final String VERSION = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("theworldisalive", "main"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * Shared discriminator counter: the first registered message gets 0 and the second gets 1, so
     * reordering the calls in register remaps the ids.
     */
    private static int packetId;

    private ModNetwork() {}

    public static void register() {
        CHANNEL.registerMessage(
                packetId++,
                StatueObserved.class,
                (pkt, buf) -> buf.writeVarInt(pkt.entityId),
                buf -> new StatueObserved(buf.readVarInt()),
                ModNetwork::handleStatueObserved);

        CHANNEL.registerMessage(
                packetId++,
                FaceObserved.class,
                (pkt, buf) -> buf.writeBlockPos(pkt.corePos),
                buf -> new FaceObserved(buf.readBlockPos()),
                ModNetwork::handleFaceObserved);
    }

    /** Client asks the server to record camera-observation on a statue. */
    public static void observeStatue(int entityId) {
        CHANNEL.sendToServer(new StatueObserved(entityId));
    }

    /** Client asks the server to record camera-observation on a face core. */
    public static void observeFace(BlockPos corePos) {
        CHANNEL.sendToServer(new FaceObserved(corePos));
    }

    private static void handleStatueObserved(StatueObserved pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work runs on the server thread through enqueueWork, and getSender is null when no
        // player sent the packet, so such packets are dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.level().getEntity(pkt.entityId);
            // The check uses squared distance to avoid a square root: a player 150 blocks away
            // gives 22500, above the 10000 limit, so the statue is not marked.
            if (entity instanceof CamouflagedStatueEntity statue
                    && player.distanceToSqr(statue) <= 100.0 * 100.0) {
                statue.markObservedByCamera();
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleFaceObserved(FaceObserved pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Face cores allow a wider reach of 300 blocks, which is 90000 squared, measured to
            // the centre of the block.
            if (player.distanceToSqr(Vec3.atCenterOf(pkt.corePos)) > 300.0 * 300.0) return;
            // Positions whose chunk is not loaded are skipped before the block entity is looked
            // up.
            if (!player.level().isLoaded(pkt.corePos)) return;
            BlockEntity be = player.level().getBlockEntity(pkt.corePos);
            if (be instanceof FaceCoreBlockEntity faceCore) {
                faceCore.markObservedByCamera();
            }
        });
        context.setPacketHandled(true);
    }

    private record StatueObserved(int entityId) {}

    private record FaceObserved(BlockPos corePos) {}
}
