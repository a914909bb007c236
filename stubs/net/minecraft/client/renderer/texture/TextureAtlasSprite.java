// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlas = atlas;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    private SpriteContents contents;

    /** The sprite's pixels, read from textures/<path>.png of the resources, or blank 16x16 without one. */
    public synchronized SpriteContents m_245424_() {
        // Loaded lazily here; the game reads contents when stitching the atlas, not on first call.
        if (contents == null) {
            ResourceLocation file = new ResourceLocation(name.m_135827_(), "textures/" + name.m_135815_() + ".png");
            NativeImage image;
            try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(file)) {
                image = NativeImage.m_85058_(in);
            } catch (IOException e) {
                image = new NativeImage(16, 16, true);
            }
            contents = new SpriteContents(name, image);
        }
        return contents;
    }

    public float m_118409_() { return u0; }

    public float m_118410_() { return u1; }

    public float m_118411_() { return v0; }

    public float m_118412_() { return v1; }

    /** Stand-in: the sprite's name in its atlas. */
    public ResourceLocation name() { return name; }
}
