/*
 * Runs the client side of the overworld blood flood under a lease that server packets renew.
 * `receive` adopts the current level, stores the rain and thunder to restore later, moves the
 * local player along when the surface rises, and arms a 100-tick lease. The tick handler counts
 * the lease down, re-sends the height to `BloodFlood` and pins rain and thunder. The fog handlers
 * and the render pass all check `active()`, so they stop the moment `clear` resets the state.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.world.BloodFlood;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client lease for the overworld blood flood: renders the flood surface,
 * tints the fog when the camera is below it and overrides the weather
 * while the server keeps the lease alive.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class BloodFloodClient {
    public static final int WATER_COLOR = 0xED0712;
    private static final ResourceLocation WATER =
        new ResourceLocation("minecraft", "block/water_still");
    private static ClientLevel world;
    private static int lease;
    private static double targetHeight;
    private static float savedRain;
    private static float savedThunder;

    public static boolean active() {
        // All four checks must hold. A lease left from another level or dimension reads as
        // inactive even before the tick handler clears it.
        return lease > 0 && world != null
            && world.m_46472_() == Level.f_46428_
            && Minecraft.m_91087_().f_91073_ == world;
    }

    public static double height() { return targetHeight; }

    public static void receive(boolean enabled, double surfaceY) {
        Minecraft mc = Minecraft.m_91087_();
        // Any packet that cannot apply here ends the lease: disabled, no level, a level key other
        // than `Level.f_46428_`, or a non-finite Y such as NaN.
        if (!enabled || mc.f_91073_ == null || mc.f_91073_.m_46472_() != Level.f_46428_
            || !Double.isFinite(surfaceY)) {
            clear();
            return;
        }
        if (world != mc.f_91073_) {
            clear();
            world = mc.f_91073_;
        }
        // The weather is stored only when a run begins. Saving it on every packet would capture
        // the values this class has already forced.
        boolean starting = !active();
        if (starting) {
            savedRain = world.m_46722_(1.0F);
            savedThunder = world.m_46661_(1.0F);
        }
        // The local player is handed the old and new heights only when the surface rises during a
        // run. A first packet or a lower surface never moves it.
        if (!starting && mc.f_91074_ != null && surfaceY > targetHeight) {
            BloodFlood.carrySurfaceEntity(mc.f_91074_, targetHeight, surfaceY);
        }
        targetHeight = surfaceY;
        lease = 100;
        BloodFlood.receiveClient(true, height());
        // This renderer call is made when a lease starts; `clear` makes the same call when an
        // active lease ends.
        if (starting) mc.f_91060_.m_109818_();
    }

    private static void clear() {
        // A run counts as active here whenever a world is stored, even after its lease has run
        // out.
        boolean wasActive = world != null;
        Minecraft mc = Minecraft.m_91087_();
        if (world != null && mc.f_91073_ == world && !FinaleAtmosphere.active()) {
            world.m_46734_(savedRain);
            world.m_46707_(savedThunder);
        }
        lease = 0;
        world = null;
        targetHeight = 0.0D;
        BloodFlood.receiveClient(false, 0.0D);
        if (wasActive && mc.f_91073_ != null) mc.f_91060_.m_109818_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || lease <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // A level mismatch clears state even while paused, so stale weather never lingers after
        // switching worlds.
        if (mc.f_91073_ != world) { clear(); return; }
        if (mc.m_91104_()) return;
        if (--lease == 0) { clear(); return; }
        BloodFlood.receiveClient(true, height());
        // These fixed values are written every tick, so other weather updates are overridden until
        // the lease ends.
        world.m_46734_(0.9F);
        world.m_46707_(0.25F);
    }

    public static boolean submerged(Camera camera) {
        return active()
            && camera.m_90583_().f_82480_ < height()
            && !world.m_8055_(camera.m_90588_()).m_280555_();
    }

    /**
     * This is not an event subscriber. It returns true when it has set the red tint (0.34, 0.003,
     * 0.015), so a caller can tell the colour was handled.
     */
    public static boolean fogColor(ViewportEvent.ComputeFogColor event) {
        if (!submerged(event.getCamera())) return false;
        event.setRed(0.34F);
        event.setGreen(0.003F);
        event.setBlue(0.015F);
        return true;
    }

    @SubscribeEvent
    public static void fogDistance(ViewportEvent.RenderFog event) {
        if (!submerged(event.getCamera())) return;
        event.setNearPlaneDistance(0.0F);
        event.setFarPlaneDistance(14.0F);
        // Forge applies changed fog distances only when `RenderFog` is cancelled. Without this,
        // the 0 to 14 block range would be ignored.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
            || !active()) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        double y = height();
        // A render-only surface grid around the camera, reaching past the
        // render distance; it is never a collision surface.
        int radius = Math.max(128, mc.f_91066_.m_193772_() * 16 + 32);
        int cell = 8;
        // The grid origin snaps to multiples of 8. For camera X = 13.5, floor(13.5/8)*8 = 8, so
        // cells stay fixed in the world while the camera moves.
        int minX = (int) Math.floor(camera.f_82479_ / cell) * cell - radius;
        int minZ = (int) Math.floor(camera.f_82481_ / cell) * cell - radius;
        TextureAtlasSprite sprite = mc.m_91258_(InventoryMenu.f_39692_)
            .apply(WATER);
        RenderType type = BloodFloodMaterial.surface();
        MultiBufferSource.BufferSource buffers =
            mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(type);
        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        // Translating by the negative camera position lets the vertices below be written in world
        // coordinates.
        poses.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        // Each axis spans 2*radius; at radius 224 that is 56 cells per side, or 3136 quads. Every
        // quad uses the full sprite UVs, so the texture repeats once per 8-block cell.
        for (int x = minX; x < minX + radius * 2; x += cell) {
            for (int z = minZ; z < minZ + radius * 2; z += cell) {
                emit(out, poses, x, y, z, u0, v0);
                emit(out, poses, x, y, z + cell, u0, v1);
                emit(out, poses, x + cell, y, z + cell, u1, v1);
                emit(out, poses, x + cell, y, z, u1, v0);
            }
        }
        poses.m_85849_();
        // The batch is flushed right away, so it draws during this stage instead of with the
        // shared buffers' later flush.
        buffers.m_109912_(type);
    }

    private static void emit(VertexConsumer out, PoseStack pose, double x, double y,
                             double z, float u, float v) {
        // The colour bytes and the alpha of 0xE6 are fixed per vertex. Every vertex gets the same
        // light value and an upward normal.
        out.m_252986_(pose.m_85850_().m_252922_(), (float) x, (float) y, (float) z)
            .m_6122_(0xED, 0x07, 0x12, 0xE6)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(0xF000F0)
            .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }

    private BloodFloodClient() {}
}
