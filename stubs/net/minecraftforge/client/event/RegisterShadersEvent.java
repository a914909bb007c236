// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus when shaders load; each registered shader is handed to its callback. */
public class RegisterShadersEvent extends Event {
    private final ResourceManager resources;

    public RegisterShadersEvent(ResourceManager resources) { this.resources = resources; }

    public ResourceManager getResourceProvider() { return resources; }

    /**
     * Calls back at once; Forge defers it.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
