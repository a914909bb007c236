/*
 * Draws hanging viscera for a guts entity: four mesh parts, read once from a bundled glb model,
 * each followed by a tube neck. For each entity, a weakly keyed cache holds a Frame built from the
 * entity's rig tag. The Frame feeds pins and profiles to the physics and samples it at the current
 * tick and the next one, and render blends the two samples by the partial tick. The neck is
 * rebuilt on every call as 13 rings of 8 vertices around the blended centreline and stitched into
 * triangles. The loaded parts, the failure flag and the cache are static and are cleared together
 * by resetForResourceReload.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.util.HangingTissueSurface;
import com.ixreria.theworldisalive.util.LongitudinalVisceraPhysics;
import com.ixreria.theworldisalive.util.TubeTessellation;
import com.ixreria.theworldisalive.util.VisceraParts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Runs the pin simulation for four hanging parts and tessellates a tube neck for each of them. */
public final class LongitudinalVisceraMesh {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("theworldisalive", "textures/entity/guts.png");
    private static VisceraParts.Part[] parts;
    /**
     * Set after a failed model load, so loading is not retried on every render until the next
     * reset.
     */
    private static boolean failed;
    /**
     * Weak keys let a Frame be dropped once its entity is no longer referenced elsewhere.
     */
    private static final WeakHashMap<GutsEntity, Frame> CACHE = new WeakHashMap<>();

    public static void resetForResourceReload() {
        parts = null;
        failed = false;
        CACHE.clear();
    }

    private static final class Frame {
        final CompoundTag rig;
        LongitudinalVisceraPhysics physics;
        /**
         * Per-part vertex positions at the sampled tick and at the next tick, plus the blend of
         * the two that is actually drawn.
         */
        final float[][] before = new float[4][];
        final float[][] after = new float[4][];
        final float[][] posed = new float[4][];
        /**
         * 13 centreline points per part, stored at index part * 13 + row.
         */
        final double[][] beforeNecks = new double[4 * 13][3];
        final double[][] afterNecks = new double[4 * 13][3];
        final float[] neck = new float[13 * 8 * 3];
        final float[] neckUV = new float[13 * 8 * 2];
        /**
         * Starting at Integer.MIN_VALUE makes the first render always sample.
         */
        int tick = Integer.MIN_VALUE;

        Frame(CompoundTag rig) {
            this.rig = rig;
            // Neck texture coordinates depend only on ring and side, so they are filled once here;
            // v runs from HangingTissueSurface.v(0) at row 0 to v(0.96) at row 12.
            for (int row = 0; row < 13; row++) {
                for (int side = 0; side < 8; side++) {
                    int i = row * 8 + side;
                    neckUV[i * 2] = TubeTessellation.skinU(1, side);
                    neckUV[i * 2 + 1] = HangingTissueSurface.v(row * 0.08);
                }
            }
            try {
                CompoundTag data = rig.m_128469_("VisceraRig");
                // Type 10 selects compound entries; each pin flattens to X, Y, Z, Angle and each
                // profile to Y, X, Z, Radius, four doubles per entry in that order.
                ListTag pinTags = data.m_128437_("Pins", 10);
                ListTag profileTags = data.m_128437_("Profiles", 10);
                double[] pins = new double[pinTags.size() * 4];
                double[] profiles = new double[profileTags.size() * 4];
                String[] pinKeys = { "X", "Y", "Z", "Angle" };
                String[] profileKeys = { "Y", "X", "Z", "Radius" };
                for (int i = 0; i < pinTags.size(); i++)
                    for (int c = 0; c < 4; c++)
                        pins[i * 4 + c] = pinTags.m_128728_(i).m_128459_(pinKeys[c]);
                for (int i = 0; i < profileTags.size(); i++)
                    for (int c = 0; c < 4; c++)
                        profiles[i * 4 + c] = profileTags.m_128728_(i).m_128459_(profileKeys[c]);
                physics = new LongitudinalVisceraPhysics(pins, profiles);
                for (int i = 0; i < 4; i++) {
                    // Relies on the static parts being loaded, which render ensures before it
                    // creates a Frame.
                    before[i] = new float[LongitudinalVisceraMesh.parts[i].positions().length];
                    after[i] = before[i].clone();
                    posed[i] = before[i].clone();
                }
            } catch (RuntimeException e) {
                // A null physics marks the Frame as unusable, and render then draws nothing for
                // this entity until its rig tag changes.
                physics = null;
                LogUtils.getLogger().error("Invalid hanging parts; rebuild tree attackers", e);
            }
        }

