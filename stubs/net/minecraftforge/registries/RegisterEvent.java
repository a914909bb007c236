// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus once per registry (blocks, items, then the rest); the attached registers fill it. */
public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ForgeRegistry<?> getForgeRegistry() {
        return registry;
    }

    /** One event per registry in filling order. */
    public static List<RegisterEvent> inOrder() {
        List<RegisterEvent> out = new ArrayList<>();
        for (ForgeRegistry<?> r : ForgeRegistries.allInOrder()) {
            r.ensureBootstrapped();
            out.add(new RegisterEvent(r));
        }
        return out;
    }
}
