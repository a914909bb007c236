/*
 * Registers client-only resources on the mod event bus: fixed tint colours for four sacred blocks,
 * a renderer for each listed entity type plus one block entity renderer, and the blood particle
 * provider.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.registry.ModBlocks;
import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Limited to the client distribution, so these handlers are only subscribed where rendering
 * exists.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Holds only static handlers and is never instantiated.
     */
    private ClientEvents() {}

    /** Fixed tint colours for the sacred blocks. */
    @SubscribeEvent public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Each handler ignores state, world, position and tint index and returns one packed RGB
        // value, so every tinted face of the block gets the same colour.
        event.register((s, w, p, i) -> 0xBA0715, ModBlocks.SACRED_BLOOD.get());
        event.register((s, w, p, i) -> 0x75BE35, ModBlocks.SACRED_GREEN_LEAVES.get());
        event.register((s, w, p, i) -> 0xC42118, ModBlocks.SACRED_RED_LEAVES.get());
        event.register((s, w, p, i) -> 0xFF942F, ModBlocks.SACRED_ORANGE_LEAVES.get());
    }

    @SubscribeEvent public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer constructor serves as a provider and is called with the renderer context
        // when the game builds its renderers.
        event.registerEntityRenderer(ModEntities.CATACLYSM.get(), CataclysmRenderer::new);
        event.registerEntityRenderer(ModEntities.LAST_TREE.get(), LastTreeRenderer::new);
        event.registerEntityRenderer(ModEntities.HEART.get(), HeartEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BRAIN.get(), BrainEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_STAIN.get(), BloodStainRenderer::new);
        event.registerEntityRenderer(ModEntities.GRASS_BLOCK_EYES.get(), GrassBlockEyesRenderer::new);
        event.registerEntityRenderer(ModEntities.LAVA_LASER.get(), LavaLaserRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_HAND.get(), RedHandRenderer::new);
        event.registerEntityRenderer(ModEntities.EYE.get(), EyeRenderer::new);
        event.registerEntityRenderer(ModEntities.GUTS.get(), GutsRenderer::new);
        // Entity and block entity types from the carasdelentorno registries are also wired up
        // here, so those renderers rely on this handler running.
        event.registerEntityRenderer(com.nortevio.carasdelentorno.registry.ModEntities.CAMOUFLAGED_STATUE.get(),
                com.nortevio.carasdelentorno.client.CamouflagedStatueRenderer::new);
        event.registerBlockEntityRenderer(com.nortevio.carasdelentorno.registry.ModBlockEntities.GIANT_HAND.get(),
                com.nortevio.carasdelentorno.client.GiantHandBlockEntityRenderer::new);
    }

    @SubscribeEvent public static void registerParticles(RegisterParticleProvidersEvent event) {
        // The provider is built from the sprite set registered for the blood particle type.
        event.registerSpriteSet(ModParticles.BLOOD.get(), BloodParticle.Provider::new);
    }
}
