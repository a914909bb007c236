/*
 * Draws an organ mesh loaded from a GLB model, deforming it separately for each entity before
 * sending it out as tissue-coloured geometry. load fills the shared vertex and index arrays once.
 * render then finds or creates that entity's Frame and calls deform only when the sampled time or
 * the rig changes; deform recomputes positions and per-triangle normals. render then streams the
 * triangles through emit and tissueVertex. Without a rig the mesh wobbles procedurally; with one
 * it is driven by TreeTissuePhysics, or through suspend by BellySuspensionPhysics, which also
 * yields cords that renderCords draws as tubes.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.util.BellySuspensionPhysics;
import com.ixreria.theworldisalive.util.GlbModel;
import com.ixreria.theworldisalive.util.HangingTissueSurface;
import com.ixreria.theworldisalive.util.TreeTissuePhysics;
import com.ixreria.theworldisalive.util.TubeTessellation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class GutsMesh {
    private static final ResourceLocation MESH = new ResourceLocation("theworldisalive", "mesh/guts.glb");
    private static final ResourceLocation TEXTURE = new ResourceLocation("theworldisalive", "textures/entity/guts.png");
    /**
     * Interleaved rest vertices, eight floats each, with position at offsets 0–2 and texture
     * coordinates at 3–4; null until load succeeds.
     */
    private static float[] vertices;
    /**
     * Triangle list: each run of three entries indexes one triangle.
     */
    private static int[] indices;
    /**
     * Latches a load failure so load stops retrying until resetForResourceReload clears it.
     */
    private static boolean failed;
    /**
     * Fitted skins cached per kind and shared by every frame; built lazily in suspend.
     */
    private static BellySuspensionPhysics.Skin suspensionSkin, referenceSkin;
    /**
     * Reused by tissueVertex for every vertex, so vertex emission must stay on one thread and
     * never nest.
     */
    private static final Vector4f POSITION_SCRATCH = new Vector4f();
    private static final Vector3f NORMAL_SCRATCH = new Vector3f();
    /**
     * Maps colour bytes 0–255 to floats 0–1, for example 255 to 1.0, so vertices need no per-call
     * division.
     */
    private static final float[] BYTE_COLOR = new float[256];

    static {
        for (int i = 0; i < BYTE_COLOR.length; i++) {
            BYTE_COLOR[i] = i / 255f;
        }
    }

    /**
     * Per-entity deformation state; it must be created only after load has filled vertices and
     * indices, since its arrays are sized from them.
     */
    private static final class Frame {
        final float[] xyz;
        final float[] normals;
        final float[] boneScratch = new float[60];
        /**
         * NaN equals no sample, so the first render of a frame always deforms.
         */
        float time = Float.NaN;
        /**
         * Set when deform threw for the rig held in rig; render then skips this entity until a
         * different rig object arrives.
         */
        boolean invalid;
        CompoundTag rig;
        TreeTissuePhysics physics;
        BellySuspensionPhysics suspension;
        /**
         * Suspension poses at the current whole tick and the next, blended by suspend.
         */
        float[] before, after;
        /**
         * Three cords sampled at thirteen points each (3 × 13 = 39), holding x, y, z per point.
         */
        final double[][] cordBefore = new double[39][3], cordAfter = new double[39][3];
        /**
         * Scratch for one cord segment: 2 ends × 9 ring edges × 6 floats (position then normal).
         */
        final float[] cordRings = new float[2 * 9 * 6];
        /**
         * Tick at which before, after and the cord samples were computed; MIN_VALUE forces a
         * recompute.
         */
        int suspensionTick = Integer.MIN_VALUE;
        Frame() {
            xyz = new float[vertices.length / 8 * 3];
            normals = new float[indices.length];
        }
    }

    /**
     * Access-ordered, so the least recently rendered entity is evicted once more than sixteen
     * frames are held.
     */
    private static final Map<UUID, Frame> FRAMES = new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<UUID, Frame> eldest) { return size() > 16; }
    };

    /**
     * Frames are cleared too, because their array sizes come from the mesh being discarded.
     */
    public static void resetForResourceReload() {
        vertices = null;
        indices = null;
        failed = false;
        suspensionSkin = null;
        referenceSkin = null;
        FRAMES.clear();
    }

    /**
     * Passes no rig, so the mesh gets the procedural wobble.
     */
    public static void render(PoseStack poses, MultiBufferSource buffers, int light, float time, boolean pale,
                              UUID entity, int detail) {
        render(poses, buffers, light, time, pale, entity, detail, null, 0.0);
    }

    public static void render(PoseStack poses, MultiBufferSource buffers, int light, float time, boolean pale,
                              UUID entity, int detail, CompoundTag rig, double age) {
        // If the mesh failed to load, vertices stays null and nothing is drawn.
        load();
        if (vertices == null) {
            return;
        }

        Frame frame = FRAMES.computeIfAbsent(entity, id -> new Frame());
        // Detail 0 and 1 pick 30 and 15 updates per second; any other value picks 10.
        int fps = detail == 0 ? 30 : detail == 1 ? 15 : 10;
        // Quantizes time in ticks (20 per second): at fps 10, time 7.3 gives floor(3.65) = 3, then
        // 3 × 20 / 10 = 6.0, so deformation changes at most every two ticks.
        float sample = (float) Math.floor(time * fps / 20.0f) * 20.0f / fps;
        // Rigs are compared by identity: a rig that failed once stays skipped for as long as the
        // same tag instance is passed.
        if (frame.invalid && frame.rig == rig) {
            return;
        }

        if (frame.time != sample || frame.rig != rig) {
            try {
                deform(frame, sample, rig, age);
                frame.invalid = false;
            } catch (RuntimeException problem) {
                frame.invalid = true;
                frame.rig = rig;
                LogUtils.getLogger().error(
                    "Invalid anatomical rig; skipping this actor rather than crashing the renderer", problem);
                return;
            }
            frame.time = sample;
            frame.rig = rig;
        }

        float[] deformed = frame.xyz;
        VertexConsumer out = buffers.m_6299_(OrganicMaterial.tissue());
        // Pale tissue is drawn fully lit (0xF000F0 packs maximum block and sky light).
        if (pale) {
            light = 0xF000F0;
        }

        PoseStack.Pose pose = poses.m_85850_();
        for (int t = 0; t < indices.length; t += 3) {
            float nx = frame.normals[t], ny = frame.normals[t + 1], nz = frame.normals[t + 2];
            // deform gives degenerate triangles a zero normal, and they are dropped here.
            if (nx == 0 && ny == 0 && nz == 0) {
                continue;
            }
            int a = indices[t], b = indices[t + 1], c = indices[t + 2];
            // Each triangle is sent as a quad whose fourth corner repeats the third.
            emit(out, pose, deformed, a, light, nx, ny, nz, pale);
            emit(out, pose, deformed, b, light, nx, ny, nz, pale);
            emit(out, pose, deformed, c, light, nx, ny, nz, pale);
            emit(out, pose, deformed, c, light, nx, ny, nz, pale);
        }
        // Cords exist only after suspend has built a suspension for this frame.
        if (frame.suspension != null) {
            renderCords(frame, poses, out, age);
        }
    }

    /**
     * Must run before render stores the new rig in frame.rig, because the physics rebuild checks
     * compare against the old rig.
     */
    private static void deform(Frame frame, float time, CompoundTag rig, double age) {
        float[] deformed = frame.xyz;
        boolean attacker = rig != null;
        for (int i = 0; i < vertices.length / 8; i++) {
            int v = i * 8;
            float x = vertices[v], y = vertices[v + 1], z = vertices[v + 2];
            // With a rig, rest positions are copied unchanged so the physics or suspension below
            // starts from them.
            if (attacker) {
                deformed[i * 3] = x;
                deformed[i * 3 + 1] = y;
                deformed[i * 3 + 2] = z;
                continue;
            }
            // The phase moves with time and varies over y and x; pulse swells x and z by up to
            // 4.5%.
            float wave = time * 0.075f + y * 6.5f + x * 3.0f;
            float pulse = 1.0f + 0.045f * (float) Math.sin(wave);
            // Clamps y × 3 to [0, 1]: vertices at y ≤ 0 only pulse, y = 0.1 sways at 0.3 strength,
            // and y ≥ 1/3 sways fully.
            float anchor = Math.min(1.0f, Math.max(0.0f, y * 3.0f));
            deformed[i * 3] = x * pulse + anchor * 0.035f * (float) Math.sin(wave * 0.77f);
            deformed[i * 3 + 1] = y + anchor * 0.025f * (float) Math.sin(wave + 1.2f);
            deformed[i * 3 + 2] = z * pulse + anchor * 0.028f * (float) Math.cos(wave);
        }

        // suspend overwrites every position in frame.xyz with its own blended pose.
        if (attacker && (rig.m_128441_("BellySuspension") || rig.m_128441_("ReferenceOrgan"))) {
            suspend(frame, rig, age);
        } else if (attacker) {
            // Physics is rebuilt for a new rig object; otherwise its state carries over between
            // samples.
            if (frame.physics == null || frame.rig != rig) {
                // Default pins scale with Width / 18: Width 18 gives s = 1 and pins at (-4, 29, 5)
                // and (4, 29, 5).
                double s = rig.m_128457_("Width") / 18.0f;
                double[] anchors = rig.m_128441_("PinAX")
                    ? new double[] {
                        rig.m_128459_("PinAX"), rig.m_128459_("PinAY"), rig.m_128459_("PinAZ"),
                        rig.m_128459_("PinBX"), rig.m_128459_("PinBY"), rig.m_128459_("PinBZ")}
                    : new double[] { -4 * s, 29 * s, 5 * s, 4 * s, 29 * s, 5 * s };
                frame.physics = new TreeTissuePhysics(rig.m_128457_("Width"), anchors);
            }
            // Age is truncated to whole ticks here, so this path has no sub-tick blending.
            frame.physics.advance((int) age);
            frame.physics.deform(deformed);
        }

        for (int t = 0; t < indices.length; t += 3) {
            int a = indices[t], b = indices[t + 1], c = indices[t + 2];
            float ux = deformed[b * 3] - deformed[a * 3];
            float uy = deformed[b * 3 + 1] - deformed[a * 3 + 1];
            float uz = deformed[b * 3 + 2] - deformed[a * 3 + 2];
            float vx = deformed[c * 3] - deformed[a * 3];
            float vy = deformed[c * 3 + 1] - deformed[a * 3 + 1];
            float vz = deformed[c * 3 + 2] - deformed[a * 3 + 2];
            // Cross product (b − a) × (c − a); its direction follows the index winding.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-zero area means no usable normal, so the triangle gets a zero normal and
            // render skips it.
            if (length < 1e-6f) {
                frame.normals[t] = frame.normals[t + 1] = frame.normals[t + 2] = 0.0f;
                continue;
            }
            frame.normals[t] = nx / length;
            frame.normals[t + 1] = ny / length;
            frame.normals[t + 2] = nz / length;
        }
    }

    /**
     * Builds the suspension once per rig object, then computes poses and cords at whole ticks and
     * blends them by the fractional age.
     */
    private static void suspend(Frame f, CompoundTag rig, double age) {
        if (f.suspension == null || f.rig != rig) {
            boolean reference = rig.m_128441_("ReferenceOrgan");
            // Reference organs and bellies use separate cached skins; a missing one is read and
            // stored for all later frames.
            BellySuspensionPhysics.Skin skin = reference ? referenceSkin : suspensionSkin;
            if (skin == null) {
                try {
                    ResourceManager resources = Minecraft.m_91087_().m_91098_();
                    skin = BellySuspensionPhysics.Skin.readFitted(
                        resources.m_215595_(new ResourceLocation("theworldisalive", "mesh/guts.glb")),
                        resources.m_215595_(new ResourceLocation(
                            "theworldisalive", reference
                                ? "mesh/tree_reference_organ.glb"
                                : "mesh/tree_belly.glb")),
                        resources.m_215595_(MESH));
                    if (reference) {
                        referenceSkin = skin;
                    } else {
                        suspensionSkin = skin;
                    }
                } catch (IOException e) {
                    // IllegalStateException is unchecked, so render's handler catches it and marks
                    // the frame invalid.
                    throw new IllegalStateException("Missing anatomical suspension weights", e);
                }
            }

            CompoundTag data = rig.m_128469_(reference
                ? "ReferenceOrgan" : "BellySuspension");
            // Type 10 selects compound entries; a missing key yields an empty list, which gives
            // empty anchor or section arrays.
            ListTag pins = data.m_128437_("Pins", 10);
            ListTag profiles = data.m_128437_("Profiles", 10);
            double[] anchors = new double[pins.size() * 3];
            double[] sections = new double[profiles.size() * 4];
            String[] xyz = {"X", "Y", "Z"};
            // Profiles are stored four per section in Y, X, Z, Radius order, unlike the X, Y, Z
            // order of pins.
            String[] profile = {"Y", "X", "Z", "Radius"};
            for (int i = 0; i < pins.size(); i++) {
                for (int c = 0; c < 3; c++) {
                    anchors[i * 3 + c] = pins.m_128728_(i).m_128459_(xyz[c]);
                }
            }
            for (int i = 0; i < profiles.size(); i++) {
                for (int c = 0; c < 4; c++) {
                    sections[i * 4 + c] = profiles.m_128728_(i).m_128459_(profile[c]);
                }
            }
            f.suspension = new BellySuspensionPhysics(skin, anchors, sections, reference);
            f.before = new float[f.xyz.length];
            f.after = new float[f.xyz.length];
            // Forces the first call below to fill before and after.
            f.suspensionTick = Integer.MIN_VALUE;
        }

        int tick = (int) Math.floor(age);
        float blend = (float) (age - tick);
        // Both poses and all 39 cord samples are recomputed only when the whole tick changes; row
        // / 12 walks each cord from 0 to 1.
        if (f.suspensionTick != tick) {
            f.suspension.advance(tick);
            f.suspension.pose(vertices, f.before);
            for (int tie = 0; tie < 3; tie++) {
                for (int row = 0; row < 13; row++) {
                    f.suspension.cord(tie, row / 12.0, f.cordBefore[tie * 13 + row]);
                }
            }
            // Physics is stepped one tick further to get the pose at the next whole tick.
            f.suspension.advance(tick + 1);
            f.suspension.pose(vertices, f.after);
            for (int tie = 0; tie < 3; tie++) {
                for (int row = 0; row < 13; row++) {
                    f.suspension.cord(tie, row / 12.0, f.cordAfter[tie * 13 + row]);
                }
            }
            f.suspensionTick = tick;
        }
        for (int i = 0; i < f.xyz.length; i++) {
            // Example: age 10.25 gives tick 10 and blend 0.25, so each coordinate becomes
            // 0.75·before + 0.25·after.
            f.xyz[i] = f.before[i] * (1.0f - blend) + f.after[i] * blend;
        }
    }

    /**
     * Draws the three cords as twelve tube segments each, between consecutive sampled points,
     * blended by the same fractional age as the mesh, fully lit and in one fixed colour.
     */
    private static void renderCords(Frame f, PoseStack poses, VertexConsumer out, double age) {
        double blend = age - Math.floor(age);
        PoseStack.Pose pose = poses.m_85850_();
        for (int tie = 0; tie < 3; tie++) {
            for (int row = 0; row < 12; row++) {
                Vec3 a = cord(f, tie * 13 + row, blend);
                Vec3 b = cord(f, tie * 13 + row + 1, blend);
                Vec3 tangent = b.m_82546_(a).m_82541_();
                // Ring basis: n is the tangent crossed with the X axis, with Z used instead when
                // the tangent nearly parallels X and that cross product vanishes.
                Vec3 n = tangent.m_82537_(new Vec3(1.0, 0.0, 0.0)).m_82541_();
                if (n.m_82556_() < 1.0e-8) {
                    n = tangent.m_82537_(new Vec3(0.0, 0.0, 1.0)).m_82541_();
                }
                Vec3 binormal = tangent.m_82537_(n);
                // Edges 0 through 8 give eight sides, each spanning edges side and side + 1.
                for (int edge = 0; edge <= 8; edge++) {
                    double cos = TubeTessellation.cos(1, edge), sin = TubeTessellation.sin(1, edge);
                    double nx = n.f_82479_ * cos + binormal.f_82479_ * sin;
                    double ny = n.f_82480_ * cos + binormal.f_82480_ * sin;
                    double nz = n.f_82481_ * cos + binormal.f_82481_ * sin;
                    for (int end = 0; end < 2; end++) {
                        // Radius tapers from 0.22 at a cord's first point to 0.46 at its last; row
                        // 5's far end gives 0.22 + 0.24 × 6 / 12 = 0.34.
                        double radius = 0.22 + 0.24 * (row + end) / 12.0;
                        Vec3 center = end == 0 ? a : b;
                        int i = (end * 9 + edge) * 6;
                        f.cordRings[i] = (float) (center.f_82479_ + nx * radius);
                        f.cordRings[i + 1] = (float) (center.f_82480_ + ny * radius);
                        f.cordRings[i + 2] = (float) (center.f_82481_ + nz * radius);
                        f.cordRings[i + 3] = (float) nx;
                        f.cordRings[i + 4] = (float) ny;
                        f.cordRings[i + 5] = (float) nz;
                    }
                }
                float v = HangingTissueSurface.v(row * 0.1), V = HangingTissueSurface.v((row + 1) * 0.1);
                for (int side = 0; side < 8; side++) {
                    for (int corner = 0; corner < 4; corner++) {
                        // Corners 0 to 3 map to (start, side), (end, side), (end, side + 1) and
                        // (start, side + 1), forming one quad per side.
                        int end = corner == 1 || corner == 2 ? 1 : 0;
                        int edge = corner >= 2 ? side + 1 : side;
                        int i = (end * 9 + edge) * 6;
                        tissueVertex(out, pose, f.cordRings[i], f.cordRings[i + 1], f.cordRings[i + 2],
                            206, 118, 110, TubeTessellation.skinU(1, edge), end == 0 ? v : V,
                            0xF000F0, f.cordRings[i + 3], f.cordRings[i + 4], f.cordRings[i + 5]);
                    }
                }
            }
        }
    }

    /**
     * Linear blend of one cord point between the current-tick and next-tick samples.
     */
    private static Vec3 cord(Frame f, int index, double blend) {
        double[] a = f.cordBefore[index], b = f.cordAfter[index];
        return new Vec3(
            a[0] * (1 - blend) + b[0] * blend,
            a[1] * (1 - blend) + b[1] * blend,
            a[2] * (1 - blend) + b[2] * blend);
    }

    /**
     * Pale vertices are white, otherwise a fixed tint; UV comes from the rest vertex, so the
     * texture stays attached while positions deform.
     */
    private static void emit(VertexConsumer out, PoseStack.Pose pose, float[] xyz, int i, int light,
                             float nx, float ny, float nz, boolean pale) {
        tissueVertex(out, pose, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2],
            pale ? 255 : 215, pale ? 255 : 165, pale ? 255 : 171,
            vertices[i * 8 + 3], vertices[i * 8 + 4], light, nx, ny, nz);
    }

    /**
     * Package-visible. Transforms the position by the pose matrix and the normal by its normal
     * matrix, then emits one opaque vertex with no overlay.
     */
    static void tissueVertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
                             int red, int green, int blue, float u, float v,
                             int light, float nx, float ny, float nz) {
        pose.m_252922_().transform(POSITION_SCRATCH.set(x, y, z, 1.0f));
        pose.m_252943_().transform(NORMAL_SCRATCH.set(nx, ny, nz));
        out.m_5954_(POSITION_SCRATCH.x(), POSITION_SCRATCH.y(), POSITION_SCRATCH.z(),
            BYTE_COLOR[red], BYTE_COLOR[green], BYTE_COLOR[blue], 1.0f, u, v,
            OverlayTexture.f_118083_, light, NORMAL_SCRATCH.x(), NORMAL_SCRATCH.y(), NORMAL_SCRATCH.z());
    }

    /**
     * Loads at most once per reload: a success leaves vertices set, and a failure sets failed.
     */
    private static void load() {
        if (vertices != null || failed) {
            return;
        }
        try {
            GlbModel model = GlbModel.read(
                Minecraft.m_91087_().m_91098_().m_215595_(MESH));
            // Only the model's first mesh is used.
            GlbModel.Mesh mesh = model.mesh(0);
            vertices = mesh.vertices();
            indices = mesh.indices();
        } catch (Exception exception) {
            // Any exception leaves vertices null, so render draws nothing until
            // resetForResourceReload.
            failed = true;
            System.err.println("Belly: " + exception.getMessage());
        }
    }
}
