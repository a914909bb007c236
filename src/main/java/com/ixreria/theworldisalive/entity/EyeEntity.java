/*
 * Runs one of three eye behaviours on the server tick and shares their state with clients through
 * synced data. An eye made by create starts below ground, rises during the first EMERGE_TICKS
 * ticks, then sets FLYING and steers toward a nearby player. A mountain eye from createMountain or
 * createHanging stays fixed at a wall: it ages up to 120 ticks and turns toward a player without
 * moving. Clients read the synced values through mountainProgress, wallNormal and globeOffset to
 * animate the revealed globe. Save and load keep the flags, wall, age and hanging sizes so a
 * reloaded eye resumes the same mode.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Eye that rises out of the ground and chases players, or sits fixed in a wall (optionally hanging from it). */
public final class EyeEntity extends Entity {
    /**
     * Divisor for both the rise step and emergeProgress. For example, 1.6 / 70 gives about 0.0229
     * blocks of rise per tick.
     */
    public static final int EMERGE_TICKS = 70;
    /**
     * Depth below the ground block's y at which create places the eye, and the total height emerge
     * climbs.
     */
    public static final float BURIED = 1.6F;

    private static final EntityDataAccessor<Boolean> FLYING = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MOUNTAIN = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135035_);
    /**
     * The wall, normal and age are server-side fields and are saved to the tag. The age is copied
     * into MOUNTAIN_AGE each tick and the normal into WALL_NORMAL, so clients only see those
     * synced copies.
     */
    private BlockPos mountainWall = BlockPos.f_121853_;
    private Direction mountainNormal = Direction.NORTH;
    private int mountainAge;
    private static final EntityDataAccessor<Integer> MOUNTAIN_AGE = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> WALL_NORMAL = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> HANGING_LENGTH = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> GLOBE_RADIUS = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> HANGING = SynchedEntityData.m_135353_(EyeEntity.class, EntityDataSerializers.f_135035_);

    /**
     * SPEED is the target speed per tick, TURN the share of that target blended in each tick,
     * HOVER the height above the player's eyes to aim at, and CHASE_RANGE the search radius in
     * chase.
     */
    private static final double SPEED = 0.34, TURN = 0.14, HOVER = 1.1, CHASE_RANGE = 64;

    /**
     * For age 60 and partial 0.5 this gives 60.5 / 120 ≈ 0.504. It caps at 1 once the age reaches
     * 120.
     */
    public float mountainProgress(float partial) { return Math.min(1, (f_19804_.m_135370_(MOUNTAIN_AGE) + partial) / 120F); }
    /**
     * Passes the synced index through horizontal again, so a vertical value read back becomes
     * NORTH.
     */
    public Direction wallNormal() { return horizontal(Direction.m_122376_(f_19804_.m_135370_(WALL_NORMAL))); }
    public float hangingLength() { return f_19804_.m_135370_(HANGING_LENGTH); }
    public float globeRadius() { return f_19804_.m_135370_(GLOBE_RADIUS); }
    public boolean isHangingEye() { return f_19804_.m_135370_(HANGING); }

    /**
     * Places the eye 0.4 blocks out from the wall block's centre along the forced-horizontal
     * normal. It copies the facing into f_19859_ so both values match from the start.
     */
    public static EyeEntity createMountain(ServerLevel level, BlockPos wall, Direction normal) {
        normal = horizontal(normal);
        EyeEntity eye = new EyeEntity(ModEntities.EYE.get(), level);
        eye.f_19804_.m_135381_(MOUNTAIN, true);
        eye.mountainWall = wall.m_7949_();
        eye.mountainNormal = normal;
        eye.f_19804_.m_135381_(WALL_NORMAL, normal.m_122411_());
        eye.m_20219_(Vec3.m_82512_(wall).m_82549_(Vec3.m_82528_(normal.m_122436_()).m_82490_(0.4)));
        eye.m_146922_(normal.m_122435_());
        eye.f_19859_ = eye.m_146908_();
        return eye;
    }

    /**
     * Builds on createMountain using the block that contains the anchor, then moves the eye onto
     * the exact anchor. Length is clamped to 3..32, so 40 becomes 32.
     */
    public static EyeEntity createHanging(ServerLevel level, Vec3 anchor, Direction outward, float length) {
        EyeEntity eye = createMountain(level, BlockPos.m_274446_(anchor), outward);
        eye.m_20219_(anchor);
        eye.f_19804_.m_135381_(HANGING, true);
        eye.f_19804_.m_135381_(HANGING_LENGTH, Mth.m_14036_(length, 3F, 32F));
        eye.f_19804_.m_135381_(GLOBE_RADIUS, 1.7F);
        return eye;
    }

    /**
     * Up and down fall back to NORTH, because every wall normal here must be horizontal.
     */
    private static Direction horizontal(Direction direction) { return direction.m_122434_().m_122479_() ? direction : Direction.NORTH; }
    public double mountedAnimationTime(float partial) { return (double) m_9236_().m_46467_() + partial; }
    /**
     * Maps the low 16 bits of the UUID hash onto 0..2π, so separate eyes sway out of step.
     */
    public double mountedAnimationPhase() { return (m_20148_().hashCode() & 65535) / 65535.0 * Math.PI * 2; }
    /**
     * reveal is a smoothstep of progress, so p = 0.5 gives 0.5. reach moves from -2.5r into the
     * wall to +2.2r out of it: r = 0.95 runs -2.375 → 2.09, and r = 1.7 runs -4.25 → 3.74. Side
     * sway amplitude is min(0.72, length·0.075): length 2.8 gives 0.21, and 32 is capped at 0.72.
     * The drop is length·reveal plus a 0.08 bob.
     */
    public Vec3 globeOffset(float partial) {
        double p = mountainProgress(partial), reveal = p * p * (3 - 2 * p), age = mountedAnimationTime(partial);
        Vec3 outward = Vec3.m_82528_(wallNormal().m_122436_()), side = Vec3.m_82528_(wallNormal().m_122427_().m_122436_());
        double sway = Math.sin(age * 0.037 + mountedAnimationPhase()) * Math.min(0.72, hangingLength() * 0.075) * reveal;
        double reach = -globeRadius() * 2.5 + globeRadius() * 4.7 * reveal;
        return outward.m_82490_(reach).m_82549_(side.m_82490_(sway)).m_82520_(0, -hangingLength() * reveal + Math.sin(age * 0.052) * 0.08 * reveal, 0);
    }
    public boolean isMountainEye() { return f_19804_.m_135370_(MOUNTAIN); }
    public BlockPos mountainWall() { return mountainWall; }

    public EyeEntity(EntityType<? extends EyeEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * Centres the eye on the block in x and z and sinks it BURIED below the block's y, so emerge
     * ends level with that y.
     */
    public static EyeEntity create(ServerLevel level, BlockPos ground, float yaw) {
        EyeEntity eye = new EyeEntity(ModEntities.EYE.get(), level);
        eye.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_() - BURIED, ground.m_123343_() + 0.5, yaw, 0);
        return eye;
    }

    public boolean isFlying() { return f_19804_.m_135370_(FLYING); }

    /**
     * At tick 35 this gives 0.5, and from tick 70 onward it stays at 1.
     */
    public float emergeProgress() { return Math.min(1, f_19797_ / (float) EMERGE_TICKS); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All behaviour runs on the server. Clients only follow the synced data and the server's
        // position updates.
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();

        if (isMountainEye()) {
            // Aging stops at 120, matching the divisor in mountainProgress. The sound plays only
            // on the first aging tick, and wall particles come every fifth tick unless m_60795_
            // holds for the wall state.
            if (mountainAge < 120) {
                mountainAge++;
                f_19804_.m_135381_(MOUNTAIN_AGE, mountainAge);
                if (mountainAge == 1) level.m_5594_(null, mountainWall, SoundEvents.f_215781_, SoundSource.HOSTILE, 2F, 0.7F);
                if (mountainAge % 5 == 0 && !level.m_8055_(mountainWall).m_60795_()) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(mountainWall)), m_20185_(), m_20186_(), m_20189_(), 10, 0.8, 0.8, 0.2, 0.03);
                }
            }
            // Uses a 192-block radius for gazing, much wider than the 64 used by chase.
            Player target = level.m_45930_(this, 192);
            Vec3 forward = Vec3.m_82528_(wallNormal().m_122436_());
            // Aims from the globe's current position, at offset partial 0, to the player's eyes.
            // With no player the eye looks straight out of the wall.
            Vec3 gaze = target == null ? forward : target.m_146892_().m_82546_(m_20182_().m_82549_(globeOffset(0))).m_82541_();
            // keep the gaze from turning back into the wall
            if (gaze.m_82526_(forward) < 0.12) gaze = gaze.m_82549_(forward.m_82490_(0.12 - gaze.m_82526_(forward))).m_82541_();
            // Yaw uses atan2(-x, z) and pitch is negated, so an upward gaze gives a negative
            // pitch.
            float wantedYaw = (float) Math.toDegrees(Math.atan2(-gaze.f_82479_, gaze.f_82481_));
            float wantedPitch = (float) Math.toDegrees(-Math.atan2(gaze.f_82480_, gaze.m_165924_()));
            // Turning is limited to 3.5° of yaw and 2.5° of pitch per tick. Motion is zeroed and
            // the method returns, so mountain eyes never reach emerge or chase.
            m_146922_(Mth.m_14148_(m_146908_(), wantedYaw, 3.5F));
            m_146926_(Mth.m_14148_(m_146909_(), wantedPitch, 2.5F));
            m_20256_(Vec3.f_82478_);
            return;
        }

        // A reloaded eye that is already flying skips this rising sound.
        if (f_19797_ == 1 && !isFlying()) level.m_5594_(null, m_20183_(), SoundEvents.f_215781_, SoundSource.HOSTILE, 3F, 1.6F);

        // Emerging lasts through tick 70. After that FLYING is set once with its sound, and
        // because the flag is saved, a reload goes straight to chase.
        if (f_19797_ <= EMERGE_TICKS && !isFlying()) {
            emerge(level);
            return;
        }

        if (!isFlying()) {
            f_19804_.m_135381_(FLYING, true);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 3F, 0.7F);
        }
        chase(level);
    }

    private void emerge(ServerLevel level) {
        // rise the buried depth evenly over the emerge time
        double rise = BURIED / (double) EMERGE_TICKS;
        m_6034_(m_20185_(), m_20186_() + rise, m_20189_());
        // Every third tick the eye throws particles of the block beneath it.
        if (f_19797_ % 3 == 0) {
            BlockPos below = m_20183_().m_7495_();
            BlockState state = level.m_8055_(below);
            if (!state.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    m_20185_(), m_20186_(), m_20189_(), 14, 0.45, 0.1, 0.45, 0.04);
            }
        }
    }

    private void chase(ServerLevel level) {
        Player target = level.m_45930_(this, CHASE_RANGE);
        // With no player in range, velocity decays by 0.86 per tick with a small sine bob, so the
        // eye drifts to a hover.
        if (target == null) {
            m_20256_(m_20184_().m_82490_(0.86).m_82520_(0, Math.sin(f_19797_ * 0.08) * 0.004, 0));
            m_6478_(MoverType.SELF, m_20184_());
            return;
        }
        // Aims HOVER blocks above the player's eye height.
        Vec3 toward = new Vec3(target.m_20185_() - m_20185_(), target.m_20188_() + HOVER - m_20186_(), target.m_20189_() - m_20189_());
        double distance = toward.m_82553_();
        // Skips steering when almost on target, which avoids dividing by a near-zero distance.
        // Otherwise velocity becomes 0.86·old + 0.14·(direction·0.34), so repeated steering
        // approaches a speed of 0.34.
        if (distance > 0.001) {
            Vec3 want = toward.m_82490_(SPEED / distance);
            m_20256_(m_20184_().m_82490_(1 - TURN).m_82549_(want.m_82490_(TURN)));
        }
        m_6478_(MoverType.SELF, m_20184_());

        Vec3 motion = m_20184_();
        // Facing follows motion only above this threshold, so slow drift does not snap the
        // rotation.
        if (motion.m_165925_() > 1.0E-4) {
            m_146922_((float) Math.toDegrees(Math.atan2(-motion.f_82479_, motion.f_82481_)));
            m_146926_((float) Math.toDegrees(-Math.atan2(motion.f_82480_, motion.m_165924_())));
        }
        // Repeats the chase sound every 40 ticks.
        if (f_19797_ % 40 == 0) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_12227_, SoundSource.HOSTILE, 2F, 1.4F);
        }
    }

    /**
     * Defaults describe a plain emerging eye. The factories overwrite these values for wall eyes.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(MOUNTAIN_AGE, 0);
        f_19804_.m_135372_(WALL_NORMAL, Direction.NORTH.m_122411_());
        f_19804_.m_135372_(HANGING_LENGTH, 2.8F);
        f_19804_.m_135372_(GLOBE_RADIUS, 0.95F);
        f_19804_.m_135372_(HANGING, false);
        f_19804_.m_135372_(FLYING, false);
        f_19804_.m_135372_(MOUNTAIN, false);
    }
    /**
     * Missing flags read as false, and missing length or radius keys keep the current values. Age
     * is clamped to 0..120 and the normal is forced horizontal; length allows 1..32 here, wider
     * than createHanging's 3..32.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(FLYING, tag.m_128471_("Flying"));
        f_19804_.m_135381_(MOUNTAIN, tag.m_128471_("Mountain"));
        mountainWall = BlockPos.m_122022_(tag.m_128454_("MountainWall"));
        mountainNormal = horizontal(Direction.m_122376_(tag.m_128451_("MountainNormal")));
        mountainAge = Math.max(0, Math.min(120, tag.m_128451_("MountainAge")));
        f_19804_.m_135381_(MOUNTAIN_AGE, mountainAge);
        f_19804_.m_135381_(WALL_NORMAL, mountainNormal.m_122411_());
        f_19804_.m_135381_(HANGING, tag.m_128471_("HangingEye"));
        if (tag.m_128441_("HangingLength")) f_19804_.m_135381_(HANGING_LENGTH, Mth.m_14036_(tag.m_128457_("HangingLength"), 1, 32));
        if (tag.m_128441_("GlobeRadius")) f_19804_.m_135381_(GLOBE_RADIUS, Mth.m_14036_(tag.m_128457_("GlobeRadius"), 0.2F, 4F));
        // Saves always write FixedNerveRoot, so only a tag without it moves the eye back to 0.4
        // blocks out from the wall. This matters for hanging eyes, whose anchor differs from that
        // spot.
        if (isMountainEye() && !tag.m_128471_("FixedNerveRoot")) {
            m_146884_(Vec3.m_82512_(mountainWall).m_82549_(Vec3.m_82528_(mountainNormal.m_122436_()).m_82490_(0.4)));
        }
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("Flying", isFlying());
        tag.m_128379_("Mountain", isMountainEye());
        // The wall is stored as a packed long and read back the same way on load.
        tag.m_128356_("MountainWall", mountainWall.m_121878_());
        tag.m_128405_("MountainNormal", mountainNormal.m_122411_());
        tag.m_128405_("MountainAge", mountainAge);
        tag.m_128379_("FixedNerveRoot", true);
        tag.m_128379_("HangingEye", isHangingEye());
        tag.m_128350_("HangingLength", hangingLength());
        tag.m_128350_("GlobeRadius", globeRadius());
    }

    /**
     * Mountain eyes pass this check at any distance, while other eyes pass only below 65536.
     */
    @Override public boolean m_6783_(double distance) { return isMountainEye() || distance < 65536; }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        // Returns the spawn packet from Forge's NetworkHooks.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
