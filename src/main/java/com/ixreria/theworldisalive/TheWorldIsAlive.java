package com.ixreria.theworldisalive;

import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.ixreria.theworldisalive.network.RitualNetwork;
import com.ixreria.theworldisalive.registry.ModBlocks;
import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModItems;
import com.ixreria.theworldisalive.registry.ModLootModifiers;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.nortevio.carasdelentorno.CarasDelEntorno;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;
import com.nortevio.carasdelentorno.world.FaceSpawner;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's entry point: attaches both packages' registers to the mod bus and opens both network
 * channels once.
 */
@Mod("theworldisalive")
public final class TheWorldIsAlive {
    public TheWorldIsAlive() {
        // Registers go on the mod bus; the tick listener below goes on the Forge event bus, which
        // fires per game tick.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModLootModifiers.LOOT_MODIFIERS.register(modBus);
        CarasDelEntorno.bootstrap(modBus);
        RitualNetwork.register();
        // Attributes are requested on the mod bus, so this listener has to be added here in the
        // constructor, before that event fires.
        modBus.addListener(TheWorldIsAlive::registerAttributes);
        // The ambient faces live on the server tick; FaceSpawner keeps to the overworld, once a second.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.LevelTickEvent event) -> {
            // Only the END phase, and only server levels, so client levels never drive the faces
            // and each level is handled once per tick.
            if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) FaceSpawner.tickLifecycle(level);
        });
    }

    /** Both mobs are PathfinderMobs, so neither can be created without its attributes. */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Both entity types are created from these attribute sets, so leaving either out here
        // leaves that mob without attributes.
        event.put(ModEntities.GRASS_BLOCK_EYES.get(), GrassBlockEyesEntity.createAttributes().m_22265_());
        event.put(com.nortevio.carasdelentorno.registry.ModEntities.CAMOUFLAGED_STATUE.get(),
                CamouflagedStatueEntity.createAttributes().m_22265_());
    }
}
