/*
 * Registers operator-only commands (permission level 2) that start, inspect and undo world scenes,
 * and that spawn scene entities placed relative to whoever runs them. Each handler reads the
 * source's level and position and hands the work to a world or entity helper. It then reports the
 * outcome in chat and returns 1 on success, or 0 or the helper's own result otherwise. The phase 6
 * subcommands go through DevCommands.phase rather than the dispatcher directly. The notch2 alias
 * reuses the notchbrain node, so notchbrain must be registered before it.
 */
package com.ixreria.theworldisalive.command;

import com.ixreria.theworldisalive.entity.EyeEntity;
import com.ixreria.theworldisalive.entity.RedHandEntity;
import com.ixreria.theworldisalive.world.HandMountain;
import com.ixreria.theworldisalive.world.LavaVolcano;
import com.ixreria.theworldisalive.world.Phase5Scenes;
import com.ixreria.theworldisalive.world.Phase6;
import com.ixreria.theworldisalive.world.PhaseRedMood;
import com.ixreria.theworldisalive.world.RedRitual;
import com.ixreria.theworldisalive.world.RedWorld;
import com.ixreria.theworldisalive.world.RitualScene;
import com.ixreria.theworldisalive.world.TerrainSites;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.tree.CommandNode;
import com.nortevio.carasdelentorno.registry.ModEntities;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class WorldStructureCommands {
    /**
     * Ring bounds, in blocks from the caller, handed to TerrainSites.findFlat when placing the red
     * hand; EYE_DISTANCE is how far ahead of the caller the eye appears.
     */
    private static final int HAND_MIN_DISTANCE = 55;
    private static final int HAND_MAX_DISTANCE = 85;
    private static final int EYE_DISTANCE = 9;

    private WorldStructureCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        MountainEyesCommand.register(dispatcher);
        // With no argument the radius defaults to 96; the integer argument only accepts 32 to 192,
        // so the parser rejects out-of-range values before phase6Start runs.
        DevCommands.phase(dispatcher, Commands.m_82127_("6")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> phase6Start(ctx.getSource(), 96))
                .then(Commands.m_82127_("start")
                        .executes(ctx -> phase6Start(ctx.getSource(), 96))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(32, 192))
                                .executes(ctx -> phase6Start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.m_82127_("status").executes(ctx -> { ctx.getSource().m_81324_().m_288197_(() -> Component.m_237113_(Phase6.status(ctx.getSource().m_81372_())), false); return 1; }))
                .then(Commands.m_82127_("revert").executes(ctx -> {
                    // Phase6.revert returns 1 when a batched restore begins; that value becomes
                    // the command result, so any other value counts as a failure.
                    int result = Phase6.revert(ctx.getSource().m_81372_());
                    ctx.getSource().m_81324_().m_288197_(() -> Component.m_237113_(result == 1 ? "Restoring terrain in batches." : "There is no active test to revert."), false);
                    return result;
                })));
        // Phase6.fall returns 1 only when the fall actually starts; any other result is passed
        // back and explained as not ready or already fallen.
        dispatcher.register(Commands.m_82127_("falltree").requires(s -> s.m_6761_(2)).executes(ctx -> { int result = Phase6.fall(ctx.getSource().m_81372_()); ctx.getSource().m_81324_().m_288197_(() -> Component.m_237113_(result == 1 ? "The last tree falls toward the lava." : "Wait until /world phase 6 is ready; the tree can only fall once per test."), false); return result; }));
        dispatcher.register(Commands.m_82127_("redworld").requires(source -> source.m_6761_(2))
                .executes(ctx -> redMood(ctx.getSource(), true))
                .then(Commands.m_82127_("off").executes(ctx -> redMood(ctx.getSource(), false))));
        dispatcher.register(Commands.m_82127_("notchbrain").requires(source -> source.m_6761_(2))
                .executes(ctx -> { Phase5Scenes.notchBrain(ctx.getSource().m_81372_()); ctx.getSource().m_81324_().m_288197_(() -> Component.m_237113_("Notch: open skull and silent brain. Coordinates: 240 96 175."), false); return 1; }));
        // The lookup relies on notchbrain having just been registered; if this line ran first, the
        // child would be absent and getCommand below would fail.
        CommandNode<CommandSourceStack> notch2 = dispatcher.getRoot().getChild("notchbrain");
        // notch2 runs the same command as notchbrain and redirects to its node.
        dispatcher.register(Commands.m_82127_("notch2").requires(s -> s.m_6761_(2)).executes(notch2.getCommand()).redirect(notch2));
        dispatcher.register(Commands.m_82127_("lavavolcano").requires(source -> source.m_6761_(2)).executes(ctx -> volcano(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("hand2").requires(source -> source.m_6761_(2)).executes(ctx -> ritual(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("reverthand2").requires(source -> source.m_6761_(2)).executes(ctx -> revert(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("eye").requires(source -> source.m_6761_(2)).executes(ctx -> eye(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("hand3").requires(source -> source.m_6761_(2)).executes(ctx -> redHand(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("blockentity").requires(source -> source.m_6761_(2)).executes(ctx -> statue(ctx.getSource().m_81375_())));
    }

    /**
     * The guided route's dirt entity: the camouflaged statue rises from the ground 6 blocks behind
     * the caller, facing them, while unwatched. It carries the finale tag, the one exemption
     * SacredSanctuary gives a monster.
     */
    private static int statue(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos at = player.m_20183_().m_5484_(player.m_6350_().m_122424_(), 6);
        CamouflagedStatueEntity statue = ModEntities.CAMOUFLAGED_STATUE.get().m_20615_(level);
        // x and z are centred on the block, and y comes from the world-surface heightmap, so the
        // statue stands on the topmost block of that column; the yaw is copied from the player and
        // the pitch is 0.
        statue.m_7678_(at.m_123341_() + 0.5, level.m_6924_(Heightmap.Types.WORLD_SURFACE, at.m_123341_(), at.m_123343_()), at.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        statue.initializeAsWeepingAngel();
        statue.m_20049_("lookout_finale");
        // Returns 1 only if the level accepted the new entity, otherwise 0.
        return level.m_7967_(statue) ? 1 : 0;
    }

    private static int redMood(CommandSourceStack source, boolean enabled) {
        PhaseRedMood.set(source.m_81372_(), enabled);
        source.m_81324_().m_288197_(() -> Component.m_237113_(enabled ? "Red atmosphere enabled. /redworld off restores it." : "Atmosphere restored."), false);
        return 1;
    }

    private static int phase6Start(CommandSourceStack source, int radius) {
        // Any start result other than 1 is reported as an already-active test and returned
        // unchanged.
        int result = Phase6.start(source.m_81372_(), BlockPos.m_274446_(source.m_81371_()), radius);
        if (result != 1) source.m_81324_().m_81352_(Component.m_237113_("A test is already active. Revert it before starting another."));
        return result;
    }

    private static int redHand(CommandSourceStack source) {
        ServerLevel level = source.m_81372_(); BlockPos here = BlockPos.m_274446_(source.m_81371_());
        // Looks for a flat site between 55 and 85 blocks from the caller's block position.
        BlockPos site = TerrainSites.findFlat(level, here, HAND_MIN_DISTANCE, HAND_MAX_DISTANCE, 80, 10);
        // The yaw points from the site back to the caller. For example, a site 60 blocks east (dx
        // 60, dz 0) gives atan2(60, 0) = 90 degrees, which faces west toward the caller.
        float yaw = (float) Math.toDegrees(Math.atan2(site.m_123341_() - here.m_123341_(), here.m_123343_() - site.m_123343_()));
        level.m_7967_(RedHandEntity.create(level, site, yaw));
        // Spawn messages pass true so other operators see them too; the phase and mood replies
        // pass false.
        source.m_81324_().m_288197_(() -> Component.m_237113_("Something enormous is breaking through at " + site.m_123341_() + ", " + site.m_123342_() + ", " + site.m_123343_() + "."), true);
        return 1;
    }

    private static int eye(CommandSourceStack source) {
        // When the source has no entity, such as the console, the yaw falls back to 0.
        ServerLevel level = source.m_81372_(); Vec3 at = source.m_81371_(); double yaw = Math.toRadians(source.m_81373_() != null ? source.m_81373_().m_146908_() : 0.0);
        // Steps 9 blocks along the look direction and floors the result to a block. With yaw 0
        // this gives x = floor(ax) and z = floor(az + 9); with yaw 90, sin is 1, so x = floor(ax -
        // 9).
        int x = Mth.m_14107_(at.f_82479_ - Math.sin(yaw) * EYE_DISTANCE), z = Mth.m_14107_(at.f_82481_ + Math.cos(yaw) * EYE_DISTANCE);
        BlockPos ground = new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
        // Facing is the yaw (0 faces +z) of the direction from the eye back to the caller, so
        // the eye looks at whoever summoned it.
        float facing = (float) Math.toDegrees(Math.atan2(x - at.f_82479_, at.f_82481_ - z));
        level.m_7967_(EyeEntity.create(level, ground, facing));
        source.m_81324_().m_288197_(() -> Component.m_237113_("Something is peeling away from the ground at " + ground.m_123341_() + ", " + ground.m_123342_() + ", " + ground.m_123343_() + "."), true);
        return 1;
    }

    private static int ritual(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        // RedRitual.groundAt resolves the ground position for the caller's block, and the ritual
        // is anchored there.
        BlockPos ground = RedRitual.groundAt(level, BlockPos.m_274446_(source.m_81371_()));
        if (!RedRitual.start(level, ground)) {
            // RedRitual.start gives no reason for a refusal, so the message lists the possible
            // causes and appends the current scene status.
            source.m_81324_().m_81352_(Component.m_237113_("Not started: no player, an active ritual, or an existing checkpoint that must be preserved. " + RitualScene.status(level)));
            return 0;
        }
        source.m_81324_().m_288197_(() -> Component.m_237113_("The hand is coming for you."), true);
        return 1;
    }

    private static int revert(CommandSourceStack source) {
        // The mood is cleared and the mountain forgotten before the restore, so both happen even
        // when no checkpoint exists.
        RedRitual.clearMood(source.m_81372_());
        HandMountain.forget(source.m_81372_());
        // A negative count means no /hand2 checkpoint was saved; otherwise it is the number of
        // blocks being restored.
        int blocks = RedWorld.revert(source.m_81372_());
        if (blocks < 0) { source.m_81324_().m_81352_(Component.m_237113_("No saved /hand2 checkpoint.")); return 0; }
        source.m_81324_().m_288197_(() -> Component.m_237113_("Restoring " + blocks + " blocks."), true);
        return 1;
    }

    private static int volcano(CommandSourceStack source) {
        // The message reports the centre that LavaVolcano.summon actually chose, which can differ
        // from the caller's position.
        BlockPos center = LavaVolcano.summon(source.m_81372_(), BlockPos.m_274446_(source.m_81371_()));
        source.m_81324_().m_288197_(() -> Component.m_237113_("The volcano rises at " + center.m_123341_() + ", " + center.m_123342_() + ", " + center.m_123343_() + ". Eruption in six seconds."), true);
        return 1;
    }

}
