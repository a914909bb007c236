// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;

/** Holds the frame's camera and the game's built-in shaders. */
public class GameRenderer {
    /**
     * Built at once; the game loads shaders from resources.
     */
    private static final ShaderInstance POSITION_TEX_COLOR_NORMAL =
        new ShaderInstance("position_tex_color_normal", DefaultVertexFormat.f_85822_);
    private final Camera mainCamera = new Camera();

    public static ShaderInstance m_172838_() { return POSITION_TEX_COLOR_NORMAL; }

    public Camera m_109153_() { return mainCamera; }

    private final LightTexture lightTexture = new LightTexture();

    /** Stand-in: the light map the frames update. */
    public LightTexture lightTexture() { return lightTexture; }
}
