// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A biome: only its key and its rain are asked for here. */
public class Biome {
    public static final ResourceKey<Biome> PLAINS =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));
    private static final Map<ResourceKey<Biome>, Holder.Reference<Biome>> HOLDERS = new ConcurrentHashMap<>();

    /** Every biome key names a biome; its holder is made on first use. */
    public static final HolderGetter<Biome> LOOKUP = key -> Optional.of(holder(key));

    public static Holder.Reference<Biome> holder(ResourceKey<Biome> key) {
        return HOLDERS.computeIfAbsent(key, k -> new Holder.Reference<>(k, new Biome(k.m_135782_().m_135815_())));
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }

    private final Precipitation precipitation;

    /** Dry biomes never rain, cold ones snow, the rest rain. */
    private Biome(String name) {
        precipitation = name.contains("desert") || name.contains("badlands") || name.contains("savanna") ? Precipitation.NONE
            : name.contains("snowy") || name.contains("frozen") || name.contains("ice") ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public boolean hasPrecipitation() {
        return precipitation != Precipitation.NONE;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        // pos is ignored here; in the game, the temperature at pos decides rain or snow.
        return precipitation;
    }
}