        void sample(int age, float[][] positions, double[][] necks) {
            // The physics is advanced to the given age before the parts and neck points are posed
            // from it.
            physics.advance(age);
            for (int i = 0; i < 4; i++) {
                physics.pose(i, LongitudinalVisceraMesh.parts[i].positions(), positions[i],
                        LongitudinalVisceraMesh.parts[i].bounds());
                for (int row = 0; row < 13; row++)
                    physics.neck(i, row / 12.0, necks[i * 13 + row]);
            }
        }

        Vec3 center(int part, int row, double t) {
            // Rows outside 0..12 are clamped, so the tangent lookups at both ends reuse the end
            // point.
            int i = part * 13 + Math.max(0, Math.min(12, row));
            double[] a = beforeNecks[i], b = afterNecks[i];
            return new Vec3(
                    a[0] * (1 - t) + b[0] * t,
                    a[1] * (1 - t) + b[1] * t,
                    a[2] * (1 - t) + b[2] * t);
        }
    }

    public static void render(GutsEntity entity, PoseStack poses, MultiBufferSource buffers,
                              int light, float partial) {
        if (parts == null && !failed) try {
            parts = VisceraParts.read(Minecraft.m_91087_().m_91098_()
                    .m_215595_(new ResourceLocation("theworldisalive", "mesh/tree_viscera.glb")));
        } catch (Exception e) {
            failed = true;
            LogUtils.getLogger().error("Missing anatomical pieces", e);
        }
        if (parts == null) return;
        Frame f = CACHE.get(entity);
        CompoundTag rig = entity.treeAttackData();
        // The rig is compared by identity, so a new tag object, even one with equal contents,
        // rebuilds the Frame and resets its physics.
        if (f == null || f.rig != rig) { f = new Frame(rig); CACHE.put(entity, f); }
        if (f.physics == null) return;
        double age = entity.attackAge(partial);
        int tick = (int) Math.floor(age);
        // For age 10.25, tick is 10 and blend is 0.25; the physics is sampled at ticks 10 and 11
        // only when the tick changes, not on every frame.
        float blend = (float) (age - tick);
        if (tick != f.tick) {
            f.sample(tick, f.before, f.beforeNecks);
            f.sample(tick + 1, f.after, f.afterNecks);
            f.tick = tick;
        }

        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        for (int part = 0; part < 4; part++) {
            float[] p = f.posed[part];
            for (int i = 0; i < p.length; i++)
                p[i] = f.before[part][i] * (1 - blend) + f.after[part][i] * blend;
            // i steps through vertex indices three at a time, one triangle per step, and takes the
            // cut flag from the triangle's first vertex.
            for (int i = 0; i < p.length / 3; i += 3)
                triangle(out, poses, p, parts[part].uv(), i, i + 1, i + 2,
                        parts[part].cut()[i]);

            Vec3 previous = null;
            for (int row = 0; row < 13; row++) {
                Vec3 c = f.center(part, row, blend);
                // The tangent is a central difference between neighbouring rows, falling back to
                // straight down when they coincide.
                Vec3 t = f.center(part, row + 1, blend).m_82546_(f.center(part, row - 1, blend)).m_82541_();
                if (t.m_82556_() < 1.0e-8) t = new Vec3(0, -1, 0);
                // The first ring's normal comes from crossing the tangent with +z; each later ring
                // takes the previous normal minus its component along the new tangent, which keeps
                // the rings from twisting between rows, and +x is the fallback when the result
                // vanishes.
                Vec3 n = previous == null ? t.m_82537_(new Vec3(0,0,1))
                        : previous.m_82546_(t.m_82490_(previous.m_82526_(t)));
                if (n.m_82556_() < 1.0e-8) n = t.m_82537_(new Vec3(1,0,0));
                n = n.m_82541_();
                previous = n;
                Vec3 b = t.m_82537_(n);
                // The neck widens linearly from 0.24 at row 0 to 0.54 at row 12; row 6 gives 0.39.
                double radius = 0.24 + 0.30 * row / 12.0;
                for (int side = 0; side < 8; side++) {
                    double cc = TubeTessellation.cos(1, side) * radius;
                    double ss = TubeTessellation.sin(1, side) * radius;
                    int i = row * 8 + side;
                    f.neck[i * 3] = (float) (c.f_82479_ + n.f_82479_ * cc + b.f_82479_ * ss);
                    f.neck[i * 3 + 1] = (float) (c.f_82480_ + n.f_82480_ * cc + b.f_82480_ * ss);
                    f.neck[i * 3 + 2] = (float) (c.f_82481_ + n.f_82481_ * cc + b.f_82481_ * ss);
                }
            }
            for (int row = 0; row < 12; row++) for (int side = 0; side < 8; side++) {
                int a = row * 8 + side, b = (row + 1) * 8 + side;
                // (side + 1) % 8 wraps side 7 back to side 0, closing each band of two triangles
                // per side into a ring.
                int c = (row + 1) * 8 + (side + 1) % 8, d = row * 8 + (side + 1) % 8;
                triangle(out, poses, f.neck, f.neckUV, a, b, c, false);
                triangle(out, poses, f.neck, f.neckUV, a, c, d, false);
            }
        }
    }

