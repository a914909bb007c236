/*
 * Holds one blood-surface `RenderType`, built once in the static initializer.
 * `BloodFloodClient.render` uses it for every vertex it writes.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

/** Pre-created RenderType; callers must never construct one per frame. */
final class BloodFloodMaterial extends RenderType {
    /**
     * It draws quads from a 262144-byte buffer, with crumbling and sorting off. Its texture shard
     * binds atlas `InventoryMenu.f_39692_`, the same atlas `render` takes the sprite UVs from. The
     * vertex format must accept what `BloodFloodClient.emit` writes per vertex.
     */
    private static final RenderType SURFACE = m_173215_("lookout_blood_ocean",
        DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 262144, false,
        false, RenderType.CompositeState.m_110628_()
            .m_173292_(f_234323_)
            .m_173290_(new RenderStateShard.TextureStateShard(
                InventoryMenu.f_39692_, false, false))
            .m_110685_(f_110134_)
            .m_110661_(f_110110_)
            .m_110675_(f_110125_)
            .m_110687_(f_110114_)
            .m_110677_(f_110154_)
            .m_110691_(false));

    /**
     * The class is never instantiated; extending `RenderType` is what gives `SURFACE` access to
     * the protected factory and shards.
     */
    private BloodFloodMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                               boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }
    static RenderType surface() { return SURFACE; }
}
