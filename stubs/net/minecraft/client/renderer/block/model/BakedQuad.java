// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One face: four corners (x, y, z) with their texture coordinates, its side, tint index and sprite. */
public class BakedQuad {
    private final float[] positions;
    private final float[] uvs;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(float[] positions, float[] uvs, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.positions = positions;
        this.uvs = uvs;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public boolean m_111304_() { return tintIndex != -1; }

    public int m_111305_() { return tintIndex; }

    public Direction m_111306_() { return direction; }

    public TextureAtlasSprite m_173410_() { return sprite; }

    /** Stand-in: corner i's position (x, y, z). */
    public float[] positions() { return positions; }

    /** Stand-in: corner i's texture coordinates (u, v). */
    public float[] uvs() { return uvs; }
}
