// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

/** Packed light: block light in bits 4..7, sky light in bits 20..23. */
public class LightTexture {
    private final com.mojang.blaze3d.platform.NativeImage image = new com.mojang.blaze3d.platform.NativeImage(16, 16, false);

    /** The light map of the frame: cell (block, sky) is grey at the brighter of block light and daylit sky light. */
    public void updateLightTexture(float partialTick) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float daylight = level.daylight(partialTick);
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                int grey = (int) (255.0F * Math.max(sky / 15.0F * daylight, block / 15.0F));
                image.setPixelRGBA(block, sky, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
        }
    }

    /** Stand-in: the light map's pixels (ABGR). */
    public com.mojang.blaze3d.platform.NativeImage image() { return image; }

    public static int m_109885_(int block, int sky) { return block << 4 | sky << 20; }

    public static int m_109883_(int packed) { return packed >> 4 & 0xF; }

    public static int m_109894_(int packed) { return packed >> 20 & 0xF; }
}
