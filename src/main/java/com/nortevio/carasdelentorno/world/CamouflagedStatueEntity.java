/*
 * Drives a statue mob that freezes while any player is looking at it and otherwise chases and
 * strikes the nearest player. A second mode, set by initializeAsWeepingAngel, first stands still
 * for EMERGE_TICKS unwatched calls and then hits far harder. Each m_8119_ call decides whether the
 * statue is watched, using a camera deadline from markObservedByCamera or a view-cone test, and
 * then either halts through stopVisible or pursues, resampling nearby blocks for a camouflage
 * colour and block along the way. Animation, camouflage, mode and the emerge and grab-pose
 * counters live in synced entity data defined in m_8097_, which the HumanStatueAnimationSource
 * getters read, while the timers are game-time deadlines. Spawning is gated by WorldPhaseData's
 * phase and respawn delay and by the count of living ordinary statues, and m_6667_ with a player
 * source pushes that delay forward.
 */
package com.nortevio.carasdelentorno.world;

import com.ixreria.theworldisalive.world.WorldPhaseData;
import com.nortevio.carasdelentorno.client.HumanStatueAnimation;
import com.nortevio.carasdelentorno.client.HumanStatueAnimationSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class CamouflagedStatueEntity extends PathfinderMob implements HumanStatueAnimationSource {
    private static final EntityDataAccessor<Integer> ANIMATION =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> ANIMATION_START =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> CAMOUFLAGE_COLOR =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CAMOUFLAGE_BLOCK =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WEEPING_ANGEL =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Counts m_8119_ calls spent in a moving RUN pose; it only grows, and grabPoseSeconds turns it
     * into seconds.
     */
    private static final EntityDataAccessor<Long> GRAB_POSE_TICKS =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Set each call, so grabPoseSeconds adds the partial tick only while the pose is actually
     * advancing.
     */
    private static final EntityDataAccessor<Boolean> POSE_MOVING =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Mirrors emergeTicks so emergeProgress can be read from synced data.
     */
    private static final EntityDataAccessor<Integer> EMERGE_PROGRESS =
            SynchedEntityData.m_135353_(CamouflagedStatueEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Game-time deadlines, compared with m_46467_ each call; a value at or below the current time
     * means the state has ended.
     */
    private long playingDeadUntil;
    private long provokedUntil;
    private long dormantUntil;
    /**
     * Extended by markObservedByCamera; while the game time is at or below it the statue counts as
     * watched.
     */
    private long observedByCameraUntil;
    private int emergeTicks;

    /**
     * Counts down once per m_8119_ call; an attack is only allowed at zero and resets it to 22
     * (ordinary) or 18 (angel).
     */
    private int attackCooldown;
    /**
     * A weeping angel must spend this many unwatched calls emerging before it can move, so
     * emergeProgress reaches 1.0 only at 190.
     */
    public static final int EMERGE_TICKS = 190;

    public CamouflagedStatueEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 28.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 0.45);
    }

    public static boolean checkStatueSpawnRules(
            EntityType<CamouflagedStatueEntity> type, LevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        // On a plain LevelAccessor the phase and uniqueness check is skipped, and the remaining
        // conditions run only when that check passes. It must not be PEACEFUL, the block under pos
        // must pass m_60804_, m_46803_ at pos must be 9 or less, and the stock Mob rule must
        // agree.
        return (!(level instanceof ServerLevel serverLevel) || statueSpawningAllowed(serverLevel))
                && level.m_46791_() != Difficulty.PEACEFUL
                && level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_())
                && level.m_46803_(pos) <= 9
                && Mob.m_217057_(type, level, reason, pos, random);
    }

    /**
     * Refuses while the world phase is below 3 or before a nonzero respawn time, and refuses if
     * any living non-angel statue already exists, so ordinary statues spawn one at a time. Weeping
     * angels are ignored by this count.
     */
    private static boolean statueSpawningAllowed(ServerLevel level) {
        WorldPhaseData data = WorldPhaseData.get(level);
        long respawnAt = data.camouflagedStatueRespawnAt();
        if (data.phase(level) < 3 || respawnAt != 0L && level.m_46467_() < respawnAt) {
            return false;
        }
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof CamouflagedStatueEntity statue
                    && !statue.isWeepingAngel()
                    && statue.m_6084_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        // Every accessor used later must be defined here, because SynchedEntityData rejects reads
        // and writes of undefined keys. The defaults are IDLE, a grey colour and the default state
        // of Blocks.f_50069_.
        super.m_8097_();
        this.f_19804_.m_135372_(ANIMATION, HumanStatueAnimation.IDLE.ordinal());
        this.f_19804_.m_135372_(ANIMATION_START, 0L);
        this.f_19804_.m_135372_(CAMOUFLAGE_COLOR, 0x8A887C);
        this.f_19804_.m_135372_(CAMOUFLAGE_BLOCK, Block.m_49956_(Blocks.f_50069_.m_49966_()));
        this.f_19804_.m_135372_(WEEPING_ANGEL, false);
        this.f_19804_.m_135372_(GRAB_POSE_TICKS, 0L);
        this.f_19804_.m_135372_(POSE_MOVING, false);
        this.f_19804_.m_135372_(EMERGE_PROGRESS, 0);
    }

    /**
     * Keeps the statue inert until now plus wakeDelayTicks; before that, each m_8119_ call routes
     * through stopVisible. The head is lined up with the body yaw, and the colour is sampled right
     * away so it is correct before the first 20-call refresh.
     */
    public void initializeAsBlock(long wakeDelayTicks) {
        long now = this.m_9236_().m_46467_();
        dormantUntil = now + wakeDelayTicks;
        setAnimation(HumanStatueAnimation.IDLE);
        m_5616_(m_146908_());
        refreshCamouflageColor();
    }

    /**
     * provokedUntil set to Long.MAX_VALUE never expires, and both other deadlines are cleared so
     * only the emerge phase holds it back.
     */
    public void initializeAsWeepingAngel() {
        dormantUntil = 0L;
        playingDeadUntil = 0L;
        provokedUntil = Long.MAX_VALUE;
        this.f_19804_.m_135381_(WEEPING_ANGEL, true);
        setAnimation(HumanStatueAnimation.IDLE);
        m_21530_();
    }

    public float emergeProgress() {
        // Clamped at 1.0; for example 95 emerge ticks give 95 / 190 = 0.5.
        return Math.min(1.0f, this.f_19804_.m_135370_(EMERGE_PROGRESS) / (float) EMERGE_TICKS);
    }

    public float grabPoseSeconds(float partialTick) {
        // Converts ticks to seconds at 20 per second, adding partialTick only while POSE_MOVING is
        // set; 40 ticks, moving, with partialTick 0.5 give 40.5 / 20 = 2.025.
        return (this.f_19804_.m_135370_(GRAB_POSE_TICKS)
                + (this.f_19804_.m_135370_(POSE_MOVING) ? partialTick : 0.0f)) / 20.0f;
    }

    public boolean isWeepingAngel() {
        return this.f_19804_.m_135370_(WEEPING_ANGEL);
    }

    @Override
    public SpawnGroupData m_6518_(
            ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Every spawn through this path starts as a dormant block with a wake delay of 60 plus a
        // random m_188503_(100).
        initializeAsBlock(60 + this.f_19796_.m_188503_(100));
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public void m_8119_() {
        // Computed before super.m_8119_, and always false when m_5776_ is true, so on that side
        // only the super call runs. Angels are checked from 128 blocks and ordinary statues from
        // 96.
        boolean watched = !this.m_9236_().m_5776_()
                && (this.m_9236_().m_46467_() <= observedByCameraUntil
                        || isWatchedByAnyPlayer(isWeepingAngel() ? 128.0 : 96.0));
        Vec3 previous = this.m_20182_();
        float previousYaw = this.m_146908_();
        float previousHead = this.f_20885_;
        float previousBody = this.f_20883_;
        // Halts pathing before super runs so the super call doesn't move a watched statue;
        // PLAY_DEAD is exempt because that branch does its own halting below.
        if (watched && getStatueAnimation() != HumanStatueAnimation.PLAY_DEAD) {
            stopVisible();
        }
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            return;
        }
        // Puts x, z and all three rotations back to their values from before the super call,
        // keeping the new y, so a watched statue can't drift sideways or turn but can still fall.
        if (watched) {
            this.m_6034_(previous.f_82479_, m_20186_(), previous.f_82481_);
            this.m_146922_(previousYaw);
            this.f_20885_ = previousHead;
            this.f_20883_ = previousBody;
        }
        // True only for an unwatched RUN that either moved horizontally this call (offset
        // m_165925_ above 0.00001) or has its target within squared distance 3.
        boolean poseMoving = !watched
                && getStatueAnimation() == HumanStatueAnimation.RUN
                && (this.m_20182_().m_82546_(previous).m_165925_() > 0.00001
                        || this.m_5448_() != null && this.m_20280_(this.m_5448_()) < 3.0);
        this.f_19804_.m_135381_(POSE_MOVING, poseMoving);
        if (poseMoving) {
            this.f_19804_.m_135381_(GRAB_POSE_TICKS, this.f_19804_.m_135370_(GRAB_POSE_TICKS) + 1L);
        }
        long now = this.m_9236_().m_46467_();
        // Resampling every 20 calls keeps the camouflage current without reading six block states
        // every call.
        if (this.f_19797_ % 20 == 0) {
            refreshCamouflageColor();
        }
        if (attackCooldown > 0) {
            --attackCooldown;
        }

        // Angels use their own routine and skip the play-dead, dormancy and provocation logic
        // entirely.
        if (isWeepingAngel()) {
            tickWeepingAngel(now);
            return;
        }

        // While playing dead the statue holds still; once playingDeadUntil passes it switches to
        // RUN and carries on through the chase logic in the same call.
        if (getStatueAnimation() == HumanStatueAnimation.PLAY_DEAD) {
            this.f_21344_.m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            if (now < playingDeadUntil) return;
            setAnimation(HumanStatueAnimation.RUN);
        }

        // No active player within 96 blocks also counts as a reason to freeze.
        Player player = closestActivePlayer(96.0);
        if (player == null) {
            stopVisible();
            return;
        }

        double distanceSq = this.m_20280_(player);
        boolean provoked = now < provokedUntil;
        if (now < dormantUntil) {
            stopVisible();
            return;
        }

        if (watched) {
            stopVisible();
            return;
        }

        // 9216 is 96 squared. Speed is 1.55 beyond 18 blocks (324 = 18 squared), otherwise 1.35
        // while provoked and 1.16 when not; for example, squared distance 400 gives 1.55.
        if (distanceSq <= 9216.0) {
            if (getStatueAnimation() != HumanStatueAnimation.RUN) {
                setAnimation(HumanStatueAnimation.RUN);
            }

            this.m_6710_(player);
            double speed = distanceSq > 324.0 ? 1.55 : provoked ? 1.35 : 1.16;
            this.f_21344_.m_5624_(player, speed);
            this.m_21563_().m_24960_(player, 30.0f, 30.0f);
            // The strike needs squared distance under 2.3 (about 1.5 blocks), a zero cooldown and
            // m_142582_ towards the player.
            if (distanceSq < 2.3 && attackCooldown == 0 && this.m_142582_(player)) {
                this.m_7327_(player);
                attackCooldown = 22;
            }
        }
    }

    /**
     * Shared halt: clears navigation, target and horizontal velocity, and drops to IDLE only if
     * needed, so ANIMATION_START isn't reset on every call.
     */
    private void stopVisible() {
        this.f_19804_.m_135381_(POSE_MOVING, false);
        this.f_21344_.m_26573_();
        this.m_6710_(null);
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (getStatueAnimation() != HumanStatueAnimation.IDLE) {
            setAnimation(HumanStatueAnimation.IDLE);
        }
    }

    /**
     * Players are sought within 256 blocks but the statue counts as watched only from 128, so a
     * distant player is chased until they turn around.
     */
    private void tickWeepingAngel(long now) {
        Player target = closestActivePlayer(256.0);
        boolean watched = now <= observedByCameraUntil
                || isWatchedByAnyPlayer(128.0);
        // The emerge phase zeroes all velocity, vertical included, and ignores targets. Being
        // watched pauses the counter without resetting it, so 190 unwatched calls are needed in
        // total.
        if (emergeTicks < EMERGE_TICKS) {
            this.f_21344_.m_26573_();
            this.m_6710_(null);
            this.m_20334_(0.0, 0.0, 0.0);
            if (getStatueAnimation() != HumanStatueAnimation.IDLE) {
                setAnimation(HumanStatueAnimation.IDLE);
            }
            if (!watched) {
                ++emergeTicks;
                this.f_19804_.m_135381_(EMERGE_PROGRESS, emergeTicks);
                // Every 4th emerge tick bursts 8 block particles of the ground state below, unless
                // that state has m_60795_ set.
                if (emergeTicks % 4 == 0 && this.m_9236_() instanceof ServerLevel server) {
                    BlockPos below = m_20183_().m_7495_();
                    BlockState ground = server.m_8055_(below);
                    if (!ground.m_60795_()) {
                        server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                                m_20185_(), m_20186_(), m_20189_(), 8, 0.35, 0.05, 0.35, 0.02);
                    }
                }
            }
            return;
        }

        if (watched || target == null) {
            this.f_21344_.m_26573_();
            this.m_6710_(null);
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            if (getStatueAnimation() != HumanStatueAnimation.IDLE) {
                setAnimation(HumanStatueAnimation.IDLE);
            }
            return;
        }

        if (getStatueAnimation() != HumanStatueAnimation.RUN) {
            setAnimation(HumanStatueAnimation.RUN);
        }
        this.m_6710_(target);
        this.m_21563_().m_24960_(target, 90.0f, 90.0f);
        // Chases at 1.82 beyond 24 blocks (576 = 24 squared) and at 1.48 closer in.
        this.f_21344_.m_5624_(target, this.m_20280_(target) > 576.0 ? 1.82 : 1.48);
        if (this.m_20280_(target) < 2.45 && attackCooldown == 0 && this.m_142582_(target)) {
            // At least 40, or three times the target's m_21233_ if larger; m_21233_ 20 gives 60.
            float lethalDamage = Math.max(40.0f, target.m_21233_() * 3.0f);
            target.m_6469_(this.m_9236_().m_269111_().m_269333_(this), lethalDamage);
            attackCooldown = 18;
        }
    }

    private void becomeBlock() {
        this.f_21344_.m_26573_();
        this.m_6710_(null);
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (getStatueAnimation() != HumanStatueAnimation.CAMOUFLAGE) {
            BlockPos cell = this.m_20183_();
            this.m_6034_(cell.m_123341_() + 0.5, m_20186_(), cell.m_123343_() + 0.5);
            this.m_146922_(Math.round(this.m_146908_() / 90.0f) * 90.0f);
            this.m_5616_(m_146908_());
            setAnimation(HumanStatueAnimation.CAMOUFLAGE);
            refreshCamouflageColor();
        } else if (this.f_19797_ % 80 == 0) {
            refreshCamouflageColor();
        }
    }

    private boolean isWatchedBy(Player player) {
        Vec3 target = this.m_20191_().m_82399_();
        Vec3 toStatue = target.m_82546_(player.m_146892_());
        double length = toStatue.m_82553_();

        // A player at the statue point counts as watching, which also avoids dividing by a
        // near-zero length below.
        if (length < 0.001) return true;
        // The view cone narrows as the player gets farther away.
        double threshold = length < 12.0 ? 0.7 : length < 32.0 ? 0.82 : 0.9;
        // Compares the dot product of the player's m_20252_ view vector with the unit direction to
        // the statue. At 20 blocks the threshold 0.82 allows about 35 degrees off centre, against
        // about 46 degrees under 12 blocks and about 26 beyond 32. m_142582_ must also hold.
        return player.m_20252_(1.0f).m_82526_(toStatue.m_82490_(1.0 / length)) > threshold
                && player.m_142582_(this);
    }

    public void markObservedByCamera() {
        // Opens a six-tick window from now; Math.max keeps a later deadline already set, so
        // repeated calls extend the window and never shorten it.
        observedByCameraUntil = Math.max(observedByCameraUntil, this.m_9236_().m_46467_() + 6L);
    }

    /**
     * Returns the nearest player with m_5833_ false and m_6084_ true, strictly inside range, or
     * null if there is none. A player exactly at the range edge is excluded.
     */
    private Player closestActivePlayer(double range) {
        Player closest = null;
        double closestDistance = range * range;
        for (Player candidate : this.m_9236_().m_6907_()) {
            if (!candidate.m_5833_() && candidate.m_6084_()) {
                double distance = this.m_20280_(candidate);
                if (distance < closestDistance) {
                    closest = candidate;
                    closestDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * Unlike closestActivePlayer, a player exactly at range is included, and the first player
     * found watching ends the search.
     */
    private boolean isWatchedByAnyPlayer(double range) {
        double rangeSq = range * range;
        for (Player player : this.m_9236_().m_6907_()) {
            if (!player.m_5833_()
                    && player.m_6084_()
                    && !(this.m_20280_(player) > rangeSq)
                    && isWatchedBy(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Averages the colour channels of the non-air sampled states with integer division; samples
     * 0x808080 and 0x404040 give 0x606060. If every sample has m_60795_ set, the previous colour
     * stays.
     */
    private void refreshCamouflageColor() {
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;
        BlockPos origin = this.m_20183_();
        BlockPos[] samples = {
                origin.m_7495_(),
                origin.m_122012_(),
                origin.m_122019_(),
                origin.m_122029_(),
                origin.m_122024_(),
                origin.m_7494_()
        };
        BlockState bestCamouflage = null;
        // The block chosen is the first state in sample order that has a MODEL render shape,
        // passes m_60838_ and has m_155947_ false; if none matches, the stored block is left
        // unchanged.
        for (BlockPos pos : samples) {
            BlockState state = this.m_9236_().m_8055_(pos);
            if (!state.m_60795_()) {
                int color = state.m_284242_(this.m_9236_(), pos).f_283871_;
                red += (color >> 16) & 0xFF;
                green += (color >> 8) & 0xFF;
                blue += color & 0xFF;
                ++count;
                if (bestCamouflage == null
                        && state.m_60799_() == RenderShape.MODEL
                        && state.m_60838_(this.m_9236_(), pos)
                        && !state.m_155947_()) {
                    bestCamouflage = state;
                }
            }
        }
        if (count > 0) {
            this.f_19804_.m_135381_(CAMOUFLAGE_COLOR, (red / count << 16) | ((green / count) << 8) | (blue / count));
        }
        if (bestCamouflage != null) {
            this.f_19804_.m_135381_(CAMOUFLAGE_BLOCK, Block.m_49956_(bestCamouflage));
        }
    }

    /**
     * Repeat calls with the current animation are ignored so ANIMATION_START keeps the tick when
     * the animation began; m_6210_ is called on every change.
     */
    private void setAnimation(HumanStatueAnimation animation) {
        if (getStatueAnimation() == animation) return;
        this.f_19804_.m_135381_(ANIMATION, animation.ordinal());
        this.f_19804_.m_135381_(ANIMATION_START, this.m_9236_().m_46467_());
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // Receivers of the synced ANIMATION value also run m_6210_, matching what setAnimation
        // does on the side that set it.
        if (ANIMATION.equals(accessor)) {
            this.m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // One fixed size, whatever the pose.
        return EntityDimensions.m_20395_(0.8f, 2.7f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Evaluated before the super call so its checks, including m_21223_ exceeding amount, see
        // the state from before this hit. Only an attacker whose m_7639_ is a LivingEntity
        // triggers it, and an ongoing PLAY_DEAD can't be restarted.
        boolean canFakeDeath = !isWeepingAngel()
                && !this.m_9236_().m_5776_()
                && source.m_7639_() instanceof LivingEntity
                && getStatueAnimation() != HumanStatueAnimation.PLAY_DEAD
                && m_21223_() > amount;
        boolean result = super.m_6469_(source, amount);
        // A hit that the super call rejects changes nothing. Otherwise the statue plays dead for
        // 48 ticks, is provoked for 260 and wakes from dormancy at once.
        if (result && canFakeDeath) {
            long now = this.m_9236_().m_46467_();
            playingDeadUntil = now + 48L;
            provokedUntil = now + 260L;
            dormantUntil = 0L;
            this.f_21344_.m_26573_();
            setAnimation(HumanStatueAnimation.PLAY_DEAD);
        }
        return result;
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().m_5776_()
                && !isWeepingAngel()
                && source.m_7639_() instanceof Player
                && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Ordinary statues only; this delays the next spawn of an ordinary statue by 18000
            // ticks from now.
            WorldPhaseData.get(serverLevel).delayCamouflagedStatueUntil(serverLevel.m_46467_() + 18000L);
        }
        super.m_6667_(source);
    }

    @Override
    public HumanStatueAnimation getStatueAnimation() {
        // Clamps the synced ordinal so a value outside the enum maps to its first or last constant
        // and doesn't throw.
        int ordinal = Mth.m_14045_(this.f_19804_.m_135370_(ANIMATION), 0, HumanStatueAnimation.values().length - 1);
        return HumanStatueAnimation.values()[ordinal];
    }

    @Override
    public long getStatueAnimationStartTick() {
        return this.f_19804_.m_135370_(ANIMATION_START);
    }

    @Override
    public int getCamouflageColor() {
        return this.f_19804_.m_135370_(CAMOUFLAGE_COLOR);
    }

    public BlockState getCamouflageBlockState() {
        BlockState state = Block.m_49803_(this.f_19804_.m_135370_(CAMOUFLAGE_BLOCK));
        // Falls back to the default state of Blocks.f_50069_ when the stored id yields null or a
        // state with m_60795_ set.
        return state == null || state.m_60795_() ? Blocks.f_50069_.m_49966_() : state;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("StatueAnimation", getStatueAnimation().ordinal());
        tag.m_128356_("StatueAnimationStart", getStatueAnimationStartTick());
        tag.m_128405_("CamouflageColor", getCamouflageColor());
        tag.m_128405_("CamouflageBlock", this.f_19804_.m_135370_(CAMOUFLAGE_BLOCK));
        tag.m_128356_("PlayingDeadUntil", playingDeadUntil);
        tag.m_128356_("ProvokedUntil", provokedUntil);
        tag.m_128356_("DormantUntil", dormantUntil);
        tag.m_128405_("Emerge", emergeTicks);
        tag.m_128356_("GrabPoseTicks", this.f_19804_.m_135370_(GRAB_POSE_TICKS));
        tag.m_128379_("WeepingAngel", isWeepingAngel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Values read back are clamped as they are restored, and POSE_MOVING starts false until
        // the next m_8119_ call sets it.
        this.f_19804_.m_135381_(ANIMATION, Mth.m_14045_(tag.m_128451_("StatueAnimation"), 0, HumanStatueAnimation.values().length - 1));
        this.f_19804_.m_135381_(ANIMATION_START, tag.m_128454_("StatueAnimationStart"));
        this.f_19804_.m_135381_(CAMOUFLAGE_COLOR, tag.m_128451_("CamouflageColor"));
        // A tag without this key keeps the block id set in m_8097_.
        if (tag.m_128441_("CamouflageBlock")) {
            this.f_19804_.m_135381_(CAMOUFLAGE_BLOCK, tag.m_128451_("CamouflageBlock"));
        }
        playingDeadUntil = tag.m_128454_("PlayingDeadUntil");
        provokedUntil = tag.m_128454_("ProvokedUntil");
        dormantUntil = tag.m_128454_("DormantUntil");
        this.f_19804_.m_135381_(WEEPING_ANGEL, tag.m_128471_("WeepingAngel"));
        // Clamped to 0..190 so a stored value can't overshoot the emerge phase, and copied to
        // EMERGE_PROGRESS so emergeProgress matches straight after loading.
        emergeTicks = Mth.m_14045_(tag.m_128451_("Emerge"), 0, EMERGE_TICKS);
        this.f_19804_.m_135381_(EMERGE_PROGRESS, emergeTicks);
        this.f_19804_.m_135381_(GRAB_POSE_TICKS, Math.max(0L, tag.m_128454_("GrabPoseTicks")));
        this.f_19804_.m_135381_(POSE_MOVING, false);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12447_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12446_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12442_;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
