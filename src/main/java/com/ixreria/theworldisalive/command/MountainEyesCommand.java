/*
 * Builds the mountaineyes operator command. It casts along the player's view onto a vertical rock
 * face and places two mountain EyeEntity instances about twelve blocks apart, or removes them
 * again. spawn and the public preview both use supportedPair to test the wall and placePair to
 * clear old eyes and spawn new ones, so both place eyes the same way. Every eye placed here gets
 * SCENE_TAG, and both removal paths filter on it, leaving untagged eyes alone.
 */
package com.ixreria.theworldisalive.command;

import com.ixreria.theworldisalive.entity.EyeEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MountainEyesCommand {
    public static final String SCENE_TAG = "lookout_mountain_eyes";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A one-element array; each extra string would register another identical command tree
        // under that name.
        for (String name : new String[]{"mountaineyes"}) {
            dispatcher.register(Commands.m_82127_(name)
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> spawn(context.getSource()))
                    .then(Commands.m_82127_("emerge")
                            .executes(context -> spawn(context.getSource())))
                    .then(Commands.m_82127_("remove")
                            .executes(context -> remove(context.getSource()))));
        }
    }

    private static int remove(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Searches the player's bounding box grown by 256 blocks each way, so tagged eyes farther
        // out survive. Hanging eyes and untagged mountain eyes are kept too.
        List<EyeEntity> eyes = source.m_81372_().m_6443_(
                EyeEntity.class, player.m_20191_().m_82400_(256),
                eye -> eye.isMountainEye() && !eye.isHangingEye() && eye.m_19880_().contains(SCENE_TAG));
        eyes.forEach(Entity::m_146870_);
        source.m_81324_().m_288197_(() -> Component.m_237113_("Mountain eyes removed: " + eyes.size() + ". Rock and Notch scenes remain unchanged."), false);
        // The removed count doubles as the command result, so the result is 0 when nothing was
        // found.
        return eyes.size();
    }

    private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        Vec3 start = player.m_146892_();
        // Casts a ray 160 blocks long from the player's eye position along the look vector,
        // stopping on block colliders and passing through fluids.
        BlockHitResult hit = level.m_45547_(new ClipContext(start,
                start.m_82549_(player.m_20154_().m_82490_(160)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Rejects a miss or a hit on a top or bottom face, because the eyes need a wall with a
        // horizontal normal.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_().m_122434_() == Direction.Axis.Y) {
            source.m_81324_().m_81352_(Component.m_237113_("Look at a vertical mountain wall within 160 blocks."));
            return 0;
        }
        BlockPos[] walls = supportedPair(level, player, hit);
        if (walls == null) {
            source.m_81324_().m_81352_(Component.m_237113_("Both eyes need a wide, solid vertical wall. Aim at another area."));
            return 0;
        }
        placePair(level, hit, walls);
        source.m_81324_().m_288197_(() -> Component.m_237113_("Two eyes emerge from the rock and track your gaze. Their nerves remain anchored."), true);
        return 1;
    }

    /**
     * Returns the two eye block positions, or null if either side fails. The hit is re-checked
     * here because preview passes an unchecked hit.
     */
    public static BlockPos[] supportedPair(ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_().m_122434_() == Direction.Axis.Y) return null;
        Direction normal = hit.m_82434_();
        Vec3 outward = Vec3.m_82528_(normal.m_122436_());
        // The rotated normal gives the sideways axis along the face, while outward points away
        // from it.
        Vec3 side = Vec3.m_82528_(normal.m_122427_().m_122436_());
        BlockPos[] walls = new BlockPos[2];
        for (int i = 0; i < 2; i++) {
            // Index 0 shifts six blocks one way and index 1 six the other. For example, a hit at
            // x=100 on a wall facing along z probes near x=94 and x=106.
            Vec3 center = hit.m_82450_().m_82549_(side.m_82490_(i == 0 ? -6 : 6));
            // The probe starts 12 blocks in front of the face and runs 20 blocks into it, so a
            // point recessed or protruding within that span still finds the wall.
            BlockHitResult wall = level.m_45547_(new ClipContext(center.m_82549_(outward.m_82490_(12)), center.m_82546_(outward.m_82490_(20)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The probe must land on a face with the same normal, so a corner, gap or side face
            // rejects the whole pair.
            if (wall.m_6662_() != HitResult.Type.BLOCK || wall.m_82434_() != normal) return null;
            walls[i] = wall.m_82425_().m_7949_();
            for (int height = -1; height <= 2; height++) {
                // Checks four blocks, from one below to two above the hit block, each one step
                // deeper into the wall. All four must pass the state test, or the method returns
                // null.
                BlockPos anchor = walls[i].m_6630_(height).m_121945_(normal.m_122424_());
                if (!level.m_8055_(anchor).m_60838_(level, anchor)) return null;
            }
        }
        return walls;
    }

    private static void placePair(ServerLevel level, BlockHitResult hit, BlockPos[] walls) {
        Direction normal = hit.m_82434_();
        // Clears tagged, non-hanging mountain eyes within 28 blocks of the hit block that face the
        // same way. Placing twice at one spot therefore replaces the pair instead of stacking it,
        // while eyes on other facings nearby stay.
        level.m_6443_(EyeEntity.class,
                        new AABB(hit.m_82425_()).m_82400_(28), eye -> eye.isMountainEye()
                                && !eye.isHangingEye() && eye.wallNormal() == normal && eye.m_19880_().contains(SCENE_TAG))
                .forEach(Entity::m_146870_);
        for (BlockPos wall : walls) {
            EyeEntity eye = EyeEntity.createMountain(level, wall, normal);
            // Tagged before spawning so that remove and later placePair calls can find it.
            eye.m_20049_(SCENE_TAG);
            level.m_7967_(eye);
        }
    }

    public static Vec3 preview(ServerPlayer player, Vec3 focus, int attempt) {
        // Only attempts 0 to 44 exist, one per grid cell, spaced 6 blocks apart sideways in x and
        // 5 apart vertically, with z never shifted. Attempt 0 offsets the focus by (-24, -10),
        // attempt 22 lands on the focus itself, and attempt 44 offsets it by (24, 10).
        if (attempt < 0 || attempt >= 45) return null;
        // Attempts walk a 9 x 5 grid around the focus point.
        Vec3 target = focus.m_82520_((attempt % 9 - 4) * 6.0, (attempt / 9 - 2) * 5.0, 0);
        Vec3 eye = player.m_146892_();
        // The direction to the target is normalised and scaled to 160, so the ray length matches
        // spawn's whatever the target's distance.
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(eye,
                eye.m_82549_(target.m_82546_(eye).m_82541_().m_82490_(160)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        BlockPos[] pair = supportedPair(player.m_284548_(), player, hit);
        // An unsupported spot returns null without touching existing eyes, since clearing happens
        // only inside placePair.
        if (pair == null) return null;
        placePair(player.m_284548_(), hit, pair);
        // Returns the exact hit point on the wall, not either eye position.
        return hit.m_82450_();
    }
}
