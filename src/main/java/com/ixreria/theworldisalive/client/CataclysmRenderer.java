/*
 * Draws the cataclysm effect each frame from a Motion snapshot derived from the entity's animation
 * age: a two-layer erupting column, a ground flash that follows the terrain, an optional rigid
 * hand mesh and a flare that faces the camera. The render method reads every timing value from
 * Motion and passes scaled sizes and alphas to the helpers. column, groundFlash and flare emit
 * their geometry through vertex or quad, while renderHand hands its drawing to the mesh. Ground
 * flash points are cached per entity in FLASH_FRAMES and rebuilt only when the expansion moves
 * into a new sample step.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.CataclysmEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CataclysmRenderer extends EntityRenderer<CataclysmEntity> {
    /**
     * Keyed weakly by entity, so a cached flash can be dropped once nothing else holds the entity;
     * there is one FlashFrame per entity.
     */
    private static final Map<CataclysmEntity, FlashFrame> FLASH_FRAMES = new WeakHashMap<>();
    /**
     * points is sized [rings + 1][sides][xyz] to match the 6 rings and 48 sides in groundFlash, so
     * changing either count means resizing this array. MIN_VALUE makes the first call rebuild for
     * any non-negative t.
     */
    private static final class FlashFrame { final float[][][] points = new float[7][48][3]; int sample = Integer.MIN_VALUE; }
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation LAVA = new ResourceLocation("theworldisalive", "textures/entity/lava_mountain_laser.png");
    private static final ResourceLocation HAND = new ResourceLocation("theworldisalive", "mesh/lookout_hand.glb");

    public CataclysmRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void m_7392_(CataclysmEntity entity, float yaw, float partial, PoseStack poses, MultiBufferSource buffers, int light) {
        // Motion depends on age alone, so every stage below follows one shared timeline.
        float age = entity.animationAge(partial);
        CataclysmEntity.Motion motion = CataclysmEntity.motion(age);
        float visibility = motion.visibility();
        // Returning before the first push keeps the pose stack balanced on this early exit.
        if (visibility <= 0f) return;
        poses.m_85836_();
        // Rotating by the negated yaw turns the column, flash and hand with the entity; surfaceY
        // uses the same negated yaw to map flash points back to world blocks.
        poses.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        // Two nested volumes: a lava-textured outer column around a slightly
        // narrower white-hot core of the same shape.
        float rise = motion.columnRise();
        // columnBlock fades the column separately from overall visibility; when it reaches 1 the
        // column is skipped.
        float columnAlpha = visibility * (1f - motion.columnBlock());
        if (rise > 0f && columnAlpha > 0f) {
            // Example: rise 0.5 gives a lava shell 115 blocks tall with base radius 5 at 72%
            // alpha, around a white core 114 tall with radius 3.75.
            column(poses, buffers.m_6299_(RenderType.m_234338_(LAVA)), 230f * rise, 10f * rise, age, columnAlpha * 0.72f, false);
            column(poses, buffers.m_6299_(RenderType.m_234338_(WHITE)), 228f * rise, 7.5f * rise, age, columnAlpha, true);
        }
        VertexConsumer lightning = buffers.m_6299_(RenderType.m_234338_(WHITE));

        // Burst expands across the impact surface.
        if (motion.flashOpacity() > 0f) groundFlash(entity, poses, lightning, motion.flashExpansion(), motion.flashOpacity() * visibility);
        if (motion.handVisible()) {
            // Flushing the batched buffers before the hand draws itself pushes pending geometry
            // out first; the lightning consumer is then fetched again rather than reusing the one
            // obtained before the flush.
            if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
            renderHand(poses, age, motion);
            lightning = buffers.m_6299_(RenderType.m_234338_(WHITE));
        }

        if (motion.flareGrowth() > 0f) {
            poses.m_85836_();
            poses.m_252880_(0f, 76f, 0f);
            // Undoes the yaw from the outer push, then applies the dispatcher's camera orientation
            // so the flare disc faces the viewer.
            poses.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
            poses.m_252781_(this.f_114476_.m_253208_());
            // Radius wobbles by ±0.4 around 33 before growth scales it; for example, growth 0.5
            // gives about 16.5.
            flare(poses, lightning, (33f + 0.4f * Mth.m_14031_(age * 0.09f)) * motion.flareGrowth(), visibility);
            poses.m_85849_();
        }
        poses.m_85849_();
    }

    private static void renderHand(PoseStack poses, float age, CataclysmEntity.Motion motion) {
        SkinnedMesh hand = SkinnedMesh.load(HAND);
        if (hand == null) return;
        float[] b = hand.rigidBounds();
        // Scales the mesh so its second bound maps to 110 units; for example, b[1] = 55 gives
        // scale 2. The translation after scaling is in mesh units.
        float scale = 110f / b[1];
        poses.m_85836_();
        poses.m_252880_(motion.handRootX(), motion.handRootY(), motion.handRootZ());
        poses.m_252781_(Axis.f_252403_.m_252977_(motion.handRoll()));
        poses.m_252781_(Axis.f_252436_.m_252977_(motion.handYaw()));
        poses.m_85841_(scale, scale, scale);
        poses.m_85837_(45.553223, -b[0], 124.665405);
        // Alpha pulses between 92% and 100% of visibility.
        float pulse = 0.96f + 0.04f * Mth.m_14031_(age * 0.21f);
        float alpha = motion.visibility() * pulse;
        float heat = motion.handHeat();
        hand.renderVolcanicRigid(poses, heat, alpha);
        poses.m_85849_();
    }

    private static void column(PoseStack poses, VertexConsumer out, float length, float base, float age, float alpha, boolean white) {
        final int sides = 24;
        // Per-ring height fractions, width factors, colour and opacity; the
        // column narrows and fades toward the top.
        float[] y = {0f, 0.09f, 0.20f, 0.35f, 1f};
        // r is a width factor per ring, not red; the red channel comes from brightness below.
        float[] r = {1f, 0.82f, 0.69f, 0.61f, 0.48f};
        float[] g = {1f, 0.90f, 0.35f, 0.07f, 0.025f};
        float[] b = {0.18f, 0.05f, 0.008f, 0.004f, 0.008f};
        float[] a = {1f, 1f, 0.9f, 0.30f, 0.06f};
        for (int side = 0; side < sides; side++) {
            float start = side * 6.2831855F / sides, end = (side + 1) * 6.2831855F / sides;
            // Perimeter ripples make the outline billow without changing the
            // column's overall shape.
            float ripple0 = 1f + 0.08f * Mth.m_14031_(side * 2.4f + age * 0.035f);
            // Taking the next side modulo sides gives the last face's far edge the ripple of side
            // 0, so the outline closes without a seam.
            float ripple1 = 1f + 0.08f * Mth.m_14031_((side + 1) % sides * 2.4f + age * 0.035f);
            for (int band = 0; band < y.length - 1; band++) {
                for (int cap = 0; cap < 2; cap++) {
                    for (int corner = 0; corner < 4; corner++) {
                        // Each face is emitted in both windings so it shows
                        // from either side.
                        int v = cap == 0 ? corner : 3 - corner;
                        boolean far = v == 1 || v == 2;
                        int ring = v >= 2 ? band + 1 : band;
                        float angle = far ? end : start, ripple = far ? ripple1 : ripple0;
                        float x = base * r[ring] * ripple * Mth.m_14089_(angle), z = base * r[ring] * ripple * Mth.m_14031_(angle), yh = length * y[ring];
                        float brightness = white ? 1f : 0.82f;
                        // u spans 0 to 1 across each face, and v repeats every 18 blocks of height
                        // and shifts with age so the texture scrolls.
                        vertex(poses, out, x, yh, z, far ? 1f : 0f, yh / 18f - age * 0.025f,
                            brightness, g[ring] * brightness, b[ring], alpha * a[ring]);
                    }
                }
            }
        }
    }

    private static void groundFlash(CataclysmEntity entity, PoseStack poses, VertexConsumer out, float t, float alpha) {
        final int sides = 48, rings = 6;
        FlashFrame frame = FLASH_FRAMES.computeIfAbsent(entity, __ -> new FlashFrame());
        float[][][] points = frame.points;
        // Quantising t into 1/240 steps limits terrain lookups to new steps; t 0.5 gives sample
        // 120, reused until t reaches 121/240.
        int sample = (int) (t * 240f);
        if (frame.sample != sample) {
            frame.sample = sample;
            for (int ring = 0; ring <= rings; ring++) for (int side = 0; side < sides; side++) {
                float angle = side * 6.2831855F / sides;
                // Irregular rim; points are snapped to a 2-block grid and
                // placed on the terrain surface.
                float rim = 1f + 0.13f * Mth.m_14031_(side * 2.3f) + 0.06f * Mth.m_14031_(side * 5.7f);
                // Rings are evenly spaced out to 112 × t; for t 0.5 and ring 3 this is 112 × 0.5 ×
                // 3 / 6 = 28 before the rim factor.
                float radius = 112f * t * ring / rings * rim;
                // Snapping to the 2-block grid: 27 becomes round(13.5) × 2 = 28.
                float x = Math.round(Mth.m_14089_(angle) * radius / 2f) * 2f, z = Math.round(Mth.m_14031_(angle) * radius / 2f) * 2f;
                points[ring][side][0] = x; points[ring][side][1] = surfaceY(entity, x, z); points[ring][side][2] = z;
            }
        }
        for (int ring = 0; ring < rings; ring++) for (int side = 0; side < sides; side++) {
            // Wrapping next to 0 joins side 47 back to side 0.
            int next = (side + 1) % sides;
            float[] p0 = points[ring][side], p1 = points[ring + 1][side],
                q0 = points[ring + 1][next], q1 = points[ring][next];
            // fade runs from 1 at ring 0 to 1/6 at ring 5, so blue drops from 0.98 to 0.23 and the
            // flash turns from near-white at the centre to yellow at the edge.
            float fade = 1f - (float) ring / rings;
            quad(poses, out, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], q0[0], q0[1], q0[2], q1[0], q1[1], q1[2],
                1f, 0.93f + 0.07f * fade, 0.08f + 0.90f * fade, alpha * 0.92f);
        }
    }

    private static float surfaceY(CataclysmEntity entity, float x, float z) {
        float yaw = -entity.m_146908_() * ((float) Math.PI / 180f);
        // Height of the world surface under the rotated local point, relative
        // to the entity; unloaded positions fall back to a flat offset.
        int blockX = Mth.m_14107_(entity.m_20185_() + x * Mth.m_14089_(yaw) + z * Mth.m_14031_(yaw));
        int blockZ = Mth.m_14107_(entity.m_20189_() - x * Mth.m_14031_(yaw) + z * Mth.m_14089_(yaw));
        if (!entity.m_9236_().m_46805_(new BlockPos(blockX, entity.m_146904_(), blockZ))) return 0.20f;
        // Example: a surface at height 70 under an entity at y 64 gives 6.2.
        return (float) (entity.m_9236_().m_6924_(Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - entity.m_20186_() + 0.20);
    }

    private static void flare(PoseStack poses, VertexConsumer out, float radius, float alpha) {
        final int p = 48;
        for (int i = 0; i < p; i++) {
            double a0 = i * Math.PI * 2 / p, a1 = (i + 1) * Math.PI * 2 / p;
            float x0 = (float) Math.cos(a0), y0 = (float) Math.sin(a0), x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
            for (int j = 0; j < 4; j++) {
                // There are four bands, each 0.42 × radius wide, so the disc reaches 1.68 ×
                // radius. Alpha falls linearly to zero at the outer edge, and green falls from 1
                // to 0.24, reddening outward.
                float r0 = radius * j * 0.42f, r1 = radius * (j + 1) * 0.42f;
                float a0j = alpha * (1f - j / 4f), a1j = alpha * (1f - (j + 1) / 4f);
                float g0 = 1f - j * 0.19f, gj = 1f - (j + 1) * 0.19f;
                vertex(poses, out, x0 * r0, y0 * r0, 0, 0, 0, 1, g0, 0.04f, a0j); vertex(poses, out, x0 * r1, y0 * r1, 0, 0, 0, 1, gj, 0.01f, a1j);
                vertex(poses, out, x1 * r1, y1 * r1, 0, 0, 0, 1, gj, 0.01f, a1j); vertex(poses, out, x1 * r0, y1 * r0, 0, 0, 0, 1, g0, 0.04f, a0j);
            }
        }
    }

    private static void quad(PoseStack poses, VertexConsumer out, float ax, float ay, float az,
        float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
        float r, float g, float b, float a) {
        // The last four vertices repeat the first four in reverse order, so the quad shows from
        // both sides.
        vertex(poses, out, ax, ay, az, 0, 0, r, g, b, a); vertex(poses, out, bx, by, bz, 1, 0, r, g, b, a);
        vertex(poses, out, cx, cy, cz, 1, 1, r, g, b, a); vertex(poses, out, dx, dy, dz, 0, 1, r, g, b, a);
        vertex(poses, out, dx, dy, dz, 0, 1, r, g, b, a); vertex(poses, out, cx, cy, cz, 1, 1, r, g, b, a);
        vertex(poses, out, bx, by, bz, 1, 0, r, g, b, a); vertex(poses, out, ax, ay, az, 0, 0, r, g, b, a);
    }

    private static void vertex(PoseStack poses, VertexConsumer out, float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        // Packed light 0xF000F0 draws at full brightness whatever the world light, and the normal
        // always points up.
        out.m_252986_(poses.m_85850_().m_252922_(), x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(0xF000F0).m_252939_(poses.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
    }

    @Override public ResourceLocation m_5478_(CataclysmEntity entity) { return WHITE; }
}
