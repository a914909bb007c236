// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Block;

/**
 * The tag members here are fixed lists of block ids set when the class loads, so data packs cannot
 * change them as they can in the game.
 */
public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};

    /** LOGS: every log, wood, stem and hyphae, stripped or not. */
    public static final TagKey<Block> f_13106_ = TagData.tag("logs", logs());
    /** LEAVES. */
    public static final TagKey<Block> f_13035_ = TagData.tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves",
            "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves",
            "flowering_azalea_leaves");
    /** FLOWERS: small and tall flowers and the flowering plants. */
    public static final TagKey<Block> f_13041_ = TagData.tag("flowers", "dandelion", "poppy", "blue_orchid", "allium",
            "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "wither_rose", "torchflower", "sunflower", "lilac", "peony", "rose_bush", "pitcher_plant",
            "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals");
    /** SAND. */
    public static final TagKey<Block> f_13029_ = TagData.tag("sand", "sand", "red_sand", "suspicious_sand");
    /** DIRT. */
    public static final TagKey<Block> f_144274_ = TagData.tag("dirt", "dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    /** BASE_STONE_OVERWORLD. */
    public static final TagKey<Block> f_13061_ = TagData.tag("base_stone_overworld", "stone", "granite", "diorite",
            "andesite", "tuff", "deepslate");
    /** STONE_ORE_REPLACEABLES. */
    public static final TagKey<Block> f_144266_ = TagData.tag("stone_ore_replaceables", "stone", "granite", "diorite",
            "andesite");

    private BlockTags() {}

    private static String[] logs() {
        List<String> ids = new ArrayList<>();
        for (String wood : WOODS) {
            ids.add(wood + "_log");
            ids.add(wood + "_wood");
            ids.add("stripped_" + wood + "_log");
            ids.add("stripped_" + wood + "_wood");
        }
        for (String fungus : new String[] {"crimson", "warped"}) {
            ids.add(fungus + "_stem");
            ids.add(fungus + "_hyphae");
            ids.add("stripped_" + fungus + "_stem");
            ids.add("stripped_" + fungus + "_hyphae");
        }
        return ids.toArray(new String[0]);
    }
}
