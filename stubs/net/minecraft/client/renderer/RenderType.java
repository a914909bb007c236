// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean crumbling;
    private final boolean sort;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.crumbling = crumbling;
        this.sort = sort;
    }

    public static CompositeType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
                                          int bufferSize, boolean crumbling, boolean sort,
                                          CompositeState state) {
        return new CompositeType(name, format, mode, bufferSize, crumbling, sort, state);
    }

    private static final java.util.Map<String, RenderType> ENTITY_TYPES = new java.util.concurrent.ConcurrentHashMap<>();

    /** An entity render type of a kind for a texture, made once and reused. */
    private static RenderType entity(String kind, net.minecraft.resources.ResourceLocation texture, boolean translucent) {
        return ENTITY_TYPES.computeIfAbsent(kind + "[" + texture + "]", name -> {
            CompositeStateBuilder state = CompositeState.m_110628_()
                .m_173292_(new ShaderStateShard(kind + "_shader"))
                .m_173290_(new TextureStateShard(texture, false, false))
                .m_110661_(new CullStateShard(false))
                .m_110671_(f_110152_)
                .m_110677_(f_110154_);
            if (translucent) state.m_110685_(f_110134_);
            return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, translucent,
                state.m_110691_(true));
        });
    }

    public static RenderType m_110458_(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    public static RenderType m_110473_(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    public static RenderType m_234338_(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, true);
    }

    /**
     * The offsets only go into the name here; the game's swirl type adds a texturing shard that
     * scrolls the texture by them.
     */
    public static RenderType m_110436_(net.minecraft.resources.ResourceLocation texture, float u, float v) {
        return entity("energy_swirl[" + u + "," + v + "]", texture, true);
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public static final class CompositeType extends RenderType {
        private final CompositeState state;

        CompositeType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, bufferSize, crumbling, sort,
                () -> state.shards.forEach(RenderStateShard::m_110185_),
                () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        /** Stand-in: the shards in the order they were set. */
        public List<RenderStateShard> shards() { return shards; }
    }

    public static final class CompositeStateBuilder {
        /**
         * Starts empty, so a kind that is never set adds no shard; the game's builder starts each
         * kind at a default, such as culling on, that still applies.
         */
        private final List<RenderStateShard> shards = new ArrayList<>();

        private CompositeStateBuilder set(RenderStateShard shard) {
            // Setting a kind again replaces its shard and moves it last, so setup runs in the
            // order the kinds were set; the game keeps one slot per kind in a fixed order.
            shards.removeIf(s -> s.getClass() == shard.getClass());
            shards.add(shard);
            return this;
        }

        public CompositeStateBuilder m_173292_(ShaderStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_173290_(TextureStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110685_(TransparencyStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110661_(CullStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110675_(OutputStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110671_(LightmapStateShard shard) { return set(shard); }

        public CompositeStateBuilder m_110677_(OverlayStateShard shard) { return set(shard); }

        public CompositeState m_110691_(boolean outline) { return new CompositeState(shards, outline); }
    }
}
