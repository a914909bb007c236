package com.ixreria.theworldisalive.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The red world's biome. A corrupted chunk is backed up through the ritual, then filled with the
 * crimson forest; a revert writes the backup back.
 *
 * <p>Biomes are stored per 4×4×4 cell ("quart"), so a chunk holds 4 × 4 cells per layer.</p>
 */
public final class RedBiome {
    /** Plain key, safe to load on the client (the music reads it there). */
    public static final ResourceKey<Biome> KEY =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "crimson_forest"));

    private RedBiome() {
    }

    public static void apply(ServerLevel level, ChunkPos pos) {
        // Fetched by chunk coordinates. Both apply and restore work on whole chunks.
        ChunkAccess chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        // Only the first backup counts, so a chunk corrupted twice still restores its original.
        if (!RitualScene.hasBiome(level, pos.m_45588_())) {
            RitualScene.rememberBiome(level, pos.m_45588_(), snapshot(level, chunk));
        }
        Holder<Biome> red = level.m_246945_(Registries.f_256952_).m_255043_(KEY);
        // Every cell resolves to the same holder, whatever its position.
        fill(level, chunk, (x, y, z, sampler) -> red);
    }

    public static void restore(ServerLevel level, long chunkKey, CompoundTag saved) {
        ChunkPos pos = new ChunkPos(chunkKey);
        ChunkAccess chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        List<Holder<Biome>> palette = new ArrayList<>();
        // Type 8 selects string entries, the form snapshot writes the palette in.
        ListTag names = saved.m_128437_("Palette", 8);
        for (int i = 0; i < names.size(); i++) {
            palette.add(level.m_246945_(Registries.f_256952_).m_255043_(
                    ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(names.m_128778_(i)))));
        }
        int[] cells = saved.m_128465_("Cells");
        int minY = saved.m_128451_("MinY");
        // Block to quart coordinates. For example block x 256 is quart 64.
        int baseX = pos.m_45604_() >> 2, baseZ = pos.m_45605_() >> 2;
        // Indexed relative to the saved MinY, the same origin snapshot used, so the cell layout
        // matches.
        fill(level, chunk, (x, y, z, sampler) -> palette.get(cells[cell(x - baseX, y - minY, z - baseZ)]));
    }

    /** The chunk's cells as a palette of biome ids and one palette index per cell. */
    private static CompoundTag snapshot(ServerLevel level, ChunkAccess chunk) {
        int baseX = chunk.m_7697_().m_45604_() >> 2, baseZ = chunk.m_7697_().m_45605_() >> 2;
        // Quart heights run from the world's floor up to, but not including, its build limit.
        int minY = level.m_141937_() >> 2, layers = (level.m_151558_() >> 2) - minY;
        Map<String, Integer> indices = new HashMap<>();
        ListTag palette = new ListTag();
        int[] cells = new int[layers * 16];
        for (int y = 0; y < layers; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            String name = chunk.m_203495_(baseX + x, minY + y, baseZ + z)
                    .m_203543_().map(key -> key.m_135782_().toString()).orElseThrow();
            // Palette entries are added in first-seen order. A name's index is its position in the
            // list.
            cells[cell(x, y, z)] = indices.computeIfAbsent(name, added -> {
                palette.add(StringTag.m_129297_(added));
                return palette.size() - 1;
            });
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Palette", palette);
        tag.m_128385_("Cells", cells);
        tag.m_128405_("MinY", minY);
        return tag;
    }

    private static int cell(int x, int y, int z) {
        // x runs fastest, then z, then y. For example x 1, y 2, z 3 gives (2 × 4 + 3) × 4 + 1 =
        // 45.
        return (y * 4 + z) * 4 + x;
    }

    /** Rewrites every cell of the chunk, then sends the new biomes to the players who see it. */
    private static void fill(ServerLevel level, ChunkAccess chunk, BiomeResolver biomes) {
        // The resolvers above never sample the climate, so no sampler is needed.
        chunk.m_183442_(biomes, null);
        // Marks the chunk as changed so the new biomes are saved with it.
        chunk.m_8092_(true);
        level.m_7726_().f_8325_.m_274524_(List.of(chunk));
    }
}
