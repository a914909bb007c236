/*
 * Loads a three-part GLB mesh into static GPU vertex buffers and draws each part with one shared
 * shader state. A call to begin loads the mesh if needed, then sets depth, blending, shader,
 * texture and a clamped brightness. Between begin and end, draw renders one part with the current
 * pose, and end unbinds the buffer and restores colour, blending and culling. Callers should draw
 * and call end only when begin returned true. The loaded and failed flags allow one load attempt
 * until discard clears the buffers and both flags.
 */
package com.ixreria.theworldisalive.client;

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

/** A tiny real-vertex client mesh path, isolated from Forge's block baker. */
final class GrassBlockEyesMesh {
	private static final int MAGIC = 1195527473;
	/**
	 * Each vertex in the GLB float array is eight floats: position xyz, texture uv, then normal
	 * xyz, read in that order by ensureLoaded.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	private static final int MAX_VERTICES_PER_PART = 100_000;

	enum Part {
		BLOCK,
		LEFT_EYE,
		RIGHT_EYE
	}

	static final ResourceLocation MESH = new ResourceLocation("theworldisalive",
		"mesh/grass_block_eyes.glb");
	static final ResourceLocation TEXTURE = new ResourceLocation("theworldisalive",
		"textures/entity/grass_block_eyes.png");
	/**
	 * One buffer for each Part, indexed by ordinal. It is null until loading builds it or after
	 * discard.
	 */
	private static final VertexBuffer[] BUFFERS = new VertexBuffer[Part.values().length];
	private static boolean loaded;
	private static boolean failed;

	/**
	 * Closes and nulls every built buffer and resets both flags, so the next begin tries to load
	 * again, even after an earlier failure.
	 */
	static void discard() {
		for (int i = 0; i < BUFFERS.length; i++) {
			if (BUFFERS[i] != null) {
				BUFFERS[i].close();
				BUFFERS[i] = null;
			}
		}
		loaded = false;
		failed = false;
	}

	private GrassBlockEyesMesh() {
	}

	static boolean begin(float illumination) {
		RenderSystem.assertOnRenderThread();
		ensureLoaded();
		// Returns before any render state is changed, so a caller that gets false has nothing to
		// undo.
		if (!loaded || failed) return false;
		RenderSystem.enableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172838_);
		RenderSystem.setShaderTexture(0, TEXTURE);
		// Keeps brightness between 0.12 and 1; for example, 0.05 becomes 0.12 and 1.3 becomes 1.0.
		float light = Math.max(0.12F, Math.min(1.0F, illumination));
		RenderSystem.setShaderColor(light, light, light, 1.0F);
		return RenderSystem.getShader() != null;
	}

	static void draw(Part part, PoseStack stack) {
		ShaderInstance shader = RenderSystem.getShader();
		VertexBuffer buffer = BUFFERS[part.ordinal()];
		// A part that was never built is skipped without error, as is a missing shader or a buffer
		// whose m_231230_ check is true.
		if (shader == null || buffer == null || buffer.m_231230_()) return;
		buffer.m_85921_();
		buffer.m_253207_(stack.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(), shader);
	}

	static void end() {
		VertexBuffer.m_85931_();
		// Resets the shader colour so the brightness from begin does not tint later rendering.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
		RenderSystem.enableCull();
	}

	private static void ensureLoaded() {
		// After one failure, no further attempt is made until discard.
		if (loaded || failed) return;
		try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH)) {
			GlbModel model = GlbModel.read(raw);
			// Mesh i becomes Part ordinal i, so the file must hold exactly as many meshes as Part
			// has values (three).
			if (model.meshCount() != Part.values().length) {
				throw new IOException("Unexpected grass-eye part count");
			}
			for (Part part : Part.values()) {
				float[] values = model.mesh(part.ordinal()).vertices();
				// Integer division drops a trailing partial vertex; for example, 50 floats give 6
				// vertices and 2 floats are ignored.
				int count = values.length / FLOATS_PER_VERTEX;
				BufferBuilder builder = Tesselator.m_85913_().m_85915_();
				builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
				for (int vertex = 0; vertex < count; vertex++) {
					float x = values[vertex * FLOATS_PER_VERTEX];
					float y = values[vertex * FLOATS_PER_VERTEX + 1];
					float z = values[vertex * FLOATS_PER_VERTEX + 2];
					float u = values[vertex * FLOATS_PER_VERTEX + 3];
					float v = values[vertex * FLOATS_PER_VERTEX + 4];
					float normalX = values[vertex * FLOATS_PER_VERTEX + 5];
					float normalY = values[vertex * FLOATS_PER_VERTEX + 6];
					float normalZ = values[vertex * FLOATS_PER_VERTEX + 7];
					// Vertex colour is fixed white, so brightness comes only from the texture and
					// the shader colour set in begin.
					builder.m_5483_(x, y, z).m_7421_(u, v).m_6122_(255, 255, 255, 255)
						.m_5601_(normalX, normalY, normalZ).m_5752_();
				}
				BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
				VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
				buffer.m_85921_();
				buffer.m_231221_(rendered);
				BUFFERS[part.ordinal()] = buffer;
			}
			VertexBuffer.m_85931_();
			loaded = true;
		} catch (IOException | RuntimeException e) {
			failed = true;
			System.err.println("Unable to load grass block with real eyes: " + e.getMessage());
		}
	}
}
