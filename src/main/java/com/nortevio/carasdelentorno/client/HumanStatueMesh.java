package com.nortevio.carasdelentorno.client;

import com.ixreria.theworldisalive.util.GlbModel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Loads and draws the human_statue GLB model.
 *
 * Each part is uploaded twice: once with the model's own UVs for the statue texture, and once
 * with UVs projected from the part's position and normal, used with an environment texture
 * for camouflage. */
public final class HumanStatueMesh {
	/**
	 * Format tag; no line here reads or checks it.
	 */
	private static final int MAGIC = 0x48534D31; // "HSM1"
	/**
	 * Layout per vertex: position x,y,z at 0-2, UV at 3-4, normal at 5-7. A vertex array whose
	 * length is not a multiple of 8 would read past its end.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	private static final int MAX_VERTICES_PER_PART = 250_000;

	/** Separate parts of the model so the joints can be animated. */
	public enum Part { BODY, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }

	public static final ResourceLocation MESH =
			new ResourceLocation("theworldisalive", "mesh/human_statue.glb");
	public static final ResourceLocation TEXTURE =
			new ResourceLocation("theworldisalive", "textures/entity/human_statue.png");

	/**
	 * Indexed by Part.ordinal(), so GLB mesh i must be the part with ordinal i.
	 */
	private static final VertexBuffer[] PART_BUFFERS = new VertexBuffer[Part.values().length];
	/** UV-mapped copy of the same six parts, drawn with the environment texture. */
	private static final VertexBuffer[] CAMOUFLAGE_BUFFERS = new VertexBuffer[Part.values().length];
	private static boolean loaded;
	private static boolean loadFailed;
	/**
	 * Set by begin() and read by draw(), so every part between one begin/end pair comes from the
	 * same buffer set.
	 */
	private static boolean drawingCamouflage;

	private HumanStatueMesh() {}

	/** Binds the statue or camouflage texture and sets colour and light for the following part draws. */
	public static boolean begin(int tintRgb, @Nullable ResourceLocation camouflageTexture,
			float brightness) {
		RenderSystem.assertOnRenderThread();
		ensureLoaded();
		// After a failed load this returns false on every call, with no retry, until discard()
		// resets the flags.
		if (!loaded || loadFailed) return false;
		float sourceRed = ((tintRgb >> 16) & 255) / 255f;
		float sourceGreen = ((tintRgb >> 8) & 255) / 255f;
		float sourceBlue = (tintRgb & 255) / 255f;
		RenderSystem.enableDepthTest();
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		// Shader must be set before the colour, texture and draw calls below, which bind to the
		// current shader.
		RenderSystem.setShader(GameRenderer::m_172838_);
		drawingCamouflage = camouflageTexture != null;
		float red;
		float green;
		float blue;
		if (!drawingCamouflage) {
			RenderSystem.setShaderTexture(0, TEXTURE);
			// Mostly neutral base; the tint contributes the remaining 28%.
			red = 0.72f + sourceRed * 0.28f;
			green = 0.72f + sourceGreen * 0.28f;
			blue = 0.72f + sourceBlue * 0.28f;
		} else {
			RenderSystem.setShaderTexture(0, camouflageTexture);
			// The camouflage texture gets the raw tint, with no neutral base.
			red = sourceRed;
			green = sourceGreen;
			blue = sourceBlue;
		}
		// Clear any texture matrix left by earlier rendering.
		RenderSystem.resetTextureMatrix();
		// Brightness is clamped to 0.12..1, so a zero or negative light still leaves the model
		// faintly visible; for example 0.05 becomes 0.12.
		float light = Math.max(0.12f, Math.min(1f, brightness));
		RenderSystem.setShaderColor(red * light, green * light, blue * light, 1f);
		return RenderSystem.getShader() != null;
	}

	/** Draws one already-transformed model part with the state set by {@link #begin}. */
	public static void draw(Part part, PoseStack poseStack) {
		ShaderInstance shader = RenderSystem.getShader();
		VertexBuffer buffer = (drawingCamouflage ? CAMOUFLAGE_BUFFERS : PART_BUFFERS)[part.ordinal()];
		// Skips the part quietly if its buffer is missing or empty, so one absent part does not
		// stop the others.
		if (shader == null || buffer == null || buffer.m_231230_()) return;
		buffer.m_85921_();
		buffer.m_253207_(poseStack.m_85850_().m_252922_(),
				RenderSystem.getProjectionMatrix(), shader);
	}

	/** Restores neutral state after drawing every part. */
	public static void end() {
		// Unbinds whatever buffer draw() left bound.
		VertexBuffer.m_85931_();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.resetTextureMatrix();
	}

