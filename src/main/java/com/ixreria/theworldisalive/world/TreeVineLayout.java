/*
 * Builds a vine rig by reusing the finale's viscera rig, dropping its pins, flagging it as vines
 * and adding six strands. Each strand is 41 points that spiral around the trunk while descending
 * from their own reveal height. Over their last 35% of length the strands flare outward with a
 * sideways wobble. Points are stored relative to base, with the trunk contact found per point at
 * the point's rounded height.
 */
package com.ixreria.theworldisalive.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

final class TreeVineLayout {

    static CompoundTag create(VoxelStructure tree, BlockPos origin, Vec3 base) {
        CompoundTag rig = FinaleSequence.visceraRig(tree, origin, base);
        // The inherited pins are removed so that only the strands defined below anchor the rig.
        rig.m_128473_("Pins");
        rig.m_128379_("Vines", true);

        ListTag strands = new ListTag();
        int[] reveal = {54, 42, 61, 35, 48, 57};
        float[] radius = {1.7F, 1.15F, 1.4F, 1.65F, 1.25F, 1.5F};
        for (int i = 0; i < 6; i++) {
            ListTag points = new ListTag();
            // Start angles are 60 degrees apart from -90 degrees, so the six strands ring the
            // trunk; the sign of turns alternates so neighbouring strands wind in opposite
            // directions.
            double start = -Math.PI / 2.0 + i * Math.PI / 3.0;
            double turns = (i % 2 == 0 ? 1.0 : -1.0) * Math.PI * 1.45;
            for (int step = 0; step <= 40; step++) {
                double t = step / 40.0;
                // Most length winds around the trunk; its end then draws away like a hanging tendril.
                double annular = Math.min(1.0, t / 0.65);
                double angle = start + turns * annular;
                // Height falls by 24 + 2.4*i over the strand and ripples up to 3.2 lower on a
                // 13-step cycle; for strand 0 at step 40 this is 54 - 24 - sin(pi/13)*3.2, about
                // 29.2.
                double y = reveal[i] - t * (24.0 + i * 2.4)
                        - Math.sin(Math.PI * (step % 13) / 13.0) * 3.2;
                Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                Vec3 contact = FinaleSequence.trunkContact(tree, origin, (int) Math.round(y), direction)
                        .m_82546_(base);
                // The extension stays 0 through step 26 (t = 0.65) and reaches 1 at step 40. Over
                // that span the offset grows from radius + 0.8 to radius + 4.3, and the
                // perpendicular sine sway completes one full cycle of amplitude 2.
                double extension = Math.max(0.0, (t - 0.65) / 0.35);
                Vec3 point = contact.m_82549_(direction.m_82490_(radius[i] + 0.8 + extension * 3.5))
                        .m_82549_(new Vec3(-direction.f_82481_, 0, direction.f_82479_)
                                .m_82490_(Math.sin(extension * Math.PI * 2.0) * 2.0));
                // The contact's own height is discarded so the strand follows the computed
                // descent.
                point = new Vec3(point.f_82479_, y, point.f_82481_);
                CompoundTag pointTag = new CompoundTag();
                pointTag.m_128347_("X", point.f_82479_);
                pointTag.m_128347_("Y", point.f_82480_);
                pointTag.m_128347_("Z", point.f_82481_);
                points.add(pointTag);
            }

            CompoundTag vine = new CompoundTag();
            vine.m_128365_("Points", points);
            vine.m_128350_("Radius", radius[i]);
            // The supports are point indices, and the last one, 26, is the final point before the
            // tendril extension begins.
            vine.m_128385_("Supports", new int[]{0, 13, 26});
            vine.m_128405_("RevealDelay", i * 2);
            vine.m_128379_("EndPinned", false);
            strands.add(vine);
        }
        rig.m_128365_("Strands", strands);
        return rig;
    }

    private TreeVineLayout() {}
}
