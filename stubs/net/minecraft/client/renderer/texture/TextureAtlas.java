// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A 1024x1024 atlas of 16x16 cells; each sprite asked for gets the next free cell. */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    private static final int CELLS = 64;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public synchronized TextureAtlasSprite m_118316_(ResourceLocation name) {
        // Unknown names get a fresh cell; the game returns the missing sprite.
        return sprites.computeIfAbsent(name, n -> {
            int index = sprites.size();
            if (index >= CELLS * CELLS) throw new IllegalStateException("Atlas " + location + " is full");
            float u = (index % CELLS) / (float) CELLS;
            float v = (index / CELLS) / (float) CELLS;
            return new TextureAtlasSprite(location, n, u, u + 1.0F / CELLS, v, v + 1.0F / CELLS);
        });
    }
}
