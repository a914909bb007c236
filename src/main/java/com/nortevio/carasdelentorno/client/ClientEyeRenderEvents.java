/*
 * Finds FaceCoreBlockEntity instances near the player, reports to the server any face whose
 * artificial eye the camera is looking at, and draws the eyes of every tracked face. The client
 * tick rebuilds the shared TRACKED set every 20 player ticks. On each tick it tests the eyes for
 * distance, view cone and line of sight, then calls ModNetwork.observeFace. The render handler
 * reads the same set at the AFTER_BLOCK_ENTITIES stage and hands each nearby face to
 * ArtificialEyesRenderer.
 */
package com.nortevio.carasdelentorno.client;

import com.nortevio.carasdelentorno.network.ModNetwork;
import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "theworldisalive", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEyeRenderEvents {
    /**
     * The scan covers a square of (2 × 10 + 1)² = 441 chunk columns around the player's chunk.
     */
    private static final int CHUNK_RADIUS = 10;
    /**
     * Filled by the tick handler and read by both handlers. Between rescans it can still hold
     * entities that have since been removed, so both loops re-check each entry.
     */
    private static final Set<FaceCoreBlockEntity> TRACKED = new HashSet<>();

    private ClientEyeRenderEvents() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            // Clearing here drops references to faces from a level that is gone.
            TRACKED.clear();
            return;
        }

        // The scan runs only when f_19797_ is a multiple of 20; the eye checks below still run
        // every tick.
        if (player.f_19797_ % 20 == 0) {
            TRACKED.clear();
            int centerX = player.m_146902_().f_45578_;
            int centerZ = player.m_146902_().f_45579_;
            for (int z = centerZ - CHUNK_RADIUS; z <= centerZ + CHUNK_RADIUS; z++) {
                for (int x = centerX - CHUNK_RADIUS; x <= centerX + CHUNK_RADIUS; x++) {
                    // Chunk coordinates for which m_7232_ is false are skipped before fetching the
                    // chunk.
                    if (!level.m_7232_(x, z)) continue;
                    LevelChunk chunk = level.m_6325_(x, z);
                    for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                        if (blockEntity instanceof FaceCoreBlockEntity face && !face.m_58901_()) {
                            TRACKED.add(face);
                        }
                    }
                }
            }
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        Vector3f lookVector = camera.m_253058_();
        Vec3 forward = new Vec3(lookVector.x(), lookVector.y(), lookVector.z()).m_82541_();
        for (FaceCoreBlockEntity face : TRACKED) {
            if (face.m_58901_()) {
                continue;
            }
            if (face.m_58904_() != level) {
                continue;
            }
            for (Vec3 eye : face.artificialEyeCenters()) {
                Vec3 toEye = eye.m_82546_(cameraPos);
                double lengthSquared = toEye.m_82556_();
                // Eyes beyond 256 blocks (65536 squared) are skipped, as are eyes closer than 0.1
                // blocks, where normalising would divide by almost zero.
                if (lengthSquared > 256.0 * 256.0 || lengthSquared < 0.01) {
                    continue;
                }
                Vec3 direction = toEye.m_82490_(1.0 / Math.sqrt(lengthSquared));
                // A dot product above 0.42 means the eye lies within about 65° of the view
                // direction. Written as a negation, the test also rejects NaN.
                if (!(forward.m_82526_(direction) > 0.42) || !hasVisualAccess(level, player, cameraPos, eye)) {
                    continue;
                }
                ModNetwork.observeFace(face.m_58899_());
                // Only one report is sent per face per tick, even when several of its eyes pass.
                break;
            }
        }
    }

    private static boolean hasVisualAccess(ClientLevel level, LocalPlayer player, Vec3 cameraPos, Vec3 eye) {
        // Casts a ray from the camera to the eye against collider shapes, ignoring fluids. The eye
        // counts as visible if nothing is hit, or if the hit lies within 4.5 blocks of the eye
        // (20.25 squared).
        HitResult hit = level.m_45547_(new ClipContext(cameraPos, eye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(eye) <= 4.5 * 4.5;
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || TRACKED.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        Vec3 cameraPos = event.getCamera().m_90583_();
        Vec3 playerChest = player.m_20299_(event.getPartialTick());
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();

        for (FaceCoreBlockEntity face : TRACKED) {
            // Faces are filtered as in the tick handler, plus a cutoff when the m_203198_ value
            // from the face's block position to the camera exceeds 256 squared.
            if (face.m_58901_() || face.m_58904_() != minecraft.f_91073_
                    || face.m_58899_().m_203198_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_) > 256.0 * 256.0) {
                continue;
            }
            ArtificialEyesRenderer.renderFromWorldEvent(face, event.getPartialTick(), poseStack, bufferSource, cameraPos, playerChest);
        }
        // The shared buffer source is flushed once, after all faces have drawn into it.
        bufferSource.m_109911_();
    }
}
