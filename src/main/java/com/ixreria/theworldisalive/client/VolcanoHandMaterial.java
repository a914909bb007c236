/*
 * Loads the volcano_hand shader when Forge asks mods to register shaders, keeps the instance the
 * registration callback hands back, and lets renderers fetch it with its Heat, MinY and Height
 * uniforms set.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only shader lifecycle for the volcano hand. */
@Mod.EventBusSubscriber(modid = "theworldisalive",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VolcanoHandMaterial {
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // A missing or broken shader resource makes this throw IOException out of the event
        // handler.
        ShaderInstance loaded = new ShaderInstance(
                event.getResourceProvider(),
                new ResourceLocation("theworldisalive", "volcano_hand"),
                DefaultVertexFormat.f_85822_);
        // The field is set inside the callback, so it holds the instance that registration
        // delivers.
        event.registerShader(loaded, s -> shader = s);
    }

    /**
     * Returns null until registration has delivered a shader, so callers must handle null; each
     * call overwrites the three uniforms on the one shared instance before returning it.
     */
    static ShaderInstance shader(float heat, float minY, float height) {
        if (shader != null) {
            shader.m_173356_("Heat").m_5985_(heat);
            shader.m_173356_("MinY").m_5985_(minY);
            shader.m_173356_("Height").m_5985_(height);
        }
        return shader;
    }

    private VolcanoHandMaterial() {}
}
