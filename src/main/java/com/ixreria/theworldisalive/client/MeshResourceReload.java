/*
 * Registers a client reload listener on the mod event bus that releases the cached meshes of the
 * listed renderers after each resource reload, so they rebuild from the new resources. The release
 * runs immediately when the reload reaches the render thread, or is queued there otherwise.
 */
package com.ixreria.theworldisalive.client;

import com.nortevio.carasdelentorno.client.GiantHandMesh;
import com.nortevio.carasdelentorno.client.HumanStatueMesh;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "theworldisalive",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
/** Drops every mesh cache on resource reload so meshes rebuild from the new resources on next use. */
public final class MeshResourceReload {
    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            if (RenderSystem.isOnRenderThread()) {
                discard();
            } else {
                // Off the render thread the release is queued with recordRenderCall.
                // RiggedHandMesh.discardAll asserts it is on the render thread, so calling discard
                // directly from here would fail that check.
                RenderSystem.recordRenderCall(MeshResourceReload::discard);
            }
        });
    }

    private static void discard() {
        HeartMesh.discard();
        BrainMesh.discard();
        GrassBlockEyesMesh.discard();
        SkinnedMesh.discardAll();
        EyeRenderer.discardAll();
        RiggedHandMesh.discardAll();
        GiantHandMesh.discard();
        HumanStatueMesh.discard();
        GutsMesh.resetForResourceReload();
        LongitudinalVisceraMesh.resetForResourceReload();
        WoodenTreeTentacleMesh.resetForResourceReload();
    }

    private MeshResourceReload() {
    }
}
