/*
 * Holds one ritual run for a level and moves it through four stages: off, running, restoring and
 * paused. While running, write, addActor, anchor and rememberBiome record each journaled block
 * change, spawned entity, anchor position and first biome snapshot. revert switches to restoring,
 * and the end-of-tick handler then undoes blocks in batches, restores one biome chunk per tick and
 * returns players to their saved points before going back to off. An exception during that work, a
 * scope error or a reload mid-run moves the scene to paused, and the recorded data is kept so
 * revert can still use it.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.network.RitualNetwork;
import com.nortevio.carasdelentorno.world.GiantHandBlockEntity;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saved ritual state: block journal, spawned actors, anchors, biome backups and player return points. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class RitualScene extends SavedData {
    /**
     * Stage codes are saved and loaded as the raw "Stage" integer, so changing these values
     * changes how existing saves are read.
     */
    private static final int OFF = 0, RUNNING = 1, RESTORING = 2, PAUSED = 3;
    /**
     * Each tracked actor gets this prefix followed by the run UUID, which lets actorLoad tell an
     * entity from the current run from one left over by an earlier run.
     */
    private static final String ACTOR = "lookout_ritual_";

    private int stage;
    /**
     * Random id made by begin. It is saved only when non-null and forms the suffix of the actor
     * tag.
     */
    private UUID run;
    /**
     * Text of the exception that paused the ritual, as shown by status. begin and revert clear it.
     */
    private String failure = "";
    /**
     * begin replaces the journal wholesale, so nothing from a previous run can be restored into a
     * new one.
     */
    private SceneJournal blocks = new SceneJournal();
    /**
     * Entities spawned through addActor while running. begin clears this set, but removeActors
     * does not.
     */
    private final Set<UUID> actors = new HashSet<>();
    /**
     * Packed positions of giant hands; removeActors removes those still in lift mode and then
     * empties the set.
     */
    private final Set<Long> anchors = new HashSet<>();
    /**
     * Insertion order makes tick restore the first-remembered chunk first, one chunk per tick.
     */
    private final LinkedHashMap<Long, CompoundTag> biomes = new LinkedHashMap<>();
    /**
     * Entries are added with putIfAbsent, so the earliest saved point for a player is kept; an
     * entry goes away only once that player has been handled in returnPlayers.
     */
    private final Map<UUID, ReturnPoint> players = new LinkedHashMap<>();
    /**
     * Not saved, so it is null after a load until scoped or begin builds it; its error callback
     * pauses this scene.
     */
    private transient BlockJobs.Scope scope;
    /**
     * Not saved, so a loaded scene reads false here; tick uses that to detect a reload in the
     * middle of a run.
     */
    private transient boolean sessionLive;
    /**
     * Set by transformed() while running and required by ready.
     */
    private boolean transformed;

    /**
     * Every static method goes through this lookup, so they all share the single instance saved
     * for the level under "lookout_ritual_scene".
     */
    public static RitualScene get(ServerLevel level) {
        return level.m_8895_().m_164861_(RitualScene::load,
            RitualScene::new, "lookout_ritual_scene");
    }

    public static boolean active(ServerLevel level) { return get(level).stage != OFF; }
    public static boolean running(ServerLevel level) { return get(level).stage == RUNNING; }
    public static boolean restoring(ServerLevel level) { return get(level).stage == RESTORING; }
    public static boolean failed(ServerLevel level) { return get(level).stage == PAUSED; }
    /**
     * True only when all of these hold: running, started in this session, transformed, and no
     * block job of this scene's scope is still busy.
     */
    public static boolean ready(ServerLevel level) {
        RitualScene scene = get(level);
        return scene.stage == RUNNING && scene.sessionLive
            && scene.transformed && !BlockJobs.isBusy(level, scene.scope);
    }

    /**
     * Ignored unless running, so a late call after revert or pause cannot flag the run.
     */
    static void transformed(ServerLevel level) {
        RitualScene scene = get(level);
        if (scene.stage == RUNNING) {
            scene.transformed = true;
            scene.m_77762_();
        }
    }

    public static int size(ServerLevel level) { return get(level).blocks.size(); }

    /**
     * Returns false unless the stage is off. It resets every run record except the return points:
     * putIfAbsent keeps points left from an earlier run whose player has not yet been returned.
     */
    public static boolean begin(ServerLevel level) {
        RitualScene scene = get(level);
        if (scene.stage != OFF) return false;
        scene.run = UUID.randomUUID();
        scene.stage = RUNNING;
        scene.failure = "";
        scene.sessionLive = true;
        scene.transformed = false;
        scene.blocks = new SceneJournal();
        scene.actors.clear();
        scene.anchors.clear();
        scene.biomes.clear();
        for (ServerPlayer player : level.m_6907_()) {
            scene.players.putIfAbsent(player.m_20148_(), ReturnPoint.of(player));
        }
        scene.scope = new BlockJobs.Scope(error -> scene.pause(level, error));
        scene.m_77762_();
        return true;
    }

    /** Runs the work inside this ritual's block-job scope while the ritual is running. */
    public static void scoped(ServerLevel level, Runnable work) {
        RitualScene scene = get(level);
        if (scene.stage != RUNNING) return;
        if (scene.scope == null) {
            scene.scope = new BlockJobs.Scope(error -> scene.pause(level, error));
        }
        BlockJobs.withScope(level, scene.scope, work);
    }

    /**
     * Protected positions and blocks currently in state Blocks.f_50752_ are refused first. When
     * off, the block is set directly and nothing is journaled. When restoring or paused, nothing
     * is written. While running, the journal decides.
     */
    public static boolean write(ServerLevel level, BlockPos pos, BlockState state) {
        if (FinaleSequence.protects(level, pos) || OrganicCavityScene.protects(level, pos)
                || CaveFaceSequence.protects(level, pos)
                || level.m_8055_(pos).m_60713_(Blocks.f_50752_)) return false;
        RitualScene scene = get(level);
        if (scene.stage == OFF) {
            if (level.m_8055_(pos).m_155947_()) return false;
            return level.m_7731_(pos, state, 18);
        }
        if (scene.stage != RUNNING) return false;

        // With onlyAir false, a running write may replace any block the journal accepts; the
        // result is also true when the position already held the state.
        boolean changed = scene.blocks.write(level, pos, state, false);
        if (changed) scene.m_77762_();
        return changed;
    }

    /** Clears a block this ritual placed, through the journal. */
    public static void dissolve(ServerLevel level, BlockPos pos) {
        RitualScene scene = get(level);
        // The owns check limits this to journaled positions. Going through write keeps the
        // protection checks in force.
        if (scene.stage == RUNNING && scene.blocks.owns(pos)) {
            write(level, pos, Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * The entity is always added to the level. It is tagged and tracked only while running, so
     * entities spawned in other stages are never removed by removeActors. The tag is set before
     * the entity is added, so actorLoad lets it in.
     */
    public static void addActor(ServerLevel level, Entity entity) {
        RitualScene scene = get(level);
        if (scene.stage == RUNNING) {
            entity.m_20049_(ACTOR + scene.run);
            scene.actors.add(entity.m_20148_());
            scene.m_77762_();
        }
        level.m_7967_(entity);
    }

    public static void anchor(ServerLevel level, BlockPos pos) {
        RitualScene scene = get(level);
        // Stored as a packed long and unpacked again in removeActors.
        if (scene.stage == RUNNING) { scene.anchors.add(pos.m_121878_()); scene.m_77762_(); }
    }

    /**
     * Only the first snapshot per chunk is kept. If a chunk is remembered twice, the copy from
     * before the first change wins.
     */
    static void rememberBiome(ServerLevel level, long chunk, CompoundTag before) {
        RitualScene scene = get(level);
        if (scene.stage == RUNNING && !scene.biomes.containsKey(chunk)) {
            scene.biomes.put(chunk, before);
            scene.m_77762_();
        }
    }

    static boolean hasBiome(ServerLevel level, long chunk) {
        // Answers for any stage, including remembered chunks left over from a paused run.
        return get(level).biomes.containsKey(chunk);
    }

    /**
     * Returns -1 when off. When already restoring, it only reports the remaining journal size and
     * does not restart. From running or paused, it stops jobs and actors, records return points
     * for players not yet recorded and holds them, and leaves the actual undo to tick.
     */
    public static int revert(ServerLevel level) {
        RitualScene scene = get(level);
        if (scene.stage == OFF) return -1;
        if (scene.stage == RESTORING) return scene.blocks.size();

        scene.stage = RESTORING;
        scene.sessionLive = true;
        scene.failure = "";
        RedWorldData.get(level).setActive(false);
        BlockJobs.cancel(level, scene.scope);
        scene.removeActors(level);
        for (ServerPlayer player : level.m_6907_()) {
            scene.players.putIfAbsent(player.m_20148_(), ReturnPoint.of(player));
        }
        scene.protectPlayers(level);
        scene.m_77762_();
        return scene.blocks.size();
    }

    public static String status(ServerLevel level) {
        RitualScene scene = get(level);
        return switch (scene.stage) {
            case RUNNING -> "Ritual active; " + scene.blocks.size() + " blocks and "
                + scene.biomes.size() + " chunks backed up.";
            case RESTORING -> "Restoring ritual: " + scene.blocks.size() + " blocks and "
                + scene.biomes.size() + " biomes remaining.";
            case PAUSED -> "Ritual stopped: " + scene.failure + ". /reverthand2 preserves later edits.";
            default -> "Ritual inactive.";
        };
    }

    /**
     * Runs at the END phase of server levels only; each step below returns early, so at most one
     * kind of restoration work happens per tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;
        RitualScene scene = get(level);
        try {
        // sessionLive is false only in a scene loaded from disk, so a run that survived a reload
        // is paused rather than continued.
        if (scene.stage == RUNNING && !scene.sessionLive) {
            scene.pause(level, new IllegalStateException("The world was reloaded during the ritual"));
        }
        // Players who were offline when restoration finished keep their return points, so they are
        // returned here once they are back online.
        if (scene.stage == OFF && !scene.players.isEmpty()) scene.returnPlayers(level);
        if (scene.stage != RESTORING) {
            if (scene.stage == PAUSED && !scene.players.isEmpty()) scene.returnPlayers(level);
            return;
        }
        scene.protectPlayers(level);
        // The journal handles up to 9,000 entries per call within its own time budget. While any
        // remain, the tick ends here, so biomes wait until every block is handled.
        if (!scene.blocks.restore(level, 9_000)) {
            scene.m_77762_();
            return;
        }
        if (!scene.biomes.isEmpty()) {
            // Takes the oldest remembered chunk.
            var next = scene.biomes.entrySet().iterator().next();
            RedBiome.restore(level, next.getKey(), next.getValue());
            scene.biomes.remove(next.getKey());
            scene.m_77762_();
            return;
        }
        // Stays in restoring until no remaining return point belongs to an online player; offline
        // players are handled later by the off-stage branch.
        if (!scene.returnPlayers(level)) return;
        RedWorldData.get(level).clear();
        HandMountain.forget(level);
        RedRitual.clearMood(level);
        scene.stage = OFF;
        scene.m_77762_();
        } catch (RuntimeException error) {
            scene.pause(level, error);
        }
    }

    /**
     * Applies the same calls every tick to each recorded player who is online in this level.
     * RitualNetwork.transition(player, true) is resent only when the player's f_19797_ is a
     * multiple of 20.
     */
    private void protectPlayers(ServerLevel level) {
        for (UUID id : players.keySet()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null || player.m_284548_() != level) continue;
            player.m_20242_(true);
            player.m_20331_(true);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            if (player.f_19797_ % 20 == 0) {
                RitualNetwork.transition(player, true);
            }
        }
    }

    /**
     * Players who are offline or fail m_6084_ are skipped and retried on a later call. A player in
     * another level gets the saved flags back without a teleport. Otherwise, the player is placed
     * at a safe spot near the saved point, with the saved yaw and pitch. Returns true when every
     * remaining entry belongs to an offline player.
     */
    private boolean returnPlayers(ServerLevel level) {
        Iterator<Map.Entry<UUID, ReturnPoint>> outcome = players.entrySet().iterator();
        while (outcome.hasNext()) {
            var next = outcome.next();
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(next.getKey());
            if (player == null || !player.m_6084_()) continue;
            ReturnPoint point = next.getValue();
            if (player.m_284548_() != level) {
                player.m_20242_(point.gravity);
                player.m_20331_(point.invulnerable);
                RitualNetwork.transition(player, false);
                outcome.remove();
                continue;
            }
            // Look for a safe landing near the saved return point.
            Optional<Vec3> safe = SceneSafety.safePosition(level, player,
                point.pos, point.gravity || player.m_150110_().f_35935_);
            // The entry stays, so protectPlayers keeps holding this player during restoration. The
            // message repeats only when f_19797_ is a multiple of 100.
            if (safe.isEmpty()) {
                RitualNetwork.transition(player, false);
                if (player.f_19797_ % 100 == 0)
                ModFeedback.send(player, Component.m_237113_(
                    "No safe landing found. Use /tp to reach dry ground; temporary protection remains active."));
                continue;
            }
            Vec3 pos = safe.get();
            player.m_8999_(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, point.yaw, point.pitch);
            player.m_20242_(point.gravity);
            player.m_20331_(point.invulnerable);
            player.f_19789_ = 0.0F;
            RitualNetwork.transition(player, false);
            outcome.remove();
            m_77762_();
        }
        return players.keySet().stream()
            .noneMatch(id -> level.m_7654_().m_6846_().m_11259_(id) != null);
    }

    /**
     * Entities that m_8791_ cannot find are skipped; if they load later, actorLoad discards them
     * because the stage is no longer running. Hands not in lift mode are left in place.
     */
    private void removeActors(ServerLevel level) {
        for (UUID id : actors) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
        // Remove anchor hands that are still in lift mode.
        for (long value : anchors) {
            BlockPos pos = BlockPos.m_122022_(value);
            if (level.m_7702_(pos) instanceof GiantHandBlockEntity hand && hand.isLiftMode()) {
                level.m_7471_(pos, false);
            }
        }
        anchors.clear();
    }

    @SubscribeEvent
    public static void actorLoad(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (String tag : event.getEntity().m_19880_()) {
            if (!tag.startsWith(ACTOR)) continue;
            RitualScene scene = get(level);
            if (scene.stage != RUNNING || !tag.equals(ACTOR + scene.run)) {
                event.setCanceled(true);
                event.getEntity().m_146870_();
            }
            return;
        }
    }

    /**
     * The journal, biome backups and return points are kept, so a later revert from paused can
     * still restore them.
     */
    private void pause(ServerLevel level, RuntimeException error) {
        stage = PAUSED;
        // Objects.toString turns a null message into an empty string, giving for example
        // "IllegalStateException: ".
        failure = error.getClass().getSimpleName() + ": " + Objects.toString(error.getMessage(), "");
        RedWorldData.get(level).setActive(false);
        BlockJobs.cancel(level, scope);
        removeActors(level);
        m_77762_();
        LogUtils.getLogger()
            .error("Ritual stopped with restoration data retained", error);
        for (ServerPlayer player : level.m_6907_()) {
            RitualNetwork.transition(player, false);
            ModFeedback.send(player, Component.m_237113_(status(level)));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Stage", stage);
        tag.m_128379_("Transformed", transformed);
        tag.m_128359_("Failure", failure);
        // run is null until the first begin, so the key is absent then and load leaves run null.
        if (run != null) tag.m_128362_("Run", run);
        tag.m_128365_("Blocks", blocks.save());
        ListTag actorTags = new ListTag();
        for (UUID actor : actors) {
            CompoundTag entry = new CompoundTag(); entry.m_128362_("Id", actor); actorTags.add(entry);
        }
        tag.m_128365_("Actors", actorTags);
        tag.m_128388_("Anchors", anchors.stream().mapToLong(Long::longValue).toArray());
        ListTag biomeTags = new ListTag();
        for (var entry : biomes.entrySet()) {
            CompoundTag biome = new CompoundTag();
            biome.m_128356_("Chunk", entry.getKey());
            biome.m_128365_("Data", entry.getValue());
            biomeTags.add(biome);
        }
        tag.m_128365_("Biomes", biomeTags);
        ListTag playerTags = new ListTag();
        for (var entry : players.entrySet()) {
            CompoundTag point = new CompoundTag();
            ReturnPoint spot = entry.getValue();
            point.m_128362_("Id", entry.getKey());
            point.m_128347_("X", spot.pos.f_82479_); point.m_128347_("Y", spot.pos.f_82480_); point.m_128347_("Z", spot.pos.f_82481_);
            point.m_128350_("Yaw", spot.yaw); point.m_128350_("Pitch", spot.pitch);
            point.m_128379_("Gravity", spot.gravity); point.m_128379_("Invulnerable", spot.invulnerable);
            playerTags.add(point);
        }
        tag.m_128365_("Players", playerTags);
        return tag;
    }

    /**
     * Missing keys read as defaults, so an empty tag gives stage 0 (off) and empty records.
     * sessionLive stays false and scope stays null, which drives the reload check in tick.
     */
    private static RitualScene load(CompoundTag tag) {
        RitualScene scene = new RitualScene();
        scene.stage = tag.m_128451_("Stage");
        scene.transformed = tag.m_128471_("Transformed");
        scene.failure = tag.m_128461_("Failure");
        if (tag.m_128403_("Run")) scene.run = tag.m_128342_("Run");
        scene.blocks = SceneJournal.load(tag.m_128469_("Blocks"));
        ListTag actors = tag.m_128437_("Actors", 10);
        for (int i = 0; i < actors.size(); i++) scene.actors.add(actors.m_128728_(i).m_128342_("Id"));
        for (long anchor : tag.m_128467_("Anchors")) scene.anchors.add(anchor);
        ListTag biomes = tag.m_128437_("Biomes", 10);
        for (int i = 0; i < biomes.size(); i++) {
            CompoundTag biome = biomes.m_128728_(i);
            scene.biomes.put(biome.m_128454_("Chunk"), biome.m_128469_("Data"));
        }
        ListTag playerTags = tag.m_128437_("Players", 10);
        for (int i = 0; i < playerTags.size(); i++) {
            CompoundTag point = playerTags.m_128728_(i);
            scene.players.put(point.m_128342_("Id"), new ReturnPoint(new Vec3(
                point.m_128459_("X"), point.m_128459_("Y"), point.m_128459_("Z")),
                point.m_128457_("Yaw"), point.m_128457_("Pitch"),
                point.m_128471_("Gravity"), point.m_128471_("Invulnerable")));
        }
        return scene;
    }

    /**
     * Captured at begin or revert. gravity and invulnerable are handed back on return, and gravity
     * also feeds the safe-position search.
     */
    private record ReturnPoint(Vec3 pos, float yaw, float pitch,
                               boolean gravity, boolean invulnerable) {
        private static ReturnPoint of(ServerPlayer player) {
            return new ReturnPoint(player.m_20182_(), player.m_146908_(), player.m_146909_(),
                player.m_20068_(),
                player.m_20147_());
        }
    }
}
