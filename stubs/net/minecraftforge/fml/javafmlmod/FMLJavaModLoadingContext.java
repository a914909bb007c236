// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The context of the mod being loaded: gives its mod bus. */
public class FMLJavaModLoadingContext {
    /**
     * One global context, not per thread as in Forge.
     */
    private static volatile FMLJavaModLoadingContext current;
    private final String modId;
    private final IEventBus modBus;

    public FMLJavaModLoadingContext(String modId, IEventBus modBus) {
        this.modId = modId;
        this.modBus = modBus;
    }

    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext c = current;
        if (c == null) throw new IllegalStateException("No mod is loaded; call ModLoader.load first");
        return c;
    }

    public static void set(FMLJavaModLoadingContext context) {
        current = context;
    }

    public String modId() {
        return modId;
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
