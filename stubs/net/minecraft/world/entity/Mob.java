// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector f_21345_ = new GoalSelector();
    protected final PathNavigation f_21344_;
    protected final LookControl f_21365_;
    protected final JumpControl f_21343_;
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    public int f_21363_;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21344_ = new PathNavigation(this);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        // The game also adds the attack knockback attribute here.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0);
    }

    /** Default spawn check: a spawner may place it anywhere, otherwise the block below must not be air. */
    public static boolean m_217057_(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The game asks the block below whether it allows this type to spawn, not merely whether
        // it is air.
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    protected void m_8099_() {}

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData data, CompoundTag tag) {
        return data;
    }

    public LookControl m_21563_() { return f_21365_; }
    public JumpControl m_21569_() { return f_21343_; }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) { this.target = target; }

    public void m_21530_() { persistenceRequired = true; }
    public boolean m_6785_(double distanceSq) { return true; }

    /** Hits the target with the attack damage attribute and pushes it away. */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        // This always pushes with strength 0.4; the game pushes only when attack knockback plus
        // enchantments is above zero, and then with half that value.
        if (hurt && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(m_146908_());
            living.m_147240_(0.4, Math.sin(yaw), -Math.cos(yaw));
        }
        return hurt;
    }

    protected SoundEvent m_7515_() { return null; }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (m_6084_() && f_19796_.m_188503_(1000) < f_21363_++) {
            f_21363_ = -80;
            SoundEvent ambient = m_7515_();
            if (ambient != null) playSound(ambient);
        }
    }

    @Override
    protected void m_6140_() {
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
