/*
 * Runs a giant hand as a timeline of ticks counted from startGameTime, in one of two modes. In
 * slam mode serverTick plays warning sounds and dust, calls impact once at IMPACT_TICK and pulls
 * players toward impactCenter while the hand holds. At TOTAL_TICKS it either aims a new attempt at
 * the nearest player through startNextAttempt, for at most three slams, or calls m_7471_ on the
 * anchor. In lift mode liftTick raises a palm along palmHeight and carries every player it
 * reaches. Timer, mode, direction, attempt and centre go into the tag, and the same tag is loaded
 * from update packets.
 */
package com.nortevio.carasdelentorno.world;

import com.ixreria.theworldisalive.registry.ModSounds;
import com.nortevio.carasdelentorno.registry.ModBlockEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

public final class GiantHandBlockEntity extends BlockEntity {
    public static final int EMERGENCE_TICKS = 170;
    public static final int WARNING_TICKS = EMERGENCE_TICKS + 20;
    /**
     * The (int) casts truncate, so 1.30, 0.90, 1.70 and 1.20 seconds become 26, 18, 34 and 24
     * ticks.
     */
    public static final int DESCENT_TICKS = (int)(1.30 * 20.0D);
    public static final int HOLD_TICKS = (int)(0.90 * 20.0D);
    public static final int RETREAT_TICKS = (int)(1.70 * 20.0D);
    public static final int REPOSITION_TICKS = (int)(1.20 * 20.0D);
    /**
     * IMPACT_TICK = 190 + 26 = 216 and TOTAL_TICKS = 216 + 18 + 34 = 268 ticks after
     * startGameTime.
     */
    public static final int IMPACT_TICK = WARNING_TICKS + DESCENT_TICKS;
    public static final int TOTAL_TICKS = IMPACT_TICK + HOLD_TICKS + RETREAT_TICKS;

    /**
     * This is the half-width on x and z of the playersInside box, which is used both for damage
     * and for pulling.
     */
    public static final double DODGE_RADIUS = 10.5D;
    /**
     * The palm rises for 90 ticks, and liftTick keeps running for 40 more.
     */
    public static final int LIFT_TICKS = (int)(4.5D * 20.0D);
    public static final float LIFT_FROM = -45.0F;
    public static final float LIFT_TO = 16.0F;
    public static final float MODEL_SCALE = 0.36F;
    public static final float PALM_X = 1.6F;
    public static final float PALM_Y = 62.4F;
    public static final float PALM_Z = -13.1F;
    public static final double PALM_CLEARANCE = 2.5560002388954217;

    /**
     * Zero means the hand has not started. serverTick then initializes it with the current time,
     * and age and animationAge report 0.
     */
    private long startGameTime;
    /**
     * This flag is saved, so a reload after IMPACT_TICK does not run the impact again for the same
     * attempt.
     */
    private boolean impactDone;
    private boolean liftMode;
    private Direction attackDirection = Direction.NORTH;
    private int attempt = 1;
    /**
     * Attempt 1 uses the block's own position. Retries move this centre to the targeted player
     * while the block stays where it is.
     */
    private BlockPos impactCenter;
    /**
     * These riders are not written to the tag, so after a reload players are caught again only by
     * the height test.
     */
    private final Set<UUID> riders = new HashSet<>();

