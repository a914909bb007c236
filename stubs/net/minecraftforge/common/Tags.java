// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.common;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Forge's shared tags. */
public final class Tags {
    private Tags() {}

    public static final class Blocks {
        /** forge:ores: every ore block, stone and deepslate forms and the nether ores. */
        public static final TagKey<Block> ORES = new TagKey<>("forge:ores", ores());

        private Blocks() {}

        /**
         * The set is fixed here, while Forge loads this tag's contents from data packs.
         */
        private static Set<String> ores() {
            Set<String> ids = new HashSet<>();
            for (String ore : new String[] {"coal", "iron", "copper", "gold", "redstone", "emerald", "lapis", "diamond"}) {
                ids.add("minecraft:" + ore + "_ore");
                ids.add("minecraft:deepslate_" + ore + "_ore");
            }
            ids.add("minecraft:nether_gold_ore");
            ids.add("minecraft:nether_quartz_ore");
            ids.add("minecraft:ancient_debris");
            return ids;
        }
    }
}
