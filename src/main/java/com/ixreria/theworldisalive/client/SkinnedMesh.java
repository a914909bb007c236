/*
 * Loads a GLB model into arrays, skins it on the CPU for one animation frame at a time by blending
 * per-bone 4×4 matrices, and draws the result as a textured body, as a hull pushed outward along
 * each vertex's skinned direction, or as per-part hull and body pairs. Loaded meshes live in a
 * static map keyed by resource location, and failed reads are stored there as null. Skinning
 * writes into one shared skinned array that remembers only its last action and frame, so each path
 * that uploads a pose calls skin first for the pose it needs. Whole-mesh poses sit in a few
 * least-recently-used slots sized from a byte budget, while the per-part path keeps its own
 * buffers and rebuilds them only when its inputs change. discardAll closes the GPU buffers of
 * every cached mesh and must run on the render thread.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** One GLB mesh and its named frame-sampled skeletal animations. */
public final class SkinnedMesh {
    /**
     * Vertex stride is 8 floats: position at 0–2, two floats at 3–4 that skinning copies
     * unchanged, and a direction at 5–7 that skinning rotates and renormalises. INFLUENCES is the
     * number of bone slots per vertex in boneIndices and boneWeights.
     */
    private static final int FLOATS_PER_VERTEX = 8, INFLUENCES = 4, MAX_CACHED_POSES = 8;
    /**
     * Byte budget for uploaded poses; the constructor divides it by the size of one slot to choose
     * the slot count.
     */
    private static final long POSE_CACHE_BYTES = 16L * 1024L * 1024L;
    /**
     * Distance, in mesh units, that every vertex of the whole-mesh hull is pushed along its
     * skinned direction.
     */
    private static final float OUTLINE_OFFSET = 12.0F;
    /**
     * A failed read is stored as null so that load does not read that file again.
     */
    private static final Map<ResourceLocation, SkinnedMesh> CACHE = new HashMap<>();

    /**
     * matrices holds frames × boneCount row-major 4×4 matrices; frame f, bone b starts at
     * (f·boneCount + b)·16, with translation in elements 3, 7 and 11.
     */
    private record Action(int frames, int fps, float[] matrices) {
    }

    /**
     * One LRU slot: a null action and frame -1 mark it unused, used is the poseUse stamp of its
     * last selection (lowest is evicted), and outlineReady says whether outline matches the stored
     * pose.
     */
    private static final class PoseBuffers {
        Action action;
        int frame = -1;
        long used;
        VertexBuffer body, outline;
        boolean outlineReady;
    }

    private final float[] vertices;
    private final int[] boneIndices;
    private final float[] boneWeights;
    private final int[] indices;
    private final int boneCount;
    private final Map<String, Action> actions;
    /**
     * Body and hull of the slot that ensureBuffer selected last; callers read them straight after
     * that call.
     */
    private VertexBuffer buffer, outline;
    private VertexBuffer rigidBuffer;
    private float[] rigidBounds;
    private final PoseBuffers[] poseBuffers;
    /**
     * poseUse only feeds slot stamps; the other three are lifetime counts reported by
     * performanceStats.
     */
    private long poseUse, skinPasses, bodyUploads, outlineUploads;
    /**
     * Identify the pose currently held in skinned, letting skin return early when asked for it
     * again.
     */
    private int skinnedFrame = -1;
    private Action skinnedAction;
    private final float[] skinned;
    /**
     * State of the last per-part build; partAction through partSoftRoot record its inputs so
     * renderOutlinedParts can tell when to rebuild.
     */
    private VertexBuffer[] partBodies, partOutlines;
    private Vector3f[] partCenters;
    private int[] partMapping;
    private String partAction;
    private int partFrame = -1;
    private float partWidth;
    private int partSoftRoot = -1;
    private int[] partOrder;
    private float[] partDepth;

