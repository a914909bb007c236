// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.item;

public final class Items {
    /** BUCKET. */
    public static final Item f_42446_ = reg("bucket", new BucketItem(new Item.Properties().m_41487_(16)));
    /** WATER_BUCKET. */
    public static final Item f_42447_ = reg("water_bucket", new Item(new Item.Properties().m_41487_(1)));

    private Items() {}

    private static Item reg(String name, Item item) {
        item.id = "minecraft:" + name;
        return item;
    }
}
