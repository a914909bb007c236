// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** The sprite for a particle's age: the frames spread evenly over its lifetime. */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