    private SkinnedMesh(float[] vertices, int[] boneIndices, float[] boneWeights, int[] indices, int boneCount,
            Map<String, Action> actions) {
        this.vertices = vertices;
        this.boneIndices = boneIndices;
        this.boneWeights = boneWeights;
        this.indices = indices;
        this.boneCount = boneCount;
        this.actions = actions;
        skinned = new float[vertices.length];
        // Each slot can hold a body and a hull, each with one vertex per index, hence the factor
        // 2. Example: if that product were 3 MiB, 16 MiB / 3 MiB gives 5 slots; a pose over 16 MiB
        // gives 0, raised to 1, and one under 2 MiB is capped at 8.
        long bytesPerPose = 2L * indices.length * DefaultVertexFormat.f_85822_.m_86020_();
        int poseBudget = (int) Math.max(1L, Math.min(MAX_CACHED_POSES, POSE_CACHE_BYTES / Math.max(1L, bytesPerPose)));
        poseBuffers = new PoseBuffers[poseBudget];
        for (int i = 0; i < poseBudget; i++) poseBuffers[i] = new PoseBuffers();
    }

    public boolean hasAction(String action) {
        return actions.containsKey(action);
    }

    public record BakedPose(float[] vertices, int[] indices) {
    }

    /** Skins one named animation frame on the CPU. */
    public BakedPose bakePose(String action, int frame) {
        Action playing = actions.get(action);
        if (playing == null) throw new IllegalArgumentException("Missing mesh action: " + action);
        // The frame index goes through m_14045_ with bounds 0 and frames − 1. The clones detach
        // the result from the shared skinned array, which later skin calls overwrite.
        skin(playing, net.minecraft.util.Mth.m_14045_(frame, 0, playing.frames() - 1));
        return new BakedPose(skinned.clone(), indices.clone());
    }

    private final Map<String, float[]> boundsCache = new HashMap<>();

    /** Lowest-Y, height, and X-extent of one named action at frame zero, cached. */
    public float[] poseBounds(String action) {
        // Results are cached per action name, missing names included as {0, 1, 1}. skin(a, 0)
        // replaces the shared skinned pose, so later uploads depend on skin noticing the change
        // and reskinning.
        return boundsCache.computeIfAbsent(action, key -> {
            Action a = actions.get(key);
            if (a == null) return new float[]{0f, 1f, 1f};
            skin(a, 0);
            float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            // Example: Y from -0.5 to 1.5 and X from -0.4 to 0.4 yield {-0.5, 2.0, 0.8}. With no
            // vertices, minY stays +infinity and both extents fall to 0.001.
            for (int i = 0; i < skinned.length; i += FLOATS_PER_VERTEX) {
                minY = Math.min(minY, skinned[i + 1]);
                maxY = Math.max(maxY, skinned[i + 1]);
                minX = Math.min(minX, skinned[i]);
                maxX = Math.max(maxX, skinned[i]);
            }
            return new float[]{minY, Math.max(0.001f, maxY - minY), Math.max(0.001f, maxX - minX)};
        });
    }

