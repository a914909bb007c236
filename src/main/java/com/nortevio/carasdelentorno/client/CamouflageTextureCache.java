/*
 * Builds and caches a 48 by 16 texture that copies how a block state looks, for use as camouflage.
 * textureFor gathers the model's top, north and bottom quads and hashes their tints and sprites
 * into a key. Only on a cache miss does createTexture paint each face into its own 16-pixel
 * segment through paintFace and paintLayer. The cache is static and relies on the client's model
 * and colour lookups.
 */
package com.nortevio.carasdelentorno.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class CamouflageTextureCache {
    /**
     * Keyed by the state's text plus three face hashes; entries stay for the life of the class.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    private CamouflageTextureCache() {}

    public static ResourceLocation textureFor(BlockState state, ClientLevel level, BlockPos pos) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        // Fixed random seeds keep quad selection repeatable, so the same state yields the same key
        // on every call.
        List<BakedQuad> top = model.m_213637_(state, Direction.UP, RandomSource.m_216335_(11L));
        List<BakedQuad> side = model.m_213637_(state, Direction.NORTH, RandomSource.m_216335_(13L));
        List<BakedQuad> bottom = model.m_213637_(state, Direction.DOWN, RandomSource.m_216335_(17L));
        TextureAtlasSprite fallback = model.m_6160_();
        int topTint = faceTint(top, state, level, pos);
        int sideTint = faceTint(side, state, level, pos);
        int bottomTint = faceTint(bottom, state, level, pos);
        // Including the tint hashes gives a block under different biome colours, such as grass,
        // its own texture.
        String key = state + "|" + topTint + "|" + sideTint + "|" + bottomTint;
        return TEXTURES.computeIfAbsent(
                key, ignored -> createTexture(state, level, pos, top, side, bottom, fallback));
    }

    /**
     * Folds each quad's tint (white when untinted) and sprite name into a 31-based hash; a face
     * with no quads hashes to 1.
     */
    private static int faceTint(List<BakedQuad> quads, BlockState state, ClientLevel level,
                                BlockPos pos) {
        int hash = 1;
        for (BakedQuad quad : quads) {
            int tint = quad.m_111304_()
                    ? Minecraft.m_91087_().m_91298_()
                    .m_92577_(state, level, pos, quad.m_111305_()) : 0xffffff;
            hash = 31 * hash + tint;
            hash = 31 * hash + quad.m_173410_().m_245424_().m_246162_().hashCode();
        }
        return hash;
    }

    private static ResourceLocation createTexture(BlockState state, ClientLevel level, BlockPos pos,
                                                  List<BakedQuad> top, List<BakedQuad> side,
                                                  List<BakedQuad> bottom,
                                                  TextureAtlasSprite fallback) {
        // Segment 0 at x 0..15 holds the top, segment 1 the side and segment 2 the bottom.
        NativeImage image = new NativeImage(48, 16, true);
        paintFace(image, 0, top, fallback, state, level, pos);
        paintFace(image, 1, side, fallback, state, level, pos);
        paintFace(image, 2, bottom, fallback, state, level, pos);
        DynamicTexture texture = new DynamicTexture(image);
        // Disables blur and mipmapping so the copied pixels stay sharp.
        texture.m_117960_(false, false);
        // Registers under a name prefix and returns the location the texture manager assigns.
        return Minecraft.m_91087_().m_91097_().m_118490_("statue_camouflage", texture);
    }

    private static void paintFace(NativeImage output, int segment, List<BakedQuad> quads,
                                  TextureAtlasSprite fallback, BlockState state, ClientLevel level,
                                  BlockPos pos) {
        // A face without quads falls back to the model's fallback sprite, untinted.
        if (quads.isEmpty()) {
            paintLayer(output, segment, fallback, 0xffffff);
            return;
        }
        for (BakedQuad quad : quads) {
            int tint = quad.m_111304_()
                    ? Minecraft.m_91087_().m_91298_()
                    .m_92577_(state, level, pos, quad.m_111305_()) : 0xffffff;
            // A tint of -1 is treated as no tint.
            if (tint == -1) tint = 0xffffff;
            // Layers paint in quad order, so later quads cover earlier ones, as an overlay covers
            // its base.
            paintLayer(output, segment, quad.m_173410_(), tint);
        }
    }

    private static void paintLayer(NativeImage output, int segment, TextureAtlasSprite sprite,
                                   int tint) {
        NativeImage source = sprite.m_245424_().getOriginalImage();
        int sourceWidth = sprite.m_245424_().m_246492_();
        int sourceHeight = sprite.m_245424_().m_245330_();
        int tintRed = (tint >> 16) & 0xff;
        int tintGreen = (tint >> 8) & 0xff;
        int tintBlue = tint & 0xff;

        for (int y = 0; y < 16; y++) {
            // Nearest-neighbour scaling to 16 pixels: with a 32-pixel source, y = 5 reads row 10,
            // and min keeps the index inside the image.
            int sourceY = Math.min(sourceHeight - 1, y * sourceHeight / 16);
            for (int x = 0; x < 16; x++) {
                int sourceX = Math.min(sourceWidth - 1, x * sourceWidth / 16);
                int pixel = source.m_84985_(sourceX, sourceY);
                // Pixels are ABGR with red in the low byte; fully transparent ones leave the
                // output unchanged.
                int alpha = pixel >>> 24;
                if (alpha == 0) continue;
                // Each channel is multiplied by the tint, so a red of 200 under a tint red of 128
                // gives 200 * 128 / 255 = 100.
                int red = (pixel & 255) * tintRed / 255;
                int green = ((pixel >> 8) & 255) * tintGreen / 255;
                int blue = ((pixel >> 16) & 255) * tintBlue / 255;
                int tinted = (alpha << 24) | (blue << 16) | (green << 8) | red;
                int targetX = segment * 16 + x;
                // Opaque pixels overwrite; partly transparent ones blend over what earlier layers
                // left.
                if (alpha == 255) {
                    output.m_84988_(targetX, y, tinted);
                } else {
                    output.m_84988_(targetX, y, blendAbgr(output.m_84985_(targetX, y), tinted));
                }
            }
        }
    }

    /**
     * Source-over blend in ABGR order. At alpha 128 the foreground supplies 128/255 of each
     * channel and the background the rest.
     */
    private static int blendAbgr(int background, int foreground) {
        int alpha = foreground >>> 24;
        int inverse = 255 - alpha;
        int red = ((foreground & 255) * alpha + (background & 255) * inverse) / 255;
        int green = (((foreground >> 8) & 255) * alpha
                + ((background >> 8) & 255) * inverse) / 255;
        int blue = (((foreground >> 16) & 255) * alpha
                + ((background >> 16) & 255) * inverse) / 255;
        // The output alpha adds the background's uncovered share, capped at 255.
        int outAlpha = Math.min(255, alpha + (background >>> 24) * inverse / 255);
        return (outAlpha << 24) | (blue << 16) | (green << 8) | red;
    }
}