	private static void ensureLoaded() {
		if (loaded || loadFailed) return;
		try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(MESH)) {
			GlbModel model = GlbModel.read(input);
			// The model must hold exactly six meshes, one per Part in enum order; any other count
			// counts as a load failure.
			if (model.meshCount() != Part.values().length)
				throw new IOException("Unexpected statue part count");
			for (Part part : Part.values()) {
				float[] vertices = model.mesh(part.ordinal()).vertices();
				PART_BUFFERS[part.ordinal()] = upload(vertices, part, false);
				CAMOUFLAGE_BUFFERS[part.ordinal()] = upload(vertices, part, true);
			}
			loaded = true;
		} catch (IOException | RuntimeException exception) {
			// Set before closeBuffers so parts uploaded before the error are released and not
			// used.
			loadFailed = true;
			System.err.println("Unable to load human statue: " + exception.getMessage());
			closeBuffers();
		}
	}

	private static VertexBuffer upload(float[] vertices, Part part, boolean uvMapped) {
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
		for (int offset = 0; offset < vertices.length; offset += FLOATS_PER_VERTEX) {
			float textureU = vertices[offset + 3];
			float textureV = vertices[offset + 4];
			if (uvMapped) {
				// The camouflage copy keeps position and normal and only replaces the UV.
				float[] uv = camouflageUv(part, vertices[offset], vertices[offset + 1],
						vertices[offset + 2], vertices[offset + 5], vertices[offset + 6],
						vertices[offset + 7]);
				textureU = uv[0];
				textureV = uv[1];
			}
			builder.m_5483_(vertices[offset], vertices[offset + 1], vertices[offset + 2])
					.m_7421_(textureU, textureV).m_6122_(255, 255, 255, 255)
					.m_5601_(vertices[offset + 5], vertices[offset + 6],
							vertices[offset + 7]).m_5752_();
		}
		// Ends the builder; it must be finished before the upload into a new static buffer.
		BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
		VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		buffer.m_85921_();
		buffer.m_231221_(rendered);
		VertexBuffer.m_85931_();
		return buffer;
	}

	/** Projects a vertex into camouflage UVs. The vertex is first moved into the block pose's
	 * position for its part; the dominant normal axis then picks one of three horizontal texture
	 * regions. */
	private static float[] camouflageUv(Part part, float x, float y, float z,
			float normalX, float normalY, float normalZ) {
		float bindX;
		float bindY;
		float bindZ;
		switch (part) {
			case BODY -> { bindX = x; bindY = y + 0.05f; bindZ = z; }
			// These offsets and scales must match those in renderBlockPose, or the camouflage
			// texture will not line up with the drawn pose.
			case HEAD -> { bindX = x * 2.2f; bindY = y * 2.1f - 0.009375f; bindZ = z * 2.3f; }
			case LEFT_ARM -> { bindX = x - 0.3375f; bindY = y + 0.6f; bindZ = z; }
			case RIGHT_ARM -> { bindX = x + 0.3375f; bindY = y + 0.6625f; bindZ = z - 0.375f; }
			case LEFT_LEG -> { bindX = x + 0.075f; bindY = y + 0.675f; bindZ = z; }
			case RIGHT_LEG -> { bindX = x - 0.075f; bindY = y + 0.675f; bindZ = z; }
			default -> throw new IllegalStateException("Unknown statue part " + part);
		}
		// Maps about -0.52..0.52 to 0..1; for example bindX 0 gives 0.5. The clamp keeps every
		// sample inside the image.
		float localU = clampUv((bindX + .52f) / 1.04f);
		float localV = clampUv((bindY + .08f) / 1.04f);
		float faceDepth = clampUv((bindZ + .52f) / 1.04f);
		if (Math.abs(normalY) >= Math.abs(normalX) && Math.abs(normalY) >= Math.abs(normalZ)) {
			// Top faces use the first region, bottom faces the third; X/Z select the position.
			int offset = normalY > 0f ? 0 : 2;
			// The U range 0..1 is split into thirds. A top face at localU 0.5 gives U = 0.5 / 3 ≈
			// 0.167; a bottom face gives (2 + 0.5) / 3 ≈ 0.833.
			return new float[] { (offset + localU) / 3f, faceDepth };
		}
		if (Math.abs(normalX) >= Math.abs(normalZ)) {
			// Faces along X use the middle region, positioned by Z and Y.
			return new float[] { (1f + faceDepth) / 3f, 1f - localV };
		}
		// Faces along Z use the middle region, positioned by X and Y.
		return new float[] { (1f + localU) / 3f, 1f - localV };
	}

	private static float clampUv(float value) {
		// The 0.001 margin stops sampling from landing exactly on the texture's edge.
		return Math.max(0.001f, Math.min(0.999f, value));
	}

	/** Releases the buffers on the render thread; the mesh is loaded again on the next draw. */
	public static void discard() {
		// GL buffers may only be closed on the render thread, so calls from other threads are
		// queued.
		if (!RenderSystem.isOnRenderThread()) RenderSystem.recordRenderCall(HumanStatueMesh::discardOnRenderThread);
		else discardOnRenderThread();
	}

	private static void discardOnRenderThread() {
		closeBuffers();
		// Clearing both flags makes the next begin() reload the mesh, even after an earlier
		// failure.
		loaded = false;
		loadFailed = false;
	}

	private static void closeBuffers() {
		for (int index = 0; index < PART_BUFFERS.length; index++) {
			if (PART_BUFFERS[index] != null) PART_BUFFERS[index].close();
			if (CAMOUFLAGE_BUFFERS[index] != null) CAMOUFLAGE_BUFFERS[index].close();
			PART_BUFFERS[index] = null;
			CAMOUFLAGE_BUFFERS[index] = null;
		}
	}
}
