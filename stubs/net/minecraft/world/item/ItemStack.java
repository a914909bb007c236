// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A count of one item, with an optional NBT tag. */
public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        // Empty stacks give a null item here, not air as in the game.
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** getItem; the empty stack has none. */
    public Item m_41720_() { return m_41619_() ? null : item; }

    /** isEmpty. */
    public boolean m_41619_() { return item == null || count <= 0; }

    /** getCount. */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount. */
    public void m_41764_(int count) { this.count = count; }

    /** shrink. */
    public void m_41774_(int amount) { m_41764_(count - amount); }

    /** is(Item). */
    public boolean m_150930_(Item other) { return !m_41619_() && item == other; }

    /** getTag: the stack's NBT, or null. */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setHoverName: the custom name, kept as text JSON under display.Name. */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) {
            display.m_128473_("Name");
        } else {
            JsonObject json = new JsonObject();
            // Styles are dropped; the game keeps the full component.
            json.addProperty("text", name.getString());
            display.m_128359_("Name", json.toString());
        }
        m_41784_().m_128365_("display", display);
        return this;
    }

    @Override public String toString() { return m_41613_() + " " + (m_41619_() ? "air" : item.id); }
}
