// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

/** Holds no chunk meshes; counts the requests to rebuild them all. */
public class LevelRenderer {
    private int rebuilds;

    /** Packed light at a block: full sky light under open sky, block light from what the block gives off. */
    public static int m_109541_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int sky = level.m_45527_(pos) ? 15 : 0;
        int block = level.m_8055_(pos).m_60791_();
        return LightTexture.m_109885_(block, sky);
    }

    /**
     * The game rebuilds every chunk here; this only counts.
     */
    public void m_109818_() { rebuilds++; }

    private int cloudFrames;
    private net.minecraft.world.phys.Vec3 sky = net.minecraft.world.phys.Vec3.f_82478_;

    /** Draws no pixels: counts the frames that drew the cloud layer. */
    public void renderClouds(com.mojang.blaze3d.vertex.PoseStack poses, org.joml.Matrix4f projection, float partialTick, double x, double y, double z) {
        cloudFrames++;
    }

    /** Stand-in: the sky of a frame, in the colour the level gives it. */
    public void renderSky(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.phys.Vec3 camera, float partialTick) {
        sky = level.getSkyColor(camera, partialTick);
    }

    /** Stand-in: a rain tick: splashes on the ground at random spots around the camera where the biome rains. */
    public void tickRain(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.phys.Vec3 camera, net.minecraft.client.particle.ParticleEngine particles) {
        int drops = (int) (20.0F * level.m_46722_(1.0F));
        for (int i = 0; i < drops; i++) {
            net.minecraft.core.BlockPos pos = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, new net.minecraft.core.BlockPos(
                (int) Math.floor(camera.f_82479_) + level.f_46441_.m_188503_(21) - 10, 0, (int) Math.floor(camera.f_82481_) + level.f_46441_.m_188503_(21) - 10));
            net.minecraft.world.level.biome.Biome biome = level.m_204166_(pos).value();
            if (biome.hasPrecipitation() && biome.getPrecipitationAt(pos) == net.minecraft.world.level.biome.Biome.Precipitation.RAIN) {
                particles.m_107344_(new net.minecraft.client.particle.WaterDropParticle(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.1D, pos.m_123343_() + 0.5D));
            }
        }
    }

    /** Stand-in: how many frames drew clouds. */
    public int cloudFrames() { return cloudFrames; }

    /** Stand-in: the sky colour of the last frame. */
    public net.minecraft.world.phys.Vec3 sky() { return sky; }

    /** Stand-in: how many times every chunk was asked to rebuild. */
    public int rebuilds() { return rebuilds; }
}
