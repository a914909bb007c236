/*
 * Entry point that attaches the block, block entity and entity registers to a given mod event bus
 * and sets up networking.
 */
package com.nortevio.carasdelentorno;

import com.nortevio.carasdelentorno.network.ModNetwork;
import com.nortevio.carasdelentorno.registry.ModBlockEntities;
import com.nortevio.carasdelentorno.registry.ModBlocks;
import com.nortevio.carasdelentorno.registry.ModEntities;

import net.minecraftforge.eventbus.api.IEventBus;

/** Registers the shared blocks, block entities, entities and network exactly once. */
public final class CarasDelEntorno {
    public static final String MOD_ID = "theworldisalive";
    public static final long MAIN_SEED = -7022821511990905860L;
    private static boolean initialized;

    private CarasDelEntorno() {}

    public static synchronized void bootstrap(IEventBus modBus) {
        // The flag is set before any registration, so a later call, even from another thread or
        // after a failure, returns without registering again.
        if (initialized) return;
        initialized = true;
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModNetwork.register();
    }
}
