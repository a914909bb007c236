package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.util.GlbModel;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Rigid hand built from 1 to 16 GLB parts. Part 0 is the palm; every further
 * part is a finger that rotates about the pivot and axis stored in its
 * primitive's extras.
 *
 * <p>Each part also carries an outline shell, given as a separate index list
 * in its extras, drawn behind the body as a coloured hull.
 */
public final class RiggedHandMesh {
    /**
     * Vertex stride in floats; Y and Z sit at offsets 1 and 2.
     */
    private static final int FLOATS_PER_VERTEX = 8;
    private static final ResourceLocation MESH = new ResourceLocation(
            "theworldisalive", "mesh/lookout_hand_rig.glb");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    @Nullable
    private static VertexBuffer[] buffers;

    /** Outline shell of each part. */
    @Nullable
    private static VertexBuffer[] shells;
    @Nullable
    private static Vector3f[] pivots;
    @Nullable
    private static Vector3f[] axes;

    /** Resting tilt of each zone against its pivot pole. */
    @Nullable
    private static float[] restAngles;
    /**
     * Stops retrying a broken load every frame until discardAll clears it.
     */
    private static boolean loadFailed;

    private RiggedHandMesh() {
    }

    /** Frees every finger/palm buffer. Render thread. */
    public static void discardAll() {
        // Closing VertexBuffers touches GL, so this must run on the render thread.
        RenderSystem.assertOnRenderThread();
        if (buffers != null) {
            for (VertexBuffer vb : buffers) {
                if (vb != null) vb.close();
            }
        }
        if (shells != null) {
            for (VertexBuffer vb : shells) {
                if (vb != null) vb.close();
            }
        }
        buffers = null;
        shells = null;
        pivots = null;
        axes = null;
        restAngles = null;
        // Clearing the failure flag lets the next use retry after a reload.
        loadFailed = false;
    }

    /** Articulated zone count excluding the palm. */
    public static int fingerCount() {
        ensureLoaded();
        // Part 0 is the palm, so 16 parts give 15 fingers; 0 when loading failed.
        return buffers == null ? 0 : buffers.length - 1;
    }

    /**
     * @return the measured resting tilt of zone {@code finger} in the Y/Z
     *         plane, in degrees, or 0 when unknown.
     */
    public static float restAngle(int finger) {
        ensureLoaded();
        // Fingers are numbered from zero, zones from one, so the palm is never addressed.
        int zone = finger + 1;
        return restAngles != null && zone >= 1 && zone < restAngles.length
            ? restAngles[zone] : 0.0F;
    }

    /**
     * Two-pass mesh render: the outline shells first, then the body itself.
     * @param pose       positioned at the mesh's world placement.
     * @param brightness body brightness, clamped to 0.18..1.
     * @param angles     per-finger rotation in degrees, index 0 = first part after the palm.
     * @param glow       red channel of the outline.
     */
    public static void render(
            PoseStack pose,
            float brightness,
            float red,
            float green,
            float blue,
            float[] angles,
            float glow) {
        // The shell is drawn first at full brightness in a near-red colour whose red is glow.
        drawPass(pose, 1.0F, glow, 0.020F, 0.035F, angles, true);
        drawPass(pose, brightness, red, green, blue, angles, false);
    }

