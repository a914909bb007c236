// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by location; dynamic ones get a numbered location of their own. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft",
            String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        textures.put(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }

    /** Stand-in: the texture registered under a location, or null. */
    public AbstractTexture texture(ResourceLocation location) { return textures.get(location); }
}
