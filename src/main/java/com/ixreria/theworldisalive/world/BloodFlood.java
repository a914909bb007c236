/*
 * Keeps a persistent rising flood level for one dimension and tells every client where its surface
 * is. The flood rises from startY toward targetY over RISE_TICKS server ticks, and surface() turns
 * the elapsed ticks into a height. The tick handler advances it only while the world phase is 9
 * and some player qualifies, lifts floating entities as the surface climbs, and broadcasts
 * whenever the whole-block height changes. The event hooks use the same surface to move arriving
 * players above the flood and to let empty buckets fill from flooded blocks. Clients only read the
 * last values pushed through receiveClient.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.network.RitualNetwork;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class BloodFlood extends SavedData {

    /**
     * Length of the full rise in ticks; elapsed is kept in the range 0..RISE_TICKS.
     */
    public static final int RISE_TICKS = 900;
    public static final int START_ATTACK_AGE = 900;
    /**
     * Fraction added to a block Y to get the fluid's top surface, so block 62 gives a surface near
     * 62.889.
     */
    private static final double SOURCE_SURFACE = 8.0D / 9.0D;

    private boolean started;
    private boolean active;
    private int elapsed;
    private int startY;
    private int targetY;
    /**
     * Neither field is written by m_7176_. The MIN_VALUE start makes the first tick after loading
     * see a changed height and broadcast.
     */
    private transient int publishedY = Integer.MIN_VALUE;
    private transient boolean boundsValidated;

    /**
     * Client-side copies filled by receiveClient; volatile because they are written and read from
     * different threads.
     */
    private static volatile boolean clientActive;
    private static volatile double clientSurface;

    /**
     * Fetches or creates the saved instance, then clamps a started flood's stored heights once to
     * this level's build limits, marking the data dirty only if a value changed.
     */
    public static BloodFlood get(ServerLevel level) {
        BloodFlood data = level.m_8895_().m_164861_(
                BloodFlood::load, BloodFlood::new, "lookout_blood_flood");
        if (!data.boundsValidated) {
            if (data.started) {
                int minY = level.m_141937_();
                int maxY = level.m_151558_();
                int newStart = Math.max(minY, Math.min(maxY - 1, data.startY));
                // Reuses the same clamp as begin so that a target saved under other limits stays
                // between start and ceiling.
                int newTarget = boundedTarget(minY, maxY, newStart, data.targetY);
                if (newStart != data.startY || newTarget != data.targetY) {
                    data.startY = newStart;
                    data.targetY = newTarget;
                    data.m_77762_();
                }
            }
            data.boundsValidated = true;
        }
        return data;
    }

    public static boolean isActive(ServerLevel level) {
        return level.m_46472_() == Level.f_46428_ && get(level).active;
    }

    public static boolean hasStarted(ServerLevel level) {
        return get(level).started;
    }

    public static boolean isComplete(ServerLevel level) {
        BloodFlood flood = get(level);
        return flood.started && flood.elapsed >= RISE_TICKS;
    }

    public static double height(ServerLevel level) {
        return get(level).surface();
    }

    public static double targetHeight(ServerLevel level) {
        return get(level).targetY + SOURCE_SURFACE;
    }

    public static int elapsed(ServerLevel level) {
        return get(level).elapsed;
    }

    public static String status(ServerLevel level) {
        BloodFlood flood = get(level);
        return "active=" + flood.active
                + ", started=" + flood.started
                + ", height=" + flood.surface()
                + ", target=" + (flood.targetY + SOURCE_SURFACE)
                + ", elapsed=" + flood.elapsed;
    }

    /**
     * Starting a second time does nothing; clear must run first. The flood starts from the level's
     * m_5736_ height, clamped into the build range, and rises toward highestHead.
     */
    public static void begin(ServerLevel level, int highestHead) {
        if (level.m_46472_() != Level.f_46428_) return;
        BloodFlood flood = get(level);
        if (flood.started) return;
        flood.started = true;
        flood.active = true;
        flood.elapsed = 0;
        flood.startY = Math.max(level.m_141937_(),
                Math.min(level.m_151558_() - 1, level.m_5736_()));
        flood.targetY = boundedTarget(level.m_141937_(),
                level.m_151558_(), flood.startY, highestHead);
        flood.m_77762_();
        flood.broadcast(level);
    }

    /**
     * Keeps the target at or above startY and below the top build limit, e.g. limits -64/320,
     * start 62: highestHead 400 gives 319, while highestHead 30 gives 62.
     */
    static int boundedTarget(int minBuildHeight, int maxBuildHeight, int startY, int highestHead) {
        int absoluteCeiling = maxBuildHeight - 1;
        return Math.max(minBuildHeight, Math.min(absoluteCeiling, Math.max(startY, highestHead)));
    }

    /**
     * Worked example: startY 62, targetY 100, elapsed 450 gives progress 0.5, floor(38 × 0.5) =
     * 19, so the surface is 81 + 8/9. The height climbs in whole-block steps.
     */
    private double surface() {
        double progress = Math.min(1.0D, elapsed / (double) RISE_TICKS);
        return startY + (int) Math.floor((targetY - startY) * progress) + SOURCE_SURFACE;
    }

    /**
     * Stops counting at RISE_TICKS so the surface never passes targetY.
     */
    private void advance() {
        if (!active || elapsed >= RISE_TICKS) return;
        elapsed++;
        m_77762_();
    }

    public static void pause(ServerLevel level) {
        BloodFlood flood = get(level);
        if (!flood.active) return;
        flood.active = false;
        flood.m_77762_();
        flood.broadcast(level);
    }

    /**
     * Can turn a paused flood back on, but only after begin; an unstarted flood stays off.
     */
    public static void resume(ServerLevel level) {
        BloodFlood flood = get(level);
        if (!flood.started) return;
        flood.active = true;
        flood.m_77762_();
        flood.broadcast(level);
    }

    /**
     * Resets all stored fields so a later begin can start a new flood.
     */
    public static void clear(ServerLevel level) {
        BloodFlood flood = get(level);
        flood.started = false;
        flood.active = false;
        flood.elapsed = 0;
        flood.startY = 0;
        flood.targetY = 0;
        flood.m_77762_();
        flood.broadcast(level);
    }

    /**
     * Records the whole-block height it sent so that tick can tell when the next resend is needed.
     */
    private void broadcast(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            RitualNetwork.bloodFlood(player, active, surface());
        }
        publishedY = (int) Math.floor(surface());
    }

    public static void receiveClient(boolean active, double surface) {
        // A non-finite surface makes the client treat the flood as off, with surface 0.
        clientActive = active && Double.isFinite(surface);
        clientSurface = clientActive ? surface : 0.0D;
    }

    public static boolean clientActive() { return clientActive; }
    public static double clientSurface() { return clientSurface; }

    /**
     * On the client this uses the pushed copy; on the server it reads the saved data.
     */
    public static boolean active(Level level) {
        return level.m_46472_() == Level.f_46428_
                && (level.f_46443_ ? clientActive : level instanceof ServerLevel server && isActive(server));
    }

    public static double surface(Level level) {
        return level.f_46443_ ? clientSurface : level instanceof ServerLevel server ? height(server) : 0.0D;
    }

    /**
     * Replaces an empty or f_13131_-tagged fluid with the flood fluid for blocks whose surface
     * lies at or under the flood. A position outside the build range, an inactive flood, or a
     * block state rejected by the check below keeps the original fluid.
     */
    public static FluidState fluidAt(Level level, BlockPos pos, BlockState state, FluidState original) {
        if (!(original.m_76178_() || original.m_205070_(FluidTags.f_13131_)) || !active(level)) return original;
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return original;
        // The 1.0E-6 margin keeps a block whose surface equals the flood height inside the flood
        // despite rounding.
        if (pos.m_123342_() + SOURCE_SURFACE > surface(level) + 1.0E-6D) return original;
        if (state.m_155947_() || (!original.m_205070_(FluidTags.f_13131_) && !state.m_60795_()
                && (!state.m_247087_() || state.m_280555_()))) {
            return original;
        }
        return Fluids.f_76193_.m_76068_(false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Acts only at the end of a server tick in the f_46428_ dimension.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) return;
        BloodFlood flood = get(level);
        if (!flood.active) return;
        // Leaving phase 9 pauses the flood, which also broadcasts the change.
        if (WorldPhaseData.get(level).phase(level) != 9) {
            pause(level);
            return;
        }
        // The rise only advances while at least one player passes the m_6084_ and not-m_5833_
        // check.
        boolean anyoneWatching = level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_());
        if (anyoneWatching) {
            double before = flood.surface();
            flood.advance();
            double after = flood.surface();
            // Since the surface moves in whole blocks, most ticks leave it unchanged and no
            // entities are moved.
            if (after > before) {
                for (Entity entity : level.m_8583_()) {
                    carrySurfaceEntity(entity, before, after);
                }
            }
        }
        // Resends when the whole-block height changes and also every 20 game ticks.
        if (flood.publishedY != (int) Math.floor(flood.surface()) || level.m_46467_() % 20L == 0L) {
            flood.broadcast(level);
        }
    }

    private static void synchronize(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RitualNetwork.bloodFlood(player, isActive(level), height(level));
    }

    /**
     * Moves one entity up by the surface gain if it sits at the old surface over flood fluid. It
     * returns true only if the entity really moved up.
     */
    public static boolean carrySurfaceEntity(Entity entity, double previousSurface, double currentSurface) {
        double delta = currentSurface - previousSurface;
        if (delta <= 0.0D || !entity.m_6084_() || entity.m_20159_() || entity.m_20068_()
                || entity.f_19794_) return false;
        if (entity instanceof Player player && (player.m_5833_() || player.m_150110_().f_35935_)) return false;
        AABB box = entity.m_20191_();
        // The box bottom may be at most 0.1 above the old surface, the m_20188_ height at most
        // 0.35 below it, and the box top must reach it.
        if (box.f_82289_ > previousSurface + 0.1D
                || entity.m_20188_() < previousSurface - 0.35D
                || box.f_82292_ < previousSurface) return false;

        // Samples just under the surface or just above the box bottom, whichever is lower: surface
        // 81.889 with bottom 81.5 samples y 81.6, which is block 81.
        BlockPos supportPos = BlockPos.m_274561_(entity.m_20185_(),
                Math.min(previousSurface - 0.1D, box.f_82289_ + 0.1D), entity.m_20189_());
        if (!entity.m_9236_().m_6425_(supportPos).m_205070_(FluidTags.f_13131_)) return false;

        double old = entity.m_20186_();
        entity.m_6478_(MoverType.SELF, new Vec3(0.0D, delta, 0.0D));
        // A move blocked by collision counts as a failure and leaves f_19789_ as it was.
        if (entity.m_20186_() <= old + 1.0E-6D) return false;
        entity.f_19789_ = 0.0F;
        return true;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            rescueArrival(player);
            synchronize(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            rescueArrival(player);
            synchronize(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            rescueArrival(player);
            synchronize(player);
        }
    }

    /**
     * Runs only when the flood is active and the player's m_20188_ height is below the surface. If
     * no spot is found, the player stays where they are.
     */
    static void rescueArrival(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!isActive(level) || player.m_20188_() >= height(level)) return;
        safeSurfaceArrival(level, player, player.m_20182_()).ifPresent(safe -> {
            player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(), player.m_146909_());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.m_20301_(player.m_6062_());
        });
    }

    /**
     * Searches rings of radius 0, 2, …, 12 around the preferred point: one candidate at the centre
     * and eight at 45° steps on each ring, 49 in all. Each candidate starts 0.2 below the surface
     * and is raised up to 6 blocks until the player's box fits.
     */
    static Optional<Vec3> safeSurfaceArrival(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (!hasStarted(level)) return Optional.empty();
        double surface = height(level);
        for (int radius = 0; radius <= 12; radius += 2) {
            int steps = radius == 0 ? 1 : 8;
            for (int step = 0; step < steps; step++) {
                double angle = step * Math.PI / 4.0D;
                Vec3 candidate = new Vec3(preferred.f_82479_ + Math.cos(angle) * radius,
                        surface - 0.2D, preferred.f_82481_ + Math.sin(angle) * radius);
                BlockPos column = BlockPos.m_274561_(candidate.f_82479_,
                        Math.min(level.m_151558_() - 1, candidate.f_82480_), candidate.f_82481_);
                // Skips columns outside the world border. m_46745_ is called only for the centre;
                // other candidates are dropped unless m_46805_ passes.
                if (!level.m_6857_().m_61937_(column)) continue;
                if (radius == 0) level.m_46745_(column);
                if (!level.m_46805_(column)) continue;
                for (int lift = 0; lift <= 6; lift++) {
                    Vec3 uplifted = candidate.m_82520_(0.0D, lift, 0.0D);
                    if (level.m_45756_(player, player.m_20191_().m_82383_(uplifted.m_82546_(player.m_20182_())))) {
                        return Optional.of(uplifted);
                    }
                }
            }
        }
        // Fallback: clamp inside the world border and search upward from
        // the higher of the flood surface and the terrain top.
        WorldBorder border = level.m_6857_();
        // Keeps the fallback point one block inside the border edges.
        double inset = 1.0D;
        double x = Math.max(border.m_61955_() + inset,
                Math.min(border.m_61957_() - inset, preferred.f_82479_));
        double z = Math.max(border.m_61956_() + inset,
                Math.min(border.m_61958_() - inset, preferred.f_82481_));
        BlockPos center = BlockPos.m_274561_(x,
                Math.min(level.m_151558_() - 1, surface), z);
        if (!border.m_61937_(center)) return Optional.empty();
        level.m_46745_(center);
        double heightmapTop = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        // Tries 17 heights from just above the higher of the flood surface and the heightmap top.
        double startY = Math.max(surface + 0.05D, heightmapTop + 0.05D);
        for (int lift = 0; lift <= 16; lift++) {
            Vec3 emergency = new Vec3(x, startY + lift, z);
            if (level.m_45756_(player, player.m_20191_().m_82383_(
                    emergency.m_82546_(player.m_20182_())))) {
                return Optional.of(emergency);
            }
        }
        return Optional.empty();
    }

    @SubscribeEvent
    public static void fillBucket(FillBucketEvent event) {
        // Handles only f_42446_ items aimed at a block, and only when the player may modify and
        // use that spot.
        if (!event.getEmptyBucket().m_150930_(Items.f_42446_) || !(event.getTarget() instanceof BlockHitResult hit)
                || hit.m_6662_() != HitResult.Type.BLOCK) return;
        Level level = event.getLevel();
        BlockPos source = hit.m_82425_();
        BlockState state = level.m_8055_(source);
        if (!level.m_7966_(event.getEntity(), source)
                || !event.getEntity().m_36204_(source.m_121945_(hit.m_82434_()), hit.m_82434_(), event.getEmptyBucket())) return;
        FluidState original = state.m_60819_();
        // Non-water fluids and real source blocks keep the default bucket behaviour.
        if (!original.m_76178_() && !original.m_205070_(FluidTags.f_13131_)) return;
        // m_76170_ states are left to the normal bucket logic, so only empty or non-m_76170_
        // f_13131_ states filled by the flood are turned into filled buckets.
        if (original.m_76170_()) return;
        FluidState fluid = fluidAt(level, source, state, original);
        if (!fluid.m_205070_(FluidTags.f_13131_)) return;
        event.setFilledBucket(new ItemStack(Items.f_42447_));
        // Setting ALLOW with the filled stack replaces the default outcome.
        event.setResult(Event.Result.ALLOW);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Started", started);
        tag.m_128379_("Active", active);
        tag.m_128405_("Elapsed", elapsed);
        tag.m_128405_("StartY", startY);
        tag.m_128405_("TargetY", targetY);
        return tag;
    }

    static BloodFlood load(CompoundTag tag) {
        BloodFlood flood = new BloodFlood();
        flood.started = tag.m_128471_("Started");
        // A flood that has not started can never load as active.
        flood.active = flood.started && tag.m_128471_("Active");
        flood.elapsed = Math.max(0, Math.min(RISE_TICKS, tag.m_128451_("Elapsed")));
        flood.startY = tag.m_128451_("StartY");
        // A saved target below the start is raised to the start, so the rise never goes down.
        flood.targetY = Math.max(flood.startY, tag.m_128451_("TargetY"));
        return flood;
    }
}
