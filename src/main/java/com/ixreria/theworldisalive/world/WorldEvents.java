/*
 * Drives world-reactive behaviour on server levels through Forge event handlers. At the end of
 * each level tick it pulls nearby minecarts toward players, advances the phase clock, and times
 * flower removal and leaf shedding from the game time. It then hands off to the other per-tick
 * controllers. From phase 3 on, hitting or breaking a log of a cursed tree, or breaking an ore,
 * produces blood stains, particles and sounds; breaking a cursed tree also spawns a heart once. It
 * also registers operator commands that force or release phases. Two static maps carry state
 * across ticks: flower exposure timers per level instance, and each player's last tree hit.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.DevCommands;
import com.ixreria.theworldisalive.command.WorldStructureCommands;
import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class WorldEvents {
    /**
     * Flowers are rescanned every 60 ticks. The same value plus two ticks of slack is how long an
     * exposure can go unseen before it counts as interrupted.
     */
    private static final int FLOWER_SCAN_INTERVAL = 60;
    private static final long LEAF_EVENT_INTERVAL_TICKS = 8_000;
    private static final long LEAF_EVENT_DURATION_TICKS = 200;
    /**
     * Keyed by level instance identity. The inner map is keyed by a position packed into a long,
     * and the level's entry is dropped on unload.
     */
    private static final Map<ServerLevel, Map<Long, FlowerExposure>> FLOWER_EXPOSURES = new IdentityHashMap<>();
    /**
     * Keyed by player UUID. Used to ignore repeat hits on the same log within 20 ticks.
     */
    private static final Map<UUID, HitNotice> LAST_TREE_HIT = new HashMap<>();

    private WorldEvents() {
    }

    /**
     * Discards the flower timers of the unloading server level, so a later load starts them from
     * zero.
     */
    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FLOWER_EXPOSURES.remove(level);
        }
    }

    /**
     * Runs only once per tick, in the END phase, and only on server levels.
     */
    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        pullMinecarts(level);

        long gameTime = level.m_46467_();
        WorldPhaseData phaseData = WorldPhaseData.get(level);
        // The phase is read before tickPhase, so the leaf check below uses this tick's starting
        // phase.
        int phase = phaseData.phase(level);
        // The phase clock only advances in the overworld while a living,
        // non-spectator player is present.
        if (level.m_46472_() == Level.f_46428_
                && level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_())) {
            phaseData.tickPhase(phase);
        }
        // For example, a scan runs at game time 120 and 180, and ticks 121 to 179 skip it.
        if (gameTime % FLOWER_SCAN_INTERVAL == 0) {
            updateFlowers(level, gameTime);
        }
        // During phase 1 the leaf event sheds leaves around players.
        if (gameTime % 20 == 0 && phase == 1 && isLeafEventActive(phaseData.phaseTicks(1))) {
            shedNearbyLeaves(level);
        }
        // These controllers run after this handler's own work on every server level's END tick.
        DayTwoController.tick(level);
        Phase5.tick(level);
        NaturalPhaseProgression.tick(level);
    }

    /**
     * Bleeding on left-click applies only from phase 3 on, for server players hitting a block that
     * TreeScanner accepts as a log.
     */
    @SubscribeEvent
    public static void leftClickLog(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || WorldPhaseData.get(level).phase(level) < 3) {
            return;
        }

        BlockPos pos = event.getPos();
        if (!TreeScanner.isLog(level.m_8055_(pos))) {
            return;
        }

        // When the scan finds no tree, nothing happens.
        TreeScanner.scan(level, pos).ifPresent(tree -> {
            WorldPhaseData phaseData = WorldPhaseData.get(level);
            // Only cursed trees bleed.
            WorldPhaseData.TreeRecord record = phaseData.tree(tree, level.m_7328_());
            if (!record.cursed()) {
                return;
            }
            long gameTime = level.m_46467_();
            HitNotice notice = LAST_TREE_HIT.get(player.m_20148_());
            // Debounce: if a hit lands at game time 100 on one position, a hit at 115 on the same
            // spot is ignored and one at 120 goes through. A hit on a different position always
            // passes.
            if (notice != null && notice.pos.equals(pos) && gameTime - notice.gameTime < 20) {
                return;
            }

            LAST_TREE_HIT.put(player.m_20148_(), new HitNotice(pos.m_7949_(), gameTime));
            addBloodStainOnBlock(level, pos, false);
            level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.68, pos.m_123343_() + 0.5,
                    14, 0.34, 0.34, 0.34, 0.075);
            // The spread of stains around the wound happens once per tree. Later hits only add the
            // stain on the hit block and the particles.
            if (!record.stained()) {
                addBloodStains(level, pos);
                record.markStained();
                phaseData.changed();
            }
            level.m_5594_(null, pos, ModSounds.BREAKING_TREE.get(), SoundSource.BLOCKS,
                    1.15F, 0.91F + level.f_46441_.m_188501_() * 0.12F);
        });
    }

    /**
     * Cancelled breaks are ignored, so no blood appears for a block that stays in place.
     */
    @SubscribeEvent
    public static void breakLog(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.isCanceled()) {
            return;
        }

        if (WorldPhaseData.get(level).phase(level) < 3) {
            return;
        }

        BlockPos pos = event.getPos();
        // Ores burst with blood instead of bleeding like a tree.
        if (event.getState().m_204336_(Tags.Blocks.ORES)) {
            burstOre(level, pos);
            return;
        }
        if (!TreeScanner.isLog(event.getState())) {
            return;
        }

        TreeScanner.scan(level, pos).ifPresent(tree -> {
            WorldPhaseData phaseData = WorldPhaseData.get(level);
            WorldPhaseData.TreeRecord record = phaseData.tree(tree, level.m_7328_());
            if (!record.cursed()) {
                return;
            }
            // Unlike a hit, every break of a cursed log spreads stains, whatever the stained flag
            // says. Duplicate stains are filtered in addBloodStain.
            addBloodStainOnBlock(level, pos, false);
            addBloodStains(level, pos);
            level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.72, pos.m_123343_() + 0.5,
                    28, 0.42, 0.28, 0.42, 0.085);

            // Each tree gets only one heart. Later breaks only play the explode sound, and only
            // while a HeartEntity remains within 8 blocks of the broken log.
            if (record.heartSpawned()) {
                AABB heartSearchArea = new AABB(pos).m_82400_(8.0);

                boolean heartStillAlive = !level.m_45976_(HeartEntity.class, heartSearchArea).isEmpty();

                if (heartStillAlive) {
                    level.m_5594_(null, pos, ModSounds.TREE_EXPLODE.get(), SoundSource.BLOCKS,
                            1.35F, 0.94F + level.f_46441_.m_188501_() * 0.1F);
                }

                return;
            }

            if (!record.stained()) {
                record.markStained();
            }

            level.m_5594_(null, pos, ModSounds.TREE_EXPLODE.get(), SoundSource.BLOCKS,
                    1.75F, 0.88F + level.f_46441_.m_188501_() * 0.12F);

            // The heart is spawned and recorded before changed() is called, so the record change
            // is reported along with the stained flag set just above.
            spawnReferenceHeartBlood(level, pos);
            level.m_7967_(HeartEntity.create(level, pos));
            record.markHeartSpawned();
            phaseData.changed();
        });
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        WorldStructureCommands.register(event.getDispatcher());
        // Operator-only subcommand for phase 5. "view <step>" prepares a step for the calling
        // player and "<step>" forces it on the level. With no argument it pauses the blood flood,
        // sets the phase override to 5 and reports the current step.
        DevCommands.phase(event.getDispatcher(), Commands.m_82127_("5")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("view")
                        .then(Commands.m_82129_("step", StringArgumentType.word())
                                .suggests(WorldEvents::suggestPhase5Steps)
                                .executes(context -> runPhase5Step(context, true))))
                .then(Commands.m_82129_("step", StringArgumentType.word())
                        .suggests(WorldEvents::suggestPhase5Steps)
                        .executes(context -> runPhase5Step(context, false)))
                .executes(context -> {
                    ServerLevel level = context.getSource().m_81372_();
                    BloodFlood.pause(level);
                    WorldPhaseData.get(level).setPhaseOverride(5);
                    Phase5.Step step = Phase5.Phase5Data.get(level).step();
                    context.getSource().m_81324_().m_288197_(() -> Component.m_237113_(
                            "Phase 5 current step: " + step.name().toLowerCase(Locale.ROOT)), false);
                    return 1;
                }));
        event.getDispatcher().register(Commands.m_82127_("world")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("phase")
                        .then(Commands.m_82129_("phase", IntegerArgumentType.integer(1, 5))
                                .executes(context -> {
                                    // The chosen phase, 1 to 5, is also returned as the command
                                    // result.
                                    int phase = IntegerArgumentType.getInteger(context, "phase");
                                    BloodFlood.pause(context.getSource().m_81372_());
                                    WorldPhaseData.get(context.getSource().m_81372_()).setPhaseOverride(phase);
                                    return phase;
                                }))
                        .then(Commands.m_82127_("natural")
                                .executes(context -> {
                                    ServerLevel level = context.getSource().m_81372_();
                                    // While the finale preview is restoring, the command does
                                    // nothing and returns 0.
                                    if (FinaleSequence.previewRestoring(level)) {
                                        return 0;
                                    }
                                    BloodFlood.pause(level);
                                    // If an active finale preview cannot be stopped (stop returns
                                    // 0), the command aborts. By then the flood is already paused.
                                    if (FinaleSequence.previewActive(level) && FinaleSequence.stop(level) == 0) {
                                        return 0;
                                    }
                                    PhaseRedMood.set(level, false);
                                    VideoSequence.releaseToNatural(level);
                                    // A ready or changing phase 6 preview keeps story phase 6.
                                    // Otherwise an override of 0 is written, which the phase logic
                                    // in WorldPhaseData interprets.
                                    if (Phase6.previewReady(level) || Phase6.previewChanging(level)) {
                                        WorldPhaseData.get(level).setStoryPhaseOverride(6);
                                    } else {
                                        WorldPhaseData.get(level).setPhaseOverride(0);
                                    }
                                    return 1;
                                }))));
    }

    /**
     * Offers six step names. runPhase5Step also accepts "face" and "none", which are not
     * suggested.
     */
    private static CompletableFuture<Suggestions> suggestPhase5Steps(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        for (String step : new String[]{"first_tree", "fallen_tree", "heart_broken",
                "second_tree", "fallen_face", "notch_guts"}) {
            builder.suggest(step);
        }
        return builder.buildFuture();
    }

    /**
     * Matches the step case-insensitively. An unknown name lists the valid steps and returns 0.
     */
    private static int runPhase5Step(CommandContext<CommandSourceStack> context, boolean view) {
        String raw = StringArgumentType.getString(context, "step");
        Phase5.Step step = switch (raw.toLowerCase(Locale.ROOT)) {
            case "first_tree" -> Phase5.Step.FIRST_TREE;
            case "fallen_tree" -> Phase5.Step.FALLEN_TREE;
            case "heart_broken" -> Phase5.Step.HEART_BROKEN;
            case "second_tree" -> Phase5.Step.SECOND_TREE;
            case "face", "fallen_face" -> Phase5.Step.FACE;
            case "notch_guts" -> Phase5.Step.NOTCH_GUTS;
            case "none" -> Phase5.Step.NONE;
            default -> null;
        };
        if (step == null) {
            context.getSource().m_81324_().m_81352_(Component.m_237113_(
                    "Steps: first_tree, fallen_tree, heart_broken, second_tree, fallen_face, notch_guts"));
            return 0;
        }
        if (view) {
            // Any CommandSyntaxException raised in this block is reported as the command needing a
            // player. A false result from Phase5.view returns 0 without a message.
            try {
                if (!Phase5.view(context.getSource().m_81375_(), step)) {
                    return 0;
                }
            } catch (CommandSyntaxException ignored) {
                context.getSource().m_81324_().m_81352_(Component.m_237113_(
                        "The /world phase 5 view command must be run by a player."));
                return 0;
            }
        } else if (!Phase5.force(context.getSource().m_81372_(), step)) {
            context.getSource().m_81324_().m_81352_(Component.m_237113_(
                    "No supported river-bank site for the fallen head beside the cave. The previous scene is unchanged."));
            return 0;
        }
        // The echo uses the text as typed, so "FACE" prints "FACE" even though it maps to
        // Step.FACE.
        context.getSource().m_81324_().m_288197_(() -> Component.m_237113_(
                "Phase 5: " + raw + (view ? " (view prepared)" : "")), true);
        return 1;
    }

    /**
     * Runs every tick. Each minecart within 5 blocks of a player's bounding box is steered
     * horizontally toward the player nearest to it.
     */
    private static void pullMinecarts(ServerLevel level) {
        // Entity ids already handled this tick, so a cart near several players is pushed only
        // once.
        Set<Integer> handled = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            AABB area = player.m_20191_().m_82400_(5.0);
            for (AbstractMinecart cart : level.m_45976_(AbstractMinecart.class, area)) {
                if (!handled.add(cart.m_19879_())) {
                    continue;
                }
                // The nearest player is searched within 5 blocks of the cart. If it is not a
                // ServerPlayer, the cart is left alone.
                ServerPlayer nearest = level.m_45930_(cart, 5.0) instanceof ServerPlayer found
                        ? found : null;
                if (nearest == null) {
                    continue;
                }
                Vec3 toward = new Vec3(nearest.m_20185_() - cart.m_20185_(), 0.0,
                        nearest.m_20189_() - cart.m_20189_());
                // Skips carts almost directly under the player, where the direction would be
                // unstable.
                if (toward.m_82556_() < 0.04) {
                    continue;
                }
                // For a cart 3 blocks east of the player, toward is (-3, 0, 0), so the horizontal
                // velocity becomes (-0.24, 0). The vertical velocity is kept.
                Vec3 impulse = toward.m_82541_().m_82490_(0.24);
                cart.m_20334_(impulse.f_82479_, cart.m_20184_().f_82480_, impulse.f_82481_);
                cart.f_19864_ = true;
            }
        }
    }

    /**
     * For each player, every flower within 30 blocks (squared distance at most 900) must stay seen
     * through consecutive scans for 300 ticks. It is then broken and its timer dropped.
     */
    private static void updateFlowers(ServerLevel level, long gameTime) {
        Map<Long, FlowerExposure> exposures = FLOWER_EXPOSURES.computeIfAbsent(level, ignored -> new HashMap<>());
        Set<Long> seen = new HashSet<>();
        List<BlockPos> breakNow = new ArrayList<>();

        for (ServerPlayer player : level.m_6907_()) {
            BlockPos base = player.m_20183_();
            // This is a 61-block cube per player per scan. The distance test trims it to a sphere.
            for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-30, -30, -30), base.m_7918_(30, 30, 30))) {
                if (base.m_123331_(pos) > 900.0) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                if (!state.m_204336_(BlockTags.f_13041_)) {
                    continue;
                }

                long key = pos.m_121878_();
                // A flower in range of several players is counted once per scan.
                if (!seen.add(key)) {
                    continue;
                }
                FlowerExposure exposure = exposures.get(key);
                // A flower absent from the previous scan restarts its timer. For example, last
                // seen at 1200 and seen again at 1320: the gap of 120 exceeds 62, so firstSeen
                // becomes 1320.
                if (exposure == null || gameTime - exposure.lastSeen > FLOWER_SCAN_INTERVAL + 2) {
                    exposure = new FlowerExposure(gameTime, gameTime);
                    exposures.put(key, exposure);
                } else {
                    exposure.lastSeen = gameTime;
                }

                // First seen at 1200 and seen on every scan after that, a flower is broken on the
                // 1500 scan.
                if (gameTime - exposure.firstSeen >= 300) {
                    breakNow.add(pos.m_7949_());
                }
            }
        }

        // Breaking happens after the scan loop, so the world is not changed while the flowers are
        // being gathered.
        for (BlockPos pos : breakNow) {
            level.m_46961_(pos, false);
            exposures.remove(pos.m_121878_());
        }

        Iterator<Map.Entry<Long, FlowerExposure>> iterator = exposures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, FlowerExposure> entry = iterator.next();
            // An entry missed on this scan is only 60 ticks old and survives. It is removed on the
            // next scan unless its block is no longer in the flower tag.
            if (gameTime - entry.getValue().lastSeen > FLOWER_SCAN_INTERVAL + 2
                    || !level.m_8055_(BlockPos.m_122022_(entry.getKey())).m_204336_(BlockTags.f_13041_)) {
                iterator.remove();
            }
        }
    }

    /**
     * Around each player, the box spans 10 blocks horizontally, 7 down and 10 up. Leaves with a
     * log within 3 blocks are candidates, and up to 7 random ones are broken per call.
     */
    private static void shedNearbyLeaves(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            List<BlockPos> candidates = new ArrayList<>();
            BlockPos base = player.m_20183_();
            for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-10, -7, -10), base.m_7918_(10, 10, 10))) {
                BlockState state = level.m_8055_(pos);
                if (state.m_204336_(BlockTags.f_13035_) && hasLogNearby(level, pos)) {
                    candidates.add(pos.m_7949_());
                }
            }

            for (int i = 0; i < 7 && !candidates.isEmpty(); i++) {
                // Removing the chosen entry from the list means no position is picked twice. With
                // 4 candidates, all 4 go. With 12, 7 go.
                BlockPos pos = candidates.remove(level.f_46441_.m_188503_(candidates.size()));
                level.m_46961_(pos, false);
            }
        }
    }

    static boolean isLeafEventActive(long elapsedPhaseTicks) {
        // Leaf shedding starts 600 ticks into the phase, then runs for the first
        // LEAF_EVENT_DURATION_TICKS of every LEAF_EVENT_INTERVAL_TICKS cycle.
        if (elapsedPhaseTicks < 600L) {
            return false;
        }
        // With elapsed ticks of 600 or 799, the offset is 0 or 199, so shedding is active. At 800
        // it is not, and at 8600 the offset wraps to 0 and shedding is active again.
        long offset = Math.floorMod(elapsedPhaseTicks - 600L, LEAF_EVENT_INTERVAL_TICKS);
        return offset < LEAF_EVENT_DURATION_TICKS;
    }

    /**
     * Three stacked bursts around the broken log, widest and lowest at the bottom, for the moment
     * a heart appears.
     */
    private static void spawnReferenceHeartBlood(ServerLevel level, BlockPos pos) {
        level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.72, pos.m_123343_() + 0.5,
                54, 0.28, 0.40, 0.28, 0.22);
        level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.52, pos.m_123343_() + 0.5,
                78, 0.78, 0.24, 0.78, 0.150);
        level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.18, pos.m_123343_() + 0.5,
                42, 1.00, 0.08, 1.00, 0.085);
    }

    /**
     * Checks the 7×7×7 cube centred on the leaf and stops at the first log found.
     */
    private static boolean hasLogNearby(ServerLevel level, BlockPos leaf) {
        for (BlockPos nearby : BlockPos.m_121940_(leaf.m_7918_(-3, -3, -3), leaf.m_7918_(3, 3, 3))) {
            if (TreeScanner.isLog(level.m_8055_(nearby))) {
                return true;
            }
        }
        return false;
    }

    private static void addBloodStains(ServerLevel level, BlockPos woundedLog) {
        for (BloodStainEntity stain : BloodStainEntity.createFor(level, woundedLog)) {
            addBloodStain(level, stain);
        }
    }

    private static void addBloodStainOnBlock(ServerLevel level, BlockPos support, boolean groundPattern) {
        addBloodStain(level, BloodStainEntity.createOnBlock(level, support, groundPattern));
    }

    /**
     * A stain is spawned only if no other stain lies within 0.08 blocks on each axis. This keeps
     * repeated hits from piling stains on one spot.
     */
    private static void addBloodStain(ServerLevel level, BloodStainEntity stain) {

        AABB duplicateSearch = new AABB(
                stain.m_20185_() - 0.08,
                stain.m_20186_() - 0.08,
                stain.m_20189_() - 0.08,
                stain.m_20185_() + 0.08,
                stain.m_20186_() + 0.08,
                stain.m_20189_() + 0.08
        );

        if (level.m_45976_(BloodStainEntity.class, duplicateSearch).isEmpty()) {
            level.m_7967_(stain);
        }
    }

    /**
     * Whether an ore bursts is decided by WorldPhaseData.oreBursts for this position. Ores it
     * rejects break without effects.
     */
    private static void burstOre(ServerLevel level, BlockPos pos) {
        WorldPhaseData data = WorldPhaseData.get(level);
        if (!data.oreBursts(pos, level.m_7328_())) {
            return;
        }
        addBloodStainOnBlock(level, pos, false);
        level.m_5594_(null, pos, ModSounds.TREE_EXPLODE.get(), SoundSource.BLOCKS,
                1.65F, 0.82F + level.f_46441_.m_188501_() * 0.15F);
        level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5D, pos.m_123342_() + 0.55D, pos.m_123343_() + 0.5D,
                150, 0.72D, 0.70D, 0.72D, 0.20D);
        // The depth test runs first, so claimBrainSpawn is never called for ores within 16 blocks
        // of level.m_141937_(). The second burst is centred 7 blocks below the ore.
        if (pos.m_123342_() > level.m_141937_() + 16 && data.claimBrainSpawn(pos, level.m_7328_())
                && BrainStructure.place(level, pos)) {
            level.m_8767_(ModParticles.BLOOD.get(), pos.m_123341_() + 0.5D, pos.m_123342_() - 7.0D,
                    pos.m_123343_() + 0.5D, 210, 2.0D, 1.45D, 2.0D, 0.16D);
        }
    }

    /**
     * The last log position a player hit and the game time of that hit.
     */
    private record HitNotice(BlockPos pos, long gameTime) {
    }

    /**
     * Game time of the first scan in the current unbroken run that saw a flower, and of the latest
     * such scan.
     */
    private static final class FlowerExposure {
        private final long firstSeen;
        private long lastSeen;

        private FlowerExposure(long firstSeen, long lastSeen) {
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
        }
    }
}
