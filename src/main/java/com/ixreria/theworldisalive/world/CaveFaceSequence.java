/*
 * Keeps per-level saved state for a cave-wall face built with FaceStructureBuilder, anchored at a
 * single core position. Every 60 ticks the level tick checks whether the world phase equals the
 * trigger phase and then tries automatic placement for eligible players. Players seen in a cave
 * are recorded in explored, which gates phase 1. Commands can force placement, re-arm the trigger
 * or revert the terrain, and preview places a face through an indexed series of aimed attempts.
 * Other code can query protects to keep blocks near the core untouched.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;
import com.nortevio.carasdelentorno.world.FaceSpawner;
import com.nortevio.carasdelentorno.world.FaceStructureBuilder;
import com.nortevio.carasdelentorno.world.FaceType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class CaveFaceSequence extends SavedData {
    /**
     * triggerPhase stays within 1–9 through both the command argument and the clamp in load.
     */
    private boolean disabled; private boolean appeared; private int triggerPhase = 1;
    /**
     * core is null whenever no face is anchored; active and status depend on that.
     */
    private final Set<UUID> explored = new HashSet<>(); private BlockPos core;

    public static CaveFaceSequence get(ServerLevel level) { return level.m_8895_().m_164861_(CaveFaceSequence::load, CaveFaceSequence::new, "lookout_cave_face"); }
    public static boolean active(ServerLevel level) { return get(level).core != null; }
    /**
     * Loads the core's chunk so the block entity can report whether its formation has finished.
     */
    public static boolean ready(ServerLevel level) { BlockPos pos = get(level).core; if (pos == null) return false; level.m_46745_(pos); return level.m_7702_(pos) instanceof FaceCoreBlockEntity face && face.formationComplete(); }
    public static boolean protects(ServerLevel level, BlockPos pos) {
        BlockPos core = get(level).core;
        // Positions 80 or more blocks from the core are never protected; for example, 79 blocks
        // away passes this check and 80 does not.
        if (core == null || core.m_123331_(pos) >= 80 * 80) return false;
        // With the face's chunk loaded its block entity decides; otherwise a vertical band around the core is protected.
        if (level.m_7726_().m_7131_(core.m_123341_() >> 4, core.m_123343_() >> 4) != null
                && level.m_7702_(core) instanceof FaceCoreBlockEntity face) {
            return face.protectsScripted(pos);
        }
        // With a core at y = 30, the fallback band protects y 4 through 56.
        return Math.abs(core.m_123342_() - pos.m_123342_()) <= 26;
    }

    @SubscribeEvent public static void register(RegisterCommandsEvent event) {
        // Needs permission level 2; a bare /caveface forces placement along the caller's camera.
        event.getDispatcher().register(Commands.m_82127_("caveface").requires(s -> s.m_6761_(2))
                .executes(c -> appear(c.getSource().m_81375_(), true))
                .then(Commands.m_82127_("enable").executes(c -> arm(c.getSource(), 1))
                        .then(Commands.m_82129_("phase", IntegerArgumentType.integer(1, 9)).executes(c -> arm(c.getSource(), IntegerArgumentType.getInteger(c, "phase")))))
                .then(Commands.m_82127_("status").executes(c -> { c.getSource().m_81324_().m_288197_(() -> Component.m_237113_(status(c.getSource().m_81372_())), false); return 1; }))
                .then(Commands.m_82127_("revert").executes(c -> revert(c.getSource().m_81372_()))));
    }
    /**
     * appeared is set true when a core already exists, so re-arming cannot make the tick place a
     * second face.
     */
    private static int arm(CommandSourceStack source, int phase) { CaveFaceSequence data = get(source.m_81372_()); data.triggerPhase = phase; data.disabled = false; data.appeared = data.core != null; data.m_77762_(); source.m_81324_().m_288197_(() -> Component.m_237113_("Cave apparition enabled for phase " + phase + "; look for a large underground chamber."), false); return 1; }
    public static String status(ServerLevel level) { CaveFaceSequence data = get(level); return data.core != null ? "Cave face anchored: " + data.core.m_123344_() + ". /caveface revert." : data.disabled ? "Apparition disabled: /caveface enable." : "Waiting for a large cave during phase " + data.triggerPhase + "."; }

    static int preview(ServerPlayer player, int attempt) {
        // Each attempt aims at another point of a 5x3 grid off the cave entrance, stepping 20 blocks farther north every 15 attempts.
        ServerLevel level = player.m_284548_(); CaveFaceSequence data = get(level);
        // Once a face exists, the result is 1 only after formation completes, otherwise 0; after
        // 45 attempts (5 × 3 × 3 grid points) it gives -1.
        if (data.core != null) return ready(level) ? 1 : 0;
        if (attempt >= 45) return -1;
        // Attempt 17 gives column 2, row 0 and depth 1, so the target is offset by (0, -10, -60)
        // from the cave point.
        int column = attempt % 5, row = attempt / 5 % 3, depth = attempt / 15;
        BlockPos origin = Phase5.CAVE.m_7918_((column - 2) * 10, (row - 1) * 10, -(40 + depth * 20));
        Vec3 target = Vec3.m_82512_(origin), eye = player.m_146892_(), direction = target.m_82546_(eye);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(direction.m_82541_().m_82490_(110.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Rejects misses, floor or ceiling faces (Y axis) and hits closer than 24 blocks.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_().m_122434_() == Direction.Axis.Y || hit.m_82450_().m_82557_(eye) < 24 * 24) return 0;
        BlockPos face = hit.m_82425_();
        // Rejects walls whose block above can see the sky, spots other scenes protect, and any
        // attempt while a ritual is active.
        if (level.m_45527_(face.m_7494_()) || FinaleSequence.protects(level, face) || OrganicCavityScene.protects(level, face) || RitualScene.active(level)) return 0;
        BlockPos placed = FaceStructureBuilder.place(level, face, hit.m_82434_(), FaceType.CAVE, 0);
        if (placed == null || !(level.m_7702_(placed) instanceof FaceCoreBlockEntity core)) return 0;
        // Success still returns 0; the next call finds the core set and reports readiness through
        // the check at the top.
        core.setScripted(); data.core = placed; data.appeared = true; data.disabled = false; data.m_77762_(); VideoScenePreview.face(player, hit.m_82450_()); return 0;
    }

    public static int appear(ServerPlayer player, boolean forced) {
        ServerLevel level = player.m_284548_(); CaveFaceSequence data = get(level);
        if (data.core != null) return forced ? say(player, status(level), 0) : 0;
        boolean inCave = FaceSpawner.playerIsInCave(player);
        // Near means within 48 blocks of the cave point (distance squared under 2304).
        boolean nearCave = player.m_20183_().m_123331_(Phase5.CAVE) < 48 * 48;
        if (!inCave && !nearCave) return forced ? say(player, "Enter a cave or approach the original entrance; the face must fit inside the rock.", 0) : 0;
        if (RitualScene.active(level)) return forced ? say(player, "Finish or revert the ritual before placing another scene.", 0) : 0;
        // A forced call makes one attempt; automatic calls make four, each with a fresh random or
        // fanned direction.
        Vec3 eye = player.m_146892_(); int attempts = forced ? 1 : 4;
        for (int i = 0; i < attempts; i++) {
            double angle = Math.toRadians(player.m_146908_() + 180.0F + (level.f_46441_.m_188500_() - .5) * 120);
            // Forced placement uses the player's current camera. Near the entrance but outside
            // a cave, the search aims at the entrance and fans out slightly; otherwise it
            // samples random directions behind the player.
            Vec3 direction = forced ? player.m_20154_()
                    : nearCave && !inCave
                        ? Vec3.m_82512_(Phase5.CAVE.m_6625_(6)).m_82546_(eye).m_82541_().m_82524_((i - 1.5f) * .18f)
                        : new Vec3(-Math.sin(angle), .10, Math.cos(angle)).m_82541_();
            // The 80-block ray and the 24-block minimum below give the 24–80 range named in the
            // failure message.
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(direction.m_82490_(80.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_().m_122434_() == Direction.Axis.Y || hit.m_82450_().m_82557_(eye) < 24 * 24) continue;
            BlockPos face = hit.m_82425_();
            if (level.m_45527_(face.m_7494_()) || FinaleSequence.protects(level, face) || OrganicCavityScene.protects(level, face)) continue;
            // For automatic placement from inside a cave, the spot is skipped if any player within
            // 120 blocks is facing roughly toward it (dot product above .12).
            boolean seen = false; if (!forced && inCave) for (ServerPlayer other : level.m_6907_()) { Vec3 to = hit.m_82450_().m_82546_(other.m_146892_()); if (to.m_82556_() < 120 * 120 && to.m_82541_().m_82526_(other.m_20154_()) > .12) { seen = true; break; } }
            if (seen) continue;
            BlockPos placed = FaceStructureBuilder.place(level, face, hit.m_82434_(), FaceType.CAVE, 0);
            if (placed != null && level.m_7702_(placed) instanceof FaceCoreBlockEntity entity) { entity.setScripted(); data.core = placed; data.appeared = true; data.disabled = false; data.m_77762_(); return forced ? say(player, "Mountain face placed inside the cave. /caveface revert restores its terrain.", 1) : 1; }
        }
        return forced ? say(player, "Not enough space: aim at the center of a large underground wall, 24–80 blocks away. No artificial chamber was carved.", 0) : 0;
    }
    private static int say(ServerPlayer player, String message, int result) { ModFeedback.send(player, Component.m_237113_(message)); return result; }
    /**
     * The apparition is disabled even when restoration fails. A missing core block entity counts
     * as restored; otherwise the face must be scripted and its terrain restore must succeed, or
     * the core is kept and 0 is returned.
     */
    public static int revert(ServerLevel level) { CaveFaceSequence data = get(level); data.disabled = true; data.m_77762_(); if (data.core == null) return 1; level.m_46745_(data.core); boolean restored = !(level.m_7702_(data.core) instanceof FaceCoreBlockEntity face) || face.isScripted() && face.restoreOriginalTerrain(level); if (!restored) return 0; data.core = null; data.m_77762_(); return 1; }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only in the level whose key the cataclysm start calls the Overworld, and only on
        // game times divisible by 60.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 60L != 0L) return;
        CaveFaceSequence data = get(level); if (data.disabled || data.appeared || WorldPhaseData.get(level).phase(level) != data.triggerPhase) return;
        // Phase 1 requires the player to be in a cave now or recorded earlier in explored; other
        // trigger phases accept any living non-spectator. The loop stops at the first successful
        // placement.
        for (ServerPlayer player : level.m_6907_()) { if (!player.m_6084_() || player.m_5833_()) continue; boolean inCave = FaceSpawner.playerIsInCave(player); if (inCave && data.explored.add(player.m_20148_())) data.m_77762_(); if (data.triggerPhase != 1 || inCave || data.explored.contains(player.m_20148_())) if (appear(player, false) > 0) return; }
    }

    /**
     * ReferenceVersion 2 marks saves whose TriggerPhase load will honour.
     */
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128379_("Disabled", disabled); tag.m_128379_("Appeared", appeared); tag.m_128405_("TriggerPhase", triggerPhase); tag.m_128405_("ReferenceVersion", 2); if (core != null) tag.m_128356_("Core", core.m_121878_()); ListTag list = new ListTag(); for (UUID id : explored) { CompoundTag e = new CompoundTag(); e.m_128362_("Id", id); list.add(e); } tag.m_128365_("Explored", list); return tag; }
    /**
     * TriggerPhase is read only when ReferenceVersion is at least 2, otherwise it keeps the
     * default of 1, and it is clamped to 1–9. Explored entries without an Id are skipped.
     */
    private static CaveFaceSequence load(CompoundTag tag) { CaveFaceSequence data = new CaveFaceSequence(); data.disabled = tag.m_128471_("Disabled"); data.appeared = tag.m_128471_("Appeared"); if (tag.m_128441_("Core")) data.core = BlockPos.m_122022_(tag.m_128454_("Core")); if (tag.m_128441_("TriggerPhase") && tag.m_128451_("ReferenceVersion") >= 2) data.triggerPhase = Mth.m_14045_(tag.m_128451_("TriggerPhase"),1,9); ListTag list = tag.m_128437_("Explored", 10); for (int i = 0; i < list.size(); i++) if (list.m_128728_(i).m_128403_("Id")) data.explored.add(list.m_128728_(i).m_128342_("Id")); return data; }
}
