/*
 * Runs a per-level saved state machine that hollows a cavity into the aimed-at wall over many
 * ticks, then fills it with organ entities and blood stains, and can undo the work. The command
 * sets SCAN. The level tick then walks every position of a 25 by 26 by 20 box: first only checking
 * it (SCAN), then writing blocks through the journal (BUILD). After that it decorates and rests in
 * READY. Revert discards the tracked entities and switches to RESTORE, where the journal is
 * replayed in batches until the stage returns to OFF. An exception while scanning, building or
 * decorating leaves the scene PAUSED with its journal kept.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.BrainEntity;
import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Carves a temporary organic cavity into the wall the player aims at and decorates it with organ
 * entities and blood stains.
 *
 * <p>Every block edit goes through a {@link SceneJournal}, so the scene can be reverted; spawned organs
 * are tracked and discarded on revert.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class OrganicCavityScene extends SavedData {
    /**
     * Stage codes stored in the save; the tick handler does no work in OFF, READY or PAUSED.
     */
    private static final int OFF = 0;
    private static final int SCAN = 1;
    private static final int BUILD = 2;
    private static final int READY = 3;
    private static final int RESTORE = 4;
    private static final int PAUSED = 5;
    private static final String TAG = "lookout_organic_cavity";
    /**
     * One slot per local position: right -12..12 (25), ahead 0..25 (26), up -1..18 (20), so 13000
     * in all, the same box that bounds() spans.
     */
    private static final int VOLUME = 25 * 26 * 20;

    /**
     * cursor is the linear index into that box during SCAN and BUILD, and goes back to 0 between
     * the two passes.
     */
    private int stage, cursor;
    private BlockPos origin = BlockPos.f_121853_;
    private Direction inward = Direction.SOUTH;
    private SceneJournal journal = new SceneJournal();
    /**
     * actors holds the UUIDs of spawned entities; revert moves them into retired, which is kept so
     * copies loaded later can still be refused.
     */
    private final Set<UUID> actors = new HashSet<>();
    private final Set<UUID> retired = new HashSet<>();

    public static OrganicCavityScene get(ServerLevel level) {
        return level.m_8895_().m_164861_(OrganicCavityScene::load, OrganicCavityScene::new, TAG);
    }

    /**
     * Maps local offsets to a world position: right steps along side, ahead steps along inward and
     * up is added to y. For example, (0, 0, 3) is origin moved three blocks along inward.
     */
    private BlockPos local(int right, int up, int ahead) {
        Direction side = inward.m_122428_();
        return origin.m_7918_(
                side.m_122429_() * right + inward.m_122429_() * ahead,
                up,
                side.m_122431_() * right + inward.m_122431_() * ahead);
    }

    /**
     * Spans the corners of the scanned box in local space, so it covers every block the scene can
     * edit.
     */
    private AABB bounds() {
        return new AABB(local(-12, -1, 0), local(12, 18, 25)).m_82400_(1.0);
    }

    public static boolean isActive(ServerLevel level) {
        return get(level).stage != OFF;
    }

    public static boolean isReady(ServerLevel level) {
        return get(level).stage == READY;
    }

    public static boolean failed(ServerLevel level) {
        return get(level).stage == PAUSED;
    }

    /**
     * Stages other than OFF, including PAUSED and RESTORE, still report positions whose block
     * centre lies inside bounds().
     */
    public static boolean protects(ServerLevel level, BlockPos pos) {
        OrganicCavityScene scene = get(level);
        return scene.stage != OFF && scene.bounds().m_82390_(Vec3.m_82512_(pos));
    }

    public static String status(ServerLevel level) {
        OrganicCavityScene s = get(level);
        return switch (s.stage) {
            case SCAN -> "Checking the wall and cavity space.";
            // Integer progress; for example, cursor 6500 gives 100 * 6500 / 13000 = 50%.
            case BUILD -> "Building cavity: " + 100 * s.cursor / VOLUME + "%.";
            case READY -> "Cavity ready at " + s.origin.m_123344_()
                    + ". Test placement, not a verified location from the video.";
            case RESTORE -> "Restoring cavity: " + s.journal.size() + " blocks.";
            case PAUSED -> "Cavity stopped by an obstruction/error; /organcavity revert preserves the journal.";
            default -> "Cavity inactive. Aim at a stone wall and use /organcavity.";
        };
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // The bare command starts a cavity for the calling player; status and revert act on the
        // source's level.
        e.getDispatcher().register(Commands.m_82127_("organcavity").requires(s -> s.m_6761_(2))
                .executes(c -> start(c.getSource().m_81375_()))
                .then(Commands.m_82127_("status").executes(c -> {
                    c.getSource().m_81324_()
                            .m_288197_(() -> Component.m_237113_(status(c.getSource().m_81372_())), false);
                    return 1;
                }))
                .then(Commands.m_82127_("revert").executes(c -> revert(c.getSource().m_81372_()))));
    }

    /** Starts scanning a cavity behind the vertical wall the player is looking at. */
    public static int start(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        OrganicCavityScene scene = get(level);
        // Only one cavity per level: any stage but OFF, including PAUSED, blocks a new start until
        // a revert has fully restored.
        if (scene.stage != OFF) return message(player, "A cavity already exists: /organcavity status.", 0);
        Vec3 eye = player.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(72.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A hit on a face whose axis is Y is rejected, so inward always comes from a horizontal
        // face and local() stays level.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_().m_122434_() == Direction.Axis.Y) {
            return message(player, "Aim at a vertical mountain wall within 72 blocks.", 0);
        }
        // Origin and inward come from the hit block and face; local offsets measure ahead along
        // inward from there.
        scene.origin = hit.m_82425_().m_6625_(2);
        scene.inward = hit.m_82434_().m_122424_();
        scene.stage = SCAN;
        scene.cursor = 0;
        scene.m_77762_();
        return message(player, "Local cavity reconstruction: heart in front, deep intestines and a brain to the side. /organcavity revert to undo.", 1);
    }

    private static int message(ServerPlayer p, String text, int result) {
        ModFeedback.send(p, Component.m_237113_(text));
        return result;
    }

    /**
     * Entities are retired before the stage changes, and RESTORE is entered from any active stage,
     * even partway through BUILD, because the journal records each edit already made.
     */
    public static int revert(ServerLevel level) {
        OrganicCavityScene scene = get(level);
        if (scene.stage == OFF) return 0;
        scene.removeActors(level);
        scene.stage = RESTORE;
        scene.m_77762_();
        return 1;
    }

    /** An ellipsoid chamber plus an entrance passage, in local coordinates. */
    private static boolean chamber(int right, int up, int ahead) {
        // An ellipsoid centred at right 0, up 7, ahead 11 with radii 10.5, 9 and 11.5, cut off
        // below up 0. The passage is a box with ahead 0..4, |right| <= 4 and up 0..8. For example,
        // (0, 7, 11) gives a sum of 0 and is hollow.
        double a = right / 10.5, b = (up - 7.0) / 9.0, c = (ahead - 11.0) / 11.5;
        return (up >= 0 && a * a + b * b + c * c < 1)
                || (ahead <= 4 && Math.abs(right) <= 4 && up >= 0 && up <= 8);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        // Works only at the END phase and only on server levels.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        OrganicCavityScene scene = get(level);
        if (scene.stage == OFF || scene.stage == READY || scene.stage == PAUSED) return;
        try {
            if (scene.stage == RESTORE) {
                // The restore is given a batch size of 1_200 and returns true once the journal is
                // done, which frees the level for a new start.
                if (scene.journal.restore(level, 1_200)) {
                    scene.stage = OFF;
                    scene.cursor = 0;
                }
                scene.m_77762_();
                return;
            }
            /* Work at most 1000 positions or about 4 ms per tick. */
            long until = System.nanoTime() + 4_000_000L;
            int touched = 0;
            while (touched < 1_000 && scene.cursor < VOLUME) {
                // Decodes cursor as right fastest, then ahead, then up. For example, cursor 700
                // gives right 0 - 12 = -12, ahead 28 % 26 = 2 and up 1 - 1 = 0.
                int right = scene.cursor % 25 - 12;
                int ahead = scene.cursor / 25 % 26;
                int up = scene.cursor / 650 - 1;
                BlockPos pos = scene.local(right, up, ahead);
                // Every position must pass the level checks and lie outside other scenes'
                // protected areas, and no ritual may be active; a failure throws, which pauses the
                // scene.
                if (!level.m_46739_(pos) || !level.m_6857_().m_61937_(pos)
                        || FinaleSequence.protects(level, pos) || CaveFaceSequence.protects(level, pos)
                        || RitualScene.active(level)) throw new IllegalStateException("Cavity out of bounds or incompatible scene");
                BlockState original = level.m_8055_(pos);
                // The same check runs in SCAN, so a bad block found anywhere in the box stops the
                // scene before BUILD writes anything.
                if (original.m_155947_() || original.m_60713_(Blocks.f_50752_)) throw new IllegalStateException("Protected block at " + pos);
                if (scene.stage == BUILD) {
                    boolean hollow = chamber(right, up, ahead);
                    // Shell cells are not hollow themselves but touch a hollow cell across a face,
                    // which gives the chamber a lining one block thick; hollow cells get the first
                    // state and shell cells the second.
                    boolean shell = !hollow && (chamber(right + 1, up, ahead) || chamber(right - 1, up, ahead)
                            || chamber(right, up + 1, ahead) || chamber(right, up - 1, ahead)
                            || chamber(right, up, ahead + 1) || chamber(right, up, ahead - 1));
                    if (hollow || shell) {
                        BlockState role = hollow ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_();
                        // A write refused by the journal throws, pausing the scene with the edits
                        // made so far still recorded.
                        if (!scene.journal.write(level, pos, role, false)) throw new IllegalStateException("Later edit at " + pos);
                    }
                }
                // When the 4 ms budget runs out, the cursor still moves past the position just
                // handled, so the next tick does not repeat it.
                if (System.nanoTime() >= until) {
                    scene.cursor++;
                    break;
                }
                touched++;
                scene.cursor++;
            }
            // Finishing SCAN restarts the cursor for BUILD on the next tick; finishing BUILD
            // decorates once and then settles in READY.
            if (scene.cursor == VOLUME) {
                if (scene.stage == SCAN) {
                    scene.stage = BUILD;
                    scene.cursor = 0;
                } else {
                    scene.decorate(level);
                    scene.stage = READY;
                }
            }
            scene.m_77762_();
        } catch (RuntimeException declined) {
            scene.stage = PAUSED;
            scene.m_77762_();
            LogUtils.getLogger().error("Organic cavity paused; journal retained", declined);
            for (ServerPlayer p : level.m_6907_()) {
                ModFeedback.send(p, Component.m_237113_(status(level)));
            }
        }
    }

    /**
     * The UUID is recorded and the entity tagged before it is added, so an entity whose spawn
     * fails is still tracked for removal.
     */
    private void actor(ServerLevel level, Entity entity) {
        entity.m_20049_(TAG);
        actors.add(entity.m_20148_());
        m_77762_();
        if (!level.m_7967_(entity)) throw new IllegalStateException("Could not create organ");
    }

    private void decorate(ServerLevel level) {
        // All decorations face the yaw taken from the direction opposite to inward, and the second
        // guts entity is turned 30 degrees further.
        float face = inward.m_122424_().m_122435_();
        actor(level, HeartEntity.createDecorative(level, Vec3.m_82539_(local(-4, 1, 7)), face, 5.2F));
        actor(level, GutsEntity.create(level, local(3, 0, 13), face, 0.0F, 8.0F, 4.1F));
        actor(level, GutsEntity.create(level, local(1, 0, 8), face + 30, 2.4F));
        BrainEntity brain = BrainEntity.create(level, local(-5, -1, 15));
        brain.setVisualScale(1.7F);
        brain.setInert(true);
        brain.m_146922_(face);
        actor(level, brain);
        /* Scatter blood stains on the topmost exposed floor block of most columns. */
        for (int ahead = 2; ahead <= 19; ahead++) {
            for (int right = -7; right <= 7; right++) {
                // Skips a column when (13 * right + 7 * ahead) mod 4 is 0. For example, right 0,
                // ahead 4 gives 28 mod 4 = 0, so that column gets no stain.
                if (Math.floorMod(right * 13 + ahead * 7, 4) == 0) continue;
                // Searches down from up 1 to -2 and places one stain on the first block that
                // passes the first state check while the block above passes the second.
                for (int up = 1; up >= -2; up--) {
                    BlockPos sticker = local(right, up, ahead);
                    if (level.m_8055_(sticker).m_60838_(level, sticker)
                            && level.m_8055_(sticker.m_7494_()).m_60795_()) {
                        actor(level, BloodStainEntity.createOnBlock(level, sticker, true));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loaded entities are discarded now; unloaded ones stay listed in retired, so loaded() removes
     * them when they come back.
     */
    private void removeActors(ServerLevel level) {
        for (UUID id : actors) {
            retired.add(id);
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
        actors.clear();
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Only server-side entities carrying the scene tag are checked, which keeps the lookup off
        // unrelated spawns.
        if (!(event.getLevel() instanceof ServerLevel level) || !event.getEntity().m_19880_().contains(TAG)) return;
        // A retired entity that loads again is cancelled and discarded, so reverted organs do not
        // return from unloaded chunks.
        if (get(level).retired.contains(event.getEntity().m_20148_())) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128405_("Stage", stage);
        t.m_128405_("Cursor", cursor);
        t.m_128356_("Origin", origin.m_121878_());
        t.m_128405_("Inward", inward.m_122411_());
        t.m_128365_("Journal", journal.save());
        // Both UUID sets are written as lists of compounds holding a single Id.
        for (String name : List.of("Actors", "Retired")) {
            ListTag list = new ListTag();
            for (UUID id : name.equals("Actors") ? actors : retired) {
                CompoundTag value = new CompoundTag();
                value.m_128362_("Id", id);
                list.add(value);
            }
            t.m_128365_(name, list);
        }
        return t;
    }

    private static OrganicCavityScene load(CompoundTag t) {
        OrganicCavityScene s = new OrganicCavityScene();
        s.stage = t.m_128451_("Stage");
        s.cursor = t.m_128451_("Cursor");
        s.origin = BlockPos.m_122022_(t.m_128454_("Origin"));
        s.inward = Direction.m_122376_(t.m_128451_("Inward"));
        // A saved Y-axis inward would tilt local(), so it falls back to SOUTH.
        if (s.inward.m_122434_() == Direction.Axis.Y) s.inward = Direction.SOUTH;
        s.journal = SceneJournal.load(t.m_128469_("Journal"));
        for (String name : List.of("Actors", "Retired")) {
            // Type 10 is the NBT compound tag, matching how the lists are written.
            ListTag list = t.m_128437_(name, 10);
            for (int i = 0; i < list.size(); i++) {
                (name.equals("Actors") ? s.actors : s.retired).add(list.m_128728_(i).m_128342_("Id"));
            }
        }
        return s;
    }
}