    public GiantHandBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.GIANT_HAND.get(), pos, state);
        this.impactCenter = pos.m_7949_();
    }

    public void initialize(final long gameTime, final Direction attackDirection) {
        this.initialize(gameTime, attackDirection, 1);
    }

    public void initializeLift(final long gameTime, final Direction centralDirection) {
        // liftMode is set before initialize so that the update it sends already carries lift mode.
        // Nothing shown clears it afterwards.
        this.liftMode = true;
        this.initialize(gameTime, centralDirection, 1);
    }

    public boolean isLiftMode() {
        return this.liftMode;
    }

    public void initialize(final long gameTime, final Direction attackDirection, final int attempt) {
        this.startGameTime = gameTime;
        this.impactDone = false;
        this.attempt = Mth.m_14045_(attempt, 1, 3);
        // Only the first attempt resets the centre, so retries keep the centre they moved to.
        if (this.attempt == 1) this.impactCenter = this.f_58858_.m_7949_();
        // Any direction whose axis fails m_122479_ falls back to NORTH, the same rule the load
        // applies.
        this.attackDirection = attackDirection.m_122434_().m_122479_() ? attackDirection : Direction.NORTH;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public Direction attackDirection() { return this.attackDirection; }
    /**
     * A null centre falls back to the block position.
     */
    public BlockPos impactCenter() { return this.impactCenter == null ? this.f_58858_ : this.impactCenter; }

    public int age(final float partialTick) {
        if (this.f_58857_ == null || this.startGameTime == 0L) return 0;
        // Uses whole ticks and ignores partialTick. During the 24-tick wait before a retry, the
        // negative difference comes out as 0.
        return Math.max(0, (int)(this.f_58857_.m_46467_() - this.startGameTime));
    }

    /** Animation phase timer. Unlike `age`, this includes the partial tick. */
    public float animationAge(final float partialTick) {
        if (this.f_58857_ == null || this.startGameTime == 0L) return 0.0F;
        // Same zero cases as age, but fractional: 10 elapsed ticks with partialTick 0.25 give
        // 10.25.
        return Math.max(0.0F, (float)(this.f_58857_.m_46467_() - this.startGameTime) + partialTick);
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final GiantHandBlockEntity hand) {
        if (!(hand.f_58857_ instanceof ServerLevel serverLevel)) return;
        // An anchor that was never initialized starts now as attempt 1, facing NORTH.
        if (hand.startGameTime == 0L) hand.initialize(serverLevel.m_46467_(), Direction.NORTH);
        final long rawAge = serverLevel.m_46467_() - hand.startGameTime;
        // A negative age means startNextAttempt scheduled the next slam in the future, so nothing
        // happens until then.
        if (rawAge < 0L) return;
        final int age = (int)rawAge;

        final BlockPos impactCenter = hand.impactCenter();
        // Lift mode skips the whole slam timeline, including the end, which liftTick handles
        // itself.
        if (hand.liftMode) {
            liftTick(serverLevel, hand, impactCenter, age);
            return;
        }

        if (age == 1) {
            serverLevel.m_5594_(null, impactCenter, SoundEvents.f_215781_, SoundSource.HOSTILE, 1.6F, 0.55F);
        }
        // Ages 1, 31, …, 181 play the paired rumble, seven times in all, with slightly random
        // pitch.
        if (age < WARNING_TICKS && age % 30 == 1) {
            serverLevel.m_5594_(null, impactCenter, ModSounds.EARTHQUAKE.get(), SoundSource.HOSTILE, 2.8F, 0.42F + serverLevel.f_46441_.m_188501_() * 0.09F);
            serverLevel.m_5594_(null, impactCenter, SoundEvents.f_215762_, SoundSource.HOSTILE, 1.35F, 0.48F + serverLevel.f_46441_.m_188501_() * 0.06F);
        }
        if (age < IMPACT_TICK && age % 6 == 0) {
            // The dust widens as the slam nears: age 0 gives 3.4 and age 168 gives 3.4 + 6 = 9.4.
            final double spread = 3.4D + age / 28.0D;
            serverLevel.m_8767_(ParticleTypes.f_123783_, impactCenter.m_123341_() + 0.5, impactCenter.m_123342_() + 0.2, impactCenter.m_123343_() + 0.5, 18, spread, 0.22, spread, 0.018D);
        }

        // impactDone makes the impact run once per attempt, even if age jumps past 216.
        if (!hand.impactDone && age >= IMPACT_TICK) {
            hand.impactDone = true;
            hand.m_6596_();
            hand.impact(serverLevel, impactCenter);
        }
        // Players are pulled on each of the 18 hold ticks, ages 216 through 233.
        if (age >= IMPACT_TICK && age < IMPACT_TICK + HOLD_TICKS) hand.pullCaughtPlayers(serverLevel, impactCenter);
        if (age >= TOTAL_TICKS) {
            // A retry needs both a target and a free spot. Without them, or after attempt 3, the
            // anchor is passed to m_7471_.
            if (hand.attempt < 3 && hand.startNextAttempt(serverLevel, impactCenter)) return;
            serverLevel.m_7471_(pos, false);
        }
    }

    private static void liftTick(final ServerLevel level, final GiantHandBlockEntity hand, final BlockPos center, final int age) {
        if (age == 1) level.m_5594_(null, center, SoundEvents.f_215781_, SoundSource.HOSTILE, 2.2F, 0.42F);
        if (age % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123783_, center.m_123341_() + 0.5, center.m_123342_() + 0.2, center.m_123343_() + 0.5, 22, 4.5D, 0.30D, 4.5D, 0.020D);
        }

        // The palm is sampled one tick ahead, at age + 1.
        final Vec3 palm = palmPosition(hand, center, age + 1.0F);
        // Vertical half-height of the search box; it matches LIFT_TO + 6 + PALM_CLEARANCE, so the
        // box reaches the palm at its highest point.
        final double reach = 24.55600023889542;
        final AABB area = new AABB(center).m_82377_(16.0D, reach, 16.0D);
        for (final ServerPlayer player : level.m_6443_(ServerPlayer.class, area, p -> !p.m_5833_() && p.m_6084_() && !(p instanceof FakePlayer))) {
            // A player is picked up once the rising palm reaches their feet, then carried until the hand is removed.
            final boolean caught = hand.riders.contains(player.m_20148_()) || palm.m_7098_() >= player.m_20186_();
            if (!caught) continue;
            hand.riders.add(player.m_20148_());
            // Riders are moved onto the palm and their motion is zeroed on every tick, so they
            // stay with it.
            player.m_6021_(palm.m_7096_(), palm.m_7098_(), palm.m_7094_());
            player.m_20334_(0.0D, 0.0D, 0.0D);
            player.f_19864_ = true;
            player.m_183634_();
        }

        // The palm stops rising at tick 90. The extra 40 ticks hold riders at the top until age
        // 130.
        if (age >= LIFT_TICKS + 40) level.m_7471_(hand.f_58858_, false);
    }

    public static Vec3 palmPosition(final GiantHandBlockEntity hand, final BlockPos center, final float age) {
        // The palm sits at the centre of the block horizontally. Its y is the block's y plus
        // palmHeight plus PALM_CLEARANCE, and hand is not read.
        return new Vec3(center.m_123341_() + 0.5D, center.m_123342_() + palmHeight(age) + PALM_CLEARANCE, center.m_123343_() + 0.5D);
    }

    public static float palmHeight(final float age) {
        final float t = Mth.m_14036_(age / LIFT_TICKS, 0.0F, 1.0F);
        // t is age / 90, held to 0..1, and smooth eases in and out. Age 9 gives t 0.1 and smooth
        // 0.028, and age 45 gives 0.5 and 0.5.
        final float smooth = t * t * (3.0F - 2.0F * t);
        // Because t stops at 1, every age from 90 on yields the same height.
        return Mth.m_14179_(smooth, LIFT_FROM, LIFT_TO);
    }

    private boolean startNextAttempt(final ServerLevel level, final BlockPos previousImpact) {
        // The target is the player closest to the last impact, not to the block.
        final ServerPlayer target = nearestActivePlayer(level, previousImpact);
        if (target == null) return false;
        final BlockPos requested = target.m_20183_();
        final BlockPos next = freeAnchorPosition(level, requested);
        if (next == null) return false;
        this.impactCenter = next.m_7949_();
        this.attackDirection = target.m_6350_().m_122434_().m_122479_() ? target.m_6350_() : Direction.NORTH;
        this.attempt++;
        this.impactDone = false;
        // Starting 24 ticks in the future keeps rawAge negative until then, which pauses the hand
        // before the next warning.
        this.startGameTime = level.m_46467_() + 24L;
        this.m_6596_();
        level.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        return true;
    }

    private static ServerPlayer nearestActivePlayer(final ServerLevel level, final BlockPos origin) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_() || player instanceof FakePlayer) continue;
            final double distance = player.m_20275_(origin.m_123341_() + 0.5D, origin.m_123342_() + 0.5D, origin.m_123343_() + 0.5D);
            // Only a strictly smaller distance replaces best, so ties keep the first player found.
            // The result is null when nobody passes the filter.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    private static BlockPos freeAnchorPosition(final ServerLevel level, final BlockPos requested) {
        // Checks the requested position and m_6630_(1..3) and returns the first that passes
        // m_60795_. A null result ends the hand.
        for (int i = 0; i <= 3; i++) {
            final BlockPos candidate = requested.m_6630_(i);
            if (level.m_8055_(candidate).m_60795_()) return candidate;
        }
        return null;
    }

    private void impact(final ServerLevel level, final BlockPos center) {
        level.m_5594_(null, center, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.8F, 0.65F);
        level.m_5594_(null, center, SoundEvents.f_144108_, SoundSource.BLOCKS, 2.0F, 0.55F);
        level.m_8767_(ParticleTypes.f_123813_, center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5, 5, 2.0D, 1.0D, 2.0D, 0.05D);
        // Each player in the box takes 7 damage and gets two effects: 30 ticks at amplifier 3 and
        // 45 ticks at amplifier 0.
        for (final ServerPlayer player : this.playersInside(level, center)) {
            player.m_6469_(level.m_269111_().m_269354_(), 7.0F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3));
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 45, 0));
        }
    }

    private void pullCaughtPlayers(final ServerLevel level, final BlockPos pos) {
        final double cx = pos.m_123341_() + 0.5D;
        final double cz = pos.m_123343_() + 0.5D;
        for (final ServerPlayer player : this.playersInside(level, pos)) {
            if (player instanceof FakePlayer) continue;
            // The pull adds 0.16 per block of offset, capped at 0.32. A player 1.5 blocks east
            // gets -0.24 and one 3 blocks east gets -0.32, and y always gets -0.08.
            final double dx = Mth.m_14008_((cx - player.m_20185_()) * 0.16D, -0.32D, 0.32D);
            final double dz = Mth.m_14008_((cz - player.m_20189_()) * 0.16D, -0.32D, 0.32D);
            player.m_20256_(player.m_20184_().m_82520_(dx, -0.08D, dz));
            player.f_19864_ = true;
        }
    }

    private List<ServerPlayer> playersInside(final ServerLevel level, final BlockPos pos) {
        // FakePlayers are not filtered here, so impact hits them while pullCaughtPlayers skips
        // them on its own.
        final AABB caught = new AABB(pos).m_82377_(DODGE_RADIUS, 2.0D, DODGE_RADIUS).m_82363_(0.0D, 5.0D, 0.0D);
        return level.m_6443_(ServerPlayer.class, caught, p -> !p.m_5833_() && p.m_6084_());
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("StartGameTime", this.startGameTime);
        tag.m_128379_("ImpactDone", this.impactDone);
        tag.m_128359_("AttackDirection", this.attackDirection.m_122433_());
        tag.m_128405_("Attempt", this.attempt);
        // The centre is read through impactCenter(), so a null centre is saved as the block
        // position.
        tag.m_128356_("ImpactCenter", this.impactCenter().m_121878_());
        tag.m_128379_("LiftMode", this.liftMode);
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        this.startGameTime = tag.m_128454_("StartGameTime");
        this.impactDone = tag.m_128471_("ImpactDone");
        final Direction saved = Direction.m_122402_(tag.m_128461_("AttackDirection"));
        // A name that yields null or fails m_122479_ loads as NORTH.
        this.attackDirection = saved == null || !saved.m_122434_().m_122479_() ? Direction.NORTH : saved;
        this.attempt = Mth.m_14045_(tag.m_128451_("Attempt"), 1, 3);
        // Without an ImpactCenter key, the centre falls back to the block's own position.
        this.impactCenter = tag.m_128441_("ImpactCenter") ? BlockPos.m_122022_(tag.m_128454_("ImpactCenter")) : this.f_58858_.m_7949_();
        this.liftMode = tag.m_128471_("LiftMode");
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket packet) {
        final CompoundTag tag = packet.m_131708_();
        // The packet's tag goes through the same load as saved data. A null tag leaves the state
        // unchanged.
        if (tag != null) this.m_142466_(tag);
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        // Both packet methods return the same kind of packet.
        return this.getUpdatePacket();
    }
}
