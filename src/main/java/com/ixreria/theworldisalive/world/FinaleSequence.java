/*
 * Runs a staged finale around a tree built from a structure file high in the sky, and stores its
 * progress as per-level SavedData so that it survives restarts. Commands move stage from OFF
 * through SURVEY, BUILD and READY into ASCENT, SANCTUARY, OMEN and ATTACK, and revert sends it
 * through RESTORE back to OFF. The LevelTickEvent handler advances the active stage in small
 * batches, each limited by a count and a nanosecond deadline. Block edits go through the
 * SceneJournal so that restoration can undo them, and spawned entities are tracked by UUID in
 * actors, attackActors and retiredActors. Each visitor's return point is recorded when they join
 * and replayed by returnVisitors, or at login or respawn for players who were away.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.EyeEntity;
import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.network.RitualNetwork;
import com.ixreria.theworldisalive.registry.ModBlocks;
import com.ixreria.theworldisalive.registry.ModItems;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.util.TreeAttackMotion;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class FinaleSequence extends SavedData {
   /**
    * Stage values, stored as an int in stage and saved under "Stage". Their order matters because
    * many checks test stage >= READY or stage >= SANCTUARY. RESTORE is numbered last, so those
    * checks exclude it explicitly, as in the stage >= READY && stage != RESTORE guards.
    */
   private static final int OFF = 0;
   private static final int SURVEY = 1;
   private static final int BUILD = 2;
   private static final int READY = 3;
   private static final int ASCENT = 4;
   private static final int SANCTUARY = 5;
   private static final int OMEN = 6;
   private static final int ATTACK = 7;
   private static final int RESTORE = 8;
   /**
    * Added with m_20049_ to each entity this class spawns, and also used as the SavedData name in
    * get. actorLoaded and removeActors recognise scene entities by this tag.
    */
   private static final String TAG = "lookout_finale";
   private static final ResourceLocation LIVING = new ResourceLocation("theworldisalive", "structures/sacred_tree_living.nbt");
   private static final ResourceLocation CORRUPTED = new ResourceLocation("theworldisalive", "structures/sacred_tree.nbt");
   /**
    * Offsets, tried in order, for where the tree root should land relative to the player position
    * saved in search. survey moves to the next entry when a site is rejected, and gives up after
    * the ninth.
    */
   private static final int[][] SITES = new int[][]{{0, 0}, {192, 0}, {0, 192}, {-192, 0}, {0, -192}, {192, 192}, {-192, 192}, {192, -192}, {-192, -192}};
   private int stage;
   /**
    * One progress index shared by three steps. survey counts scanned columns. build counts model
    * cells. platform keeps counting past the model volume into the cloud cells. survey therefore
    * resets it to 0 before switching to BUILD.
    */
   private int cursor;
   /**
    * Index into SITES for the site currently being surveyed.
    */
   private int candidate;
   /**
    * The mode passed to prepare. build replays it once the tree reaches READY: 2 visits, 1 or 3
    * starts the ascent (3 automatic), and any other value reports status.
    */
   private int pendingMode;
   /**
    * Phase override that was active before the first claimPhase. returnVisitors restores it.
    */
   private int previousPhase;
   /**
    * Ticks spent in the current stage. It advances only while the owner is online, alive and in
    * this level. The move from OMEN to ATTACK subtracts RED_DELAY, so ATTACK counts on from 0.
    */
   private int elapsed;
   private int corruptionCursor;
   /**
    * Stays -1 while the player is still climbing. Once the climb threshold is reached it counts up
    * from 0, and arrive runs at 180.
    */
   private int passageTicks = -1;
   private int woundCursor;
   private int bloodCursor;
   private boolean bloodRequested;
   private boolean raisingTree;
   private boolean endingShown;
   /**
    * A value below 1 means upgradeLighting still has journal positions to convert. relight sets it
    * to 0, and prepare sets it to 1 because a newly built tree already uses litMaterial.
    */
   private int lightingVersion = 1;
   private int lightingCursor;
   /**
    * A saved value below 4 makes tickScene retire the whole attack before continuing.
    */
   private int attackRigVersion = 4;
   private int attackAge;
   /**
    * Written into each attack entity's persistent data as "FinaleAttackRun". retireAttack replaces
    * it, so GutsEntity actors from an earlier run are discarded when their chunk loads them again.
    */
   private UUID attackRun;
   private final Set<UUID> attackActors = new HashSet<>();
   /**
    * Not saved. After a reload it is rebuilt from journal.positions(), and the saved
    * lightingCursor indexes into that rebuilt array.
    */
   private transient long[] lightingPositions;
   private boolean cinematic;
   private boolean seedTaken;
   private boolean paused;
   private boolean phaseClaimed;
   private boolean wounded;
   private boolean tentaclesStarted;
   private boolean anatomyReleased;
   private boolean previousStoryPhase;
   /**
    * Delay constants in ticks.
    */
   private static final int NIGHT_DELAY = 80;
   /**
    * OMEN lasts this many ticks before the tick moves to ATTACK.
    */
   private static final int RED_DELAY = 280;
   /**
    * rebuildAttack restarts elapsed from this value.
    */
   private static final int TENTACLE_DELAY = 360;
   private BlockPos origin;
   private BlockPos search;
   private UUID owner;
   private UUID seedDisplay;
   private Vec3 ascentStart;
   private SceneJournal journal;
   /**
    * actors holds scene entities that may still exist. retiredActors keeps every removed UUID so
    * that actorLoaded cancels those entities if a chunk loads them again.
    */
   private final Set<UUID> actors;
   private final Set<UUID> retiredActors;
   /**
    * Return points keyed by player UUID, kept in insertion order. Players who were offline or not
    * m_6084_ when returnVisitors ran are moved to pendingReturns, which login and respawn replay.
    */
   private final Map<UUID, FinaleSequence.ReturnPoint> visitors;
   private final Map<UUID, FinaleSequence.ReturnPoint> pendingReturns;
   private transient VoxelStructure living;
   private transient VoxelStructure corrupted;
   /**
    * Counts consecutive ensureSeed calls that could not find the display item. A replacement is
    * spawned only on the second miss.
    */
   private transient int missingSeedChecks;
   /**
    * Set by previewAt when it jumps straight into ATTACK. While it is set, the paused tick keeps
    * running blood, corruption and wound batches until all three finish, and previewPrepared
    * reports false.
    */
   private transient boolean preparingPreview;

   public FinaleSequence() {
      this.origin = BlockPos.f_121853_;
      this.search = BlockPos.f_121853_;
      this.ascentStart = Vec3.f_82478_;
      this.journal = new SceneJournal();
      this.actors = new HashSet<>();
      this.retiredActors = new HashSet<>();
      this.visitors = new LinkedHashMap<>();
      this.pendingReturns = new LinkedHashMap<>();
   }

   /**
    * Fetches or creates this level's instance, loading it from a saved tag through load or
    * starting from the constructor defaults.
    */
   public static FinaleSequence get(ServerLevel level) {
      return level.m_8895_().m_164861_(FinaleSequence::load, FinaleSequence::new, "lookout_finale");
   }

   /**
    * Loads the living or corrupted model on first use and caches it in a non-saved field. If the
    * load yields null, requireNonNull throws a NullPointerException naming the missing file.
    */
   private VoxelStructure tree(ServerLevel level, boolean dead) {
      if (dead) {
         if (this.corrupted == null) {
            this.corrupted = VoxelStructure.load(level.m_7654_(), CORRUPTED);
         }

         return Objects.requireNonNull(this.corrupted, "Missing sacred_tree.nbt");
      } else {
         if (this.living == null) {
            this.living = VoxelStructure.load(level.m_7654_(), LIVING);
         }

         return Objects.requireNonNull(this.living, "Missing sacred_tree_living.nbt");
      }
   }

   /**
    * Tree root, at 55, 0, 71 from origin, the corner of the model. The altar is 21 blocks toward
    * negative z from it and the landing 29, so arrivals come down 8 blocks beyond the altar.
    */
   private BlockPos root() {
      return this.origin.m_7918_(55, 0, 71);
   }

   private BlockPos altar() {
      return this.root().m_7918_(0, 0, -21);
   }

   private BlockPos landing() {
      return this.root().m_7918_(0, 0, -29);
   }

   /**
    * Box of 130 by 150 by 144 blocks around the model. It serves protection and hostile clearing
    * as is, seed reach when inflated by 8, and the final entity sweep when inflated by 64.
    */
   private AABB bounds() {
      return new AABB(this.origin.m_7918_(-4, -8, -4), this.origin.m_7918_(126, 142, 140));
   }

   public static boolean protects(ServerLevel level, BlockPos pos) {
      FinaleSequence data = get(level);
      return data.protectsPosition(pos);
   }

   /**
    * Protection applies only from BUILD onward. During SURVEY nothing has been placed yet.
    */
   boolean protectsPosition(BlockPos pos) {
      return this.stage != OFF && this.stage != SURVEY && this.bounds().m_82390_(Vec3.m_82512_(pos));
   }

   /**
    * Swaps three vanilla states for their sacred counterparts. The wood keeps its
    * RotatedPillarBlock.f_55923_ value, and the leaves get LeavesBlock.f_54419_ set to true. Any
    * other state comes back unchanged, so applying the map twice changes nothing further. build,
    * the altar and upgradeLighting all use it.
    */
   static BlockState litMaterial(BlockState state) {
      if (state.m_60713_(Blocks.f_50011_)) {
         return ModBlocks.SACRED_WOOD.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, state.m_61143_(RotatedPillarBlock.f_55923_));
      } else if (state.m_60713_(Blocks.f_50050_)) {
         return ModBlocks.SACRED_GREEN_LEAVES.get().m_49966_().m_61124_(LeavesBlock.f_54419_, true);
      } else if (state.m_60713_(Blocks.f_50542_)) {
         return ModBlocks.SACRED_CLOUD.get().m_49966_();
      } else {
         return state;
      }
   }

   /**
    * Restarts the lighting conversion for a tree that already exists, in any stage from READY
    * through ATTACK. Clearing the position array makes upgradeLighting rebuild it from the journal
    * on its next call.
    */
   public static int relight(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage >= READY && data.stage != RESTORE) {
         data.lightingVersion = 0;
         data.lightingCursor = 0;
         data.lightingPositions = null;
         data.m_77762_();
         ModFeedback.send(
            player, Component.m_237113_("Updating lighting on the existing tree; player edits and the restoration journal are preserved.")
         );
         return 1;
      } else {
         return fail(player, "Prepare the tree first: /sacredtree prepare.");
      }
   }

   /**
    * Converts up to 700 journal positions per tick, stopping early once 3 ms have passed. The
    * deadline is checked after each position, so at least one is handled. Blocks that already
    * match their lit form are not rewritten.
    */
   void upgradeLighting(ServerLevel level) {
      if (this.lightingVersion >= 1) {
         return;
      }

      if (this.lightingPositions == null) {
         this.lightingPositions = this.journal.positions();
      }

      long deadline = System.nanoTime() + 3000000L;

      for (int count = 0; count < 700 && this.lightingCursor < this.lightingPositions.length; count++) {
         BlockPos pos = BlockPos.m_122022_(this.lightingPositions[this.lightingCursor++]);
         BlockState current = level.m_8055_(pos);
         BlockState lit = litMaterial(current);
         if (!current.equals(lit)) {
            this.journal.write(level, pos, lit, false);
         }

         if (System.nanoTime() >= deadline) {
            break;
         }
      }

      // Only a finished pass sets the version back to 1. A partial pass resumes from
      // lightingCursor on the next tick.
      if (this.lightingCursor >= this.lightingPositions.length) {
         this.lightingVersion = 1;
         this.lightingPositions = null;
      }

      this.m_77762_();
   }

   /**
    * The mode decides what happens once a tree exists: 2 visits, 1 starts a manual ascent, 3 an
    * automatic one, and anything else prints status. Without a tree, prepare records the mode and
    * starts the survey at the player's position.
    */
   public static int prepare(ServerPlayer player, int mode) {
      ServerLevel level = player.m_284548_();
      if (level.m_46472_() != Level.f_46428_) {
         return fail(player, "The tree is integrated into the current Overworld. Run the command there.");
      }

      FinaleSequence data = get(level);
      if (data.stage == RESTORE) {
         return fail(player, "Wait for /world video finale revert to finish.");
      } else if (data.stage == SURVEY || data.stage == BUILD) {
         return fail(player, "The tree is already being prepared: /world video finale status.");
      } else if (data.stage >= READY) {
         if (mode == 2) {
            return visit(player);
         } else if (mode != 1 && mode != 3) {
            ModFeedback.send(player, Component.m_237113_(status(level)));
            return 1;
         } else {
            return data.beginAscent(player, mode == 3);
         }
      } else {
         // The living model is loaded first, so a missing structure throws before any field below
         // is reset.
         data.tree(level, false);
         data.seedTaken = false;
         data.seedDisplay = null;
         data.corruptionCursor = 0;
         data.woundCursor = 0;
         data.wounded = false;
         data.tentaclesStarted = false;
         data.anatomyReleased = false;
         data.bloodCursor = 0;
         data.bloodRequested = false;
         data.endingShown = false;
         // Resetting the attack run and actor list means GutsEntity actors from an earlier scene
         // no longer match and are discarded on load.
         data.attackRigVersion = 4;
         data.attackAge = 0;
         data.attackRun = UUID.randomUUID();
         data.attackActors.clear();
         data.owner = player.m_20148_();
         data.pendingMode = mode;
         data.search = player.m_20183_();
         data.candidate = 0;
         data.cursor = 0;
         data.stage = SURVEY;
         data.paused = false;
         data.chooseSite(level);
         data.m_77762_();
         // These resets come after m_77762_ but still reach the saved tag, because the same object
         // is written later.
         data.lightingVersion = 1;
         data.lightingCursor = 0;
         data.lightingPositions = null;
         ModFeedback.send(
            player, Component.m_237113_("Preparing only the tree from the map, without replacing your world. /world video finale status")
         );
         return 1;
      }
   }

   /**
    * Places origin so that root lands exactly on search plus the site offset. For example,
    * candidate 1 with the player at x=100, z=50 gives origin x = 100+192-55 = 237, so root x = 292
    * and root z = 50.
    */
   private void chooseSite(ServerLevel level) {
      VoxelStructure model = this.tree(level, false);
      int base = skyBase(level.m_151558_(), model.sizeY());
      this.origin = new BlockPos(
         this.search.m_123341_() + SITES[this.candidate][0] - 55, base, this.search.m_123343_() + SITES[this.candidate][1] - 71
      );
   }

   /**
    * Keeps 8 blocks of headroom above the tree, capped at 768. A build height of 320 with a tree
    * height of 136 gives min(768, 320-136-8) = 176. At least 912 is needed to reach 768.
    */
   static int skyBase(int maxBuildHeight, int treeHeight) {
      return Math.min(768, maxBuildHeight - treeHeight - 8);
   }

   /**
    * Only the first claim records the phase that was active before, so moving from phase 7 to 8 to
    * 9 still restores the phase from before the finale.
    */
   private void claimPhase(ServerLevel level, int phase) {
      if (!this.phaseClaimed) {
         this.previousPhase = WorldPhaseData.get(level).phaseOverride();
         this.phaseClaimed = true;
         this.previousStoryPhase = WorldPhaseData.get(level).isStoryPhase();
      }

      WorldPhaseData.get(level).setStoryPhaseOverride(phase);
   }

   /**
    * A deferred return point is reused if there is one. putIfAbsent keeps the first recorded
    * point, so rejoining while standing on the tree does not replace the player's real origin. The
    * joining player also becomes the owner that drives the tick.
    */
   private void join(ServerPlayer player) {
      FinaleSequence.ReturnPoint deferred = this.pendingReturns.remove(player.m_20148_());
      this.visitors.putIfAbsent(player.m_20148_(), deferred != null ? deferred : FinaleSequence.ReturnPoint.of(player));
      this.owner = player.m_20148_();
      this.m_77762_();
   }

   /**
    * Allowed only from READY, or again during ASCENT to restart it. An automatic ascent looks for
    * a clear corridor within 50 blocks and teleports there. A manual one starts where the player
    * stands.
    */
   private int beginAscent(ServerPlayer player, boolean automatic) {
      if (this.stage != READY && this.stage != ASCENT) {
         return fail(player, "Test the ascent before the altar; revert the finale to repeat the entire scene.");
      } else {
         Optional<Vec3> clear = automatic
            ? SceneSafety.ascentPosition(player.m_284548_(), player, player.m_20182_(), 50.0)
            : Optional.of(player.m_20182_());
         if (clear.isEmpty()) {
            return fail(player, "No unobstructed local ascent corridor. Move into the open; no terrain was changed.");
         } else {
            this.join(player);
            if (automatic) {
               player.m_8999_(
                  player.m_284548_(),
                  clear.get().f_82479_,
                  clear.get().f_82480_,
                  clear.get().f_82481_,
                  player.m_146908_(),
                  player.m_146909_()
               );
            }

            this.stage = ASCENT;
            this.cinematic = automatic;
            this.paused = false;
            this.elapsed = 0;
            this.passageTicks = -1;
            // Read after the teleport, so the automatic climb column and the eye height floor both
            // start from the destination.
            this.ascentStart = player.m_20182_();
            this.claimPhase(player.m_284548_(), 7);
            this.m_77762_();
            ModFeedback.send(
               player,
               Component.m_237113_(
                  automatic
                     ? "Phase 7: test ascent. /world video finale stop returns you to safety."
                     : "Phase 7: build your pillar and climb. The swarm follows the ascent; /world phase 7 ascend is the test shortcut."
               )
            );
            return 1;
         }
      }
   }

   /**
    * Before READY, this starts preparation in visit mode. During OMEN or ATTACK it only lands the
    * player on the platform and resumes the flood, without resetting the scene. In any other ready
    * stage, join and arrive move everyone to the sanctuary and reset elapsed.
    */
   public static int visit(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage < READY) {
         return prepare(player, 2);
      } else if (data.stage == RESTORE) {
         return fail(player, "The sanctuary is being restored.");
      } else if (data.stage != OMEN && data.stage != ATTACK) {
         data.join(player);
         return data.arrive(player.m_284548_()) ? 1 : 0;
      } else if (!data.visitPlatform(player)) {
         return 0;
      } else {
         data.paused = false;
         BloodFlood.resume(player.m_284548_());
         data.claimPhase(player.m_284548_(), 9);
         data.m_77762_();
         return 1;
      }
   }

   private boolean visitPlatform(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      // Once the blood flood rises more than one block above the landing, arrivals use the flood's
      // surface position instead of the platform.
      Optional<Vec3> safe = BloodFlood.hasStarted(level) && BloodFlood.height(level) > this.landing().m_123342_() + 1
         ? BloodFlood.safeSurfaceArrival(level, player, Vec3.m_82539_(this.landing()))
         : SceneSafety.platformPosition(level, player, Vec3.m_82539_(this.landing()));
      if (safe.isEmpty()) {
         fail(
            player,
            "The tree arrival area is obstructed or has no floor. Clear the platform; your blocks and return point were not changed."
         );
         return false;
      } else {
         this.join(player);
         land(player, safe.get(), this.visitors.get(player.m_20148_()));
         return true;
      }
   }

   /**
    * Arrivals face yaw and pitch 0, get the gravity setting from their return point back, and have
    * velocity and f_19789_ cleared before the screen transition is sent.
    */
   private static void land(ServerPlayer player, Vec3 pos, FinaleSequence.ReturnPoint point) {
      player.m_8999_(player.m_284548_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
      player.m_20242_(point.noGravity);
      player.m_20256_(Vec3.f_82478_);
      player.f_19789_ = 0.0F;
      RitualNetwork.transition(player, false);
   }

   /**
    * Checks a landing spot for every online visitor in this level before moving anyone. If any
    * visitor has no spot, the scene pauses and everyone is sent back, so nobody is left
    * half-moved. The sanctuary state is set only after every check passes.
    */
   private boolean arrive(ServerLevel level) {
      Map<ServerPlayer, Vec3> destinations = new LinkedHashMap<>();

      for (UUID id : this.visitors.keySet()) {
         ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
         if (player != null && player.m_284548_() == level && player.m_6084_()) {
            Optional<Vec3> safe = SceneSafety.platformPosition(level, player, Vec3.m_82539_(this.landing()));
            if (safe.isEmpty()) {
               fail(player, "No safe arrival point at the sanctuary. The scene is paused and terrain changes are preserved.");
               this.paused = true;
               this.returnVisitors(level);
               this.m_77762_();
               return false;
            }

            destinations.put(player, safe.get());
         }
      }

      this.stage = SANCTUARY;
      this.elapsed = 0;
      this.passageTicks = -1;
      this.paused = false;
      this.claimPhase(level, 8);
      // Eyes from the ascent are retired here. removeEyes skips the seed display.
      this.removeEyes(level);

      for (Map.Entry<ServerPlayer, Vec3> entry : destinations.entrySet()) {
         ServerPlayer player = entry.getKey();
         land(player, entry.getValue(), this.visitors.get(player.m_20148_()));
         RitualNetwork.sendScreenFx(player, 35, 0, 0);
         RitualNetwork.finale(player, 3, 0);
      }

      this.ensureSeed(level);
      this.m_77762_();
      return true;
   }

   /**
    * The display is replaced only after two consecutive misses, which is 80 ticks at the 40-tick
    * call rate in SANCTUARY. A display that is briefly not found therefore does not cause
    * duplicates. A replacement retires the old UUID first, so a late load of the old item is
    * cancelled.
    */
   private void ensureSeed(ServerLevel level) {
      if (!this.seedTaken) {
         level.m_46745_(this.altar());
         if (this.seedDisplay != null && level.m_8791_(this.seedDisplay) instanceof ItemEntity display) {
            display.m_32061_();
            this.missingSeedChecks = 0;
         } else if (this.seedDisplay == null || ++this.missingSeedChecks >= 2) {
            if (this.seedDisplay != null) {
               this.retireSeed(level);
            }

            this.missingSeedChecks = 0;
            ItemEntity entity = new ItemEntity(
               level, this.altar().m_123341_() + 0.5, this.altar().m_123342_() + 2.1, this.altar().m_123343_() + 0.5, seed()
            );
            entity.m_20242_(true);
            entity.m_20256_(Vec3.f_82478_);
            entity.m_149678_();
            entity.m_32061_();
            entity.m_20049_(TAG);
            this.seedDisplay = entity.m_20148_();
            this.actors.add(this.seedDisplay);
            level.m_7967_(entity);
            this.m_77762_();
         }
      }
   }

   private static ItemStack seed() {
      ItemStack stack = new ItemStack(ModItems.SACRED_SEED.get());
      stack.m_41714_(Component.m_237113_("THE SEED"));
      return stack;
   }

   /**
    * The player must stand in the bounds inflated by 8 while SANCTUARY is not paused. The
    * inventory add is tried before seedTaken is set, so a full inventory leaves the seed on the
    * altar.
    */
   public static int giveSeed(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage != SANCTUARY || data.paused || !data.bounds().m_82400_(8.0).m_82390_(player.m_20182_())) {
         return fail(player, "The seed is on the sacred tree's altar: /world phase 8.");
      } else if (data.seedTaken) {
         return fail(player, "The seed was already collected. /world phase 9 tests the attack without another seed.");
      } else if (!player.m_150109_().m_36054_(seed())) {
         return fail(player, "Make room in your inventory for the seed.");
      } else {
         data.seedTaken = true;
         data.retireSeed(player.m_284548_());
         data.m_77762_();
         return 1;
      }
   }

   public static boolean canConsumeSeed(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      return data.stage == SANCTUARY && !data.paused && data.bounds().m_82400_(8.0).m_82390_(player.m_20182_());
   }

   /**
    * Eating the seed jumps straight to OMEN and claims phase 9, whether or not the seed display
    * was collected first.
    */
   public static boolean consumeSeed(ServerPlayer player) {
      if (!canConsumeSeed(player)) {
         return false;
      } else {
         FinaleSequence data = get(player.m_284548_());
         data.join(player);
         data.stage = OMEN;
         data.elapsed = 0;
         data.seedTaken = true;
         data.retireSeed(player.m_284548_());
         data.claimPhase(player.m_284548_(), 9);
         data.m_77762_();
         return true;
      }
   }

   public static int advance(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage == OFF) {
         return prepare(player, 1);
      } else if (data.stage == READY) {
         return data.beginAscent(player, false);
      } else if (data.stage == ASCENT) {
         return data.arrive(player.m_284548_()) ? 1 : 0;
      } else if (data.stage == SANCTUARY) {
         return consumeSeed(player) ? 1 : fail(player, "Approach the altar: /world phase 8.");
      } else if (data.stage == OMEN) {
         // Jumps the OMEN clock to RED_DELAY, so the next tick moves to ATTACK.
         data.elapsed = RED_DELAY;
         data.m_77762_();
         return 1;
      } else {
         return fail(player, "There is no later playable step at the end of the video. /world video finale status");
      }
   }

   /**
    * With immediate set, elapsed jumps to 640. On the next tick it becomes 641, the tentacles
    * spawn because elapsed is at least 100, and OMEN turns into ATTACK with elapsed 641-280 = 361.
    * Outside OMEN, the seed is consumed first to enter OMEN.
    */
   public static int attack(ServerPlayer player, boolean immediate) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage == ATTACK) {
         return immediate
            ? rebuildAttack(player)
            : fail(player, "The attack is active. /tentacles restarts its animations without reverting the tree.");
      } else if (data.stage != OMEN && !consumeSeed(player)) {
         return fail(player, "Visit the tree's altar first: /world phase 8.");
      } else {
         if (immediate) {
            data.elapsed = 640;
         }

         data.m_77762_();
         return 1;
      }
   }

   /**
    * Discards the current attack entities, then rewinds elapsed to TENTACLE_DELAY. Because
    * tentaclesStarted is now false and the stage is ATTACK, the next tick spawns a fresh wave
    * under a new run id. Tree blocks and the journal are left as they are.
    */
   public static int rebuildAttack(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage != ATTACK) {
         return fail(player, "Start the sanctuary attack with /tentacles first.");
      } else {
         data.retireAttack(player.m_284548_());
         data.elapsed = TENTACLE_DELAY;
         data.paused = false;
         data.join(player);
         data.endingShown = false;
         data.m_77762_();
         ModFeedback.send(
            player,
            Component.m_237113_(
               "Attack rebuilt: wooden appendages, strikes and organs expelled toward the base. The tree and restoration journal are preserved."
            )
         );
         return 1;
      }
   }

   /**
    * Only sets the request. The tick then converts the lake 350 cells at a time while not paused,
    * starting again from cell 0.
    */
   public static int bloodLake(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage >= READY && data.stage != RESTORE) {
         data.bloodRequested = true;
         data.bloodCursor = 0;
         data.m_77762_();
         ModFeedback.send(player, Component.m_237113_("Tree blood lake enabled. /world video finale revert restores the scene."));
         return 1;
      } else {
         return fail(player, "Prepare the tree first with /sacredtree.");
      }
   }

   /**
    * Requires a build height of at least 912 so that skyBase returns 768. A tree already at 768 is
    * just visited. Otherwise the old tree is reverted, and raisingTree makes the end of RESTORE,
    * or the owner's next login or respawn, call prepare in visit mode.
    */
   public static int raiseTree(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      FinaleSequence data = get(level);
      if (skyBase(level.m_151558_(), 136) < 768) {
         return fail(player, "Enable the alto_cielo height extension and restart the world before raising the tree.");
      } else if (data.stage == OFF) {
         return prepare(player, 2);
      } else if (data.stage >= READY && data.stage != RESTORE) {
         if (data.root().m_123342_() >= 768) {
            return visit(player);
         } else if (revert(level) == 0) {
            return 0;
         } else {
            data.raisingTree = true;
            data.owner = player.m_20148_();
            data.m_77762_();
            ModFeedback.send(
               player,
               Component.m_237113_(
                  "Raising the sanctuary: restoring its old location and rebuilding at Y768. Your later edits are preserved."
               )
            );
            return 1;
         }
      } else {
         return fail(player, "Wait for the current preparation or restoration to finish.");
      }
   }

   /**
    * Ellipse with radii 32 in x and 35 in z, with a wavy edge. At 0, 0 the value is 0 and the cell
    * is inside. At 33, 0 the value is 1089/1024 = 1.063, which exceeds 0.97-0.008+0.045 = 1.007,
    * so the cell is outside.
    */
   static boolean lakeCell(int x, int z) {
      double edge = x * x / 1024.0 + z * z / 1225.0;
      return edge < 0.97 + 0.055 * Math.sin(x * 0.29) + 0.045 * Math.cos(z * 0.37);
   }

   /**
    * Turns a cell into blood only if the journal owns it and it is still sacred cloud, so blocks
    * the player has changed are left alone.
    */
   static boolean writeLakeCell(ServerLevel level, SceneJournal journal, BlockPos pos) {
      return journal.owns(pos) && level.m_8055_(pos).m_60713_(ModBlocks.SACRED_CLOUD.get())
         ? journal.write(level, pos, ModBlocks.SACRED_BLOOD.get().m_49966_(), false)
         : false;
   }

   /**
    * Walks a 73 by 81 grid, 5913 cells with x from -36 to 36 and z from -40 to 40. It paints the
    * layer one below root, the top layer of the cloud platform. Each call handles up to 350 cells
    * or 2 ms.
    */
   private void spreadBlood(ServerLevel level) {
      if (this.bloodCursor >= 5913) {
         return;
      }

      long deadline = System.nanoTime() + 2000000L;

      for (int n = 0; n < 350 && this.bloodCursor < 5913; n++) {
         int index = this.bloodCursor++;
         int x = index % 73 - 36;
         int z = index / 73 - 40;
         if (lakeCell(x, z)) {
            writeLakeCell(level, this.journal, this.root().m_7918_(x, -1, z));
         }

         if (System.nanoTime() >= deadline) {
            break;
         }
      }

      this.m_77762_();
   }

   /**
    * Pauses the flood and freezes the attack animation before returning visitors. The result is 1
    * only if every online visitor was placed.
    */
   public static int stop(ServerLevel level) {
      FinaleSequence data = get(level);
      if (data.stage == OFF) {
         return 0;
      } else {
         BloodFlood.pause(level);
         data.paused = true;
         data.synchronizeAttack(level, false);
         boolean safe = data.returnVisitors(level);
         data.m_77762_();
         return safe ? 1 : 0;
      }
   }

   /**
    * Pausing here stops the tick from advancing anything further. Only a later resume or preview
    * playback restarts it.
    */
   public static int ending(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage != ATTACK) {
         return fail(player, "The final moments belong to the tree attack: visit the tree and start /tentacles.");
      } else {
         data.endingShown = true;
         data.paused = true;
         data.synchronizeAttack(player.m_284548_(), false);
         data.m_77762_();
         return 1;
      }
   }

   public static boolean endingShown(ServerLevel level) {
      return get(level).endingShown;
   }

   static boolean previewActive(ServerLevel level) {
      return get(level).stage != OFF;
   }

   static boolean previewReady(ServerLevel level) {
      FinaleSequence d = get(level);
      return d.stage >= READY && d.stage != RESTORE;
   }

   static boolean previewRestoring(ServerLevel level) {
      return get(level).stage == RESTORE;
   }

   static void continueNaturalPreparation(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (!data.paused && data.stage == READY && data.pendingMode == 1) {
         ServerPlayer owner = data.owner == null ? null : player.m_284548_().m_7654_().m_6846_().m_11259_(data.owner);
         if (owner == null || owner.m_284548_() != player.m_284548_() || !owner.m_6084_() || owner.m_5833_()) {
            owner = player;
         }

         data.beginAscent(owner, false);
      }
   }

   /**
    * Reports whether the current stage is already past the requested video step. For
    * SEED_AND_ATTACK this applies only during the first 14 seconds of that step, while the scene
    * is already in ATTACK.
    */
   static boolean previewNeedsReset(ServerLevel level, VideoSequence.Step target, double seconds) {
      int stage = get(level).stage;
      return target == VideoSequence.Step.SANCTUARY && stage >= OMEN
         || target == VideoSequence.Step.ASCENT && stage >= SANCTUARY
         || target == VideoSequence.Step.SEED_AND_ATTACK && seconds < VideoPlaybackClock.start(target) + 14.0 && stage >= ATTACK;
   }

   static int previewAt(ServerPlayer player, VideoSequence.Step target, double seconds) {
      ServerLevel level = player.m_284548_();
      FinaleSequence d = get(level);
      if (!previewReady(level)) {
         return 0;
      } else if (target == VideoSequence.Step.ASCENT) {
         return prepare(player, 3);
      } else {
         // Players farther than 96 blocks from root (9216 is 96 squared), or those asking for the
         // SANCTUARY step, go through visit. Nearer players only join.
         if (target == VideoSequence.Step.SANCTUARY || player.m_20182_().m_82557_(Vec3.m_82512_(d.root())) > 9216.0) {
            int visit = visit(player);
            if (visit <= 0) {
               return 0;
            }
         } else {
            d.join(player);
         }

         VideoScenePreview.face(player, Vec3.m_82512_(d.root().m_6630_(20)));
         if (target == VideoSequence.Step.SANCTUARY) {
            return 1;
         } else {
            d.retireAttack(level);
            d.endingShown = false;
            d.paused = true;
            d.seedTaken = true;
            // Converts video seconds into ticks from the start of the step. For example, 30 s in
            // gives 600 ticks, so ATTACK with elapsed 320 and attackAge 500. At 60 s, attackAge is
            // 1100, which also spawns the wave aged 900.
            int offset = (int)Math.max(0.0, (seconds - VideoPlaybackClock.start(VideoSequence.Step.SEED_AND_ATTACK)) * 20.0);
            d.stage = offset < RED_DELAY ? OMEN : ATTACK;
            d.elapsed = d.stage == OMEN ? offset : offset - RED_DELAY;
            d.claimPhase(level, 9);
            if (offset >= 100) {
               d.spawnTentacles(level);
               d.tentaclesStarted = true;
               // Tentacles appear at offset 100, so attackAge is the offset minus 100. The extra
               // wave is aged to the last multiple of 900.
               d.attackAge = Math.max(0, offset - 80 - 20);
               int wave = d.attackAge / 900 * 900;
               if (wave > 0) {
                  d.spawnWoodenWave(level, wave);
               }

               d.synchronizeAttack(level, true);
            }

            d.bloodRequested = offset >= RED_DELAY;
            // Jumping into ATTACK skips the per-tick corruption, so the paused tick catches it up
            // while this flag is set.
            d.preparingPreview = d.stage == ATTACK;
            d.m_77762_();
            RitualNetwork.finale(player, d.stage == ATTACK ? 5 : (offset < NIGHT_DELAY ? 3 : 4), d.elapsed);
            return 1;
         }
      }
   }

   static boolean previewPrepared(ServerLevel level) {
      return !get(level).preparingPreview;
   }

   /**
    * Flips paused only when it disagrees with playing, so repeated calls do not keep saving. The
    * attack entities' motion is synchronised on every call.
    */
   static void previewPlayback(ServerLevel level, boolean playing) {
      FinaleSequence d = get(level);
      if (d.stage >= SANCTUARY && d.stage != RESTORE && !d.endingShown) {
         if (d.paused == playing) {
            d.paused = !playing;
            d.m_77762_();
         }

         d.synchronizeAttack(level, playing);
      }
   }

   /**
    * From SANCTUARY onward the player is first placed on the platform, and a failure leaves the
    * scene paused. During ASCENT the climb restarts from the player's current position with a
    * fresh passage timer.
    */
   public static int resume(ServerPlayer player) {
      FinaleSequence data = get(player.m_284548_());
      if (data.stage == OFF) {
         return 0;
      } else if (data.stage == RESTORE) {
         data.paused = false;
         data.m_77762_();
         return 1;
      } else {
         if (data.stage >= SANCTUARY) {
            if (!data.visitPlatform(player)) {
               return 0;
            }

            data.claimPhase(player.m_284548_(), data.stage == SANCTUARY ? 8 : 9);
         } else if (data.stage == ASCENT) {
            data.join(player);
            data.ascentStart = player.m_20182_();
            data.elapsed = 0;
            data.passageTicks = -1;
            data.claimPhase(player.m_284548_(), 7);
         }

         data.paused = false;
         data.owner = player.m_20148_();
         BloodFlood.resume(player.m_284548_());
         data.m_77762_();
         return 1;
      }
   }

   /**
    * Repeating revert during RESTORE only unpauses it. Otherwise RESTORE is entered only after
    * every visitor has been returned. If any visitor cannot be returned, the scene pauses and the
    * journal is left untouched.
    */
   public static int revert(ServerLevel level) {
      FinaleSequence data = get(level);
      if (data.stage == OFF) {
         return 0;
      } else {
         BloodFlood.clear(level);
         if (data.stage == RESTORE) {
            data.paused = false;
            data.m_77762_();
            return 1;
         } else if (!data.returnVisitors(level)) {
            data.paused = true;
            data.m_77762_();
            return 0;
         } else {
            data.stage = RESTORE;
            data.paused = false;
            data.removeActors(level);
            data.m_77762_();
            return 1;
         }
      }
   }

   /**
    * Players who are offline or not m_6084_ are moved to pendingReturns and count as handled. Only
    * online players with no landing spot keep the map non-empty, making the result false. The
    * phase is restored only if the override is still one of the 7 to 9 values claimed here.
    */
   private boolean returnVisitors(ServerLevel level) {
      BloodFlood.pause(level);
      Iterator<Map.Entry<UUID, FinaleSequence.ReturnPoint>> iterator = this.visitors.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<UUID, FinaleSequence.ReturnPoint> entry = iterator.next();
         ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
         if (player != null && player.m_6084_()) {
            if (restoreVisitor(level, player, entry.getValue())) {
               iterator.remove();
            }
         } else {
            this.pendingReturns.put(entry.getKey(), entry.getValue());
            iterator.remove();
         }
      }

      if (!this.visitors.isEmpty()) {
         return false;
      } else {
         if (this.phaseClaimed) {
            int current = WorldPhaseData.get(level).phaseOverride();
            if (current >= 7 && current <= 9) {
               WorldPhaseData.get(level).restorePhaseOverride(this.previousPhase, this.previousStoryPhase);
            }

            this.phaseClaimed = false;
         }

         return true;
      }
   }

   /**
    * An unknown saved dimension falls back to the m_129783_ level and its m_220360_ position. The
    * client finale mode and transition are cleared before the position check, so a failed return
    * still ends the effects.
    */
   private static boolean restoreVisitor(ServerLevel level, ServerPlayer player, FinaleSequence.ReturnPoint point) {
      ServerLevel destination = level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(point.dimension)));
      Vec3 preferred = point.pos;
      if (destination == null) {
         destination = level.m_7654_().m_129783_();
         preferred = Vec3.m_82539_(destination.m_220360_());
      }

      Optional<Vec3> safe = SceneSafety.safePosition(destination, player, preferred, point.noGravity || player.m_150110_().f_35935_);
      RitualNetwork.finale(player, 0, 0);
      RitualNetwork.transition(player, false);
      if (safe.isEmpty()) {
         ModFeedback.send(
            player,
            Component.m_237113_(
               "No safe ground found for the return. The tree and return point are preserved; find a safe location and retry /world video finale return or revert."
            )
         );
         return false;
      } else {
         Vec3 pos = safe.get();
         player.m_8999_(destination, pos.f_82479_, pos.f_82480_, pos.f_82481_, point.yaw, point.pitch);
         player.m_20242_(point.noGravity);
         player.f_19789_ = 0.0F;
         return true;
      }
   }

   public static String status(ServerLevel level) {
      FinaleSequence d = get(level);
      String s;
      switch (d.stage) {
         case 1:
            s = "Looking for clear sky space (site " + (d.candidate + 1) + "/" + SITES.length + ").";
            break;
         case 2:
            // The percentage divides the shared cursor by a fixed total, not by the model volume,
            // so it does not track the model's real size.
            s = "Importing only the tree and its cloud: " + 100L * d.cursor / 2251125L + "%.";
            break;
         case 3:
            s = "Tree ready: " + d.root().m_123344_() + ". /world phase 7 or /world phase 8.";
            break;
         case 4:
            s = "Phase 7: " + (d.passageTicks < 0 ? "swarm and ascent" : "transition to the sanctuary") + (d.paused ? " (paused)" : "");
            break;
         case 5:
            s = "Phase 8: altar " + d.altar().m_123344_() + "; " + (d.seedTaken ? "seed collected" : "right-click the altar") + ".";
            break;
         case 6:
            s = "Phase 9: seed, night and corruption.";
            break;
         case 7:
            s = "Phase 9: tentacle attack. End of the video's playable segment.";
            break;
         case 8:
            s = "Restoring tree and cloud: " + d.journal.size() + " blocks remaining.";
            break;
         default:
            s = "Finale inactive. /world phase 7 prepares the ascent; /sacredtree visits the tree.";
      }

      return s;
   }

   private static int fail(ServerPlayer player, String message) {
      ModFeedback.send(player, Component.m_237113_(message));
      return 0;
   }

   /**
    * Right-clicking near the altar hands out the seed, and the click is cancelled only when
    * giveSeed succeeds, so other blocks react normally.
    */
   @SubscribeEvent
   public static void interact(PlayerInteractEvent.RightClickBlock event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         FinaleSequence data = get(player.m_284548_());
         if (data.stage == SANCTUARY && !data.paused && event.getPos().m_123331_(data.altar()) <= 36.0 && giveSeed(player) > 0) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
         }
      }
   }

   /**
    * Picking up the display item is always cancelled, so it never enters an inventory by itself.
    * giveSeed then adds a fresh seed when the scene allows it and m_36062_ is not negative.
    */
   @SubscribeEvent
   public static void pickup(EntityItemPickupEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         FinaleSequence data = get(player.m_284548_());
         if (event.getItem().m_20148_().equals(data.seedDisplay)) {
            event.setCanceled(true);
            if (!data.paused && data.stage == SANCTUARY && player.m_150109_().m_36062_() >= 0) {
               giveSeed(player);
            }
         }
      }
   }

   @SubscribeEvent
   public static void login(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         restorePending(player);
      }
   }

   @SubscribeEvent
   public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         restorePending(player);
      }
   }

   /**
    * Reads the data from the m_129783_ level no matter where the player respawned, because return
    * points are kept there. It also finishes a pending raiseTree once RESTORE has reached OFF
    * while the owner was away.
    */
   private static void restorePending(ServerPlayer player) {
      ServerLevel level = player.m_284548_().m_7654_().m_129783_();
      FinaleSequence data = get(level);
      FinaleSequence.ReturnPoint point = data.pendingReturns.get(player.m_20148_());
      if (point != null && restoreVisitor(level, player, point)) {
         data.pendingReturns.remove(player.m_20148_());
         data.m_77762_();
      }

      if (data.stage == OFF && data.raisingTree && player.m_20148_().equals(data.owner)) {
         data.raisingTree = false;
         prepare(player, 2);
         data.m_77762_();
      }
   }

   /**
    * Any tagged entity that was retired, or a GutsEntity whose FinaleAttackRun is missing or
    * differs from the current run, is removed before it joins. A current tree attacker gets its
    * animation age re-derived from attackAge and its Delay, or is retired once its wood has
    * expired.
    */
   @SubscribeEvent
   public static void actorLoaded(EntityJoinLevelEvent event) {
      if (event.getLevel() instanceof ServerLevel level && event.getEntity().m_19880_().contains(TAG)) {
         FinaleSequence data = get(level);
         Entity actor = event.getEntity();
         CompoundTag metadata = actor.getPersistentData();
         boolean oldAttack = actor instanceof GutsEntity
            && (!metadata.m_128403_("FinaleAttackRun") || !metadata.m_128342_("FinaleAttackRun").equals(data.attackRun));
         if (data.retiredActors.contains(actor.m_20148_()) || oldAttack) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
         } else if (actor instanceof GutsEntity guts && guts.isTreeAttacker()) {
            int age = data.attackAge - guts.treeAttackData().m_128451_("Delay");
            if (expiredWood(guts, age)) {
               data.retiredActors.add(actor.m_20148_());
               data.actors.remove(actor.m_20148_());
               data.attackActors.remove(actor.m_20148_());
               event.setCanceled(true);
               actor.m_146870_();
               data.m_77762_();
            } else {
               guts.setTreeAttackAge(age, false);
            }
         }
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.LevelTickEvent event) {
      // Runs only at the end of the tick, and only in the Level.f_46428_ dimension, the one
      // prepare requires.
      if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) {
         FinaleSequence data = get(level);
         if (data.stage != OFF) {
            try {
               // Hostile clearing, the lighting upgrade and the blood lake keep running between
               // BUILD and ATTACK even while the scene is paused. Only the blood lake checks the
               // pause flag.
               if (data.stage >= BUILD && data.stage != RESTORE) {
                  if (level.m_46467_() % 20L == 0L) {
                     SacredSanctuary.clearHostiles(level, data.bounds());
                  }

                  if (data.stage >= READY) {
                     data.upgradeLighting(level);
                  }

                  if (data.bloodRequested && !data.paused) {
                     data.spreadBlood(level);
                  }
               }

               if (!data.paused) {
                  data.tickScene(level);
               } else {
                  data.synchronizeAttack(level, false);
                  if (level.m_46467_() % 20L == 0L && data.stage >= SANCTUARY && data.stage < RESTORE) {
                     data.sendAtmosphere(level);
                  }

                  if (data.preparingPreview && data.stage == ATTACK) {
                     data.spreadBlood(level);
                     data.corruptTree(level);
                     if (!data.wounded) {
                        data.wound(level);
                     }

                     VoxelStructure model = data.tree(level, true);
                     // Catch-up ends only when all three are complete: the 5913 lake cells, the
                     // 374 wound cells, and every cell of the corrupted model.
                     data.preparingPreview = data.bloodCursor < 5913 || !data.wounded || data.corruptionCursor < model.sizeX() * model.sizeY() * model.sizeZ();
                  }
               }
            } catch (RuntimeException failure) {
               LogUtils.getLogger()
                  .error("Sacred-tree scene paused; journal retained for /world video finale revert", failure);
               data.paused = true;
               data.returnVisitors(level);
               data.m_77762_();

               for (ServerPlayer player : level.m_6907_()) {
                  ModFeedback.send(
                     player,
                     Component.m_237113_(
                        "The scene stopped after an error; the journal is preserved. /world video finale revert. See latest.log."
                     )
                  );
               }
            }
         }
      }
   }

   /**
    * SURVEY, BUILD and RESTORE progress on their own. The story stages advance only while the
    * owner is online, alive and in this level. If the owner is offline, the attack just freezes.
    * If the owner is in another level or not m_6084_, the scene stops, except during OMEN and
    * ATTACK, which freeze.
    */
   private void tickScene(ServerLevel level) {
      if (this.stage == SURVEY) {
         this.survey(level);
      } else if (this.stage == BUILD) {
         this.build(level);
      } else if (this.stage == RESTORE) {
         // Undoes up to 1800 journal entries per tick. Only when it reports completion do the
         // stage and the seed and cursor fields reset, followed by a pending raiseTree rebuild.
         if (this.journal.restore(level, 1800)) {
            this.stage = OFF;
            this.seedTaken = false;
            this.seedDisplay = null;
            this.cursor = 0;
            this.corruptionCursor = 0;
            if (this.raisingTree) {
               ServerPlayer player = this.owner == null ? null : level.m_7654_().m_6846_().m_11259_(this.owner);
               if (player != null && player.m_284548_() == level) {
                  this.raisingTree = false;
                  prepare(player, 2);
               }
            }
         }

         this.m_77762_();
      } else if (this.stage == READY) {
         // The finished tree waits for the ascent or a visit to start.
      } else {
         ServerPlayer player = this.owner == null ? null : level.m_7654_().m_6846_().m_11259_(this.owner);
         if (player == null) {
            this.synchronizeAttack(level, false);
         } else if (player.m_284548_() == level && player.m_6084_()) {
            this.elapsed++;
            if (this.stage == OMEN || this.stage == ATTACK) {
               // Only saved data from an older rig version gets here, because every reset in this
               // class sets the version to 4.
               if (this.attackRigVersion < 4) {
                  this.retireAttack(level);
               }

               // In OMEN the tentacles appear at elapsed 100. In ATTACK they appear at once when
               // missing, for example after rebuildAttack.
               if (!this.tentaclesStarted && (this.stage == ATTACK || this.elapsed >= 100)) {
                  this.spawnTentacles(level);
                  this.tentaclesStarted = true;
               }

               if (this.tentaclesStarted) {
                  this.attackAge++;
                  this.synchronizeAttack(level, true);
                  // The flood starts 900 attack ticks in, but only after a strike has released the
                  // anatomy. It rises to the top of the living model.
                  if (this.anatomyReleased && this.attackAge >= 900 && !BloodFlood.hasStarted(level)) {
                     BloodFlood.begin(level, this.origin.m_123342_() + this.tree(level, false).sizeY());
                  }

                  // The scene ends itself 2200 attack ticks in, but only once the flood reports
                  // that it is complete.
                  if (this.attackAge >= 2200 && !this.endingShown && BloodFlood.isComplete(level)) {
                     ending(player);
                     return;
                  }
               }
            }

            if (this.stage == ASCENT) {
               this.ascent(level, player);
            } else if (this.stage == SANCTUARY) {
               if (this.elapsed % 40 == 0) {
                  this.ensureSeed(level);
               }

               if (!this.seedTaken && this.elapsed % 4 == 0) {
                  level.m_8767_(
                     ParticleTypes.f_123748_, this.altar().m_123341_() + 0.5, this.altar().m_123342_() + 2.2, this.altar().m_123343_() + 0.5, 2, 0.25, 0.2, 0.25, 0.0
                  );
               }

               if (this.elapsed % 8 == 0) {
                  level.m_8767_(
                     ParticleTypes.f_276452_, this.root().m_123341_() + 0.5, this.root().m_123342_() + 17, this.root().m_123343_() + 0.5, 5, 18.0, 8.0, 18.0, 0.02
                  );
               }
            } else if (this.stage == OMEN && this.elapsed >= RED_DELAY) {
               this.stage = ATTACK;
               this.elapsed -= RED_DELAY;
               this.corruptionCursor = 0;
            }

            if (this.stage == ATTACK) {
               this.bloodRequested = true;
               this.corruptTree(level);
               if (!this.wounded) {
                  this.wound(level);
               }

               this.treeBloodRain(level);
            }

            if (this.elapsed % 20 == 0) {
               this.sendAtmosphere(level);
            }

            // State is saved every 10 ticks rather than every tick. The batch methods save on
            // their own calls.
            if (this.elapsed % 10 == 0) {
               this.m_77762_();
            }
         } else if (this.stage != OMEN && this.stage != ATTACK) {
            stop(level);
         } else {
            this.synchronizeAttack(level, false);
         }
      }
   }

   private void sendAtmosphere(ServerLevel level) {
      // Client mode 1 means climbing and 2 passage, in ASCENT. Mode 3 is SANCTUARY and early OMEN
      // before NIGHT_DELAY, mode 4 is later OMEN, and mode 5 is any other stage. The passage timer
      // is sent in ASCENT and elapsed otherwise.
      int mode = this.stage == ASCENT ? (this.passageTicks >= 0 ? 2 : 1) : (this.stage == SANCTUARY ? 3 : (this.stage == OMEN ? (this.elapsed < NIGHT_DELAY ? 3 : 4) : 5));

      for (UUID id : this.visitors.keySet()) {
         ServerPlayer visitor = level.m_7654_().m_6846_().m_11259_(id);
         if (visitor != null && visitor.m_284548_() == level) {
            RitualNetwork.finale(visitor, mode, this.stage == ASCENT ? Math.max(0, this.passageTicks) : this.elapsed);
         }
      }
   }

   /**
    * Scans every column of the model's footprint plus a 4-block margin, up to 512 columns or 4 ms
    * per tick. A site is rejected when a column fails the m_6857_ check or its surface reaches
    * within 7 blocks of the planned base.
    */
   private void survey(ServerLevel level) {
      VoxelStructure model = this.tree(level, false);
      int sx = model.sizeX() + 8;
      int sz = model.sizeZ() + 8;
      long deadline = System.nanoTime() + 4000000L;

      for (int n = 0; n < 512 && this.cursor < sx * sz; n++) {
         BlockPos pos = this.origin.m_7918_(this.cursor % sx - 4, 0, this.cursor / sx - 4);
         this.cursor++;
         if (!level.m_6857_().m_61937_(pos)
            || level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) >= this.origin.m_123342_() - 7) {
            // A rejected site moves on to the next SITES entry and rescans from column 0 on the
            // next tick. After the ninth rejection the finale returns to OFF without having
            // changed any terrain.
            this.candidate++;
            if (this.candidate < SITES.length) {
               this.cursor = 0;
               this.chooseSite(level);
               break;
            }

            this.stage = OFF;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.owner);
            if (player != null) {
               fail(player, "No clear space below the height limit. Try from a valley; terrain was not changed.");
            }

            this.m_77762_();
            return;
         }

         if (System.nanoTime() >= deadline) {
            break;
         }
      }

      if (this.cursor == sx * sz) {
         this.stage = BUILD;
         this.cursor = 0;
      }

      this.m_77762_();
   }

   /**
    * Writes the living model from origin upward, one layer of y at a time. Each tick handles at
    * most 40000 cells, 1400 non-air writes or 5 ms. Air cells are skipped, so existing blocks in
    * air cells stay.
    */
   private void build(ServerLevel level) {
      VoxelStructure model = this.tree(level, false);
      int volume = model.sizeX() * model.sizeY() * model.sizeZ();
      long deadline = System.nanoTime() + 5000000L;
      int written = 0;

      for (int n = 0; n < 40000 && written < 1400 && this.cursor < volume; n++) {
         // For example, if sizeX is 130 and sizeZ is 144, cursor 18725 maps to x = 5, z = 0, y =
         // 1, since 18725 = 5 + 130*144.
         int x = this.cursor % model.sizeX();
         int z = this.cursor / model.sizeX() % model.sizeZ();
         int y = this.cursor / (model.sizeX() * model.sizeZ());
         this.cursor++;
         BlockState state = litMaterial(model.stateAt(x, y, z));
         if (!state.m_60795_()) {
            if (!this.journal.write(level, this.origin.m_7918_(x, y, z), state, true)) {
               // The cursor steps back before throwing, so the obstructed cell is retried after
               // the scene is resumed.
               this.cursor--;
               throw new IllegalStateException("Tree placement obstructed at " + String.valueOf(this.origin.m_7918_(x, y, z)));
            }

            written++;
         }

         // The clock is read only every 256 iterations, which keeps the time checks cheap.
         if ((n & 0xFF) == 0 && System.nanoTime() >= deadline) {
            break;
         }
      }

      // Once the model is written, platform runs on each later tick until it reports completion.
      // Only then does the stage become READY and the pendingMode action run for an owner who is
      // in this level.
      if (this.cursor >= volume && this.platform(level, volume)) {
         this.stage = READY;
         ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.owner);
         if (player != null && player.m_284548_() == level) {
            if (this.pendingMode == 2) {
               visit(player);
            } else if (this.pendingMode == 1 || this.pendingMode == 3) {
               this.beginAscent(player, this.pendingMode == 3);
            } else {
               ModFeedback.send(player, Component.m_237113_(status(level)));
            }
         }
      }

      this.m_77762_();
   }

   /**
    * Builds a 5-layer cloud disc under the root, 73 by 81 cells per layer (29565 in total),
    * counted on from treeVolume in the shared cursor. Each tick handles up to 1600 cells, and the
    * 4 ms deadline is checked only after a write.
    */
   private boolean platform(ServerLevel level, int treeVolume) {
      int volume = 29565;
      long deadline = System.nanoTime() + 4000000L;

      for (int n = 0; n < 1600 && this.cursor < treeVolume + volume; n++) {
         int i = this.cursor - treeVolume;
         this.cursor++;
         // x runs from -36 to 36, z from -40 to 40 and y from -5 to -1 relative to root. Cell 5913
         // is the first cell of the second layer, at x=-36, z=-40, y=-4.
         int x = i % 73 - 36;
         int z = i / 73 % 81 - 40;
         int y = i / 5913 - 5;
         double edge = x * x / 1296.0 + z * z / 1600.0;
         double contour = 1.0 + Math.sin(x * 0.27) * 0.045 + Math.cos(z * 0.31) * 0.04;
         // Cells are kept inside a wavy ellipse with radii 36 and 40 that narrows with depth. The
         // top layer, y=-1, uses the full size, and the bottom layer, y=-5, shrinks to a factor of
         // 0.62.
         if (!(edge > contour * (1.0 + (y + 1) * 0.095))) {
            BlockPos pos = this.root().m_7918_(x, y, z);
            if (!this.journal.write(level, pos, ModBlocks.SACRED_CLOUD.get().m_49966_(), true)) {
               this.cursor--;
               throw new IllegalStateException("Cloud placement obstructed at " + String.valueOf(pos));
            }

            if (System.nanoTime() >= deadline) {
               break;
            }
         }
      }

      if (this.cursor < treeVolume + volume) {
         return false;
      } else {
         // The altar is a 3 by 3 slab of Blocks.f_50011_ on the root level, with Blocks.f_50132_
         // on its four corners one block up, and Blocks.f_50701_ at altar().m_7494_(). Each goes
         // through litMaterial.
         for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
               this.placeAltarBlock(level, this.altar().m_7918_(x, 0, z), Blocks.f_50011_.m_49966_());
               if (Math.abs(x) + Math.abs(z) == 2) {
                  this.placeAltarBlock(level, this.altar().m_7918_(x, 1, z), Blocks.f_50132_.m_49966_());
               }
            }
         }

         this.placeAltarBlock(level, this.altar().m_7494_(), Blocks.f_50701_.m_49966_());
         return true;
      }
   }

   private void placeAltarBlock(ServerLevel level, BlockPos pos, BlockState state) {
      if (!this.journal.write(level, pos, litMaterial(state), true)) {
         throw new IllegalStateException("Altar obstructed at " + String.valueOf(pos));
      }
   }

   /**
    * While climbing, this spawns eyes, optionally lifts the player, and watches for the threshold.
    * Once passageTicks starts counting, the player gets 180 ticks of passage before arrive.
    */
   private void ascent(ServerLevel level, ServerPlayer player) {
      if (this.passageTicks >= 0) {
         this.passageTicks++;
         if (this.passageTicks >= 180) {
            this.arrive(level);
         }
      } else {
         // Eyes spawn at elapsed 20 and then every 40 ticks from 100 to 540, 13 in all. The first
         // is 5 blocks out. Later ones are 10 to 22 blocks out, for example 19 at elapsed 100
         // since 100 % 13 is 9.
         if (this.elapsed == 20 || this.elapsed >= 100 && this.elapsed <= 540 && this.elapsed % 40 == 0) {
            double angle = this.elapsed * 0.43;
            double radius = this.elapsed == 20 ? 5.0 : 10 + this.elapsed % 13;
            BlockPos at = BlockPos.m_274561_(
               player.m_20185_() + Math.cos(angle) * radius, Math.max(this.ascentStart.f_82480_, player.m_20186_() - 12.0), player.m_20189_() + Math.sin(angle) * radius
            );
            EyeEntity eye = EyeEntity.create(level, at, 0.0F);
            eye.m_20049_(TAG);
            this.actors.add(eye.m_20148_());
            level.m_7967_(eye);
         }

         // The automatic ascent pins the player to the starting column without gravity and raises
         // them 0.16 blocks per tick, at most to 5 below the build limit. It stops the scene if
         // the next box would collide, and it breaks no blocks.
         if (this.cinematic) {
            player.m_20242_(true);
            player.f_19789_ = 0.0F;
            double y = Math.min(level.m_151558_() - 5, player.m_20186_() + 0.16);
            AABB destination = player.m_20191_()
               .m_82386_(this.ascentStart.f_82479_ - player.m_20185_(), y - player.m_20186_(), this.ascentStart.f_82481_ - player.m_20189_());
            if (!level.m_45756_(player, destination)) {
               fail(player, "Test ascent stopped: blocks obstruct the route. No blocks were broken.");
               stop(level);
               return;
            }

            player.m_8999_(level, this.ascentStart.f_82479_, y, this.ascentStart.f_82481_, player.m_146908_(), player.m_146909_());
         }

         // The passage begins 48 blocks above the start or 9 below the tree base, whichever comes
         // first. The automatic ascent also begins it after 600 ticks.
         double threshold = Math.min(this.ascentStart.f_82480_ + 48.0, this.origin.m_123342_() - 9);
         if (player.m_20186_() >= threshold || this.cinematic && this.elapsed >= 600) {
            this.passageTicks = 0;
            RitualNetwork.finale(player, 2, 0);
         }
      }
   }

   /**
    * If placing the wave fails, the entities already added are retired before the exception
    * reaches the tick handler.
    */
   private void spawnTentacles(ServerLevel level) {
      if (this.attackRun == null) {
         this.attackRun = UUID.randomUUID();
      }

      try {
         this.spawnWoodenWave(level, 0);
      } catch (RuntimeException failure) {
         this.retireAttack(level);
         throw failure;
      }

      this.m_77762_();
   }

   /**
    * Four arms sit at -135, -45, 45 and 135 degrees around the root, each based 22 blocks out and
    * aimed at the trunk at its own height. Each arm is slightly larger than the last and starts 18
    * ticks later.
    */
   private void spawnWoodenWave(ServerLevel level, int startAge) {
      VoxelStructure model = this.tree(level, false);
      int[] heights = new int[]{38, 46, 42, 50};

      for (int arm = 0; arm < 4; arm++) {
         double angle = -2.356194490192345 + arm * Math.PI / 2.0;
         Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
         Vec3 contact = trunkContact(model, this.origin, heights[arm], outward);
         Vec3 base = new Vec3(
            this.root().m_123341_() + 0.5 + outward.f_82479_ * 22.0,
            this.root().m_123342_() + 0.15,
            this.root().m_123343_() + 0.5 + outward.f_82481_ * 22.0
         );
         this.addAttacker(
            level, GutsEntity.woodenAttacker(level, base, contact, outward, 3.1F + arm * 0.15F, startAge + arm * 18)
         );
      }

      this.m_77762_();
   }

   private void addAttacker(ServerLevel level, GutsEntity entity) {
      this.addAttackActor(level, entity);
   }

   /**
    * Stamping the run id before spawning lets actorLoaded discard entities from replaced runs. A
    * spawn refused by m_7967_ throws, so the tracking sets never list an entity that was not
    * added.
    */
   private void addAttackActor(ServerLevel level, Entity entity) {
      if (this.attackRun == null) {
         this.attackRun = UUID.randomUUID();
      }

      entity.m_20049_(TAG);
      entity.getPersistentData().m_128362_("FinaleAttackRun", this.attackRun);
      if (!level.m_7967_(entity)) {
         throw new IllegalStateException("Tree attacker rejected");
      } else {
         this.actors.add(entity.m_20148_());
         this.attackActors.add(entity.m_20148_());
      }
   }

   /**
    * Iterates over a copy because expired entities are removed from attackActors inside the loop.
    * Each entity's age is attackAge minus its own Delay. A strike happens only while moving, only
    * for wood, and only when the age actually changed and TreeAttackMotion.woodImpact(age) is
    * true, so a frozen frame never strikes twice.
    */
   private void synchronizeAttack(ServerLevel level, boolean moving) {
      for (UUID id : new ArrayList<>(this.attackActors)) {
         if (level.m_8791_(id) instanceof GutsEntity entity) {
            // Organs not tagged with HangingVersion 16 are re-pinned to the vine layout on every
            // sync.
            if ("organ".equals(entity.treeAttackData().m_128461_("Kind"))
               && entity.treeAttackData().m_128451_("HangingVersion") != 16) {
               this.pinTissue(level, entity);
            }

            int age = this.attackAge - entity.treeAttackData().m_128451_("Delay");
            if (expiredWood(entity, age)) {
               entity.m_146870_();
               this.retiredActors.add(id);
               this.actors.remove(id);
               this.attackActors.remove(id);
               this.m_77762_();
            } else {
               boolean strike = moving
                  && entity.attackAge(0.0F) != age
                  && "wood".equals(entity.treeAttackData().m_128461_("Kind"))
                  && TreeAttackMotion.woodImpact(age);
               entity.setTreeAttackAge(age, moving);
               if (strike) {
                  this.strikeTrunk(level, entity);
               }
            }
         }
      }
   }

   /**
    * Wooden limbs are removed once they are 760 ticks past their own delay. Other kinds never
    * expire here.
    */
   static boolean expiredWood(GutsEntity entity, int age) {
      return "wood".equals(entity.treeAttackData().m_128461_("Kind")) && age >= 760;
   }

   private void pinTissue(ServerLevel level, GutsEntity tissue) {
      this.pinTissue(level, tissue, Math.max(0, tissue.treeAttackData().m_128451_("Delay")));
   }

   /**
    * Moves the tissue to 0.2 above the root and rebuilds its strands from the living model,
    * starting at startTick.
    */
   private void pinTissue(ServerLevel level, GutsEntity tissue, int startTick) {
      VoxelStructure model = this.tree(level, false);
      tissue.m_146884_(Vec3.m_82539_(this.root()).m_82520_(0.0, 0.2, 0.0));
      tissue.setNotchStrands(TreeVineLayout.create(model, this.origin, tissue.m_20182_()), startTick);
   }

   /**
    * Builds the same rig as visceraRig, then replaces its Pins list with three trunk contacts at
    * heights 48, 42 and 39 around the negative z side. The profiles are kept.
    */
   static CompoundTag bellySuspension(VoxelStructure model, BlockPos origin, Vec3 base) {
      CompoundTag rig = visceraRig(model, origin, base);
      ListTag pins = new ListTag();
      int[] heights = new int[]{48, 42, 39};
      double[] angles = new double[]{-1.5707963267948966, -2.1207963267948964, -1.0207963267948965};

      for (int i = 0; i < heights.length; i++) {
         Vec3 at = trunkContact(model, origin, heights[i], new Vec3(Math.cos(angles[i]), 0.0, Math.sin(angles[i]))).m_82546_(base);
         CompoundTag pin = new CompoundTag();
         pin.m_128347_("X", at.f_82479_);
         pin.m_128347_("Y", at.f_82480_);
         pin.m_128347_("Z", at.f_82481_);
         pins.add(pin);
      }

      rig.m_128365_("Pins", pins);
      return rig;
   }

   /**
    * Four pins at -90, 0, 90 and 180 degrees store an Angle plus an offset from base. The 17
    * profiles, every 4 blocks from y 4 to 68, record the trunk centre as the midpoint of its
    * east-west and north-south contacts, with a radius of half the wider span plus 0.5.
    */
   static CompoundTag visceraRig(VoxelStructure model, BlockPos origin, Vec3 base) {
      CompoundTag rig = new CompoundTag();
      ListTag pins = new ListTag();
      int lanes = 4;
      int[] heights = new int[]{64, 38, 55, 32};

      for (int lane = 0; lane < lanes; lane++) {
         double a = -Math.PI / 2 + lane * Math.PI / 2.0;
         int y = heights[lane];
         Vec3 at = trunkContact(model, origin, y, new Vec3(Math.cos(a), 0.0, Math.sin(a))).m_82546_(base);
         CompoundTag pin = new CompoundTag();
         pin.m_128347_("X", at.f_82479_);
         pin.m_128347_("Y", at.f_82480_);
         pin.m_128347_("Z", at.f_82481_);
         pin.m_128347_("Angle", a);
         pins.add(pin);
      }

      ListTag profiles = new ListTag();

      for (int y = 4; y <= 68; y += 4) {
         Vec3 east = trunkContact(model, origin, y, new Vec3(1.0, 0.0, 0.0)).m_82546_(base);
         Vec3 west = trunkContact(model, origin, y, new Vec3(-1.0, 0.0, 0.0)).m_82546_(base);
         Vec3 north = trunkContact(model, origin, y, new Vec3(0.0, 0.0, -1.0)).m_82546_(base);
         Vec3 south = trunkContact(model, origin, y, new Vec3(0.0, 0.0, 1.0)).m_82546_(base);
         double x = (east.f_82479_ + west.f_82479_) * 0.5;
         double z = (north.f_82481_ + south.f_82481_) * 0.5;
         double radius = Math.max(Math.abs(east.f_82479_ - west.f_82479_), Math.abs(south.f_82481_ - north.f_82481_)) * 0.5;
         CompoundTag profile = new CompoundTag();
         profile.m_128347_("Y", origin.m_123342_() + y + 0.5 - base.f_82480_);
         profile.m_128347_("X", x);
         profile.m_128347_("Z", z);
         profile.m_128347_("Radius", radius + 0.5);
         profiles.add(profile);
      }

      rig.m_128365_("Pins", pins);
      rig.m_128365_("Profiles", profiles);
      return rig;
   }

   /**
    * Six loops spaced 60 degrees apart. Each loop stores two trunk contacts, A and B, taken 0.23
    * radians either side of its angle, as offsets from base.
    */
   static ListTag hangingPins(VoxelStructure model, BlockPos origin, Vec3 base) {
      ListTag pins = new ListTag();
      int[] heights = new int[]{34, 30, 33, 31, 35, 32};

      for (int loop = 0; loop < 6; loop++) {
         double angle = -Math.PI / 2 + loop * Math.PI / 3.0;
         Vec3 a = trunkContact(model, origin, heights[loop], new Vec3(Math.cos(angle - 0.23), 0.0, Math.sin(angle - 0.23))).m_82546_(base);
         Vec3 b = trunkContact(model, origin, heights[loop], new Vec3(Math.cos(angle + 0.23), 0.0, Math.sin(angle + 0.23))).m_82546_(base);
         CompoundTag pin = new CompoundTag();
         pin.m_128347_("AX", a.f_82479_);
         pin.m_128347_("AY", a.f_82480_);
         pin.m_128347_("AZ", a.f_82481_);
         pin.m_128347_("BX", b.f_82479_);
         pin.m_128347_("BY", b.f_82480_);
         pin.m_128347_("BZ", b.f_82481_);
         pins.add(pin);
      }

      return pins;
   }

   /**
    * Returns the first Blocks.f_50011_ cell along z in layer 29 at the given column, nudged 0.6
    * toward negative z. It throws if that column has no such block.
    */
   static Vec3 tissuePin(VoxelStructure model, BlockPos origin, int x) {
      for (int z = 0; z < model.sizeZ(); z++) {
         if (model.stateAt(x, 29, z).m_60713_(Blocks.f_50011_)) {
            return Vec3.m_82512_(origin.m_7918_(x, 29, z)).m_82520_(0.0, 0.0, -0.6);
         }
      }

      throw new IllegalStateException("No wood at sacred tissue attachment x=" + x);
   }

   /**
    * The contact point is the limb position plus the rig's X, Y and Z offsets. Only journal-owned
    * trunk blocks within an m_123331_ of 10 are changed, and cells under 3 get the inner block.
    * The first successful damage releases the anatomy once and sprays blood, and visitors within
    * 100 blocks get the shake effect.
    */
   void strikeTrunk(ServerLevel level, GutsEntity limb) {
      CompoundTag rig = limb.treeAttackData();
      Vec3 contact = limb.m_20182_().m_82520_(rig.m_128459_("X"), rig.m_128459_("Y"), rig.m_128459_("Z"));
      BlockPos center = BlockPos.m_274446_(contact);
      boolean damaged = false;

      for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-2, -3, -2), center.m_7918_(2, 3, 2))) {
         BlockState state = level.m_8055_(pos);
         if (this.journal.owns(pos)
            && (state.m_60713_(ModBlocks.SACRED_WOOD.get()) || state.m_60713_(Blocks.f_50011_))
            && !(pos.m_123331_(center) > 10.0)
            && this.journal
               .write(
                  level,
                  pos,
                  pos.m_123331_(center) < 3.0 ? Blocks.f_50505_.m_49966_() : Blocks.f_50451_.m_49966_(),
                  false
               )) {
            damaged = true;
         }
      }

      if (damaged && this.attackRun != null) {
         this.releaseAnatomy(level);
         treeBloodBurst(level, contact);
      }

      for (UUID id : this.visitors.keySet()) {
         ServerPlayer viewer = level.m_7654_().m_6846_().m_11259_(id);
         if (viewer != null && viewer.m_284548_() == level && viewer.m_20182_().m_82557_(contact) < 10000.0) {
            RitualNetwork.sendScreenFx(viewer, 0, 7, 0);
         }
      }

      this.m_77762_();
   }

   /**
    * Runs once per attack. It hangs an expelled organ at the root, drops three guts around it,
    * lays down a heart, and starts the blood burst 18 blocks up. Every entity is added through
    * addAttackActor, so it shares the current run id.
    */
   private void releaseAnatomy(ServerLevel level) {
      if (!this.anatomyReleased) {
         this.anatomyReleased = true;
         int startTick = this.attackAge;
         Vec3 anchor = Vec3.m_82539_(this.root()).m_82520_(0.0, 0.2, 0.0);
         GutsEntity hanging = GutsEntity.expelledOrgan(level, anchor, 18.0F, 42.0F, startTick);
         this.pinTissue(level, hanging, startTick);
         hanging.setTreeAttackAge(1, true);
         this.addAttacker(level, hanging);
         int[][] positions = new int[][]{{-11, -14}, {10, -17}, {-17, 5}};
         float[] scales = new float[]{5.4F, 4.6F, 3.8F};
         float[] yaw = new float[]{28.0F, -48.0F, 121.0F};

         for (int i = 0; i < positions.length; i++) {
            GutsEntity fallen = GutsEntity.create(level, this.root().m_7918_(positions[i][0], 0, positions[i][1]), yaw[i], 90.0F, 18.0F - i * 11.0F, scales[i]);
            this.addAttackActor(level, fallen);
         }

         HeartEntity heart = HeartEntity.createDecorative(
            level, Vec3.m_82539_(this.root().m_7918_(12, 0, -11)).m_82520_(0.0, 0.08, 0.0), -35.0F, 7.6F
         );
         heart.m_146926_(90.0F);
         this.addAttackActor(level, heart);
         treeBloodBurst(level, anchor.m_82520_(0.0, 18.0, 0.0));
         this.m_77762_();
      }
   }

   /**
    * Two sprays: a tall, dense one at the point, and a wider, flatter one 2.4 blocks lower.
    */
   private static void treeBloodBurst(ServerLevel level, Vec3 point) {
      level.m_8767_(
         ModParticles.BLOOD.get(),
         point.f_82479_,
         point.f_82480_,
         point.f_82481_,
         520,
         5.8,
         7.2,
         5.8,
         0.38
      );
      level.m_8767_(
         ModParticles.BLOOD.get(),
         point.f_82479_,
         point.f_82480_ - 2.4,
         point.f_82481_,
         340,
         10.5,
         1.5,
         10.5,
         0.19
      );
   }

   /**
    * After the anatomy is out, this circles blood around the trunk every 4 attack ticks up to tick
    * 640. The height cycles from 15 to about 26.4 blocks above the root every 72 ticks.
    */
   private void treeBloodRain(ServerLevel level) {
      if (this.anatomyReleased && this.attackAge <= 640 && this.attackAge % 4 == 0) {
         double angle = this.attackAge * 0.39;
         Vec3 point = Vec3.m_82539_(this.root())
            .m_82520_(Math.cos(angle) * 5.5, 15.0 + this.attackAge % 72 * 0.16, Math.sin(angle) * 5.5);
         level.m_8767_(
            ModParticles.BLOOD.get(),
            point.f_82479_,
            point.f_82480_,
            point.f_82481_,
            96,
            2.6,
            5.8,
            2.6,
            0.32
         );
      }
   }

   /**
    * Collects the Blocks.f_50011_ cells in model layer y and finds their centroid. It picks the
    * cell furthest along outward, penalising sideways offset by a quarter of its square, and
    * returns that cell's world centre pushed 0.6 outward. For outward along +x, a cell 3 east on
    * the axis scores 3, and one 4 east and 2 off the axis scores 4-1 = 3. The tie keeps the
    * earlier cell.
    */
   static Vec3 trunkContact(VoxelStructure model, BlockPos origin, int y, Vec3 outward) {
      List<BlockPos> wood = new ArrayList<>();
      double cx = 0.0;
      double cz = 0.0;

      for (int z = 0; z < model.sizeZ(); z++) {
         for (int x = 0; x < model.sizeX(); x++) {
            if (model.stateAt(x, y, z).m_60713_(Blocks.f_50011_)) {
               wood.add(new BlockPos(x, y, z));
               cx += x + 0.5;
               cz += z + 0.5;
            }
         }
      }

      if (wood.isEmpty()) {
         throw new IllegalStateException("No trunk wood at attack height " + y);
      } else {
         cx /= wood.size();
         cz /= wood.size();
         BlockPos best = wood.get(0);
         double score = -Double.MAX_VALUE;

         for (BlockPos p : wood) {
            double dx = p.m_123341_() + 0.5 - cx;
            double dz = p.m_123343_() + 0.5 - cz;
            double side = dx * outward.f_82481_ - dz * outward.f_82479_;
            double candidate = dx * outward.f_82479_ + dz * outward.f_82481_ - side * side * 0.25;
            if (candidate > score) {
               score = candidate;
               best = p;
            }
         }

         return Vec3.m_82512_(origin.m_121955_(best)).m_82549_(outward.m_82490_(0.6));
      }
   }

   /**
    * Moves every attack entity to retired, also removes any loaded GutsEntity left in actors, then
    * opens a new run id with age 0. Entities in unloaded chunks are cancelled by actorLoaded when
    * they load.
    */
   private void retireAttack(ServerLevel level) {
      this.retiredActors.addAll(this.attackActors);
      this.actors.removeAll(this.attackActors);

      for (UUID id : new ArrayList<>(this.actors)) {
         if (level.m_8791_(id) instanceof GutsEntity entity) {
            entity.m_146870_();
            this.retiredActors.add(id);
            this.actors.remove(id);
         }
      }

      for (UUID id : this.attackActors) {
         Entity actor = level.m_8791_(id);
         if (actor != null) {
            actor.m_146870_();
         }
      }

      this.attackActors.clear();
      this.attackRun = UUID.randomUUID();
      this.attackRigVersion = 4;
      this.attackAge = 0;
      this.tentaclesStarted = false;
      this.anatomyReleased = false;
      this.m_77762_();
   }

   /**
    * Scans a grid 17 wide by 22 high (374 cells: x from -8 to 8, y from 8 to 29) on the trunk
    * face, 32 cells or 3 ms per call. It keeps an ellipse centred at y 20 plus drip columns below
    * y 18, and swaps the first owned wood found along +z for tissue with a stain.
    */
   void wound(ServerLevel level) {
      long deadline = System.nanoTime() + 3000000L;

      for (int count = 0; count < 32 && this.woundCursor < 374; count++) {
         int y = 8 + this.woundCursor / 17;
         int x = this.woundCursor % 17 - 8;
         this.woundCursor++;
         double distance = x * x / 30.0 + (y - 20) * (y - 20) / 35.0;
         // Drip columns are those where 13x mod 5 is below 2. For example x=0 and x=2 drip, and
         // x=1 does not.
         boolean drip = y < 18 && Math.floorMod(x * 13, 5) < 2;
         if (distance > 1.5 && !drip) {
            continue;
         }

         int wx = this.root().m_123341_() + x;
         int wy = this.root().m_123342_() + y;
         int z = this.origin.m_123343_();

         while (z < this.origin.m_123343_() + 135) {
            BlockPos pos = new BlockPos(wx, wy, z);
            if ((level.m_8055_(pos).m_60713_(Blocks.f_50011_) || level.m_8055_(pos).m_60713_(ModBlocks.SACRED_WOOD.get()))
               && this.journal.owns(pos)) {
               // At x=0, y=20 the distance is 0, giving the core block. At x=5, y=20 it is 0.83,
               // and because (5+20) mod 3 is 1, that cell gets Blocks.f_50504_.
               BlockState tissue = distance < 0.5
                  ? Blocks.f_50505_.m_49966_()
                  : (Math.floorMod(x + y, 3) == 0 ? Blocks.f_50451_.m_49966_() : Blocks.f_50504_.m_49966_());
               if (this.journal.write(level, pos, tissue, false)) {
                  BloodStainEntity stain = BloodStainEntity.createWallFilm(level, pos);
                  stain.m_20049_(TAG);
                  this.actors.add(stain.m_20148_());
                  level.m_7967_(stain);
               }
               break;
            }

            z++;
         }

         if (System.nanoTime() >= deadline) {
            break;
         }
      }

      this.wounded = this.woundCursor >= 374;
      this.m_77762_();
   }

   /**
    * Walks the corrupted model in the same order as build, with at most 900 writes, 16000 cells or
    * 4 ms per call. Cells whose state is or becomes Blocks.f_50011_ are skipped, as are unowned
    * positions. Particle bursts every 12 ticks continue until elapsed 1800.
    */
   private void corruptTree(ServerLevel level) {
      VoxelStructure model = this.tree(level, true);
      int volume = model.sizeX() * model.sizeY() * model.sizeZ();
      long deadline = System.nanoTime() + 4000000L;
      int written = 0;

      for (int n = 0; n < 16000 && written < 900 && this.corruptionCursor < volume; n++) {
         int x = this.corruptionCursor % model.sizeX();
         int z = this.corruptionCursor / model.sizeX() % model.sizeZ();
         int y = this.corruptionCursor / (model.sizeX() * model.sizeZ());
         this.corruptionCursor++;
         BlockState state = model.stateAt(x, y, z);
         BlockPos pos = this.origin.m_7918_(x, y, z);
         if (state.m_60713_(Blocks.f_50207_)) {
            state = Blocks.f_50011_.m_49966_();
         } else if (state.m_60713_(Blocks.f_50214_)) {
            state = ModBlocks.SACRED_RED_LEAVES.get().m_49966_().m_61124_(LeavesBlock.f_54419_, true);
         } else if (state.m_60713_(Blocks.f_50148_)) {
            state = ModBlocks.SACRED_ORANGE_LEAVES.get().m_49966_().m_61124_(LeavesBlock.f_54419_, true);
         }

         if (!state.m_60795_() && !state.m_60713_(Blocks.f_50011_) && this.journal.owns(pos)) {
            this.journal.write(level, pos, state, false);
            written++;
         }

         if ((n & 0xFF) == 0 && System.nanoTime() >= deadline) {
            break;
         }
      }

      if (this.elapsed % 12 == 0 && this.elapsed < 1800) {
         double angle = this.elapsed * 0.047;
         Vec3 hit = Vec3.m_82539_(this.root()).m_82520_(Math.cos(angle) * 15.0, 8.0 + this.elapsed % 47, Math.sin(angle) * 15.0);
         level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50504_.m_49966_()), hit.f_82479_, hit.f_82480_, hit.f_82481_, 35, 3.0, 3.0, 3.0, 0.16);
      }
   }

   /**
    * Retires every listed eye, and every actor that cannot be found loaded, except the seed
    * display, so the sanctuary starts with only the seed in actors.
    */
   private void removeEyes(ServerLevel level) {
      for (UUID id : new ArrayList<>(this.actors)) {
         Entity entity = level.m_8791_(id);
         if (!id.equals(this.seedDisplay) && (entity == null || entity instanceof EyeEntity)) {
            this.retiredActors.add(id);
            if (entity != null) {
               entity.m_146870_();
            }

            this.actors.remove(id);
         }
      }
   }

   private void retireSeed(ServerLevel level) {
      if (this.seedDisplay != null) {
         this.retiredActors.add(this.seedDisplay);
         this.actors.remove(this.seedDisplay);
         Entity entity = level.m_8791_(this.seedDisplay);
         if (entity != null) {
            entity.m_146870_();
         }

         this.seedDisplay = null;
      }
   }

   /**
    * Besides the listed actors, this removes any entity carrying TAG within 64 blocks of the
    * bounds, which also covers entities no longer tracked by UUID.
    */
   private void removeActors(ServerLevel level) {
      this.retiredActors.addAll(this.actors);

      for (UUID id : this.actors) {
         Entity entity = level.m_8791_(id);
         if (entity != null) {
            entity.m_146870_();
         }
      }

      for (Entity entity : level.m_6249_(null, this.bounds().m_82400_(64.0), tagged -> tagged.m_19880_().contains(TAG))) {
         entity.m_146870_();
      }

      this.actors.clear();
      this.seedDisplay = null;
   }

   /**
    * Writes the saved fields, the journal, the actor and retired sets, and both return maps. The
    * lighting position array and the cached models are not written.
    */
   @Override
   public CompoundTag m_7176_(CompoundTag tag) {
      tag.m_128405_("Stage", this.stage);
      tag.m_128405_("Cursor", this.cursor);
      tag.m_128405_("Candidate", this.candidate);
      tag.m_128405_("PendingMode", this.pendingMode);
      tag.m_128405_("PreviousPhase", this.previousPhase);
      tag.m_128379_("PreviousStoryPhase", this.previousStoryPhase);
      tag.m_128405_("Elapsed", this.elapsed);
      tag.m_128405_("Passage", this.passageTicks);
      tag.m_128405_("CorruptionCursor", this.corruptionCursor);
      tag.m_128379_("Cinematic", this.cinematic);
      tag.m_128379_("SeedTaken", this.seedTaken);
      tag.m_128379_("Paused", this.paused);
      tag.m_128379_("PhaseClaimed", this.phaseClaimed);
      tag.m_128379_("Wounded", this.wounded);
      tag.m_128379_("TentaclesStarted", this.tentaclesStarted);
      tag.m_128379_("AnatomyReleased", this.anatomyReleased);
      tag.m_128405_("WoundCursor", this.woundCursor);
      tag.m_128405_("LightingVersion", this.lightingVersion);
      tag.m_128405_("LightingCursor", this.lightingCursor);
      tag.m_128405_("BloodCursor", this.bloodCursor);
      tag.m_128379_("BloodRequested", this.bloodRequested);
      tag.m_128379_("RaisingTree", this.raisingTree);
      tag.m_128379_("EndingShown", this.endingShown);
      tag.m_128405_("AttackRigVersion", this.attackRigVersion);
      tag.m_128405_("AttackAge", this.attackAge);
      if (this.attackRun != null) {
         tag.m_128362_("AttackRun", this.attackRun);
      }

      ListTag attackList = new ListTag();

      for (UUID id : this.attackActors) {
         CompoundTag e = new CompoundTag();
         e.m_128362_("Id", id);
         attackList.add(e);
      }

      tag.m_128365_("AttackActors", attackList);
      tag.m_128356_("Origin", this.origin.m_121878_());
      tag.m_128356_("Search", this.search.m_121878_());
      tag.m_128347_("AscentX", this.ascentStart.f_82479_);
      tag.m_128347_("AscentY", this.ascentStart.f_82480_);
      tag.m_128347_("AscentZ", this.ascentStart.f_82481_);
      if (this.owner != null) {
         tag.m_128362_("Owner", this.owner);
      }

      if (this.seedDisplay != null) {
         tag.m_128362_("SeedDisplay", this.seedDisplay);
      }

      ListTag actorList = new ListTag();

      for (UUID id : this.actors) {
         CompoundTag e = new CompoundTag();
         e.m_128362_("Id", id);
         actorList.add(e);
      }

      tag.m_128365_("Actors", actorList);
      tag.m_128365_("Journal", this.journal.save());
      ListTag retired = new ListTag();

      for (UUID id : this.retiredActors) {
         CompoundTag e = new CompoundTag();
         e.m_128362_("Id", id);
         retired.add(e);
      }

      tag.m_128365_("RetiredActors", retired);
      ListTag returns = new ListTag();

      for (Map.Entry<UUID, FinaleSequence.ReturnPoint> entry : this.visitors.entrySet()) {
         CompoundTag e = entry.getValue().save();
         e.m_128362_("Id", entry.getKey());
         returns.add(e);
      }

      tag.m_128365_("Visitors", returns);
      ListTag pending = new ListTag();

      for (Map.Entry<UUID, FinaleSequence.ReturnPoint> entry : this.pendingReturns.entrySet()) {
         CompoundTag e = entry.getValue().save();
         e.m_128362_("Id", entry.getKey());
         pending.add(e);
      }

      tag.m_128365_("PendingReturns", pending);
      return tag;
   }

   /**
    * Missing lists load as empty. The wound and blood cursors are clamped to their grid sizes, and
    * the lighting cursor and attack age cannot go negative.
    */
   static FinaleSequence load(CompoundTag tag) {
      FinaleSequence d = new FinaleSequence();
      d.stage = tag.m_128451_("Stage");
      d.cursor = tag.m_128451_("Cursor");
      d.candidate = tag.m_128451_("Candidate");
      d.pendingMode = tag.m_128451_("PendingMode");
      d.previousPhase = tag.m_128451_("PreviousPhase");
      // Tags saved without PreviousStoryPhase assume a story phase whenever the saved phase was 6
      // or higher.
      d.previousStoryPhase = tag.m_128441_("PreviousStoryPhase") ? tag.m_128471_("PreviousStoryPhase") : d.previousPhase >= 6;
      d.elapsed = tag.m_128451_("Elapsed");
      d.passageTicks = tag.m_128451_("Passage");
      d.corruptionCursor = tag.m_128451_("CorruptionCursor");
      d.cinematic = tag.m_128471_("Cinematic");
      d.seedTaken = tag.m_128471_("SeedTaken");
      d.paused = tag.m_128471_("Paused");
      d.phaseClaimed = tag.m_128471_("PhaseClaimed");
      d.wounded = tag.m_128471_("Wounded");
      d.tentaclesStarted = tag.m_128471_("TentaclesStarted");
      d.anatomyReleased = tag.m_128471_("AnatomyReleased");
      d.woundCursor = Mth.m_14045_(tag.m_128451_("WoundCursor"), 0, 374);
      d.bloodCursor = Mth.m_14045_(tag.m_128451_("BloodCursor"), 0, 5913);
      d.bloodRequested = tag.m_128471_("BloodRequested");
      d.raisingTree = tag.m_128471_("RaisingTree");
      d.endingShown = tag.m_128471_("EndingShown");
      d.lightingVersion = tag.m_128451_("LightingVersion");
      d.lightingCursor = Math.max(0, tag.m_128451_("LightingCursor"));
      d.attackRigVersion = tag.m_128451_("AttackRigVersion");
      d.attackAge = Math.max(0, tag.m_128451_("AttackAge"));
      if (tag.m_128403_("AttackRun")) {
         d.attackRun = tag.m_128342_("AttackRun");
      }

      ListTag attackList = tag.m_128437_("AttackActors", 10);

      for (int i = 0; i < attackList.size(); i++) {
         d.attackActors.add(attackList.m_128728_(i).m_128342_("Id"));
      }

      d.origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
      d.search = BlockPos.m_122022_(tag.m_128454_("Search"));
      d.ascentStart = new Vec3(tag.m_128459_("AscentX"), tag.m_128459_("AscentY"), tag.m_128459_("AscentZ"));
      if (tag.m_128403_("Owner")) {
         d.owner = tag.m_128342_("Owner");
      }

      if (tag.m_128403_("SeedDisplay")) {
         d.seedDisplay = tag.m_128342_("SeedDisplay");
      }

      ListTag actors = tag.m_128437_("Actors", 10);

      for (int i = 0; i < actors.size(); i++) {
         d.actors.add(actors.m_128728_(i).m_128342_("Id"));
      }

      ListTag retired = tag.m_128437_("RetiredActors", 10);

      for (int i = 0; i < retired.size(); i++) {
         d.retiredActors.add(retired.m_128728_(i).m_128342_("Id"));
      }

      d.journal = SceneJournal.load(tag.m_128469_("Journal"));
      ListTag returns = tag.m_128437_("Visitors", 10);

      for (int i = 0; i < returns.size(); i++) {
         CompoundTag e = returns.m_128728_(i);
         d.visitors.put(e.m_128342_("Id"), FinaleSequence.ReturnPoint.load(e));
      }

      ListTag pending = tag.m_128437_("PendingReturns", 10);

      for (int i = 0; i < pending.size(); i++) {
         CompoundTag e = pending.m_128728_(i);
         d.pendingReturns.put(e.m_128342_("Id"), FinaleSequence.ReturnPoint.load(e));
      }

      return d;
   }

   /**
    * Where a visitor stood before joining the scene: dimension id, position, view angles and
    * gravity flag. It is saved per player inside the Visitors and PendingReturns lists.
    */
   private record ReturnPoint(String dimension, Vec3 pos, float yaw, float pitch, boolean noGravity) {
      static FinaleSequence.ReturnPoint of(ServerPlayer p) {
         return new FinaleSequence.ReturnPoint(
            p.m_9236_().m_46472_().m_135782_().toString(), p.m_20182_(), p.m_146908_(), p.m_146909_(), p.m_20068_()
         );
      }

      CompoundTag save() {
         CompoundTag t = new CompoundTag();
         t.m_128359_("Dimension", this.dimension);
         t.m_128347_("X", this.pos.f_82479_);
         t.m_128347_("Y", this.pos.f_82480_);
         t.m_128347_("Z", this.pos.f_82481_);
         t.m_128350_("Yaw", this.yaw);
         t.m_128350_("Pitch", this.pitch);
         t.m_128379_("NoGravity", this.noGravity);
         return t;
      }

      static FinaleSequence.ReturnPoint load(CompoundTag t) {
         return new FinaleSequence.ReturnPoint(
            t.m_128461_("Dimension"),
            new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z")),
            t.m_128457_("Yaw"),
            t.m_128457_("Pitch"),
            t.m_128471_("NoGravity")
         );
      }
   }
}
