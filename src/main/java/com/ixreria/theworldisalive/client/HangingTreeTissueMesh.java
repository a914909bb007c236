/*
 * Draws each hanging tissue loop of a GutsEntity's tree attack as a shaded tube. A Frame is cached
 * per entity and holds the physics built from the attack tag's pins, plus scratch arrays. The
 * Frame is built on first use and rebuilt whenever the entity returns a different tag object. When
 * the whole tick changes, the physics is sampled at that tick and at the next one. Every call then
 * blends the 33 centre points per loop by the partial tick, builds rings of vertices around that
 * line, and emits side quads and two end caps through GutsMesh.tissueVertex.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.util.HangingTissuePhysics;
import com.ixreria.theworldisalive.util.HangingTissueSurface;
import com.ixreria.theworldisalive.util.TubeTessellation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the hanging tissue loops of a tree attack as tubes whose centre lines come
 * from {@link HangingTissuePhysics}, interpolated between whole ticks.
 */
public final class HangingTreeTissueMesh {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "theworldisalive", "textures/entity/guts.png");
    /**
     * Weak keys let a Frame disappear together with its entity; nothing here removes entries any
     * other way.
     */
    private static final WeakHashMap<GutsEntity, Frame> CACHE = new WeakHashMap<>();

    public static void render(GutsEntity entity, PoseStack pose, MultiBufferSource buffers,
                              int light, float partialTick) {
        CompoundTag current = entity.treeAttackData();
        Frame frame = CACHE.get(entity);
        // This compares identity, so a tag that is equal but is a different object still rebuilds
        // the physics and every scratch array.
        if (frame == null || frame.rig != current) {
            frame = new Frame(current);
            CACHE.put(entity, frame);
        }

        double age = entity.attackAge(partialTick);
        int integerAge = (int) Math.floor(age);
        // Both physics samples are kept until the whole tick changes, so every frame within one
        // tick reuses them. The Integer.MIN_VALUE starting value forces sampling on the first
        // call.
        if (frame.sampledTick != integerAge) {
            frame.physics.advance(integerAge);
            frame.physics.copyPoints(frame.previousPoints);
            frame.physics.advance(integerAge + 1);
            frame.physics.copyPoints(frame.nextPoints);
            frame.sampledTick = integerAge;
        }
        // fraction lies in [0,1). For example, age 10.25 gives integerAge 10, and each coordinate
        // becomes 0.75 of the tick 10 value plus 0.25 of the tick 11 value.
        double fraction = age - integerAge;
        for (int i = 0; i < frame.points.length; i++) {
            frame.points[i] = frame.previousPoints[i] * (1.0 - fraction)
                    + frame.nextPoints[i] * fraction;
        }

        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distanceSqr = entity.m_20182_().m_82557_(camera);
        // A detail level taken from the squared distance sets both the side count of each ring and
        // how many centre points are skipped between rings.
        int detail = TubeTessellation.detail(distanceSqr, 1.0);
        int sides = TubeTessellation.sides(detail);
        int sampleStride = TubeTessellation.stride(detail, false);
        // Rings sit on every sampleStride-th of the centre points 0 to 32. A stride of 4 gives 9
        // rings, at 0, 4, ..., 32.
        int samples = 32 / sampleStride + 1;
        VertexConsumer builder = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        // Tissue is always drawn full-bright.
        light = 15728880;

        for (int loop = 0; loop < frame.physics.loops(); loop++) {
            Vec3 previousNormal = null;
            for (int sample = 0; sample < samples; sample++) {
                int base = sample * sampleStride;
                Vec3 center = point(frame, loop, base);
                // The tangent is the difference of the neighbouring centre points. It is clamped
                // to indices 0 and 32, so the ends use a one-sided difference. A zero-length
                // result falls back to straight up.
                Vec3 next = point(frame,
                        loop, Math.min(32, base + 1));
                Vec3 previous = point(frame, loop, Math.max(0, base - 1));
                Vec3 tangent = next.m_82546_(previous).m_82541_();
                if (tangent.m_82556_() < 1.0e-12) tangent = new Vec3(0.0, 1.0, 0.0);

                Vec3 normal;
                // The first ring takes its normal from the tangent and a fixed Z axis. Each later
                // ring removes the tangent component from the previous normal, so ring orientation
                // follows the curve without spinning around it.
                if (previousNormal == null) {
                    normal = tangent.m_82537_(new Vec3(0.0, 0.0, 1.0));
                } else {
                    normal = previousNormal.m_82546_(tangent.m_82490_(previousNormal.m_82526_(tangent)));
                }
                // If the result nearly vanishes, as when the tangent runs along Z, the X axis is
                // used instead.
                if (normal.m_82556_() < 1.0e-8) normal = tangent.m_82537_(new Vec3(1.0, 0.0, 0.0));
                normal = normal.m_82541_();
                previousNormal = normal;
                Vec3 binormal = tangent.m_82537_(normal).m_82541_();

                // The radius combines a base of 0.78, 0.88 or 0.98 chosen by loop index mod 3, a
                // slow travelling pulse of up to 6.5 percent, and a taper from 0.76 at the ends to
                // 1.0 at index 16. For loop 1 at base 16 with no pulse the radius is 0.88; at base
                // 0 it is 0.88 x 0.76 = 0.6688.
                double leaderPulse = 1.0 + 0.065 * Math.sin(age * 0.07 - base * 0.43 + loop);
                double compression = 0.76 + 0.24 * Math.sin(Math.PI * base / 32.0);
                double radius = (0.78 + 0.10 * (loop % 3)) * leaderPulse * compression;
                for (int side = 0; side < sides; side++) {
                    double cos = TubeTessellation.cos(detail, side);
                    double sin = TubeTessellation.sin(detail, side);
                    double nx = normal.f_82479_ * cos + binormal.f_82479_ * sin;
                    double ny = normal.f_82480_ * cos + binormal.f_82480_ * sin;
                    double nz = normal.f_82481_ * cos + binormal.f_82481_ * sin;
                    // Each ring vertex stores seven floats, in sample-major order: position, unit
                    // outward direction, then a shade.
                    int offset = (sample * sides + side) * 7;
                    frame.vertices[offset] = (float) (center.f_82479_ + nx * radius);
                    frame.vertices[offset + 1] = (float) (center.f_82480_ + ny * radius);
                    frame.vertices[offset + 2] = (float) (center.f_82481_ + nz * radius);
                    frame.vertices[offset + 3] = (float) nx;
                    frame.vertices[offset + 4] = (float) ny;
                    frame.vertices[offset + 5] = (float) nz;
                    // The shade is 0.65 plus up to 0.35 from a fixed light direction. A
                    // straight-up normal gives 0.65 + 0.35 x 0.65 = 0.8775, and normals facing
                    // away stay at 0.65.
                    frame.vertices[offset + 6] = 0.65F + 0.35F * Math.max(0.0F,
                            frame.vertices[offset + 4] * 0.65F + frame.vertices[offset + 3] * 0.35F
                                    - frame.vertices[offset + 5] * 0.25F);
                }
            }
            // Each side segment between neighbouring rings becomes one quad. next wraps the last
            // side back to side 0, while the texture u is taken for side + 1 without wrapping.
            for (int sample = 0; sample < samples - 1; sample++) {
                float v = HangingTissueSurface.v(sample * sampleStride * 0.13F);
                float nextV = HangingTissueSurface.v((sample + 1) * sampleStride * 0.13F);
                for (int side = 0; side < sides; side++) {
                    int next = (side + 1) % sides;
                    float u = TubeTessellation.skinU(detail, side);
                    float nextU = TubeTessellation.skinU(detail, side + 1);
                    vertex(builder, pose, frame.vertices, (sample * sides + side) * 7,
                            u, v, light);
                    vertex(builder, pose, frame.vertices, ((sample + 1) * sides + side) * 7,
                            u, nextV, light);
                    vertex(builder, pose, frame.vertices,
                            ((sample + 1) * sides + next) * 7, nextU, nextV, light);
                    vertex(builder, pose, frame.vertices, (sample * sides + next) * 7,
                            nextU, v, light);
                }
            }
            // End caps as triangle fans, each triangle sent as a quad with a repeated corner.
            float capU = TubeTessellation.skinU(1, 0);
            float u = TubeTessellation.skinU(1, 4);
            float capV = HangingTissueSurface.v(0.0);
            for (int cap = 0; cap < 2; cap++) {
                // Each cap is fanned from ring vertex 0 of the first or the last ring, as
                // triangles (0, side, side + 1) for side 1 through sides - 2. A ring of 8 sides
                // therefore yields 6 triangles.
                for (int side = 1; side < sides - 1; side++) {
                    int apex = cap == 0 ? 0 : samples - 1;
                    vertex(builder, pose, frame.vertices, apex * sides * 7, capU, capV, light);
                    vertex(builder, pose, frame.vertices, (apex * sides + side) * 7, u, capV, light);
                    vertex(builder, pose, frame.vertices, (apex * sides + side + 1) * 7,
                            capU, capV, light);
                    vertex(builder, pose, frame.vertices, (apex * sides + side + 1) * 7,
                            capU, capV, light);
                }
            }
        }
    }

    private static Vec3 point(Frame frame, int loop, int sample) {
        // Points are stored 33 per loop with three doubles each. Loop 1, sample 4 therefore starts
        // at (33 + 4) x 3 = 111.
        int component = (loop * 33 + sample) * 3;
        return new Vec3(frame.points[component], frame.points[component + 1], frame.points[component + 2]);
    }

    private static void vertex(VertexConsumer builder, PoseStack pose, float[] values,
                               int offset, float u, float v, int light) {
        // The stored shade scales a fixed tissue tint per channel, and the vertex is then passed
        // on with the current pose.
        float shade = values[offset + 6];
        GutsMesh.tissueVertex(builder, pose.m_85850_(), values[offset], values[offset + 1],
                values[offset + 2], (int) (255.0F * shade), (int) (218.0F * shade),
                (int) (205.0F * shade), u, v,
                light, values[offset + 3], values[offset + 4], values[offset + 5]);
    }

    /**
     * Per-entity state: the rig tag it was built from, its physics, the two sampled point sets
     * with their blend, and the ring vertex scratch array that is reused on every call.
     */
    private static final class Frame {
        final CompoundTag rig;
        final HangingTissuePhysics physics;
        final double[] points;
        final double[] previousPoints;
        final double[] nextPoints;
        final float[] vertices = new float[2772];
        int sampledTick = Integer.MIN_VALUE;

        Frame(CompoundTag rig) {
            this.rig = rig;
            // Each pin compound supplies two anchor points, A and B, as six doubles. Each pin
            // gives one loop, in list order.
            ListTag pinTags = rig.m_128437_("HangingPins", 10);
            double[] anchors = new double[pinTags.size() * 6];
            for (int loop = 0; loop < pinTags.size(); loop++) {
                CompoundTag pin = pinTags.m_128728_(loop);
                String[] keys = {"AX", "AY", "AZ", "BX", "BY", "BZ"};
                for (int component = 0; component < 6; component++) {
                    anchors[loop * 6 + component] = pin.m_128459_(keys[component]);
                }
            }
            physics = new HangingTissuePhysics(anchors);
            points = new double[physics.loops() * 33 * 3];
            previousPoints = new double[points.length];
            nextPoints = new double[points.length];
        }
    }
}
