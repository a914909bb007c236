// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named piece of render state with the actions that set it up and clear it. */
public abstract class RenderStateShard {
    /**
     * Except for the supplier form of the shader shard, every shard class in this file sets up and
     * clears nothing. In the game, the cull, transparency, output, write mask, lightmap, overlay
     * and texture shards change render state, such as face culling, blending and the bound
     * texture.
     */
    private static final Runnable NONE = () -> { };

    protected final String f_110133_;
    private final Runnable setup;
    private final Runnable clear;

    protected static final ShaderStateShard f_234323_ = new ShaderStateShard("translucent_shader");
    protected static final TransparencyStateShard f_110134_ =
        new TransparencyStateShard("translucent_transparency");
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final OutputStateShard f_110125_ = new OutputStateShard("translucent_target");
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);

    protected RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.f_110133_ = name;
        this.setup = setup;
        this.clear = clear;
    }

    public void m_110185_() { setup.run(); }

    public void m_110188_() { clear.run(); }

    @Override
    public String toString() { return f_110133_; }


    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name, NONE, NONE); }

        /** Sets the shader the supplier gives at setup time. */
        public ShaderStateShard(java.util.function.Supplier<ShaderInstance> shader) {
            super("shader", () -> com.mojang.blaze3d.systems.RenderSystem.setShader(shader), NONE);
        }
    }

    protected static class LightmapStateShard extends RenderStateShard {
        public final boolean lightmap;

        public LightmapStateShard(boolean lightmap) {
            super(lightmap ? "lightmap" : "no_lightmap", NONE, NONE);
            this.lightmap = lightmap;
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name, NONE, NONE); }
    }

    protected static class CullStateShard extends RenderStateShard {
        public final boolean cull;

        public CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull", NONE, NONE);
            this.cull = cull;
        }
    }

    protected static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) { super(name, NONE, NONE); }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public final boolean color;
        public final boolean depth;

        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ",depth=" + depth + "]", NONE, NONE);
            this.color = color;
            this.depth = depth;
        }
    }

    protected static class OverlayStateShard extends RenderStateShard {
        public final boolean overlay;

        public OverlayStateShard(boolean overlay) {
            super(overlay ? "overlay" : "no_overlay", NONE, NONE);
            this.overlay = overlay;
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public final ResourceLocation texture;
        public final boolean blur;
        public final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // The game's texture shard binds the texture and sets its blur and mipmap filtering at
            // setup; this one only records them.
            super("texture[" + texture + "]", NONE, NONE);
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }
    }
}
