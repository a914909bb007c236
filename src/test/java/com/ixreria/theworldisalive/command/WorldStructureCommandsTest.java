/*
 * Checks the mod's world commands in one flat world, opened once for the class and shared by every
 * test. Most tests stand the player at their own x or z, at least 1000 blocks apart. Each types a
 * command and reads back its return count, then the nearby entities or block states. Several
 * commands are also checked to return 0 when their scene cannot start: no wall, no skull, no cave,
 * or no checkpoint. The helpers stand, fill, near, count and faces do the placing and reading that
 * every test shares.
 */
package com.ixreria.theworldisalive.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.ixreria.theworldisalive.client.RitualScreenFx;
import com.ixreria.theworldisalive.entity.BrainEntity;
import com.ixreria.theworldisalive.entity.CataclysmEntity;
import com.ixreria.theworldisalive.entity.EyeEntity;
import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.entity.LavaLaserEntity;
import com.ixreria.theworldisalive.entity.RedHandEntity;
import com.ixreria.theworldisalive.world.CaveFaceSequence;
import com.ixreria.theworldisalive.world.RitualScene;
import com.nortevio.carasdelentorno.registry.ModBlocks;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world commands typed by the player, each at its own spot of the flat world. */
class WorldStructureCommandsTest {
    @TempDir static Path dir;
    static SinglePlayer game;
    static ServerLevel level;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); level = game.level(); }
    @AfterAll static void close() { game.close(); }

    /** Puts the player at x, y, z looking level toward +z (the flat world's grass is y 63), chunks loaded. */
    static BlockPos stand(int x, int y, int z) {
        // Adding 0.5 centres the player on the block. For example, stand(1000, 64, 0) puts them at
        // x 1000.5, z 0.5, while the returned position stays whole.
        game.player.m_8999_(level, x + 0.5, y, z + 0.5, 0.0F, 0.0F);
        game.tick(1);
        return new BlockPos(x, y, z);
    }

    static void fill(BlockPos from, BlockPos to, Block block) {
        // Every position the box walk yields gets the block's default state.
        for (BlockPos pos : BlockPos.m_121940_(from, to)) level.m_7731_(pos, block.m_49966_(), 3);
    }

    static <T extends Entity> List<T> near(Class<T> type, BlockPos at, double range) {
        return level.m_45976_(type, new AABB(at).m_82400_(range));
    }

    /** The horizontal look of a yaw points at the target. */
    static boolean faces(Entity entity, Vec3 target) {
        double yaw = Math.toRadians(entity.m_146908_());
        Vec3 to = target.m_82546_(entity.m_20182_());
        // The look direction (-sin yaw, cos yaw) must have a dot product with the target offset
        // above 0.9 of its length, which allows about 25.8 degrees off. For example, at yaw 0 a
        // target at dx 3, dz 10 gives 10 > 9.4, so the entity faces it.
        return -Math.sin(yaw) * to.f_82479_ + Math.cos(yaw) * to.f_82481_ > 0.9 * Math.hypot(to.f_82479_, to.f_82481_);
    }

    @Test void mountainEyesNeedAWallAndAreRemoved() {
        BlockPos at = stand(1000, 64, 0);
        // Before the wall exists the command returns 0. The wall filled next is 41 wide, 13 high
        // and 3 deep, starting 10 blocks ahead.
        assertEquals(0, game.type("/mountaineyes"), "nothing in sight");
        fill(at.m_7918_(-20, 0, 10), at.m_7918_(20, 12, 12), Blocks.f_50069_);
        assertEquals(1, game.type("/mountaineyes emerge"));
        // Only eyes carrying the command's scene tag count, and the remove count must match these
        // 2.
        assertEquals(2, near(EyeEntity.class, at, 40).stream().filter(e -> e.m_19880_().contains(MountainEyesCommand.SCENE_TAG)).count());
        assertEquals(2, game.type("/mountaineyes remove"));
        assertTrue(near(EyeEntity.class, at, 40).isEmpty());
    }

    @Test void redWorldTurnsTheClientRedAndBack() {
        assertEquals(1, game.type("/redworld"));
        // The client flag is read only after ticking, both when it turns on and when it turns off.
        game.tick(2);
        assertTrue(RitualScreenFx.phaseRed());
        assertEquals(1, game.type("/redworld off"));
        game.tick(2);
        assertFalse(RitualScreenFx.phaseRed());
    }

    @Test void notchBrainOpensTheSkullWhereItStands() {
        // On the plain flat world the command finds nothing and returns 0. The stone block filled
        // next spans x 236 to 262, y 90 to 130 and z 180 to 195.
        assertEquals(0, game.type("/notchbrain"), "no skull on a flat world");
        fill(new BlockPos(236, 90, 180), new BlockPos(262, 130, 195), Blocks.f_50069_);
        assertEquals(1, game.type("/notch2"));
        // /notch2 must open that stone: the block at (249, 117, 180) becomes air, and one brain
        // appears within 4 of (249, 112, 185).
        assertTrue(level.m_8055_(new BlockPos(249, 117, 180)).m_60795_(), "cranium hollowed");
        assertEquals(1, near(BrainEntity.class, new BlockPos(249, 112, 185), 4).size());
    }

    @Test void lavaVolcanoRisesFarAwayAndErupts() {
        BlockPos at = stand(5000, 64, 0);
        assertEquals(1, game.type("/lavavolcano"));
        game.tick(150);
        LavaLaserEntity laser = near(LavaLaserEntity.class, at, 320).get(0);
        // The distance is measured on x and z only from the stand point, and must fall between 165
        // and 305.
        double distance = Math.hypot(laser.m_20185_() - at.m_123341_(), laser.m_20189_() - at.m_123343_());
        assertTrue(distance >= 165 && distance <= 305, "at " + distance);
        // The surface at the laser's column must rise above 75, while the flat grass lies at 63.
        assertTrue(level.m_6924_(Heightmap.Types.WORLD_SURFACE, laser.m_20183_().m_123341_(), laser.m_20183_().m_123343_()) > 75);
    }

    @Test void hand2RaisesTheStoneHandAndReverthand2RestoresIt() {
        BlockPos at = stand(-3000, 64, 0);
        // Before any /hand2 there is no checkpoint, so reverting returns 0.
        assertEquals(0, game.type("/reverthand2"), "no checkpoint yet");
        assertEquals(1, game.type("/hand2"));
        game.tick(135);
        // After 135 ticks the player must have been carried above y 100 and stand on the block
        // type checked next.
        assertTrue(game.player.m_20186_() > 100, "on the tip: " + game.player.m_20182_());
        assertTrue(level.m_8055_(game.player.m_20183_().m_7495_()).m_60713_(Blocks.f_50730_));
        assertEquals(0, game.type("/hand2"), "a ritual is already active");
        // Left alone, the hand awakens and the stone one dissolves, the platform at its tip too.
        BlockPos tip = game.player.m_20183_();
        // Moving the player 200 blocks along x leaves the hand alone. Twenty ticks later, the 5 by
        // 5 layer just under the old tip must be air.
        game.player.m_6021_(at.m_123341_() + 200.5, 64, at.m_123343_() + 0.5);
        game.tick(20);
        for (BlockPos pos : BlockPos.m_121940_(tip.m_7918_(-2, -1, -2), tip.m_7918_(2, -1, 2))) {
            assertTrue(level.m_8055_(pos).m_60795_(), "dissolved: " + pos);
        }
        assertEquals(1, game.type("/reverthand2"));
        // Reverting runs over several ticks. The loop waits up to 600 for the inactive status.
        // Then the player must be back on the start block, and that block must be empty.
        for (int i = 0; i < 600 && !RitualScene.status(level).equals("Ritual inactive."); i++) game.tick();
        assertEquals("Ritual inactive.", RitualScene.status(level));
        assertEquals(at, game.player.m_20183_());
        assertTrue(level.m_8055_(at).m_60795_(), "palm removed");
    }

    @Test void eyeRisesAheadFacingTheCaller() {
        BlockPos at = stand(2000, 64, 0);
        assertEquals(1, game.type("/eye"));
        EyeEntity eye = near(EyeEntity.class, at, 12).get(0);
        // The player looks toward +z from z 0.5, so an eye at z 9.5 stands 9 blocks straight
        // ahead.
        assertEquals(at.m_123343_() + 9.5, eye.m_20189_(), 0.01);
        assertTrue(faces(eye, game.player.m_20182_()), "yaw " + eye.m_146908_());
    }

    @Test void hand3RisesTurnedToTheCaller() {
        BlockPos at = stand(2000, 64, 1000);
        assertEquals(1, game.type("/hand3"));
        RedHandEntity hand = near(RedHandEntity.class, at, 90).get(0);
        // The hand is searched for within 90 but must be at least 50 away and turned toward the
        // player.
        assertTrue(hand.m_20182_().m_82554_(game.player.m_20182_()) >= 50);
        assertTrue(faces(hand, game.player.m_20182_()), "yaw " + hand.m_146908_());
    }

    @Test void grassBlockAwakensOneAtATime() {
        BlockPos at = stand(3000, 64, 0);
        assertEquals(1, game.type("/grassblock"));
        assertEquals(1, near(GrassBlockEyesEntity.class, at, 3).size());
        // While the first grass block is awake, a second /grassblock returns 0 and adds none.
        assertEquals(0, game.type("/grassblock"), "one is already awake");
    }

    @Test void cataclysmStartsOnceAndStops() {
        BlockPos at = stand(4000, 64, 0);
        assertEquals(1, game.type("/cataclysm"));
        assertEquals(1, near(CataclysmEntity.class, at, 100).size());
        // Starting again returns 0 while one is active. Stop returns 1 the first time and 0 once
        // nothing is left to stop.
        assertEquals(0, game.type("/cataclysm start"), "already active");
        assertEquals(1, game.type("/cataclysm status"));
        assertEquals(1, game.type("/cataclysm stop"));
        assertTrue(near(CataclysmEntity.class, at, 100).isEmpty());
        assertEquals(0, game.type("/cataclysm stop"));
    }

    @Test void caveFaceAppearsInACaveAndReverts() {
        BlockPos at = stand(-1000, 64, 0);
        assertEquals(0, game.type("/caveface"), "not in a cave");
        // At y 64 the command returns 0. At y 20 a corridor 7 wide, 4 high and 42 long is filled
        // with the block below, and after that the command returns 1.
        at = stand(-1000, 20, 0);
        fill(at.m_7918_(-3, 0, -2), at.m_7918_(3, 3, 39), Blocks.f_50016_);
        assertEquals(1, game.type("/caveface"));
        // Exactly one face core must appear in the box 30 to 90 blocks ahead, within 20 to either
        // side and 25 up or down. Revert must leave none in that box.
        BlockPos from = at.m_7918_(-20, -25, 30), to = at.m_7918_(20, 25, 90);
        assertEquals(1, count(from, to, ModBlocks.FACE_CORE.get()));
        assertEquals(1, game.type("/caveface revert"));
        assertEquals(0, count(from, to, ModBlocks.FACE_CORE.get()));
        assertEquals(1, game.type("/caveface enable 3"));
        // enable 3 only arms the sequence, so the status reports it waiting instead of building
        // anything.
        assertEquals("Waiting for a large cave during phase 3.", CaveFaceSequence.status(level));
    }

    @Test void organCavityCarvesBehindAWallAndReverts() {
        BlockPos at = stand(-2000, 64, 0);
        assertEquals(0, game.type("/organcavity revert"), "nothing to revert");
        BlockPos from = at.m_7918_(-30, 0, 10), to = at.m_7918_(30, 40, 40);
        fill(from, to, Blocks.f_50069_);
        // The stone count before carving is kept so the revert can be checked to restore it
        // exactly, not just partly.
        long wall = count(from, to, Blocks.f_50069_);
        assertEquals(1, game.type("/organcavity"));
        // The carving gets 70 ticks before the stone count must have dropped, and the revert gets
        // 40 before the count must be back.
        game.tick(70);
        assertTrue(count(from, to, Blocks.f_50069_) < wall, "cavity carved");
        assertEquals(1, near(HeartEntity.class, at, 60).size());
        assertEquals(1, game.type("/organcavity revert"));
        game.tick(40);
        assertEquals(wall, count(from, to, Blocks.f_50069_));
        assertTrue(near(HeartEntity.class, at, 60).isEmpty());
    }

    static long count(BlockPos from, BlockPos to, Block block) {
        long n = 0;
        // Counts each position in the box whose state is the given block.
        for (BlockPos pos : BlockPos.m_121940_(from, to)) if (level.m_8055_(pos).m_60713_(block)) n++;
        return n;
    }

    @Test void blockEntityBringsOutTheStatueBehindThePlayer() {
        BlockPos at = stand(6000, 64, 0);
        assertEquals(1, game.type("/blockentity"));
        CamouflagedStatueEntity statue = near(CamouflagedStatueEntity.class, at, 8).get(0);
        // The player faces +z, so a z more than 4 below the stand point puts the statue behind
        // them.
        assertTrue(statue.m_20189_() < at.m_123343_() - 4, "behind: " + statue.m_20182_());
        game.tick(200);
        // After 200 ticks the statue must still be there, with its emergence complete at 1.0.
        assertFalse(statue.m_213877_());
        assertEquals(1.0F, statue.emergeProgress());
    }
}
