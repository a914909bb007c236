// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** A sprite's name and its pixels (read from its PNG, or a 16x16 blank when it has none). */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage image;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public ResourceLocation m_246162_() { return name; }

    public int m_246492_() { return image.m_84982_(); }

    public int m_245330_() { return image.m_85084_(); }

    public NativeImage getOriginalImage() { return image; }
}
