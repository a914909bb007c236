/*
 * Chooses how a guts entity is drawn. Strand data takes priority. Entities in a tree attack are
 * dispatched on keys of their attack data to wooden, strand, suspended, visceral, hanging or
 * default GutsMesh drawing. All other entities are posed by yaw, pitch, roll and size, then drawn
 * with GutsMesh's procedural wobble.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.util.TubeTessellation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class GutsRenderer extends EntityRenderer<GutsEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("theworldisalive", "textures/entity/guts.png");

    public GutsRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(GutsEntity entity, float yaw, float partialTick, PoseStack poses,
                        MultiBufferSource buffers, int packedLight) {
        if (!entity.strandData().m_128456_()) {
            GutsStrandMesh.render(entity, poses, buffers, packedLight, partialTick);
            return;
        }
        // The checks below run in a fixed order, so attack data carrying several keys is drawn by
        // the first matching mesh.
        if (entity.isTreeAttacker()) {
            // Before the attack starts, nothing is drawn.
            if (entity.attackAge(partialTick) <= 0.0) {
                return;
            }
            if ("wood".equals(entity.treeAttackData().m_128461_("Kind"))) {
                WoodenTreeTentacleMesh.render(entity, poses, buffers, packedLight, partialTick);
                return;
            }
            if (entity.treeAttackData().m_128441_("NotchStrands")) {
                GutsStrandMesh.renderTree(entity, poses, buffers, packedLight, partialTick);
                return;
            }
            if (entity.treeAttackData().m_128441_("BellySuspension")
                    || entity.treeAttackData().m_128441_("ReferenceOrgan")) {
                    // Squared distance from a point 24 above the entity to the camera: 100 blocks
                    // gives 10000, not below 96² = 9216 but below 224² = 50176, so detail is 1.
                    double distance = entity.m_20182_().m_82520_(0.0, 24.0, 0.0)
                            .m_82557_(f_114476_.f_114358_.m_90583_());
                    int detail = distance < 96 * 96 ? 0 : distance < 224 * 224 ? 1 : 2;
                    GutsMesh.render(poses, buffers, packedLight,
                            (float) entity.attackAge(partialTick), true, entity.m_20148_(), detail,
                            entity.treeAttackData(), entity.attackAge(partialTick));
                    return;
            }
            if (entity.treeAttackData().m_128441_("VisceraRig")) {
                LongitudinalVisceraMesh.render(entity, poses, buffers, packedLight, partialTick);
                return;
            }
            if (entity.treeAttackData().m_128437_("HangingPins", 10).size() >= 1) {
                HangingTreeTissueMesh.render(entity, poses, buffers, packedLight, partialTick);
                return;
            }
            // Remaining tree-attack entities use tissue physics in GutsMesh, with detail from
            // camera distance and entity size.
            GutsMesh.render(poses, buffers, packedLight,
                    (float) entity.attackAge(partialTick),
                    true, entity.m_20148_(),
                    TubeTessellation.detail(entity.m_20182_().m_82557_(f_114476_.f_114358_.m_90583_()), entity.size()),
                    entity.treeAttackData(), entity.attackAge(partialTick));
            return;
        }

        // Every return after this push pops first, keeping the pose stack balanced.
        poses.m_85836_();
        float reveal = entity.attackProgress(partialTick);
        if (reveal <= 0.0f) {
            poses.m_85849_();
            return;
        }
        if (entity.isAttackOrgan()) {
            // Organs grow with attack progress, from nothing up to full size at progress 1.
            poses.m_85841_(reveal, reveal, reveal);
        }
        // Steeply pitched entities are lifted by 0.32 of their size.
        if (Math.abs(entity.m_146909_()) > 45.0f) {
            poses.m_85837_(0.0, entity.size() * 0.32, 0.0);
        }
        // Rotations apply yaw about Y (negated), then pitch about X, then roll about Z.
        poses.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        poses.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
        poses.m_252781_(Axis.f_252403_.m_252977_(entity.roll()));
        float size = entity.size();
        poses.m_85841_(size, size, size);
        // Fixed non-uniform stretch applied after the entity's uniform size.
        poses.m_85841_(1.25f, 1.65f, 0.85f);
        // Game time wraps at 100000 to keep float precision; a per-UUID offset of up to 999 × 13 =
        // 12987 ticks puts neighbouring entities' wobble out of step.
        GutsMesh.render(poses, buffers, packedLight,
                (float) (entity.m_9236_().m_46467_() % 100_000L) + partialTick
                        + Math.floorMod(entity.m_20148_().hashCode(), 1000) * 13.0f,
                entity.isAttackOrgan(), entity.m_20148_(),
                TubeTessellation.detail(entity.m_20182_().m_82557_(f_114476_.f_114358_.m_90583_()),
                        Math.max(1.0f, size)));
        poses.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(GutsEntity entity) {
        return TEXTURE;
    }
}
