package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The body tissue material: the guts texture drawn with the
 * {@code theworldisalive:organic_tissue} shader.
 *
 * <p>While the shader is not registered, {@link #tissue()} falls back to a plain
 * vanilla entity render type with the same texture.
 */
@Mod.EventBusSubscriber(
    modid = "theworldisalive",
    bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT
)
public final class OrganicMaterial extends RenderType {

    /**
     * The loaded shader, or {@code null} before it registers.
     */
    @Nullable
    private static ShaderInstance shader;

    /**
     * The body skin texture.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "theworldisalive",
            "textures/entity/guts.png"
    );

    /**
     * Entity RenderType meshes can use without a custom vertex buffer.
     */
    private static final RenderType TISSUE = m_173215_(
        "lookout_tissue",
        DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.QUADS,
        256 * 1024,
        true,
        false,
        RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                .m_173290_(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110691_(true)
    );

    /**
     * Only needed to reach RenderType's protected members; never instantiated.
     */
    private OrganicMaterial(
        String name,
        VertexFormat format,
        VertexFormat.Mode mode,
        int bufferSize,
        boolean affectsCrumbling,
        boolean sortOnUpload,
        Runnable setupState,
        Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Registers the tissue shader with the entity vertex format; a failing resource read throws
     * IOException out of the event.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // The callback stores the loaded instance; until then shader stays null and tissue() falls
        // back.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        new ResourceLocation("theworldisalive", "organic_tissue"),
                        DefaultVertexFormat.f_85812_
                ),
                loaded -> shader = loaded
        );
    }

    /**
     * @return the living body material, or plain vanilla while the shader is absent.
     */
    public static RenderType tissue() {
        // Checked on every call, so the custom type is used only once the shader has loaded;
        // TISSUE's shader supplier would otherwise yield null.
        return shader == null ? RenderType.m_110458_(TEXTURE) : TISSUE;
    }
}
