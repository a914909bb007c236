// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private ItemStack mainHand;
    private ItemStack offHand;
    private ItemStack useItem;
    private InteractionHand usedHand;
    private int useItemRemaining;
    protected boolean f_20899_;
    protected boolean f_20890_;
    public int f_20919_;
    public int f_19802_;
    private float lastHurt;

    public float f_20883_, f_20884_, f_20885_, f_20886_;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.m_21153_(this.m_21233_());
        this.f_20885_ = this.m_146908_();
        this.f_20883_ = this.m_146908_();
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_);
    }

    // ---- attributes and health ----
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    public float m_21223_() { return f_19804_.m_135370_(DATA_HEALTH_ID); }
    public void m_21153_(float health) { f_19804_.m_135381_(DATA_HEALTH_ID, Math.max(0.0F, Math.min(m_21233_(), health))); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_(); }

    public RandomSource m_217043_() { return f_19796_; }

    /** Walking speed: the movement speed attribute, lowered by slowness. */
    public float m_6113_() {
        double speed = m_21133_(Attributes.f_22279_);
        MobEffectInstance slow = m_21124_(MobEffects.f_19597_);
        // The game applies slowness as a movement speed attribute modifier and reads a stored
        // speed; here 15% per level is taken off on each call, e.g. amplifier 1 (Slowness II)
        // gives 0.7 × the attribute.
        if (slow != null) speed *= Math.max(0.0, 1.0 - 0.15 * (slow.m_19564_() + 1));
        return (float) speed;
    }

    // ---- rotation of head and body ----
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    @Override public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }

    // ---- hands ----
    public ItemStack m_21120_(InteractionHand hand) {
        ItemStack stack = hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    /** Starts using the item in the hand for as long as its use duration; its finish is applied when that runs out. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.m_41720_().m_8105_(stack);
    }

    public boolean m_6117_() { return useItem != null; }
    public void m_5810_() { useItem = null; usedHand = null; useItemRemaining = 0; }

    private void updateUsingItem() {
        if (useItem == null) return;
        if (m_21120_(usedHand) != useItem) { m_5810_(); return; }
        if (--useItemRemaining <= 0) {
            ItemStack stack = useItem;
            InteractionHand hand = usedHand;
            m_5810_();
            m_21008_(hand, stack.m_41720_().m_5922_(stack, m_9236_(), this));
        }
    }

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current == null) {
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect));
            return true;
        }
        return current.m_19558_(effect);
    }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().m_19552_()) it.remove();
        }
    }

    // ---- damage ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        boolean fresh;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            fresh = true;
        }
        // Knockback here points away from the direct source; the game uses the causing entity
        // (m_7639_) and redraws the random direction until it is long enough.
        Entity direct = source.m_7640_();
        if (fresh && direct != null) {
            double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
            if (dx * dx + dz * dz < 1.0E-4) { dx = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01; dz = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01; }
            m_147240_(0.4, dx, dz);
            f_19864_ = true;
        }
        // There is no totem check, so any lethal hit kills; the game plays the death sound only on
        // a fresh hit.
        if (m_21224_()) {
            SoundEvent death = m_5592_();
            if (death != null) playSound(death);
            m_6667_(source);
        } else if (fresh) {
            SoundEvent hurt = m_7975_(source);
            if (hurt != null) playSound(hurt);
        }
        return true;
    }

    private void actuallyHurt(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypeTags.f_268738_)) {
            float armor = (float) (attributes.m_22171_(Attributes.f_22284_) ? m_21133_(Attributes.f_22284_) : 0.0);
            // Armor toughness counts as zero, and the game's resistance, enchantment and
            // absorption steps are skipped. For example, armor 10 and amount 8 give max(2, 10 − 4)
            // = 6, so 8 × (1 − 6/25) = 6.08.
            float reduction = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / 2.0F));
            amount *= 1.0F - reduction / 25.0F;
        }
        if (amount <= 0.0F) return;
        m_21153_(m_21223_() - amount);
    }


    public void m_147240_(double strength, double x, double z) {
        if (attributes.m_22171_(Attributes.f_22278_)) strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    public void m_6667_(DamageSource source) {
        if (m_213877_()) return;
        f_20890_ = true;
    }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    @Override
    protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }

    @Override
    protected void m_7334_(float distance) {
        int damage = (int) Math.ceil(distance - 3.0F);
        if (damage > 0) m_6469_(m_269291_().m_268989_(), damage);
    }

    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }

    protected void playSound(SoundEvent sound) {
        if (!m_20067_()) {
            m_9236_().m_5594_(null, m_20183_(), sound, m_5720_(), 1.0F,
                    (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F);
        }
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82557_(from) > 128.0 * 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public boolean m_20069_() {
        // This looks only at the fluid in the entity's own block; the game uses a flag set from
        // the fluids its box overlaps.
        return m_9236_().m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    // ---- ticking ----
    @Override
    public void m_6075_() {
        super.m_6075_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_19802_ > 0) --f_19802_;
        if (m_21224_()) m_6153_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            tickEffects();
            updateUsingItem();
        }
        m_8107_();
    }

    public void m_6862_(boolean jumping) { f_20899_ = jumping; }

    protected void m_6135_() {
        // Vertical speed becomes exactly 0.42; the game also scales it by the block's jump factor,
        // adds jump boost and a sprint push.
        m_20256_(m_20184_().m_82520_(0, 0.42 - m_20184_().f_82480_, 0));
    }

    protected boolean m_6107_() { return m_21224_(); }

    protected void m_6140_() {}

    /** One step of the entity's own movement: its AI, then jumping, gravity, collision and friction. */
    public void m_8107_() {
        if (!m_6107_() && !m_9236_().f_46443_) m_6140_();
        else if (m_6107_()) f_20899_ = false;
        if (f_20899_ && m_20096_()) m_6135_();
        m_7023_(m_20184_());
    }

    /** Stand-in: whether the entity keeps its height by itself (a flying player), apart from its no-gravity flag. */
    protected boolean hovers() { return false; }

    /** In a water-tagged fluid a body falls slowly: a small pull and strong drag; elsewhere the air's. */
    public void m_7023_(Vec3 travel) {
        boolean water = m_20069_();
        Vec3 motion = m_20184_();
        if (!m_20068_() && !hovers()) motion = motion.m_82520_(0, water ? -0.005 : -0.08, 0);
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        // Ground friction assumes an ordinary block (0.6 × 0.91 = 0.546); the game uses the
        // block's own friction, such as ice's, and also steers by the travel vector, which this
        // stub ignores.
        double friction = water ? 0.8 : m_20096_() ? 0.546 : 0.91;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * (water ? 0.8 : 0.98), after.f_82481_ * friction);
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        f_20919_ = tag.m_128451_("DeathTime");
    }
}
