// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.Event;

/** A dropped item stack: falls, despawns after 6000 ticks of age, and is picked up by players it touches. */
public class ItemEntity extends Entity {
    /** The type of dropped items (the game's "minecraft:item"); not saved with the level here. */
    public static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20).m_20698_().m_20712_("minecraft:item");
    private static final int LIFETIME = 6000;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        m_6034_(x, y, z);
        m_146922_(f_19796_.m_188501_() * 360.0F);
        m_20334_(f_19796_.m_188500_() * 0.2 - 0.1, 0.2, f_19796_.m_188500_() * 0.2 - 0.1);
        this.item = stack;
    }

    @Override protected void m_8097_() {}


    /** Resets the age so the item lasts another 11000 ticks. */
    public void m_32061_() { age = -6000; }
    /** The item never despawns. */
    public void m_149678_() { age = INFINITE_LIFETIME; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) --pickupDelay;
        Vec3 motion = m_20184_();
        if (!m_20068_()) motion = motion.m_82520_(0, -0.04, 0);
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        double friction = m_20096_() ? 0.588 : 0.98;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
        if (age != INFINITE_LIFETIME) ++age;
        // Nearby stacks never merge here, unlike the game.
        if (!m_9236_().f_46443_ && age >= LIFETIME) m_146870_();
    }

    /** A player touched the item: it goes into the inventory unless the pickup event is cancelled. */
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || m_213877_() || pickupDelay > 0) return;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled() || m_213877_()) return;
        // Only into an empty slot, and only whole; the game also tops up matching stacks.
        if (event.getResult() == Event.Result.ALLOW || player.m_150109_().m_36054_(item)) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The stack itself is not saved here, unlike the game.
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
    }
}
