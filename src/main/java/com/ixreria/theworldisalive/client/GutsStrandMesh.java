/*
 * Builds and draws organic tube meshes for a GutsEntity along one of two paths. render turns the
 * entity's strand NBT into a Catmull-Rom curve, optionally lifted onto the ground, and makes it
 * sway and grow when it is a tentacle. renderTree runs six NotchStrandPhysics strands, blends
 * their states between whole ticks, splines them and pushes points out of a profile. Both paths
 * end in draw, which builds ring positions and normals into per-curve arrays and emits quads.
 * Per-entity caches are held in weak maps and rebuilt whenever the entity hands back a different
 * CompoundTag instance.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.util.HangingTissueSurface;
import com.ixreria.theworldisalive.util.NotchStrandPhysics;
import com.ixreria.theworldisalive.util.TreeAttackMotion;
import com.ixreria.theworldisalive.util.TubeSurfaceFrame;
import com.ixreria.theworldisalive.util.TubeTessellation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GutsStrandMesh {
    private static final ResourceLocation TEXTURE = new ResourceLocation("theworldisalive", "textures/entity/guts.png");

    /**
     * Holds one curve's static geometry plus reusable scratch arrays; the surface* fields record
     * the inputs of the last ring build so draw can skip rebuilding when nothing changed.
     */
    private static final class CachedCurve {
        final CompoundTag data;
        final List<Vec3> points;
        final float[] rings;
        final float[] normals;
        final AABB bounds;
        /**
         * One lazily filled resampled list per detail index, so detail must stay in 0..2.
         */
        final List<List<Vec3>> levels = new ArrayList<>(Collections.nCopies(3, null));
        List<Vec3> surfaceCurve;
        float surfaceTime = Float.NaN;
        int surfaceDetail = -1;
        int surfaceStride;
        double surfaceEnd;
        boolean surfaceTentacle;

        CachedCurve(CompoundTag data, List<Vec3> points) {
            this.data = data;
            this.points = points;
            // Sized for at most 12 sides per ring and at most points.size() rings, and draw writes
            // (i * sides + j) * 3 into these arrays, so both limits must hold for every curve
            // passed in.
            rings = new float[points.size() * 12 * 3];
            normals = new float[rings.length];
            // The extremes start at zero, so the box always contains the local origin (the entity
            // position) even when every point lies to one side of it.
            double x = 0, y = 0, z = 0, X = 0, Y = 0, Z = 0;
            for (Vec3 p : points) {
                x = Math.min(x, p.f_82479_); y = Math.min(y, p.f_82480_); z = Math.min(z, p.f_82481_);
                X = Math.max(X, p.f_82479_); Y = Math.max(Y, p.f_82480_); Z = Math.max(Z, p.f_82481_);
            }
            // Inflating by the tube radius plus a two-block margin keeps the whole tube inside the
            // box used for the camera distance.
            bounds = new AABB(x, y, z, X, Y, Z).m_82400_(data.m_128457_("Radius") + 2.0F);
        }

        /**
         * Stride 1 returns the full curve itself; other strides are cached by detail alone, which
         * works because render derives stride from detail and the Grounded flag, and that flag is
         * fixed for a given cache entry.
         */
        List<Vec3> level(int detail, int stride) {
            if (stride == 1) return points;
            List<Vec3> sampled = levels.get(detail);
            if (sampled == null) {
                double end = points.size() - 1;
                sampled = new ArrayList<>(TubeTessellation.ringCount(end, stride));
                for (int i = 0; i < TubeTessellation.ringCount(end, stride); i++)
                    sampled.add(points.get((int) TubeTessellation.sample(i, stride, end)));
                levels.set(detail, sampled);
            }
            return sampled;
        }
    }

    /**
     * Weak keys let entries disappear with their entity; the entry is replaced when strandData
     * returns a different tag object.
     */
    private static final Map<GutsEntity, CachedCurve> CACHE = new WeakHashMap<>();

    /** Physics-driven strand whose posed curve is cached per sampled age. */
    private static final class TreeCurve {
        final NotchStrandPhysics physics;
        final CachedCurve mesh;
        /**
         * Simulation positions as flat x,y,z triples at the tick floor(age) and at the following
         * tick.
         */
        double[] before, after;
        List<Vec3> posed = List.of();
        List<Vec3> visibleSource;
        List<Vec3> visiblePoints;
        int visibleStride, visibleEnd;
        /**
         * Starts at a value that no floored age will match, so the first call always advances the
         * physics.
         */
        int tick = Integer.MIN_VALUE;
        float sampledAge = Float.NaN;

        TreeCurve(CompoundTag strand, CompoundTag rig, int lane) {
            physics = new NotchStrandPhysics(strand, rig, lane);
            mesh = new CachedCurve(strand, spline(nodes(physics.points())));
        }

        /**
         * Returns the previous list untouched for a repeated age, which lets visible and draw
         * detect "unchanged" by reference. Example: age 12.5 blends tick 12 and tick 13 half and
         * half.
         */
        List<Vec3> at(float age) {
            if (age == sampledAge) return posed;
            int now = (int) Math.floor(age);
            double blend = age - now;
            // The physics only advances when the whole tick changes, so frames within one tick
            // reuse before and after.
            if (tick != now) {
                physics.advance(now);
                before = physics.points();
                physics.advance(now + 1);
                after = physics.points();
                tick = now;
            }
            List<Vec3> interpolated = new ArrayList<>(before.length / 3);
            for (int i = 0; i < before.length; i += 3)
                interpolated.add(new Vec3(
                        before[i] * (1.0 - blend) + after[i] * blend,
                        before[i + 1] * (1.0 - blend) + after[i + 1] * blend,
                        before[i + 2] * (1.0 - blend) + after[i + 2] * blend));
            // spline returns a new mutable list each time, so the set calls below are allowed and
            // the reference checks downstream see a fresh pose.
            posed = spline(interpolated);
            // Inner spline points that dip inside the profile are pushed back out to its clearance radius,
            // and every inner point is kept above the minimum height.
            for (int i = 1; i < posed.size() - 1; i++) {
                Vec3 p = posed.get(i);
                // Clamps the height first so the profile lookups and the pushed point both use the
                // raised y.
                double y = Math.max(physics.radius() + 0.6, p.f_82480_);
                double cx = physics.profile(y, 1), cz = physics.profile(y, 2);
                double dx = p.f_82479_ - cx, dz = p.f_82481_ - cz, d = Math.hypot(dx, dz);
                // Clearance equals the profile's third value plus 1.1 strand radii plus 0.6; with
                // a profile value of 2 and radius 0.5 it is 3.15, so a point 1 block from the
                // centre is moved out to 3.15 along the same direction.
                double r = physics.profile(y, 3) + physics.radius() * 1.1 + 0.6;
                if (d < r) {
                    // A point exactly on the axis has no direction, so it is pushed along negative
                    // z.
                    if (d < 1.0E-8) { dx = 0.0; dz = -1.0; d = 1.0; }
                    p = new Vec3(cx + dx * r / d, y, cz + dz * r / d);
                } else p = new Vec3(p.f_82479_, y, p.f_82481_);
                posed.set(i, p);
            }
            sampledAge = age;
            return posed;
        }

        /**
         * Reuses the last resampled list when the pose object, stride and end all match, and
         * returns posed itself when no resampling or trimming is needed.
         */
        List<Vec3> visible(int stride, int end) {
            if (visibleSource == posed && visibleStride == stride && visibleEnd == end) return visiblePoints;
            visibleSource = posed; visibleStride = stride; visibleEnd = end;
            if (stride == 1 && end == posed.size() - 1) return visiblePoints = posed;
            visiblePoints = new ArrayList<>(TubeTessellation.ringCount(end, stride));
            for (int i = 0; i < TubeTessellation.ringCount(end, stride); i++)
                visiblePoints.add(posed.get((int) TubeTessellation.sample(i, stride, end)));
            return visiblePoints;
        }
    }
    /**
     * Keeps the source tag so renderTree can rebuild when the entity returns a different tag
     * instance.
     */
    private record TreeCache(CompoundTag data, List<TreeCurve> strands) {}
    private static final Map<GutsEntity, TreeCache> TREE_CACHE = new WeakHashMap<>();

    /**
     * Unpacks flat x,y,z triples into vectors; a trailing partial triple would throw.
     */
    private static List<Vec3> nodes(double[] values) {
        List<Vec3> out = new ArrayList<>(values.length / 3);
        for (int i = 0; i < values.length; i += 3) out.add(new Vec3(values[i], values[i + 1], values[i + 2]));
        return out;
    }

    /**
     * Returns an empty list for bad input, which render treats as nothing to draw; the ground
     * clamp runs only when the cache is rebuilt, not every frame.
     */
    private static List<Vec3> buildCurve(GutsEntity entity, CompoundTag data) {
        ListTag path = data.m_128437_("Points", 10);
        // Requires 2 to 64 nodes; 64 nodes give 8 * 63 + 1 = 505 spline points.
        if (path.size() < 2 || path.size() > 64) return List.of();
        List<Vec3> nodes = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            CompoundTag p = path.m_128728_(i);
            double x = p.m_128459_("X");
            double y = p.m_128459_("Y");
            double z = p.m_128459_("Z");
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return List.of();
            nodes.add(new Vec3(x, y, z));
        }
        List<Vec3> curve = spline(nodes);
        if (data.m_128471_("Grounded")) {
            for (int i = 0; i < curve.size(); i++) {
                Vec3 local = curve.get(i);
                Vec3 world = local.m_82549_(entity.m_20182_());
                BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(world.m_82520_(0.0, 1.0, 0.0), world.m_82520_(0.0, -12.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    // Converts the hit height back into entity-local y and keeps the tube's
                    // underside 0.1 above the block; points are only ever raised, never lowered.
                    double floor = hit.m_82450_().f_82480_ - entity.m_20186_() + data.m_128457_("Radius") + 0.1;
                    curve.set(i, new Vec3(local.f_82479_, Math.max(local.f_82480_, floor), local.f_82481_));
                }
            }
        }
        return curve;
    }

    /**
     * Uniform Catmull-Rom through the nodes with 8 samples per segment plus the last node, so n
     * nodes give 8(n - 1) + 1 points; an empty list throws at the final get.
     */
    private static List<Vec3> spline(List<Vec3> nodes) {
        List<Vec3> curve = new ArrayList<>();
        for (int i = 0; i < nodes.size() - 1; i++) {
            // The end nodes are repeated as their own neighbours so the first and last segments
            // still have four control points.
            Vec3 a = nodes.get(Math.max(0, i - 1)), b = nodes.get(i), c = nodes.get(i + 1), d = nodes.get(Math.min(nodes.size() - 1, i + 2));
            for (int j = 0; j < 8; j++) {
                double t = j / 8.0, t2 = t * t, t3 = t2 * t;
                // This is 0.5 * (2b + (c - a)t + (2a - 5b + 4c - d)t² + (-a + 3b - 3c + d)t³); at
                // t = 0 it gives b exactly, so each node lies on the curve.
                curve.add(b.m_82490_(2.0).m_82549_(c.m_82546_(a).m_82490_(t)).m_82549_(a.m_82490_(2.0).m_82546_(b.m_82490_(5.0)).m_82549_(c.m_82490_(4.0)).m_82546_(d).m_82490_(t2))
                        .m_82549_(a.m_82490_(-1.0).m_82549_(b.m_82490_(3.0)).m_82546_(c.m_82490_(3.0)).m_82549_(d).m_82490_(t3)).m_82490_(0.5));
            }
        }
        curve.add(nodes.get(nodes.size() - 1));
        return curve;
    }

    /**
     * Once an entity's tree data fails, renderTree returns at once for that entity for as long as
     * it stays in this weak set.
     */
    private static final Set<GutsEntity> INVALID_TREE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Renders the six-strand hanging actor.  Invalid data disables it for that entity. */
    public static void renderTree(GutsEntity entity, PoseStack poses, MultiBufferSource buffers, int light, float partial) {
        if (INVALID_TREE.contains(entity)) return;
        try {
            CompoundTag data = entity.treeAttackData();
            TreeCache cached = TREE_CACHE.get(entity);
            // Rebuilding also restarts the physics, because each TreeCurve builds its own
            // NotchStrandPhysics.
            if (cached == null || cached.data != data) {
                CompoundTag rig = data.m_128469_("NotchStrands"); ListTag strands = rig.m_128437_("Strands", 10);
                if (strands.size() != 6) throw new IllegalArgumentException("Expected six Notch-style hanging strands");
                List<TreeCurve> curves = new ArrayList<>();
                for (int i = 0; i < strands.size(); i++) curves.add(new TreeCurve(strands.m_128728_(i), rig, i));
                cached = new TreeCache(data, curves); TREE_CACHE.put(entity, cached);
            }
            float age = (float) entity.attackAge(partial);
            // Before the attack starts nothing is drawn, but the cache is already built.
            if (age <= 0) return;
            // The camera position is made entity-relative to match the local coordinates of the
            // cached bounds.
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(entity.m_20182_());
            boolean vines = data.m_128469_("NotchStrands").m_128471_("Vines");
            for (int lane = 0; lane < cached.strands.size(); lane++) {
                TreeCurve curve = cached.strands.get(lane);
                // With vines on, each strand's own RevealDelay shifts its clock, so strands appear
                // one after another.
                float localAge = age - (vines ? curve.mesh.data.m_128451_("RevealDelay") : 0);
                if (localAge <= 0) continue;
                int detail = TubeTessellation.detail(curve.mesh.bounds.m_272282_(camera), curve.physics.radius());
                // Coarser detail levels resample the simulation at lower frame rates.
                int fps = detail == 0 ? 30 : detail == 1 ? 15 : 10;
                // Snaps the age down to the chosen frame rate in 20-tick seconds; at 10 fps,
                // localAge 13.7 becomes floor(6.85) * 2 = 12.0, so repeated frames hit the cached
                // pose in at.
                float sample = (float) Math.floor(localAge * fps / 20.0f) * 20.0f / fps;
                List<Vec3> points = curve.at(sample);
                int stride = TubeTessellation.stride(detail, false), end = points.size() - 1;
                if (vines && localAge < 36.0f) {
                    double growth = TreeAttackMotion.smooth(localAge / 36.0);
                    // Over the first 36 ticks the visible length grows along the smoothed curve,
                    // with at least one segment drawn.
                    end = Math.max(1, (int) Math.ceil(end * growth));
                }
                points = curve.visible(stride, end);
                // Tree strands use the full-bright packed light value, and lane * 7 shifts each
                // strand's pulse phase.
                draw(curve.mesh, points, poses, buffers, 15 << 20 | 15 << 4, sample + lane * 7, detail, stride, end, false);
            }
        } catch (RuntimeException invalid) {
            INVALID_TREE.add(entity);
            LogUtils.getLogger().error("Invalid hanging Notch strand; actor skipped without crashing", invalid);
        }
    }

    public static void render(GutsEntity entity, PoseStack poses, MultiBufferSource buffers, int light, float partial) {
        CompoundTag data = entity.strandData();
        CachedCurve cached = CACHE.get(entity);
        // Identity comparison, so a tag edited in place keeps the old curve until a new tag object
        // is returned.
        if (cached == null || cached.data != data) {
            cached = new CachedCurve(data, buildCurve(entity, data));
            CACHE.put(entity, cached);
        }
        List<Vec3> curve = cached.points;
        if (curve.size() < 2) return;
        boolean tentacle = data.m_128471_("Tentacle");
        // Ticks since Born plus the partial tick.
        float age = entity.m_9236_().m_46467_() - data.m_128454_("Born") + partial;
        if (tentacle && age <= 0) return;
        // Fraction of GrowthTicks elapsed, capped at 1; a GrowthTicks of zero is treated as 1.
        double growth = tentacle ? Math.min(1.0F, age / Math.max(1, data.m_128451_("GrowthTicks"))) : 1.0;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(entity.m_20182_());
        int detail = TubeTessellation.detail(cached.bounds.m_272282_(camera), data.m_128457_("Radius"));
        int stride = TubeTessellation.stride(detail, data.m_128471_("Grounded"));
        // Fractional index of the grown tip; for non-tentacles growth is 1, so it is the last
        // index.
        double end = (curve.size() - 1) * growth;
        // Non-tentacles reuse the cached resampled list, which is what lets draw's reference check
        // skip rebuilding rings.
        if (!tentacle) curve = cached.level(detail, stride);
        else {
            // The sway envelope vanishes at both ends of the tentacle, so its endpoints stay in place.
            List<Vec3> moving = new ArrayList<>();
            int count = TubeTessellation.ringCount(end, stride);
            for (int i = 0; i < count; i++) {
                double at = TubeTessellation.sample(i, stride, end);
                // t is measured against the full curve rather than the grown end, so while it
                // grows the tip still sways.
                double t = at / (curve.size() - 1); int a = (int) at; int b = Math.min(a + 1, curve.size() - 1);
                Vec3 p = curve.get(a).m_165921_(curve.get(b), at - a); double sway = Math.sin(Math.PI * t) * 1.8;
                moving.add(p.m_82520_(sway * Math.sin(age * 0.038 - t * 9.0), sway * 0.5 * Math.cos(age * 0.029 - t * 8.0),
                        sway * Math.sin(age * 0.032 - t * 11.0)));
            }
            curve = moving;
            if (curve.size() < 2) return;
        }
        // The tick count is wrapped at 100000 to stay small enough for float precision, and the
        // UUID hash adds an offset of 0 to 6993 so neighbouring entities pulse out of phase.
        float time = entity.m_9236_().m_46467_() % 100_000L + partial + Math.floorMod(entity.m_20148_().hashCode(), 1000) * 7;
        draw(cached, curve, poses, buffers, light, time, detail, stride, end, tentacle);
    }

    private static void draw(CachedCurve cached, List<Vec3> curve, PoseStack poses, MultiBufferSource buffers, int light,
            float time, int detail, int stride, double end, boolean tentacle) {
        CompoundTag data = cached.data;
        VertexConsumer out = buffers.m_6299_(OrganicMaterial.tissue());
        int sides = TubeTessellation.sides(detail);
        float[] rings = cached.rings;
        float[] normals = cached.normals;
        // All six inputs must match the last build to reuse the rings; tentacles get a new list
        // every frame, so they always rebuild.
        if (cached.surfaceCurve != curve || cached.surfaceTime != time || cached.surfaceDetail != detail
                || cached.surfaceStride != stride || cached.surfaceEnd != end || cached.surfaceTentacle != tentacle) {
            double radius = data.m_128457_("Radius");
            Vec3 previousNormal = null;
            for (int i = 0; i < curve.size(); i++) {
                // Central difference of the neighbouring points, one-sided at the ends.
                Vec3 tangent = curve.get(Math.min(i + 1, curve.size() - 1)).m_82546_(curve.get(Math.max(i - 1, 0))).m_82541_();
                // Normalising a near-zero vector gives zero, so coincident neighbours fall back to
                // straight up.
                if (tangent.m_82556_() < 1.0E-12) tangent = new Vec3(0.0, 1.0, 0.0);
                // The previous ring's normal is passed along so each ring's frame is chained to
                // the one before.
                Vec3 normal = TubeSurfaceFrame.normal(tangent, previousNormal);
                previousNormal = normal;
                Vec3 binormal = tangent.m_82537_(normal).m_82541_();
                // Zero at both ends and 1 in the middle, so the centre wobble below leaves the
                // endpoints fixed.
                double envelope = Math.sin(Math.PI * i / (curve.size() - 1));
                double at = TubeTessellation.sample(i, stride, end);
                // at is the position in original curve indices, so the plus or minus 9% bulge
                // travels along the strand the same way at every stride.
                double pulse = 1.0 + 0.09 * Math.sin(time * 0.09 - at * 0.27);
                // Tentacles narrow linearly from full radius at the base to 0.09 at the tip;
                // halfway along the taper is 0.545.
                double taper = tentacle ? Math.max(0.07, 1.0 - 0.91 * i / (curve.size() - 1)) : 1.0;
                double r = radius * pulse * taper;
                Vec3 center = curve.get(i).m_82549_(normal.m_82490_(0.045 * envelope * Math.sin(time * 0.055 + at * 0.18)));
                for (int j = 0; j < sides; j++) {
                    int v = (i * sides + j) * 3;
                    double cos = TubeTessellation.cos(detail, j), sin = TubeTessellation.sin(detail, j);
                    double x = normal.f_82479_ * cos + binormal.f_82479_ * sin, y = normal.f_82480_ * cos + binormal.f_82480_ * sin, z = normal.f_82481_ * cos + binormal.f_82481_ * sin;
                    normals[v] = (float) x; normals[v + 1] = (float) y; normals[v + 2] = (float) z;
                    rings[v] = (float) (center.f_82479_ + x * r); rings[v + 1] = (float) (center.f_82480_ + y * r); rings[v + 2] = (float) (center.f_82481_ + z * r);
                }
            }
            cached.surfaceCurve = curve; cached.surfaceTime = time; cached.surfaceDetail = detail;
            cached.surfaceStride = stride; cached.surfaceEnd = end; cached.surfaceTentacle = tentacle;
        }
        // Each segment between ring i and ring i + 1 becomes one quad per side, wound base, next
        // ring, next ring wrapped, base wrapped.
        for (int i = 0; i < curve.size() - 1; i++) {
            float v = HangingTissueSurface.v((float) TubeTessellation.sample(i, stride, end) * 0.08f);
            float w = HangingTissueSurface.v((float) TubeTessellation.sample(i + 1, stride, end) * 0.08f);
            for (int j = 0; j < sides; j++) {
                // k wraps to 0 to reuse the first column's positions, while U uses j + 1 so the
                // seam quad gets its own texture coordinate.
                int k = (j + 1) % sides;
                float u = TubeTessellation.skinU(detail, j), U = TubeTessellation.skinU(detail, j + 1);
                vertex(out, poses, rings, normals, (i * sides + j) * 3, u, v, light);
                vertex(out, poses, rings, normals, ((i + 1) * sides + j) * 3, u, w, light);
                vertex(out, poses, rings, normals, ((i + 1) * sides + k) * 3, U, w, light);
                vertex(out, poses, rings, normals, (i * sides + k) * 3, U, v, light);
            }
        }
    }

    private static void vertex(VertexConsumer out, PoseStack poses, float[] p, float[] n, int i, float u, float v, int light) {
        // Draws every vertex with one fixed tint, using the top entry of the pose stack.
        GutsMesh.tissueVertex(out, poses.m_85850_(), p[i], p[i + 1], p[i + 2], 215, 165, 171, u, v, light, n[i], n[i + 1], n[i + 2]);
    }
}