    public float[] rigidBounds() {
        // Same measure as poseBounds, but over the unskinned vertices, computed once and then
        // reused.
        if (rigidBounds == null) {
            float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < vertices.length; i += FLOATS_PER_VERTEX) {
                minY = Math.min(minY, vertices[i + 1]);
                maxY = Math.max(maxY, vertices[i + 1]);
                minX = Math.min(minX, vertices[i]);
                maxX = Math.max(maxX, vertices[i]);
            }
            rigidBounds = new float[]{minY, Math.max(0.001f, maxY - minY), Math.max(0.001f, maxX - minX)};
        }
        return rigidBounds;
    }

    public float duration(String action) {
        Action found = actions.get(action);
        // Example: 48 frames at 24 fps last 2 seconds; an unknown action reports 0.
        return found == null ? 0f : found.frames() / (float) found.fps();
    }

    public void renderOutlined(PoseStack poses, ResourceLocation texture, String action, float seconds, boolean loop,
            float red, float green, float blue, float glowRed, float glowGreen, float glowBlue) {
        // The hull goes first with depth writes and culling off, tinted by the glow colour; the
        // body then paints over it where the two overlap, leaving the hull visible around the
        // edges.
        draw(poses, texture, action, seconds, loop, glowRed, glowGreen, glowBlue, true);
        draw(poses, texture, action, seconds, loop, red, green, blue, false);
    }

    public void render(PoseStack poses, ResourceLocation texture, String action, float seconds, boolean loop,
            float red, float green, float blue) {
        draw(poses, texture, action, seconds, loop, red, green, blue, false);
    }

    /** Renders the skinned pose with the volcanic shader. */
    public void renderVolcanic(PoseStack poses, String action, float seconds, float heat, float visibility) {
        Action playing = actions.get(action);
        if (playing == null) return;
        // The shader gets minimum Y and height from frame zero of this action, whatever frame is
        // drawn.
        float[] bounds = poseBounds(action);
        ShaderInstance shader = VolcanoHandMaterial.shader(heat, bounds[0], bounds[1]);
        if (shader == null) return;
        // There is no loop option here; the frame index goes through m_14045_ with bounds 0 and
        // frames − 1.
        int frame = net.minecraft.util.Mth.m_14045_(
                Math.round(seconds * playing.fps()), 0, playing.frames() - 1);
        // Only the body is needed, so no hull is built; the buffer field then holds this pose's
        // body.
        ensureBuffer(playing, frame, false);

        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(visibility, visibility, visibility, 1f);
        // The finally block re-enables culling and resets depth mask and shader colour even if
        // drawing throws; visibility scales the RGB of the shader colour.
        try {
            buffer.m_85921_();
            buffer.m_253207_(poses.m_85850_().m_252922_(),
                    com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.m_85931_();
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    public void renderVolcanicRigid(PoseStack poses, float heat, float visibility) {
        // Same drawing as renderVolcanic, but from the bind-pose vertices, with no animation.
        float[] bounds = rigidBounds();
        ShaderInstance shader = VolcanoHandMaterial.shader(heat, bounds[0], bounds[1]);
        if (shader == null) return;
        // If the buffer could not be made, nothing is drawn and creation is tried again on the
        // next call.
        ensureRigidBuffer();
        if (rigidBuffer == null) return;
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(visibility, visibility, visibility, 1f);
        try {
            rigidBuffer.m_85921_();
            rigidBuffer.m_253207_(poses.m_85850_().m_252922_(),
                    com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.m_85931_();
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /** Edge hull and body as separate depth passes; whole limbs remain ordered. */
    public void renderOutlinedParts(PoseStack poses, ResourceLocation texture,
            String action, float seconds, int[] boneParts, int softRootPart, float width, float glow) {
        Action playing = actions.get(action);
        // boneParts maps each bone index to a part number, so it needs one entry per bone;
        // otherwise nothing is drawn.
        if (playing == null || boneParts.length != boneCount) return;
        int frame = net.minecraft.util.Mth.m_14045_(
                Math.round(seconds * playing.fps()), 0, playing.frames() - 1);
        // Rebuild only when frame, action, mapping, width or soft part differ from the last build;
        // the draw order below is still recomputed every call because the view changes.
        if (partBodies == null || frame != partFrame || !action.equals(partAction)
                || !java.util.Arrays.equals(boneParts, partMapping) || width != partWidth
                || softRootPart != partSoftRoot) {
            skin(playing, frame);
            uploadParts(boneParts, softRootPart, width);
            partFrame = frame;
            partAction = action;
            // Cloned so that later edits to the caller's array cannot hide a mapping change.
            partMapping = boneParts.clone();
            partWidth = width;
            partSoftRoot = softRootPart;
        }

        // Sort parts by view depth so nearer parts are drawn last.
        for (int i = 0; i < partOrder.length; i++) {
            partOrder[i] = i;
            // Depth is the view-space z of the part centre, the third row of the pose matrix (JOML
            // elements m02, m12, m22, m32) applied to it; the insertion sort below is ascending
            // and stable, so equal depths keep part order.
            var matrix = poses.m_85850_().m_252922_();
            var center = partCenters[i];
            partDepth[i] = matrix.m02() * center.x + matrix.m12() * center.y
                    + matrix.m22() * center.z + matrix.m32();
        }
        for (int i = 1; i < partOrder.length; i++) {
            int part = partOrder[i];
            int j = i - 1;
            while (j >= 0 && Float.compare(partDepth[partOrder[j]], partDepth[part]) > 0) {
                partOrder[j + 1] = partOrder[j]; j--;
            }
            partOrder[j + 1] = part;
        }

        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Hull and body share this shader and differ only by setShaderColor.
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172838_);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture);
        try {
            var shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
            // Returning here still runs the finally block, which restores render state.
            if (shader == null) return;
            for (int part : partOrder) {
                // The hull writes no depth, so the part's own body drawn next is not hidden behind
                // it; the body writes depth, which later parts are tested against.
                com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(glow, .015f, .035f, 1f);
                partOutlines[part].m_85921_();
                partOutlines[part].m_253207_(poses.m_85850_().m_252922_(),
                        com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);

                com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(.012f, .004f, .006f, 1f);
                partBodies[part].m_85921_();
                partBodies[part].m_253207_(poses.m_85850_().m_252922_(),
                        com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);
            }
        } finally {
            VertexBuffer.m_85931_();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    private void uploadParts(int[] boneParts, int softRootPart, float width) {
        // Part count is the highest part number plus one; an empty mapping gives 1. Part numbers
        // index arrays, so none may be negative.
        int count = java.util.Arrays.stream(boneParts).max().orElse(0) + 1;
        // A changed count closes and drops every part buffer; an equal count keeps them to be
        // refilled in place.
        if (partBodies != null && partBodies.length != count) {
            for (VertexBuffer b : partBodies) b.close();
            for (VertexBuffer b : partOutlines) b.close();
            partBodies = null;
        }
        if (partBodies == null) {
            partBodies = new VertexBuffer[count];
            partOutlines = new VertexBuffer[count];
            partCenters = new Vector3f[count];
            partOrder = new int[count];
            partDepth = new float[count];
        }
        int[] ownership = new int[vertices.length / FLOATS_PER_VERTEX];
        float[] outlineStrength = new float[ownership.length];
        java.util.Arrays.fill(outlineStrength, 1f);
        // The proximal bone is the lowest-index bone mapped to the soft part. If no bone maps to
        // it, no vertex gets soft weight and the override below never runs.
        int proximalBone = -1;
        for (int b = 0; b < boneParts.length; b++) {
            if (boneParts[b] == softRootPart) { proximalBone = b; break; }
        }
        for (int v = 0; v < ownership.length; v++) {
            // Ownership follows the heaviest slot; the comparison is strict, so ties keep the
            // earlier slot.
            int strongest = 0;
            for (int s = 1; s < INFLUENCES; s++)
                if (boneWeights[v * INFLUENCES + s] > boneWeights[v * INFLUENCES + strongest]) strongest = s;
            ownership[v] = boneParts[boneIndices[v * INFLUENCES + strongest]];
            // softWeight sums slots whose bone is in the soft part; distalWeight leaves out the
            // proximal bone.
            float softWeight = 0, distalWeight = 0;
            for (int s = 0; s < INFLUENCES; s++) {
                int bone = boneIndices[v * INFLUENCES + s];
                float weight = boneWeights[v * INFLUENCES + s];
                if (boneParts[bone] == softRootPart) {
                    softWeight += weight;
                    if (bone != proximalBone) distalWeight += weight;
                }
            }
            if (softWeight > 0f) {
                // Any vertex touched by the soft part belongs to it; its outline
                // fades in smoothly with the weight of the non-proximal bones.
                ownership[v] = softRootPart;
                // Example: a distal weight of 0.5 gives a ramp of 0.5 and a strength of 0.5 × 0.5
                // × (3 − 1) = 0.5. Vertices without soft weight keep strength 1, the full width.
                float t = net.minecraft.util.Mth.m_14036_((distalWeight - .25f) / .5f, 0f, 1f);
                outlineStrength[v] = t * t * (3f - 2f * t);
            }
        }
        for (int part = 0; part < count; part++) {
            // The centre is the middle of the bounding box of owned skinned positions; a part with
            // no vertices leaves low infinite and falls back to the origin.
            org.joml.Vector3f low = new org.joml.Vector3f(Float.POSITIVE_INFINITY);
            org.joml.Vector3f high = new org.joml.Vector3f(Float.NEGATIVE_INFINITY);
            for (int i = 0; i < ownership.length; i++) {
                if (ownership[i] != part) continue;
                low.x = Math.min(low.x, skinned[i * FLOATS_PER_VERTEX]);
                low.y = Math.min(low.y, skinned[i * FLOATS_PER_VERTEX + 1]);
                low.z = Math.min(low.z, skinned[i * FLOATS_PER_VERTEX + 2]);
                high.x = Math.max(high.x, skinned[i * FLOATS_PER_VERTEX]);
                high.y = Math.max(high.y, skinned[i * FLOATS_PER_VERTEX + 1]);
                high.z = Math.max(high.z, skinned[i * FLOATS_PER_VERTEX + 2]);
            }
            partCenters[part] = low.isFinite() ? low.add(high).mul(.5f) : new org.joml.Vector3f();

            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 builds the body from exact skinned positions; pass 1 builds the hull,
                // moving each vertex along its direction by width × its outline strength.
                float offset = pass == 0 ? 0f : width;
                BufferBuilder builder = Tesselator.m_85913_().m_85915_();
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
                for (int t = 0; t < indices.length; t += 3) {
                    // A triangle goes to the part that owns its first vertex, so a triangle
                    // spanning parts is drawn once.
                    if (ownership[indices[t]] != part) continue;
                    for (int c = 0; c < 3; c++) {
                        int vertex = indices[t + c];
                        int v = vertex * FLOATS_PER_VERTEX;
                        float localOffset = offset * outlineStrength[vertex];
                        builder.m_5483_(skinned[v] + skinned[v + 5] * localOffset,
                                skinned[v + 1] + skinned[v + 6] * localOffset,
                                skinned[v + 2] + skinned[v + 7] * localOffset)
                                .m_7421_(skinned[v + 3], skinned[v + 4]).m_6122_(255, 255, 255, 255)
                                .m_5601_(skinned[v + 5], skinned[v + 6], skinned[v + 7]).m_5752_();
                    }
                }
                VertexBuffer target = (pass == 0 ? partBodies : partOutlines)[part];
                // Buffers are created on first use and refilled in place afterwards.
                if (target == null) target = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                target.m_85921_();
                target.m_231221_(builder.m_231175_());
                (pass == 0 ? partBodies : partOutlines)[part] = target;
            }
        }
        // One unbind after all uploads covers every buffer bound above.
        VertexBuffer.m_85931_();
    }

    private void draw(PoseStack poses, ResourceLocation texture, String action, float seconds, boolean loop,
            float red, float green, float blue, boolean asOutline) {
        Action playing = actions.get(action);
        if (playing == null) return;
        // Example: 24 fps, 48 frames, 2.5 seconds gives 60; looping makes it floorMod(60, 48) =
        // 12, otherwise m_14045_ is applied with bounds 0 and 47.
        int frame = Math.round(seconds * playing.fps());
        frame = loop ? Math.floorMod(frame, playing.frames())
                : net.minecraft.util.Mth.m_14045_(frame, 0, playing.frames() - 1);
        // Only the hull pass asks for a hull, so body-only drawing never builds one.
        ensureBuffer(playing, frame, asOutline);
        VertexBuffer target = asOutline ? outline : buffer;
        if (target == null) return;

        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        // The hull writes no depth and shows both faces; the body culls faces and writes depth.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(!asOutline);
        if (asOutline) {
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
        } else {
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
        }
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172838_);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(red, green, blue, 1f);
        var shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        if (shader != null) {
            target.m_85921_();
            target.m_253207_(poses.m_85850_().m_252922_(),
                    com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.m_85931_();
        }
        // Reset after each draw so later rendering starts from default depth, cull and colour.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void ensureBuffer(Action playing, int frame, boolean needsOutline) {
        PoseBuffers selected = null;
        // Stamps are compared strictly, so ties keep the earliest slot and unused slots (stamp 0)
        // are chosen before any used one.
        PoseBuffers oldest = poseBuffers[0];
        for (PoseBuffers candidate : poseBuffers) {
            // Actions are compared by identity; each name maps to one Action instance from the
            // actions map.
            if (candidate.action == playing && candidate.frame == frame) {
                selected = candidate;
                break;
            }
            if (candidate.used < oldest.used) oldest = candidate;
        }
        if (selected == null) {
            // Eviction reskins (skin returns early if already current), refills the slot's
            // existing body buffer and marks its hull stale.
            selected = oldest;
            skin(playing, frame);
            selected.body = upload(selected.body);
            selected.action = playing;
            selected.frame = frame;
            selected.outlineReady = false;
        }
        if (needsOutline && !selected.outlineReady) {
            // Skinned again because the shared array may hold another pose since the body upload,
            // for example after poseBounds; this does nothing when the pose is unchanged.
            skin(playing, frame);
            selected.outline = uploadOutline(selected.outline);
            selected.outlineReady = true;
        }
        // Stamped on hit and on miss, making this slot the newest.
        selected.used = ++poseUse;
        buffer = selected.body;
        outline = selected.outline;
    }

    public record PerformanceStats(long skinPasses, long bodyUploads, long outlineUploads, int cacheCapacity) {
    }

    /** Counts are lifetime totals; each LRU slot owns at most one body and hull. */
    public PerformanceStats performanceStats() {
        // Capacity is the slot count chosen in the constructor.
        return new PerformanceStats(skinPasses, bodyUploads, outlineUploads, poseBuffers.length);
    }

    /** Per-mesh counters keyed by resource location. */
    public static synchronized Map<String, PerformanceStats> performanceSnapshot() {
        // The TreeMap orders entries by location string and null entries from failed reads are
        // skipped; synchronized shares the class lock with load and discardAll.
        Map<String, PerformanceStats> snapshot = new java.util.TreeMap<>();
        CACHE.forEach((file, mesh) -> {
            if (mesh != null) snapshot.put(file.toString(), mesh.performanceStats());
        });
        return snapshot;
    }

    private void skin(Action playing, int frame) {
        // A single-entry cache: only the last skinned action and frame are remembered.
        if (skinnedAction == playing && skinnedFrame == frame) return;
        ++skinPasses;
        float[] matrices = playing.matrices();
        // Offset of this frame's first matrix; callers pass a frame within 0 to frames − 1.
        int base = frame * boneCount * 16;
        int count = vertices.length / FLOATS_PER_VERTEX;
        for (int vertex = 0; vertex < count; vertex++) {
            int v = vertex * FLOATS_PER_VERTEX;
            float px = vertices[v], py = vertices[v + 1], pz = vertices[v + 2];
            float nx = vertices[v + 5], ny = vertices[v + 6], nz = vertices[v + 7];
            float ox = 0, oy = 0, oz = 0, mx = 0, my = 0, mz = 0;
            for (int slot = 0; slot < INFLUENCES; slot++) {
                float weight = boneWeights[vertex * INFLUENCES + slot];
                // Zero weights are skipped; weights are not renormalised, so a position is scaled
                // by its weight sum. Example: weight 1 on an identity matrix leaves the position
                // unchanged.
                if (weight == 0) continue;
                int m = base + boneIndices[vertex * INFLUENCES + slot] * 16;
                ox += weight * (matrices[m] * px + matrices[m + 1] * py + matrices[m + 2] * pz + matrices[m + 3]);
                oy += weight * (matrices[m + 4] * px + matrices[m + 5] * py + matrices[m + 6] * pz
                        + matrices[m + 7]);
                oz += weight * (matrices[m + 8] * px + matrices[m + 9] * py + matrices[m + 10] * pz
                        + matrices[m + 11]);
                // Directions use only the 3×3 part of each matrix, so translation does not move
                // them.
                mx += weight * (matrices[m] * nx + matrices[m + 1] * ny + matrices[m + 2] * nz);
                my += weight * (matrices[m + 4] * nx + matrices[m + 5] * ny + matrices[m + 6] * nz);
                mz += weight * (matrices[m + 8] * nx + matrices[m + 9] * ny + matrices[m + 10] * nz);
            }
            // A near-zero length falls back to +Y so hull offsets stay finite.
            float length = net.minecraft.util.Mth.m_14116_(mx * mx + my * my + mz * mz);
            if (length > .00001f) {
                mx /= length;
                my /= length;
                mz /= length;
            } else {
                mx = 0f;
                my = 1f;
                mz = 0f;
            }
            skinned[v] = ox;
            skinned[v + 1] = oy;
            skinned[v + 2] = oz;
            // Floats 3–4 pass through unchanged.
            skinned[v + 3] = vertices[v + 3];
            skinned[v + 4] = vertices[v + 4];
            skinned[v + 5] = mx;
            skinned[v + 6] = my;
            skinned[v + 7] = mz;
        }
        skinnedAction = playing;
        skinnedFrame = frame;
    }

    private VertexBuffer upload(VertexBuffer target) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
        // The index list is expanded into a plain triangle list, one vertex per index, so shared
        // vertices are repeated; vertex colour is opaque white and tint comes from the shader
        // colour.
        for (int index : indices) {
            int v = index * FLOATS_PER_VERTEX;
            builder.m_5483_(skinned[v], skinned[v + 1], skinned[v + 2])
                    .m_7421_(skinned[v + 3], skinned[v + 4]).m_6122_(255, 255, 255, 255)
                    .m_5601_(skinned[v + 5], skinned[v + 6], skinned[v + 7]).m_5752_();
        }
        // A slot's existing buffer is reused; a new one is made only for an empty slot.
        if (target == null) target = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        target.m_85921_();
        target.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        ++bodyUploads;
        return target;
    }

    private void ensureRigidBuffer() {
        if (rigidBuffer != null) return;
        rigidBuffer = IndexedMeshBuffer.create(vertices, indices);
    }

    private VertexBuffer uploadOutline(VertexBuffer target) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
        for (int index : indices) {
            int v = index * FLOATS_PER_VERTEX;
            // Same layout as upload, but each position is pushed out by OUTLINE_OFFSET along its
            // direction.
            builder.m_5483_(skinned[v] + skinned[v + 5] * OUTLINE_OFFSET,
                            skinned[v + 1] + skinned[v + 6] * OUTLINE_OFFSET,
                            skinned[v + 2] + skinned[v + 7] * OUTLINE_OFFSET)
                    .m_7421_(skinned[v + 3], skinned[v + 4]).m_6122_(255, 255, 255, 255)
                    .m_5601_(skinned[v + 5], skinned[v + 6], skinned[v + 7]).m_5752_();
        }
        if (target == null) target = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        target.m_85921_();
        target.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        ++outlineUploads;
        return target;
    }

    public static synchronized SkinnedMesh load(ResourceLocation file) {
        // get returns null both for absent and for failed files; containsKey tells them apart so
        // failures are not read again.
        SkinnedMesh cached = CACHE.get(file);
        if (cached != null) return cached;
        if (CACHE.containsKey(file)) return null;
        SkinnedMesh mesh = read(file);
        CACHE.put(file, mesh);
        return mesh;
    }

    /** Closes every cached VBO on the render thread and empties the mesh cache. */
    public static synchronized void discardAll() {
        // Buffers must be closed on the render thread; the cleared cache makes the next load read
        // files again.
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        for (SkinnedMesh mesh : CACHE.values()) {
            if (mesh == null) continue;
            for (PoseBuffers pose : mesh.poseBuffers) {
                if (pose.body != null) pose.body.close();
                if (pose.outline != null) pose.outline.close();
            }
            if (mesh.rigidBuffer != null) mesh.rigidBuffer.close();
            if (mesh.partBodies != null) {
                for (VertexBuffer part : mesh.partBodies) if (part != null) part.close();
            }
            if (mesh.partOutlines != null) {
                for (VertexBuffer part : mesh.partOutlines) if (part != null) part.close();
            }
        }
        CACHE.clear();
    }

    private static SkinnedMesh read(ResourceLocation file) {
        try (InputStream raw = net.minecraft.client.Minecraft.m_91087_().m_91098_()
                .m_215595_(file)) {
            // Only the first mesh is used; joint and weight attributes are requested with
            // INFLUENCES per vertex, and the bone count comes from the skin's joint list.
            var model = com.ixreria.theworldisalive.util.GlbModel.read(raw);
            var mesh = model.mesh(0);
            Map<String, Action> actions = new HashMap<>();
            for (var entry : model.animations().entrySet()) {
                var a = entry.getValue();
                actions.put(entry.getKey(), new Action(a.frames(), a.fps(), a.matrices()));
            }
            return new SkinnedMesh(mesh.vertices(), model.jointAttributes(INFLUENCES),
                    model.weightAttributes(INFLUENCES), mesh.indices(),
                    model.skinJoints().length, actions);
        } catch (IOException | RuntimeException exception) {
            // Any I/O or runtime failure is logged and yields null, which load caches, so the file
            // is not retried until discardAll.
            System.err.println("Could not read animated mesh " + file + ": " + exception.getMessage());
            return null;
        }
    }
}