    private static void triangle(VertexConsumer out, PoseStack poses, float[] p,
                                 float[] uv, int a, int b, int c, boolean cut) {
        float x = p[b*3] - p[a*3], y = p[b*3+1] - p[a*3+1], z = p[b*3+2] - p[a*3+2];
        float X = p[c*3] - p[a*3], Y = p[c*3+1] - p[a*3+1], Z = p[c*3+2] - p[a*3+2];
        // The face normal is the cross product of edges a-b and a-c; triangles whose edges are
        // parallel or of zero length are skipped.
        float nx = y*Z - z*Y, ny = z*X - x*Z, nz = x*Y - y*X;
        float len = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
        if (len < 1e-8) return;
        nx /= len; ny /= len; nz /= len;
        // Shade ranges from 0.68 to 1.0 by the normal's direction; a normal pointing straight up
        // gives 0.68 + 0.32 * 0.65 = 0.888, and cut faces start from a darker red base than skin.
        float shade = 0.68F + 0.32F * Math.max(0, ny * 0.65F + nx * 0.35F - nz * 0.25F);
        int red = (int) ((cut ? 150 : 255) * shade);
        int green = (int) ((cut ? 28 : 223) * shade);
        int blue = (int) ((cut ? 32 : 211) * shade);
        var pose = poses.m_85850_();
        // Quad mode: the last vertex is repeated so each triangle fills a quad.
        emit(out, pose, p, uv, a, nx, ny, nz, red, green, blue);
        emit(out, pose, p, uv, b, nx, ny, nz, red, green, blue);
        emit(out, pose, p, uv, c, nx, ny, nz, red, green, blue);
        emit(out, pose, p, uv, c, nx, ny, nz, red, green, blue);
    }

    private static void emit(VertexConsumer out, PoseStack.Pose pose,
                             float[] p, float[] uv, int i, float nx, float ny, float nz,
                             int red, int green, int blue) {
        // Every vertex uses the fixed packed light 0xF000F0 rather than the light passed to
        // render.
        GutsMesh.tissueVertex(out, pose, p[i*3], p[i*3+1], p[i*3+2], red, green, blue,
                uv[i*2], uv[i*2+1], 0xF000F0, nx, ny, nz);
    }
}
