/*
 * Draws a blood stain entity as flat, untextured colored quads built from the entity's pattern
 * seed. The main render method picks one of two shapes, after rotating the pose for one surface
 * face. A ground pool is a jittered oval plus up to three satellite splashes. A surface film is
 * one quad over the block face plus streaks on its four sides. Every shape, tint and size comes
 * from random01, a fixed hash of the seed and a per-feature salt, so a stain looks the same on
 * every frame. All geometry passes through vertex into a single buffer, with block and sky light
 * raised to at least 7.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders surface blood films with edge streaks and ground blood pools. */
public final class BloodStainRenderer extends EntityRenderer<BloodStainEntity> {
    /**
     * A plain white texture, so the per-vertex colors below show as given; it is also returned as
     * the entity texture at the end.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * Bounds kept just inside the half-unit block extent; clamp and the film quad use them so
     * blood never reaches past the block edges.
     */
    private static final float BLOCK_MIN = -0.497F;
    private static final float BLOCK_MAX = 0.497F;

    public BloodStainRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
        f_114478_ = 0.0F;
    }

    @Override
    public void m_7392_(BloodStainEntity stain, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        // The push is paired with the pop before the superclass call, so the face rotation never
        // reaches the inherited rendering.
        poseStack.m_85836_();
        if (stain.surfaceFace() == 2) {
            // For surface face 2 the whole pattern is turned by -90 degrees, which reuses the same
            // flat geometry in another orientation; this must happen before the pose is captured
            // below.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        }

        // Captured after the rotation, so every vertex written through this pose carries it.
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer blood = buffers.m_6299_(RenderType.m_110473_(WHITE));
        int bloodLight = readableBloodLight(packedLight);

        if (stain.isGroundPattern()) {
            renderGroundPool(stain, pose, blood, bloodLight);
        } else {
            renderWoodFilm(stain, pose, blood, bloodLight);
        }

        poseStack.m_85849_();
        super.m_7392_(stain, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /** Splatters must remain readable in shade, so block and sky light never drop below 7. */
    private static int readableBloodLight(int packedLight) {
        // Each channel is unpacked, raised to at least 7 and packed again; for example block 3
        // with sky 12 becomes block 7 with sky 12.
        int block = Math.max(7, LightTexture.m_109883_(packedLight));
        int sky = Math.max(7, LightTexture.m_109894_(packedLight));
        return LightTexture.m_109885_(block, sky);
    }

    private static void renderWoodFilm(BloodStainEntity stain, PoseStack.Pose pose, VertexConsumer vertices,
            int light) {
        boolean underside = stain.surfaceFace() == 1;
        // The film sits 0.003 off the face, below it on an underside, so it does not coincide with
        // the block surface; the normal flips with it.
        float y = underside ? -0.003F : 0.003F;
        float normalY = underside ? -1.0F : 1.0F;
        int seed = stain.patternSeed();

        // With one cell the loop emits a single quad spanning BLOCK_MIN to BLOCK_MAX; raising
        // cells splits it into a grid of separately tinted tiles.
        int cells = 1;
        float cell = (BLOCK_MAX - BLOCK_MIN) / cells;
        for (int x = 0; x < cells; x++) {
            for (int z = 0; z < cells; z++) {
                // One sample drives all three channels so they vary together: at 0.5 the color is
                // 121, 6, 12, since Math.round rounds 2.5 and 3.5 up.
                float random = random01(seed, x * 37 + z * 101);
                int red = 104 + Math.round(random * 34.0F);
                int green = 3 + Math.round(random * 5.0F);
                int blue = 8 + Math.round(random * 7.0F);
                // Alpha uses a separate salt, giving 192 to 234 independently of the tint.
                int alpha = 192 + Math.round(random01(seed, 700 + x * 19 + z * 43) * 42.0F);
                float minX = BLOCK_MIN + x * cell;
                // The last cell snaps to BLOCK_MAX so accumulated float steps cannot leave a gap
                // or overshoot at the edge.
                float maxX = x == cells - 1 ? BLOCK_MAX : minX + cell;
                float minZ = BLOCK_MIN + z * cell;
                float maxZ = z == cells - 1 ? BLOCK_MAX : minZ + cell;
                horizontal(pose, vertices, minX, maxX, minZ, maxZ, y, light, red, green, blue, alpha, normalY);
            }
        }
        renderProceduralEdgeStains(pose, vertices, seed, underside, light);
    }

    /** Top stains wrap onto the vertical faces of their tile instead of being bounded by it. */
    private static void renderProceduralEdgeStains(PoseStack.Pose pose, VertexConsumer vertices,
            int seed, boolean underside, int light) {
        // Every tile has several varied stains around its perimeter; none is tied to block height.
        for (int face = 0; face < 4; face++) {
            // floorMod keeps the result non-negative even for a negative hash, so each side gets
            // 2, 3 or 4 streaks.
            int count = 2 + Math.floorMod(hash(seed, face * 97), 3);
            for (int index = 0; index < count; index++) {
                // Distinct salts per side and per streak give each one its own position, width,
                // length, tone and alpha.
                int salt = 900 + face * 71 + index * 17;
                float center = -0.42F + random01(seed, salt) * 0.84F;
                float width = 0.055F + random01(seed, salt + 1) * 0.115F;
                // Center lies in -0.42..0.42 and width in 0.055..0.17; the span is then clipped to
                // ±0.495 so it stays on its side.
                float minAcross = Math.max(-0.495F, center - width * 0.5F);
                float maxAcross = Math.min(0.495F, center + width * 0.5F);
                // Arbitrary drip/streak length, not a number of block layers.
                float length = 0.18F + random01(seed, salt + 2) * 0.62F;
                // On a top film a streak hangs from just below the top edge down by its length,
                // 0.18 to 0.80. On an underside it rises from just above the bottom to 0.42 of the
                // length, capped at 0.28; length 0.5 gives 0.21.
                float minY = underside ? 0.002F : -length;
                float maxY = underside ? Math.min(0.28F, length * 0.42F) : -0.002F;
                float tone = random01(seed, salt + 3);
                int red = 105 + Math.round(tone * 35.0F);
                int green = 2 + Math.round(tone * 5.0F);
                int blue = 7 + Math.round(tone * 7.0F);
                int alpha = 202 + Math.round(random01(seed, salt + 4) * 38.0F);
                // vertical turns face 0 to 3 into the matching side of the block.
                vertical(pose, vertices, face, minAcross, maxAcross, minY, maxY, light, red, green, blue, alpha);
            }
        }
    }

    private static void renderGroundPool(BloodStainEntity stain, PoseStack.Pose pose, VertexConsumer vertices,
            int light) {
        int seed = stain.patternSeed();
        // Random orientation for the main oval, derived from the seed so it is stable between
        // frames.
        float rotation = random01(seed, 4) * (float) (Math.PI * 2.0);

        // Main pool: 16 segments centred on the block, with the entity's own radii, at height
        // 0.004.
        renderBlob(pose, vertices, seed, 0.0F, 0.0F, stain.radiusX(), stain.radiusZ(), rotation, 16, light, 0.004F);
        // Satellites are added only when either radius exceeds 0.25, so small pools stay a single
        // blob.
        if (stain.radiusX() > 0.25F || stain.radiusZ() > 0.25F) {
            for (int index = 0; index < 3; index++) {
                int salt = 1200 + index * 31;
                float angle = random01(seed, salt) * (float) (Math.PI * 2.0);
                // Each satellite lies 0.20 to 0.36 from the center in a random direction, with
                // radius 0.055 to 0.14 and a Z radius scaled by 0.72 to 1.20.
                float distance = 0.20F + random01(seed, salt + 1) * 0.16F;
                float offsetX = (float) Math.cos(angle) * distance;
                float offsetZ = (float) Math.sin(angle) * distance;
                float radius = 0.055F + random01(seed, salt + 2) * 0.085F;
                // Shifting the seed by index*137 gives each satellite its own edge jitter. Its
                // height rises by 0.0002 per index (0.005, 0.0052, 0.0054), so overlapping blobs
                // share no plane with each other or with the main pool.
                renderBlob(pose, vertices, seed + index * 137, offsetX, offsetZ,
                        radius, radius * (0.72F + random01(seed, salt + 3) * 0.48F), angle, 9, light,
                        0.005F + index * 0.0002F);
            }
        }
    }

    private static void renderBlob(PoseStack.Pose pose, VertexConsumer vertices, int seed, float centerX,
            float centerZ, float radiusX, float radiusZ, float rotation, int points, int light, float y) {
        // Each of the points segments is a fan slice sent as a quad whose first two vertices are
        // both the center, which collapses it into a triangle.
        for (int index = 0; index < points; index++) {
            float angleA = rotation + (float) (Math.PI * 2.0 * index / points);
            float angleB = rotation + (float) (Math.PI * 2.0 * (index + 1) / points);
            // Rim points are pulled in to 76% to 100% of the radius. Both ends read the same
            // jitter per rim index, and the last segment wraps to index 0, so neighbouring slices
            // meet and the outline closes.
            float edgeA = 0.76F + random01(seed, 2000 + index) * 0.24F;
            float edgeB = 0.76F + random01(seed, 2000 + ((index + 1) % points)) * 0.24F;
            // clamp keeps rim points inside the block even when a satellite offset plus its radius
            // would pass the edge.
            float xA = clamp(centerX + (float) Math.cos(angleA) * radiusX * edgeA);
            float zA = clamp(centerZ + (float) Math.sin(angleA) * radiusZ * edgeA);
            float xB = clamp(centerX + (float) Math.cos(angleB) * radiusX * edgeB);
            float zB = clamp(centerZ + (float) Math.sin(angleB) * radiusZ * edgeB);
            float shadeA = random01(seed, 2400 + index);
            float shadeB = random01(seed, 2400 + ((index + 1) % points));

            // The center is darker and more opaque (103, 2, 8, alpha 228) than the rim (red 133 to
            // 157, alpha 184), so the color fades toward the edge.
            vertex(vertices, pose, centerX, y, centerZ, 0.5F, 0.5F, 103, 2, 8, 228, light, 0.0F, 1.0F, 0.0F);
            vertex(vertices, pose, centerX, y, centerZ, 0.5F, 0.5F, 103, 2, 8, 228, light, 0.0F, 1.0F, 0.0F);
            vertex(vertices, pose, xA, y, zA, 0.0F, 0.0F, 133 + Math.round(shadeA * 24.0F), 5, 12, 184, light,
                    0.0F, 1.0F, 0.0F);
            vertex(vertices, pose, xB, y, zB, 1.0F, 1.0F, 133 + Math.round(shadeB * 24.0F), 5, 12, 184, light,
                    0.0F, 1.0F, 0.0F);
        }
    }

    private static float clamp(float value) {
        return Math.max(BLOCK_MIN, Math.min(BLOCK_MAX, value));
    }

    private static float random01(int seed, int salt) {
        // Uses the low 16 bits, so results run from 0 to 1 inclusive in steps of 1/65535.
        return (hash(seed, salt) & 0xFFFF) / 65535.0F;
    }

    private static int hash(int seed, int salt) {
        // Multiply and xor-shift mixing; int multiplication wraps on overflow, and the result
        // depends only on seed and salt, which keeps every pattern repeatable.
        int value = seed ^ (salt * 0x45D9F3B);
        value ^= value >>> 16;
        value *= 0x45D9F3B;
        value ^= value >>> 16;
        return value;
    }

    private static void horizontal(PoseStack.Pose pose, VertexConsumer vertices, float minX, float maxX,
            float minZ, float maxZ, float y, int light, int red, int green, int blue, int alpha, float normalY) {
        // Corners go minX/minZ, minX/maxZ, maxX/maxZ, maxX/minZ, forming one quad at the fixed
        // height y.
        vertex(vertices, pose, minX, y, minZ, 0.0F, 0.0F, red, green, blue, alpha, light, 0.0F, normalY, 0.0F);
        vertex(vertices, pose, minX, y, maxZ, 0.0F, 1.0F, red, green, blue, alpha, light, 0.0F, normalY, 0.0F);
        vertex(vertices, pose, maxX, y, maxZ, 1.0F, 1.0F, red, green, blue, alpha, light, 0.0F, normalY, 0.0F);
        vertex(vertices, pose, maxX, y, minZ, 1.0F, 0.0F, red, green, blue, alpha, light, 0.0F, normalY, 0.0F);
    }

    private static void vertical(PoseStack.Pose pose, VertexConsumer vertices, int face, float minAcross,
            float maxAcross, float minY, float maxY, int light, int red, int green, int blue, int alpha) {
        // Side quads sit at 0.501, just outside the block faces; face 0 is -Z, 1 is +Z, 2 is -X,
        // and any other value falls through to +X.
        float edge = 0.501F;
        if (face == 0) {
            side(vertices, pose, minAcross, maxAcross, minY, maxY, -edge, false, red, green, blue, alpha,
                    light, 0.0F, 0.0F, -1.0F);
        } else if (face == 1) {
            side(vertices, pose, minAcross, maxAcross, minY, maxY, edge, false, red, green, blue, alpha,
                    light, 0.0F, 0.0F, 1.0F);
        } else if (face == 2) {
            side(vertices, pose, minAcross, maxAcross, minY, maxY, -edge, true, red, green, blue, alpha,
                    light, -1.0F, 0.0F, 0.0F);
        } else {
            side(vertices, pose, minAcross, maxAcross, minY, maxY, edge, true, red, green, blue, alpha,
                    light, 1.0F, 0.0F, 0.0F);
        }
    }

    private static void side(VertexConsumer vertices, PoseStack.Pose pose, float minAcross, float maxAcross,
            float minY, float maxY, float fixed, boolean fixedX, int red, int green, int blue, int alpha,
            int light, float normalX, float normalY, float normalZ) {
        // fixedX decides whether the along-side coordinate maps to Z, with x held at fixed, or to
        // X, with z held at fixed.
        float x1 = fixedX ? fixed : minAcross;
        float x2 = fixedX ? fixed : maxAcross;
        float z1 = fixedX ? minAcross : fixed;
        float z2 = fixedX ? maxAcross : fixed;
        vertex(vertices, pose, x1, minY, z1, 0.0F, 1.0F, red, green, blue, alpha, light, normalX, normalY, normalZ);
        vertex(vertices, pose, x2, minY, z2, 1.0F, 1.0F, red, green, blue, alpha, light, normalX, normalY, normalZ);
        vertex(vertices, pose, x2, maxY, z2, 1.0F, 0.0F, red, green, blue, alpha, light, normalX, normalY, normalZ);
        vertex(vertices, pose, x1, maxY, z1, 0.0F, 0.0F, red, green, blue, alpha, light, normalX, normalY, normalZ);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int red, int green, int blue, int alpha, int light,
            float normalX, float normalY, float normalZ) {
        // Position goes through the pose matrix and the normal through its normal matrix, followed
        // by color, UV, the default overlay and the light, before the vertex is ended.
        vertices.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(BloodStainEntity entity) {
        return WHITE;
    }
}
