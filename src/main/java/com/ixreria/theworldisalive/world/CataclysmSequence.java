/*
 * Keeps per-level saved state for a timed visual cataclysm. Its stage is 0 when inactive, 1 while
 * running and 2 when finished. A command-driven start picks an anchor and a facing from the
 * player's view and spawns one tracked CataclysmEntity there. The level tick then advances the
 * elapsed count and drives the entity's animation age until TOTAL is reached. The join handler
 * discards every other CataclysmEntity, and ownership can pass to another player when the owner is
 * gone.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.entity.CataclysmEntity;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class CataclysmSequence extends SavedData {
    /**
     * Length of the run in ticks; status divides elapsed by 20 and reports it against 42 seconds,
     * and 840 / 20 = 42.
     */
    private static final int TOTAL = 840;
    private int stage; private int elapsed; private BlockPos anchor = BlockPos.f_121853_;
    /**
     * Counts consecutive calls in which the stored actor UUID finds no entity; it is never written
     * by the save method.
     */
    private float yaw; private UUID actor; private UUID owner; private transient int missingActorTicks;

    public static CataclysmSequence get(ServerLevel level) {
        // Fetches this level's data under the "lookout_cataclysm" key, creating a fresh inactive
        // instance or loading the saved one on first use.
        return level.m_8895_().m_164861_(CataclysmSequence::load, CataclysmSequence::new, "lookout_cataclysm");
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Needs permission level 2; a bare /cataclysm behaves the same as /cataclysm start, and
        // stop returns 0 when nothing is active.
        event.getDispatcher().register(Commands.m_82127_("cataclysm").requires(s -> s.m_6761_(2))
                .executes(c -> start(c.getSource().m_81375_()))
                .then(Commands.m_82127_("start").executes(c -> start(c.getSource().m_81375_())))
                .then(Commands.m_82127_("status").executes(c -> { c.getSource().m_81324_().m_288197_(() -> Component.m_237113_(status(c.getSource().m_81372_())), false); return 1; }))
                .then(Commands.m_82127_("stop").executes(c -> { int r = stop(c.getSource().m_81372_()); c.getSource().m_81324_().m_288197_(() -> Component.m_237113_(r == 1 ? "Visual cataclysm removed. No blocks were changed." : "There is no active cataclysm."), false); return r; })));
    }

    public static int start(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!level.m_46472_().equals(Level.f_46428_)) { ModFeedback.send(player, Component.m_237113_("The video scene must be prepared in the Overworld.")); return 0; }
        CataclysmSequence data = get(level);
        if (data.stage == 1) { ModFeedback.send(player, Component.m_237113_("The cataclysm is already active: /cataclysm status or /cataclysm stop.")); return 0; }
        Vec3 look = player.m_20154_();
        // Flattens the look vector to the horizontal plane. When the player looks almost straight
        // up or down the result is near zero, so the yaw-derived direction is used instead.
        Vec3 horizontal = look.m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (horizontal.m_82556_() < 0.1) horizontal = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 eye = player.m_146892_(); BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(192.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit counts only when at least 32 blocks away (1024 = 32²). Otherwise the anchor
        // is 90 blocks ahead horizontally, raised to the world-surface height of that column.
        BlockPos base; if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82450_().m_82557_(eye) >= 1024.0) base = hit.m_82425_(); else { BlockPos guess = BlockPos.m_274446_(player.m_20182_().m_82549_(horizontal.m_82490_(90.0))); base = guess.m_175288_(level.m_6924_(Heightmap.Types.WORLD_SURFACE, guess.m_123341_(), guess.m_123343_())); }
        // The old actor is removed before the anchor changes, because removeActor loads the chunk
        // at the stored anchor. The yaw is atan2(-dx, dz) toward the player: a player 10 blocks +z
        // of the anchor gives 0°, and 10 blocks -x gives 90°.
        data.removeActor(level); data.anchor = base; Vec3 toPlayer = player.m_20182_().m_82546_(Vec3.m_82512_(base)); data.yaw = (float) Math.toDegrees(Math.atan2(-toPlayer.f_82479_, toPlayer.f_82481_)); data.owner = player.m_20148_(); data.elapsed = 0; data.stage = 1; data.ensureActor(level); data.m_77762_();
        ModFeedback.send(player, Component.m_237113_("Visual cataclysm: column, sweep, incandescent hand and flare. /cataclysm stop removes it. Phase 6 does NOT start automatically."));
        return 1;
    }

    public static boolean isRunning(ServerLevel level) { return get(level).stage == 1; }
    public static boolean hasCompleted(ServerLevel level) { return get(level).stage == 2; }

    /**
     * Only a running sequence is affected, and only while no video sequence has started and no
     * manual phase is set. The owner is kept while alive, not spectating and in this level;
     * otherwise ownership moves to the calling player if that player is alive and not spectating.
     */
    static void resumeForNatural(ServerPlayer player) {
        ServerLevel level = player.m_284548_(); if (VideoSequence.isStarted(level) || WorldPhaseData.get(level).isManualPhase()) return;
        CataclysmSequence data = get(level); if (data.stage != 1) return; ServerPlayer old = data.owner == null ? null : level.m_7654_().m_6846_().m_11259_(data.owner);
        if (old != null && old.m_6084_() && !old.m_5833_() && old.m_284548_() == level) return;
        if (player.m_6084_() && !player.m_5833_()) { data.owner = player.m_20148_(); data.m_77762_(); }
    }

    /**
     * Also clears a finished (stage 2) sequence back to inactive and returns 1 for it.
     */
    public static int stop(ServerLevel level) { CataclysmSequence data = get(level); if (data.stage == 0) return 0; data.removeActor(level); data.stage = 0; data.m_77762_(); return 1; }

    /**
     * The beat label is chosen in priority order: flare, then the three hand states, then the
     * light sweep, and finally the fire column. Seconds use integer division, so elapsed 59 reads
     * as 2s.
     */
    public static String status(ServerLevel level) { CataclysmSequence data = get(level); if (data.stage == 0) return "Cataclysm inactive."; if (data.stage == 2) return "Cataclysm finished. Terrain remains intact; /world video sequence next or /world phase 6 starts destruction separately."; CataclysmEntity.Motion m = CataclysmEntity.motion(data.elapsed); String beat = m.flareGrowth() > 0 ? "orange flare" : m.handVisible() ? (m.columnBlock() > 0 ? "incandescent hand blocking the spout" : m.handSweep() > 0 ? "incandescent hand descent" : "outlined hand emergence") : m.flashOpacity() > 0 ? "light sweep" : "column of fire"; return "Cataclysm: " + beat + " (" + (data.elapsed / 20) + "/42s), anchor " + data.anchor.m_123344_() + ". Does not damage players or terrain."; }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only the END phase of server levels is handled. The sequence freezes rather than ends
        // while its owner is offline or in another level, because elapsed is not advanced then.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return; CataclysmSequence data = get(level); if (data.stage != 1) return;
        ServerPlayer player = data.owner == null ? null : level.m_7654_().m_6846_().m_11259_(data.owner);
        if (player == null || player.m_284548_() != level) return;
        // A null actor during the respawn grace period also skips the increment, so missing-actor
        // ticks do not consume the 840-tick budget.
        CataclysmEntity entity = data.ensureActor(level); if (entity == null) return; data.elapsed++; entity.setAnimationAge(data.elapsed);
        if (data.elapsed >= TOTAL) { data.removeActor(level); data.stage = 2; ModFeedback.send(player, Component.m_237113_("The visual cataclysm has ended. Destruction awaits your next command; /world phase 6 can be undone with /world phase 6 revert.")); }
        data.m_77762_();
    }

    /**
     * Any CataclysmEntity that joins while no run is active, or whose UUID is not the tracked
     * actor, is cancelled and discarded. This keeps stale copies that load back with their chunks
     * from running alongside the tracked actor.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) { if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof CataclysmEntity entity)) return; CataclysmSequence data = get(level); if (data.stage != 1 || !entity.m_20148_().equals(data.actor)) { event.setCanceled(true); entity.m_146870_(); } }

    /**
     * The anchor chunk is loaded first so a saved actor can be found by UUID. If the stored UUID
     * stays unresolved, null is returned for 39 calls and the 40th spawns a replacement; with no
     * stored UUID a new actor spawns immediately.
     */
    private CataclysmEntity ensureActor(ServerLevel level) {
        level.m_46745_(anchor);
        if (actor != null && level.m_8791_(actor) instanceof CataclysmEntity existing) { missingActorTicks = 0; return existing; }
        if (actor != null && ++missingActorTicks < 40) return null;
        CataclysmEntity created = CataclysmEntity.create(level, anchor, yaw); created.setAnimationAge(elapsed); actor = created.m_20148_(); level.m_7967_(created); missingActorTicks = 0; m_77762_(); return created;
    }

    private void removeActor(ServerLevel level) { if (actor == null) return; level.m_46745_(anchor); if (level.m_8791_(actor) instanceof CataclysmEntity entity) entity.m_146870_(); actor = null; missingActorTicks = 0; }

    /**
     * The anchor is stored as a packed long; actor and owner are written only when set.
     */
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128405_("Stage", stage); tag.m_128405_("Elapsed", elapsed); tag.m_128356_("Anchor", anchor.m_121878_()); tag.m_128350_("Yaw", yaw); if (actor != null) tag.m_128362_("Actor", actor); if (owner != null) tag.m_128362_("Owner", owner); return tag; }
    /**
     * Stage is clamped to 0–2 and elapsed to 0–840, so out-of-range saved values cannot leave an
     * unknown stage or overrun TOTAL.
     */
    static CataclysmSequence load(CompoundTag tag) { CataclysmSequence data = new CataclysmSequence(); data.stage = Math.max(0, Math.min(2, tag.m_128451_("Stage"))); data.elapsed = Math.max(0, Math.min(TOTAL, tag.m_128451_("Elapsed"))); data.anchor = BlockPos.m_122022_(tag.m_128454_("Anchor")); data.yaw = tag.m_128457_("Yaw"); if (tag.m_128403_("Actor")) data.actor = tag.m_128342_("Actor"); if (tag.m_128403_("Owner")) data.owner = tag.m_128342_("Owner"); return data; }
}
