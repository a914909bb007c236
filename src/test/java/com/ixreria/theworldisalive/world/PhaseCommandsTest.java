/*
 * Types the /world phase and /falltree commands into one shared save and checks both their return
 * values and the world state they leave. The tests share the game and its phase override. The
 * Phase 6 test therefore sets phase 2 itself, so the override it reads back after the revert is
 * its own. It snapshots the top block under the player, starts the preview, waits for Ready, fells
 * the tree, and checks that the revert restores both the block and the earlier override.
 */
package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.ixreria.theworldisalive.entity.LastTreeEntity;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /world phase 1..5, natural, 5 [step|view step], 6 start|status|revert, /falltree. */
class PhaseCommandsTest {
    @TempDir static Path dir;
    static SinglePlayer game;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); }
    @AfterAll static void close() { game.close(); }

    @Test void manualAndNaturalPhase() {
        ServerLevel level = game.level();
        // For phase 3 the command returns 3, while the phase 5 form below returns 1.
        assertEquals(3, game.type("/world phase 3"));
        assertEquals(3, WorldPhaseData.get(level).phase(level));
        // A malformed argument and phase 0 both return 0 and leave the override at 3.
        assertEquals(0, game.type("/world phase 6x"));
        assertEquals(0, game.type("/world phase 0"));
        assertEquals(3, WorldPhaseData.get(level).phaseOverride());
        assertEquals(1, game.type("/world phase natural"));
        assertEquals(0, WorldPhaseData.get(level).phaseOverride());
        // Once the override is cleared, this fresh save's natural phase is 1.
        assertEquals(1, WorldPhaseData.get(level).phase(level));
    }

    @Test void phase5Steps() {
        ServerLevel level = game.level();
        assertEquals(1, game.type("/world phase 5"));
        assertEquals(5, WorldPhaseData.get(level).phaseOverride());
        // Step names are lowercase forms of the Phase5.Step constants. An unknown name returns 0
        // and leaves the step unchanged.
        assertEquals(1, game.type("/world phase 5 second_tree"));
        assertEquals(Phase5.Step.SECOND_TREE, Phase5.Phase5Data.get(level).step());
        assertEquals(0, game.type("/world phase 5 sideways"));
        assertEquals(Phase5.Step.SECOND_TREE, Phase5.Phase5Data.get(level).step());
        // Setting f_35935_ to true here, and to false before the face view, contrasts the two ways
        // a view places the player. This one must land within 40 blocks of Phase5.SPAWN, with the
        // bound written squared as 40 * 40 = 1600.
        game.player.m_150110_().f_35935_ = true;
        assertEquals(1, game.type("/world phase 5 view first_tree"));
        assertTrue(game.player.m_20183_().m_123331_(Phase5.SPAWN) < 40 * 40, game.player.m_20183_().toString());
        // A player who does not fly views the head standing, close in front of its face.
        game.player.m_150110_().f_35935_ = false;
        assertEquals(1, game.type("/world phase 5 view face"));
        BlockPos head = Phase5Scenes.headCenter(level);
        assertTrue(game.player.m_20183_().m_123331_(head) < 12 * 12, game.player.m_20183_() + " " + head);
        assertFalse(level.m_8055_(game.player.m_20183_().m_7495_()).m_60795_(), "standing");
    }

    /** Start prepares the chunks until "Ready"; the last tree then falls into the lava; revert restores. */
    @Test void phase6StartFallAndRevert() {
        ServerLevel level = game.level();
        BlockPos at = game.player.m_20183_();
        // The heightmap value minus one gives the topmost block of the player's column, whose
        // state the revert must put back exactly.
        BlockPos ground = at.m_175288_(level.m_6924_(Heightmap.Types.WORLD_SURFACE, at.m_123341_(), at.m_123343_()) - 1);
        BlockState before = level.m_8055_(ground);
        // Phase 2 gives a known override for the revert to restore. /falltree returns 0 while no
        // preview exists.
        game.type("/world phase 2");
        assertEquals(0, game.type("/falltree"));
        assertEquals(1, game.type("/world phase 6 start 32"));
        // A second start, given without a radius, returns 0 while the first is running.
        assertEquals(0, game.type("/world phase 6 start"));
        assertEquals(6, WorldPhaseData.get(level).phase(level));
        assertTrue(Phase6.protects(level, ground));
        // Preparation runs over ticks. The test allows up to 200 before it asserts the Ready
        // status.
        for (int i = 0; i < 200 && !Phase6.previewReady(level); i++) game.tick();
        assertTrue(Phase6.status(level).startsWith("Ready"), Phase6.status(level));
        assertEquals(1, game.type("/world phase 6 status"));
        // Finds the tree entity within 4 blocks of the preview tree's position; get(0) throws if
        // none is there.
        LastTreeEntity tree = level.m_45976_(LastTreeEntity.class, new AABB(Phase6.previewTree(level)).m_82400_(4)).get(0);
        assertEquals(1, game.type("/falltree"));
        // A second /falltree after the first returns 0.
        assertEquals(0, game.type("/falltree"));
        game.tick(60);
        // After 60 ticks the angle is already 90 but the tree is not yet settled; it is settled
        // 400 ticks later.
        assertEquals(90.0F, tree.angle());
        assertFalse(tree.settled());
        game.tick(400);
        assertTrue(tree.settled());
        assertEquals(1, game.type("/world phase 6 revert"));
        // The revert removes the tree entity at once. The terrain is restored over later ticks,
        // until isActive turns false.
        assertTrue(tree.m_213877_());
        for (int i = 0; i < 200 && Phase6.isActive(level); i++) game.tick();
        assertEquals("Inactive", Phase6.status(level));
        assertEquals(before, level.m_8055_(ground));
        assertEquals(2, WorldPhaseData.get(level).phaseOverride());
    }
}
