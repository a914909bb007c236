/*
 * Runs server-side checks on one shared save: the level's tick counter advancing with the player
 * present, TreeScanner's rules on what counts as a tree, TerrainSites.findFlat's distance band,
 * SceneSafety.safePosition avoiding collisions, and PhaseRedMood reaching RitualScreenFx. The
 * tests that place blocks each build at their own distant coordinates, so the structures do not
 * overlap in the shared level.
 */
package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.client.RitualScreenFx;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** The whole mod on the server: it ticks with a player, and the rules of the scene helpers hold. */
class ServerSideTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;
    static ServerLevel level;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
        level = game.level();
    }

    @AfterAll
    static void close() {
        game.close();
    }

    @Test
    void serverTicksWithThePlayerInTheOverworld() {
        long before = level.m_46467_();
        game.tick(100);
        // After 100 calls to game.tick, m_46467_ must be exactly 100 higher.
        assertEquals(before + 100, level.m_46467_());
        assertTrue(level.m_6907_().contains(game.player));
    }

    @Test
    void treeIsFoundFromAnyLogAndBounded() {
        BlockPos base = new BlockPos(1000, 64, 1000);
        // Five blocks of the first kind are stacked upward from base. Two of the second kind
        // follow, one above the stack and one beside its fourth block, making 7 blocks in all.
        for (int y = 0; y < 5; y++) level.m_46597_(base.m_6630_(y), Blocks.f_49999_.m_49966_());
        level.m_46597_(base.m_6630_(5), Blocks.f_50050_.m_49966_());
        level.m_46597_(base.m_6630_(4).m_122029_(), Blocks.f_50050_.m_49966_());

        // The scan starts at the fourth block, not the base, and must still report the base as the
        // root.
        TreeScanner.TreeInfo tree = TreeScanner.scan(level, base.m_6630_(3)).orElseThrow();
        assertEquals(base, tree.root());
        assertEquals(5, tree.logs().size());
        // allBlocks holds the five first-kind blocks plus the two second-kind ones: 5 + 2 = 7.
        assertEquals(7, tree.allBlocks().size());

        // Logs without leaves are a build, and a log mass over the bound is no tree.
        BlockPos pillar = new BlockPos(1100, 64, 1000);
        for (int y = 0; y < 4; y++) level.m_46597_(pillar.m_6630_(y), Blocks.f_49999_.m_49966_());
        // Four first-kind blocks with none of the second kind are rejected.
        assertFalse(TreeScanner.scan(level, pillar).isPresent());
        BlockPos block = new BlockPos(1200, 64, 1000);
        // Fills the cube from block to block offset by 7 on each axis. Even with a second-kind
        // block on top, the scan returns empty.
        for (BlockPos p : BlockPos.m_121940_(block, block.m_7918_(7, 7, 7))) {
            level.m_46597_(p, Blocks.f_49999_.m_49966_());
        }
        level.m_46597_(block.m_6630_(8), Blocks.f_50050_.m_49966_());
        assertFalse(TreeScanner.scan(level, block).isPresent());
    }

    @Test
    void flatSiteLiesWithinTheDistancesOnTheSurface() {
        BlockPos near = new BlockPos(-2000, 64, -2000);
        // The band asked for is 55 to 85 from near. The check allows one block of slack each way,
        // 54 to 86, and measures only the horizontal distance.
        BlockPos site = TerrainSites.findFlat(level, near, 55, 85, 20, 2);
        double distance = Math.sqrt(Math.pow(site.m_123341_() - near.m_123341_(), 2)
                + Math.pow(site.m_123343_() - near.m_123343_(), 2));
        assertTrue(distance >= 54 && distance <= 86, "distance " + distance);
        // The site must be at y = 64.
        assertEquals(64, site.m_123342_());
    }

    @Test
    void safePositionIsNeverInsideBlocks() {
        BlockPos hill = new BlockPos(3000, 64, 3000);
        for (BlockPos p : BlockPos.m_121940_(hill.m_7918_(-1, 0, -1), hill.m_7918_(1, 3, 1))) {
            level.m_46597_(p, Blocks.f_50069_.m_49966_());
        }
        // The target, one above hill, lies inside the solid column just built. The returned spot
        // is accepted only if the player's box, shifted by spot minus the player's current
        // position, passes m_45756_.
        Vec3 spot = SceneSafety.safePosition(level, game.player, Vec3.m_82512_(hill.m_6630_(1)), false).orElseThrow();
        assertTrue(level.m_45756_(game.player, game.player.m_20191_().m_82383_(spot.m_82546_(game.player.m_20182_()))));
    }

    @Test
    void redMoodOutlastsTheClientLeaseWhileOnAndClearsWhenOff() {
        PhaseRedMood.set(level, true);
        // The flag must still be on after 250 ticks, which the test's name says outlasts the
        // client lease, and must be off two ticks after the mood is turned off.
        game.tick(250);
        assertTrue(RitualScreenFx.phaseRed());
        PhaseRedMood.set(level, false);
        game.tick(2);
        assertFalse(RitualScreenFx.phaseRed());
    }
}
