/*
 * Implements a grass-block creature that first rises out of a captured block position and then
 * hunts players. It hops onto them to crush them, and it bursts into blood pools after three
 * stomps from above. A static spawn method records the block at the spot, pins the mob there with
 * gravity off and registers its UUID with the world phase data. The server tick then advances an
 * emergence stage driven by game time, removes the block once the eyes have grown, and after the
 * full awakening puts the block back and switches to a rolling stage. Stage, stage start time,
 * emergence age and stomp count live in synced entity data so the client-side animation helpers
 * can read them. The other fields are server-only and go through the save tag.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.ixreria.theworldisalive.world.WorldPhaseData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GrassBlockEyesEntity extends PathfinderMob {
    /**
     * Values of the synced STAGE entry; loading clamps saved stages into this 0..1 range.
     */
    private static final int EMERGING = 0;
    private static final int ROLLING = 1;

    /**
     * Timing in ticks: eyes grow over the first 100 ticks, the body rises during ticks 100 to 124,
     * and TOTAL_AWAKEN_TICKS = 100 + 24 = 124 is when the rolling stage begins.
     */
    public static final int EMERGENCE_TICKS = 100;
    public static final int EYE_GROWTH_TICKS = 100;
    public static final int RISE_START_TICK = EMERGENCE_TICKS;
    public static final int RISE_TICKS = 24;
    public static final int TOTAL_AWAKEN_TICKS = RISE_START_TICK + RISE_TICKS;

    /**
     * Synced entries that client rendering reads; their defaults are set in the synced-data
     * definition below.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.m_135353_(GrassBlockEyesEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> STAGE_START =
            SynchedEntityData.m_135353_(GrassBlockEyesEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> EMERGENCE_AGE =
            SynchedEntityData.m_135353_(GrassBlockEyesEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> STOMPS =
            SynchedEntityData.m_135353_(GrassBlockEyesEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Server-side record of the captured block: its position, and its block state as a numeric id
     * so it fits in an int tag and can be turned back into a state when restoring. These defaults
     * hold only until awaken or loading sets them.
     */
    private BlockPos stolenBlockPos = BlockPos.f_121853_;
    private int stolenBlockState = Block.m_49956_(Blocks.f_50440_.m_49966_());
    /**
     * Set once restoreTerrain has run, so the block is put back at most once even though both the
     * rolling transition and removal call it.
     */
    private boolean restoredTerrain;
    /**
     * Cooldowns count down one per server tick, and zero means ready. successfulCrushes raises the
     * damage and particle count of each later crush. crushing is true from the takeoff of a hop
     * until it hurts a player or lands.
     */
    private int stompCooldown;
    private int crushCooldown;
    private int successfulCrushes;
    private boolean crushing;

    public GrassBlockEyesEntity(EntityType<? extends GrassBlockEyesEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22278_, 0.9D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    /**
     * Builds and spawns the mob at the given block and returns null if the level refuses to add
     * it, in which case nothing is registered with the phase data. Every yaw field, including the
     * previous-tick values, is set so the first rendered frame already faces the given direction.
     */
    public static GrassBlockEyesEntity awaken(ServerLevel level, BlockPos grassPos, float facingYaw) {
        GrassBlockEyesEntity entity = new GrassBlockEyesEntity(ModEntities.GRASS_BLOCK_EYES.get(), level);
        entity.stolenBlockPos = grassPos.m_7949_();
        entity.stolenBlockState = Block.m_49956_(level.m_8055_(grassPos));
        entity.f_19804_.m_135381_(STAGE, EMERGING);
        // Stage start is the current game time, so the emergence age is measured from this call.
        entity.f_19804_.m_135381_(STAGE_START, level.m_46467_());
        entity.f_19804_.m_135381_(EMERGENCE_AGE, 0);
        // Centered horizontally in the block at its bottom; gravity off and persistence keep it
        // pinned there through emergence.
        entity.m_6034_(grassPos.m_123341_() + 0.5D, grassPos.m_123342_(), grassPos.m_123343_() + 0.5D);
        entity.m_146922_(facingYaw);
        entity.f_19859_ = facingYaw;
        entity.m_5618_(facingYaw);
        entity.f_20884_ = facingYaw;
        entity.m_5616_(facingYaw);
        entity.f_20886_ = facingYaw;
        entity.m_20242_(true);
        entity.m_21530_();

        if (!level.m_7967_(entity)) {
            return null;
        }
        // Recorded only after a successful add; the UUID is released again in the removal
        // override.
        WorldPhaseData.get(level).setActiveGrassBlock(entity.m_20148_());
        return entity;
    }

    @Override
    protected void m_8099_() {
        // Only a float goal; chasing and hopping are driven directly from the tick.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults for the four synced entries; awaken and loading overwrite them.
        this.f_19804_.m_135372_(STAGE, EMERGING);
        this.f_19804_.m_135372_(STAGE_START, 0L);
        this.f_19804_.m_135372_(EMERGENCE_AGE, 0);
        this.f_19804_.m_135372_(STOMPS, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All behaviour runs on the server; clients only read the synced values.
        if (this.m_9236_().f_46443_) {
            return;
        }

        long now = this.m_9236_().m_46467_();

        if (this.stompCooldown > 0) this.stompCooldown--;
        if (this.crushCooldown > 0) this.crushCooldown--;

        // Emerging stage: each tick holds the mob at the block centre with no motion. Its age is
        // derived from game time rather than counted. Example: started at time 1000, it reads age
        // 60 at 1060, removes the block from 1100 on and begins rolling at 1124. Age is capped at
        // 124, and a stored start ahead of the clock reads as 0.
        if (!this.isRolling()) {
            this.f_21344_.m_26573_();
            this.m_20256_(Vec3.f_82478_);
            this.m_6034_(this.stolenBlockPos.m_123341_() + 0.5D, this.stolenBlockPos.m_123342_(), this.stolenBlockPos.m_123343_() + 0.5D);
            long elapsed = Math.max(0L, now - this.f_19804_.m_135370_(STAGE_START));
            int age = (int) Math.min(TOTAL_AWAKEN_TICKS, elapsed);
            if (this.f_19804_.m_135370_(EMERGENCE_AGE) != age) {
                this.f_19804_.m_135381_(EMERGENCE_AGE, age);
            }
            // Runs every tick from age 100 on, but openHole returns early once the spot is air.
            if (age >= EYE_GROWTH_TICKS) {
                this.openHole();
            }
            if (elapsed >= TOTAL_AWAKEN_TICKS) {
                this.beginRolling();
            }
            return;
        }

        // Rolling stage: stomps are checked first, then the mob chases the nearest living
        // non-spectator within 64 blocks; with none it stops navigating.
        this.checkForStomp();
        Player target = this.nearestPlayer(64.0D);
        if (target == null) {
            this.f_21344_.m_26573_();
            return;
        }

        this.m_6710_(target);
        this.m_21563_().m_24960_(target, 45.0F, 45.0F);
        double distanceSq = this.m_20280_(target);
        if (!this.crushing) {
            // Distances are squared: beyond 12 blocks (144) it chases at 1.42, closer at 1.18. The
            // path is left alone while a crush hop is in the air.
            this.f_21344_.m_5624_(target, distanceSq > 144.0D ? 1.42D : 1.18D);
        }

        // Hop toward a nearby target; the landing is resolved below.
        if (!this.crushing && this.crushCooldown == 0 && this.m_20096_() && distanceSq < 18.0D) {
            // A hop starts only from the ground, within sqrt(18), about 4.24 blocks. The
            // horizontal offset is normalized and scaled to 0.34; a near-zero offset is used as it
            // is.
            Vec3 toward = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
            if (toward.m_82556_() > 0.001D) {
                toward = toward.m_82541_().m_82490_(0.34D);
            }
            this.m_20334_(toward.f_82479_, 0.68D, toward.f_82481_);
            this.f_21344_.m_26573_();
            this.crushing = true;
            // 48 ticks, about 2.4 seconds, before another hop can start.
            this.crushCooldown = 48;
        }

        // Impact is tested once upward speed is 0.12 or less, near the top of the arc and all
        // through the fall, against the mob's box grown 0.4 sideways and 0.2 vertically.
        if (this.crushing && this.m_20184_().f_82480_ <= 0.12D) {
            AABB impact = this.m_20191_().m_82377_(0.4D, 0.2D, 0.4D);
            for (ServerPlayer player : ((ServerLevel) this.m_9236_()).m_45976_(ServerPlayer.class, impact)) {
                // Damage rises 1.5 per earlier successful crush and caps at 10: 2, 3.5, 5, 6.5, 8,
                // 9.5, then 10. Only the first player actually hurt counts, and that ends the
                // crush.
                float damage = Math.min(10.0F, 2.0F + this.successfulCrushes * 1.5F);
                if (player.m_6469_(this.m_9236_().m_269111_().m_269333_(this), damage)) {
                    this.successfulCrushes++;
                    ((ServerLevel) this.m_9236_()).m_8767_(ModParticles.BLOOD.get(),
                            player.m_20185_(), player.m_20186_() + 0.55D, player.m_20189_(),
                            22 + this.successfulCrushes * 4, 0.34D, 0.35D, 0.34D, 0.09D);
                    // The direction arguments point from the player to the mob, so the knockback
                    // pushes the player away from it.
                    player.m_147240_(0.8D, this.m_20185_() - player.m_20185_(), this.m_20189_() - player.m_20189_());
                    this.crushing = false;
                    break;
                }
            }

            // Landing without hurting anyone also ends the crush, so a missed hop does not stay
            // armed.
            if (this.m_20096_()) {
                this.crushing = false;
            }
        }
    }

    /**
     * Saves whatever block is at the spot right now, then replaces it with air using flag 3, which
     * notifies neighbours and clients. Restoring later uses this saved state. Once the spot is
     * air, repeated calls return early.
     */
    private void openHole() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        BlockState current = this.m_9236_().m_8055_(this.stolenBlockPos);
        if (current.m_60795_()) {
            return;
        }
        this.stolenBlockState = Block.m_49956_(current);
        this.m_9236_().m_7731_(this.stolenBlockPos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Puts the block back first, then resets the stage start so animationSeconds counts from
     * rolling. It places the mob at y + 1.02 with gravity on so it settles onto the restored
     * block.
     */
    private void beginRolling() {
        this.restoreTerrain();
        this.f_19804_.m_135381_(STAGE, ROLLING);
        this.f_19804_.m_135381_(STAGE_START, this.m_9236_().m_46467_());
        this.m_20242_(false);
        this.m_6034_(this.stolenBlockPos.m_123341_() + 0.5D, this.stolenBlockPos.m_123342_() + 1.02D, this.stolenBlockPos.m_123343_() + 0.5D);
    }

    /**
     * A stomp needs a player inside the mob's box grown 0.16 sideways and 0.42 vertically, falling
     * faster than 0.035 per tick, with feet no more than 0.28 below the mob's top. At most one
     * stomp counts per call, followed by a 12-tick cooldown.
     */
    private void checkForStomp() {
        if (this.stompCooldown > 0) {
            return;
        }

        AABB area = this.m_20191_().m_82377_(0.16D, 0.42D, 0.16D);
        for (ServerPlayer player : ((ServerLevel) this.m_9236_()).m_45976_(ServerPlayer.class, area)) {
            double feet = player.m_20191_().f_82289_;
            double top = this.m_20191_().f_82292_;
            // Only a player falling onto the top counts as a stomp.
            if (player.m_20184_().f_82480_ >= -0.035D || feet < top - 0.28D) {
                continue;
            }

            int stomps = this.f_19804_.m_135370_(STOMPS) + 1;
            this.f_19804_.m_135381_(STOMPS, stomps);
            this.stompCooldown = 12;
            // Bounces the player upward and keeps their horizontal speed; the flag marks the
            // velocity change to be sent to that player.
            player.m_20334_(player.m_20184_().f_82479_, 0.43D, player.m_20184_().f_82481_);
            player.f_19864_ = true;

            ServerLevel server = (ServerLevel) this.m_9236_();
            // The first two stomps give a small splash and sound. The third gives 180 particles
            // and the mod's eye-hurt sound, then the burst removes the mob.
            server.m_8767_(ModParticles.BLOOD.get(), this.m_20185_(), this.m_20186_() + 0.82D, this.m_20189_(),
                    stomps >= 3 ? 180 : 38, 0.46D, 0.38D, 0.46D, stomps >= 3 ? 0.18D : 0.08D);
            this.m_9236_().m_5594_(null, this.m_20183_(), stomps >= 3 ? ModSounds.EYE_HURT.get() : SoundEvents.f_12388_,
                    SoundSource.HOSTILE, stomps >= 3 ? 1.4F : 0.9F, stomps >= 3 ? 0.72F : 0.82F + this.f_19796_.m_188501_() * 0.12F);
            if (stomps >= 3) {
                burstIntoBlood(server);
            }
            return;
        }
    }

    /**
     * Spawns two particle clouds, a central pool and up to 11 surrounding splashes, then discards
     * the mob, which runs the removal override below.
     */
    private void burstIntoBlood(ServerLevel level) {
        level.m_8767_(ModParticles.BLOOD.get(), this.m_20185_(), this.m_20186_() + 0.58D, this.m_20189_(),
                75, 0.24D, 0.48D, 0.24D, 0.16D);
        level.m_8767_(ModParticles.BLOOD.get(), this.m_20185_(), this.m_20186_() + 0.18D, this.m_20189_(),
                130, 0.82D, 0.12D, 0.82D, 0.075D);

        BlockPos centerSupport = findBloodSupport(level, this.m_20185_(), this.m_20189_(), this.m_20183_().m_123342_());
        if (centerSupport != null) {
            level.m_7967_(BloodStainEntity.createPool(level, centerSupport, this.m_20185_(), this.m_20189_(),
                    0.72F + this.f_19796_.m_188501_() * 0.18F, 0.58F + this.f_19796_.m_188501_() * 0.20F));
        }

        for (int index = 0; index < 11; index++) {
            // Distance is 0.35 plus up to 2.15 blocks; raising a uniform draw to the power 0.62
            // pushes splashes outward. Example: a draw of 0.5 gives 0.5^0.62 ≈ 0.65, so about 1.75
            // blocks.
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double distance = 0.35D + Math.pow(this.f_19796_.m_188500_(), 0.62D) * 2.15D;
            double splashX = this.m_20185_() + Math.cos(angle) * distance;
            double splashZ = this.m_20189_() + Math.sin(angle) * distance;
            // Splashes search from one block higher than the centre pool does, so raised ground
            // nearby can catch them.
            BlockPos support = findBloodSupport(level, splashX, splashZ, this.m_20183_().m_123342_() + 1);
            if (support == null) {
                continue;
            }

            // The larger radius is 1.25 to 2.45 times the smaller; even and odd indices swap which
            // argument gets the larger one.
            float minorRadius = 0.09F + this.f_19796_.m_188501_() * 0.14F;
            float majorRadius = minorRadius * (1.25F + this.f_19796_.m_188501_() * 1.20F);
            level.m_7967_(BloodStainEntity.createPool(level, support, splashX, splashZ,
                    index % 2 == 0 ? majorRadius : minorRadius, index % 2 == 0 ? minorRadius : majorRadius));
        }

        this.m_146870_();
    }

    // Scans downward for a solid, dry block with free space above it.
    private BlockPos findBloodSupport(ServerLevel level, double x, double z, int startY) {
        // Checks eight levels, from two above startY down to five below. It returns the first
        // match as an immutable position, or null if none matches.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(Mth.m_14107_(x), startY, Mth.m_14107_(z));
        for (int offset = 2; offset >= -5; offset--) {
            cursor.m_142448_(startY + offset);
            BlockState state = level.m_8055_(cursor);
            BlockState above = level.m_8055_(cursor.m_7494_());
            // Skips air, blocks holding fluid, and blocks that fail the state check; the block
            // above must hold no fluid and be air or pass its own check.
            if (state.m_60795_() || !state.m_60819_().m_76178_() || !state.m_60815_()) {
                continue;
            }
            if (above.m_60819_().m_76178_() && (above.m_60795_() || above.m_247087_())) {
                return cursor.m_7949_();
            }
        }
        return null;
    }

    /**
     * Starting the best distance at range squared makes the range an exclusive bound. Spectators
     * and dead players are skipped, and a tie keeps the earlier player.
     */
    private Player nearestPlayer(double range) {
        Player nearest = null;
        double nearestDistance = range * range;
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            double distance = this.m_20280_(player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Puts the saved block back only if the spot is still air, so a block placed there since is
     * left alone. An unreadable or air saved state falls back to a default block.
     */
    private void restoreTerrain() {
        if (this.restoredTerrain || this.m_9236_().f_46443_) {
            return;
        }
        this.restoredTerrain = true;
        if (this.m_9236_().m_8055_(this.stolenBlockPos).m_60795_()) {
            BlockState state = Block.m_49803_(this.stolenBlockState);
            this.m_9236_().m_7731_(this.stolenBlockPos,
                    state == null || state.m_60795_() ? Blocks.f_50440_.m_49966_() : state,
                    3);
        }
    }

    public boolean isRolling() {
        return this.f_19804_.m_135370_(STAGE) == ROLLING;
    }

    /**
     * Ticks of eye growth for rendering: the synced age plus the partial tick, capped at 100, and
     * fully grown while rolling.
     */
    public float emergenceTicks(float partialTick) {
        if (this.isRolling()) {
            return EMERGENCE_TICKS;
        }
        return Mth.m_14036_(this.f_19804_.m_135370_(EMERGENCE_AGE) + partialTick, 0.0F, EMERGENCE_TICKS);
    }

    public float eyeEmergence(float partialTick) {
        if (this.isRolling()) {
            return 1.0F;
        }
        return smoothstep(this.emergenceTicks(partialTick) / EMERGENCE_TICKS);
    }

    /**
     * Rise progress is 0 until age 100 and 1 from 124; for example, age 112 gives a raw value of
     * 0.5, which smoothstep keeps at 0.5.
     */
    public float bodyRise(float partialTick) {
        if (this.isRolling()) {
            return 1.0F;
        }
        float awakeningAge = this.f_19804_.m_135370_(EMERGENCE_AGE) + partialTick;
        return smoothstep((awakeningAge - RISE_START_TICK) / RISE_TICKS);
    }

    /**
     * Clamps to 0..1, then applies 3a² − 2a³, easing in and out; for example, 0.25 becomes
     * 0.15625.
     */
    private static float smoothstep(float raw) {
        float alpha = Mth.m_14036_(raw, 0.0F, 1.0F);
        return alpha * alpha * (3.0F - 2.0F * alpha);
    }

    /**
     * Seconds since the current stage started, at 20 ticks per second and never below zero;
     * returns 0 when no level is set.
     */
    public float animationSeconds(float partialTick) {
        return this.m_9236_() == null
                ? 0.0F
                : Math.max(0.0F, this.m_9236_().m_46467_() - this.f_19804_.m_135370_(STAGE_START) + partialTick) / 20.0F;
    }

    public int stompCount() {
        return this.f_19804_.m_135370_(STOMPS);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && !this.restoredTerrain) {
            this.restoreTerrain();
        }
        if (!this.m_9236_().f_46443_ && reason.m_146965_() && this.m_9236_() instanceof ServerLevel serverLevel) {
            WorldPhaseData.get(serverLevel).releaseGrassBlock(this.m_20148_());
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Stage", this.f_19804_.m_135370_(STAGE));
        tag.m_128356_("StageStart", this.f_19804_.m_135370_(STAGE_START));
        tag.m_128405_("EmergenceAge", this.f_19804_.m_135370_(EMERGENCE_AGE));
        tag.m_128405_("Stomps", this.f_19804_.m_135370_(STOMPS));
        tag.m_128356_("StolenBlockPos", this.stolenBlockPos.m_121878_());
        tag.m_128405_("StolenBlockState", this.stolenBlockState);
        tag.m_128379_("RestoredTerrain", this.restoredTerrain);
        tag.m_128405_("SuccessfulCrushes", this.successfulCrushes);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(STAGE, Mth.m_14045_(tag.m_128451_("Stage"), EMERGING, ROLLING));
        this.f_19804_.m_135381_(STAGE_START, tag.m_128454_("StageStart"));
        this.f_19804_.m_135381_(EMERGENCE_AGE, Mth.m_14045_(tag.m_128451_("EmergenceAge"), 0, TOTAL_AWAKEN_TICKS));
        this.f_19804_.m_135381_(STOMPS, Mth.m_14045_(tag.m_128451_("Stomps"), 0, 3));
        this.stolenBlockPos = BlockPos.m_122022_(tag.m_128454_("StolenBlockPos"));
        this.stolenBlockState = tag.m_128451_("StolenBlockState");
        this.restoredTerrain = tag.m_128471_("RestoredTerrain");
        this.successfulCrushes = Math.max(0, tag.m_128451_("SuccessfulCrushes"));
        this.m_20242_(!this.isRolling());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