    private static void drawPass(
            PoseStack pose,
            float brightness,
            float red,
            float green,
            float blue,
            float[] angles,
            boolean shell) {
        RenderSystem.assertOnRenderThread();
        ensureLoaded();
        if (buffers == null) return;
        // Blending off; both passes are opaque.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        // The shell must not write depth, so the body pass afterwards still
        // passes the depth test and is not hidden by the hull.
        RenderSystem.depthMask(!shell);
        // The shell draws both faces so the hull shows from behind the body.
        if (shell) RenderSystem.disableCull();
        else RenderSystem.enableCull();
        RenderSystem.setShader(GameRenderer::m_172838_);
        RenderSystem.setShaderTexture(0, TEXTURE);
        float light = Mth.m_14036_(brightness, 0.18F, 1.0F);
        RenderSystem.setShaderColor(red * light, green * light, blue * light, 1.0F);
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) return;
        VertexBuffer[] source = shell ? shells : buffers;
        // After a successful load shells has the same length as buffers, so this works for either
        // pass.
        for (int zone = 0; zone < source.length; zone++) {
            VertexBuffer vb = source[zone];
            if (vb == null || vb.m_231230_()) continue;
            pose.m_85836_();
            // Zone 0 is the palm and never rotates; a missing or zero angle also leaves a part at
            // rest.
            int digit = zone - 1;
            if (digit >= 0
                    && angles != null
                    && digit < angles.length
                    && angles[digit] != 0.0F) {
                Vector3f pivot = pivots[zone];
                Vector3f axis = axes[zone];
                // Rotates about the stored pivot: move to it, turn about the axis, move back.
                pose.m_252880_(pivot.x(), pivot.y(), pivot.z());
                pose.m_252781_(Axis.m_253057_(axis).m_252977_(angles[digit]));
                pose.m_252880_(-pivot.x(), -pivot.y(), -pivot.z());
            }
            vb.m_85921_();
            vb.m_253207_(pose.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(), shader);
            pose.m_85849_();
        }
        // Unbinds the last buffer and restores depth write, culling and colour so later draws see
        // default state.
        VertexBuffer.m_85931_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void ensureLoaded() {
        // Loads once; a failed load is not retried until discardAll.
        if (buffers != null || loadFailed) return;
        try (InputStream stream = Minecraft.m_91087_()
                .m_91098_().m_215595_(MESH)) {
            GlbModel glb = GlbModel.read(stream);
            int count = glb.meshCount();
            // 1 to 16 parts are accepted: a palm plus up to 15 fingers.
            if (count < 1 || count > 16) {
                throw new IOException("Invalid rigid hand parts");
            }
            buffers = new VertexBuffer[count];
            shells = new VertexBuffer[count];
            pivots = new Vector3f[count];
            axes = new Vector3f[count];
            restAngles = new float[count];
            for (int zone = 0; zone < count; zone++) {
                GlbModel.Mesh part = glb.mesh(zone);
                JsonObject extras = part.primitive()
                        .getAsJsonObject("extras");
                float[] vertices = part.vertices();
                int[] triangles = part.indices();
                pivots[zone] = new Vector3f(GlbModel.array(extras, "pivot", 3));
                axes[zone] = new Vector3f(GlbModel.array(extras, "axis", 3));
                buffers[zone] = upload(vertices, triangles);
                if (zone > 0) {
                    // Rest angles are measured for fingers only; the palm keeps 0.
                    restAngles[zone] = measureRest(vertices, triangles, vertices.length / FLOATS_PER_VERTEX, pivots[zone]);
                }
                int[] shellIndices = glb.ints(
                        extras.get("shellIndices").getAsInt(), 1);
                for (int index : shellIndices) {
                    // Every shell index must name an existing vertex, or the whole rig is
                    // rejected.
                    if (index >= vertices.length / FLOATS_PER_VERTEX) {
                        throw new IOException("Invalid hand outline index");
                    }
                }
                shells[zone] = upload(vertices, shellIndices);
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure frees partly uploaded buffers, so a half-built rig is never used.
            discardAll();
            loadFailed = true;
            System.err.println("Could not load the hand rig: " + exception.getMessage());
        }
    }

    /**
     * The tilt of a resting knuckle line, measured from the mesh: the major
     * axis of the zone's own vertices in the Y/Z plane (PCA), oriented toward
     * the vertex farthest from the pivot, so the angle has a definite sign.
     */
    private static float measureRest(float[] vertices, int[] triangles, int vertexCount, Vector3f pivot) {
        // Only vertices referenced by the triangles count, each once, even if shared by many
        // triangles.
        boolean[] visited = new boolean[vertexCount];
        double meanY = 0.0;
        double meanZ = 0.0;
        int samples = 0;
        for (int index : triangles) {
            if (!visited[index]) {
                visited[index] = true;
                meanY += vertices[index * FLOATS_PER_VERTEX + 1];
                meanZ += vertices[index * FLOATS_PER_VERTEX + 2];
                samples++;
            }
        }
        // A part without triangles has no measurable tilt.
        if (samples == 0) return 0.0F;
        meanY /= samples;
        meanZ /= samples;
        // The covariance matrix visits every zone vertex once, keeping the
        // rest-angle measurement independent of triangle topology.
        double syy = 0.0;
        double szz = 0.0;
        double syz = 0.0;
        double farthestDistance = -1.0;
        double farthestY = 0.0;
        double farthestZ = 0.0;
        for (int index = 0; index < vertexCount; index++) {
            if (!visited[index]) continue;
            double y = vertices[index * FLOATS_PER_VERTEX + 1] - meanY;
            double z = vertices[index * FLOATS_PER_VERTEX + 2] - meanZ;
            syy += y * y;
            szz += z * z;
            syz += y * z;
            double radialY = vertices[index * FLOATS_PER_VERTEX + 1] - pivot.y();
            double radialZ = vertices[index * FLOATS_PER_VERTEX + 2] - pivot.z();
            double distance = radialY * radialY + radialZ * radialZ;
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthestY = radialY;
                farthestZ = radialZ;
            }
        }
        // Principal axis angle of the 2x2 covariance; syz = 0 with syy > szz gives 0, along Y.
        double angle = 0.5 * Math.atan2(2.0 * syz, syy - szz);
        double axisY = Math.cos(angle);
        double axisZ = Math.sin(angle);
        // Point the axis toward the vertex farthest from the pivot.
        if (axisY * farthestY + axisZ * farthestZ < 0.0) {
            axisY = -axisY;
            axisZ = -axisZ;
        }
        // Degrees measured from +Y toward +Z, in -180..180.
        return (float) Math.toDegrees(Math.atan2(axisZ, axisY));
    }

    private static VertexBuffer upload(float[] vertices, int[] triangles) {
        // Parts with no indices get a null buffer, which the draw loop skips.
        if (triangles.length == 0) return null;
        return IndexedMeshBuffer.create(vertices, triangles);
    }
}
