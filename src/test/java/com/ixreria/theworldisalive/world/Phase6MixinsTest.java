package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mixins: the fixed seed of a new world, and Phase 6 deferring chunk sends and keeping its ground still. */
class Phase6MixinsTest {
    @TempDir static Path dir;
    static SinglePlayer game;
    static BlockPos home;

    /**
     * Each test here relies on phase 6 having started and its preview being ready; the wait is
     * capped at 200 ticks.
     */
    @BeforeAll static void open() {
        game = SinglePlayer.open(dir);
        home = game.player.m_20183_();
        assertEquals(1, game.type("/world phase 6 start 32"));
        for (int i = 0; i < 200 && !Phase6.previewReady(game.level()); i++) game.tick();
        assertTrue(Phase6.previewReady(game.level()), Phase6.status(game.level()));
    }

    @AfterAll static void close() { game.close(); }

    @Test void newWorldTakesTheMainSeed() {
        // Every new world in these tests must get this one seed.
        assertEquals(-7022821511990905860L, game.level().m_7328_());
    }

    @Test void chunksWaitForTheirTreatmentThenArrive() {
        ServerLevel level = game.level();
        ChunkMap map = level.m_7726_().f_8325_;
        // A water source on one stone in the far corner of the view the player is about to see (treated last):
        // its flow falls due while its chunk waits, so the waiting chunk's protection holds it.
        BlockPos spring = new BlockPos(3060, 120, 70);
        level.m_46597_(spring.m_7495_(), Blocks.f_50069_.m_49966_());
        level.m_46597_(spring, Blocks.f_49990_.m_49966_());
        // x 3000 is chunk column 187, the centre column counted below.
        game.player.m_6021_(3000.5, 100, 0.5);
        game.tick();
        int radius = game.server.m_6846_().m_11312_(), seen = 0, sent = 0;
        // Counts a (2 * radius + 1) square of chunks around column 187 and z column 0.
        for (int x = 187 - radius; x <= 187 + radius; x++) for (int z = -radius; z <= radius; z++, seen++) if (map.isDelivered(game.player, new ChunkPos(x, z))) sent++;
        // Right after the jump, fewer than half of the chunks in view may have been delivered.
        assertTrue(sent < seen / 2, sent + " of " + seen + " sent before treatment");
        game.tick(5);
        // The block east of the spring must still be air after 5 ticks.
        assertTrue(level.m_8055_(spring.m_122029_()).m_60795_(), "the waiting water held still");
        // The player's own chunk gets up to 100 ticks to arrive.
        for (int i = 0; i < 100 && !map.isDelivered(game.player, new ChunkPos(187, 0)); i++) game.tick();
        assertTrue(map.isDelivered(game.player, new ChunkPos(187, 0)));
        assertNotSame(Blocks.f_50440_, level.m_8055_(new BlockPos(3000, 63, 0)).m_60734_(), "the chunk arrived treated");
    }

    @Test void treatedGroundKeepsFluidsAndFireStill() {
        ServerLevel level = game.level();
        // The inside point is 40 above home, in the treated area; the outside point is at x -3000,
        // at the same height.
        BlockPos inside = home.m_6630_(40), outside = new BlockPos(-3000, inside.m_123342_(), 0);
        assertTrue(Phase6.protects(level, inside));
        assertFalse(Phase6.protects(level, outside));
        for (BlockPos at : new BlockPos[] {inside, outside}) {
            // A 16x16 pool of lava under a wool roof, and a lava source set beside a water source.
            layer(level, at.m_7495_(), Blocks.f_50069_, 22);
            layer(level, at, Blocks.f_49991_, 16);
            // The roof at +2 leaves one air layer at +1, where the fires are counted.
            layer(level, at.m_6630_(2), Blocks.f_50108_, 16);
            level.m_46597_(at.m_7918_(20, 0, 0), Blocks.f_49990_.m_49966_());
            level.m_46597_(at.m_7918_(21, 0, 0), Blocks.f_49991_.m_49966_());
        }
        game.tick(100);
        // Outside: lava lights fires under the wool, spills over the rim, and hardens beside water.
        assertTrue(count(level, outside.m_6630_(1), Blocks.f_50083_) > 0);
        assertSame(Blocks.f_49991_, level.m_8055_(outside.m_7918_(-1, 0, 0)).m_60734_());
        assertSame(Blocks.f_50080_, level.m_8055_(outside.m_7918_(21, 0, 0)).m_60734_());
        // Inside: nothing moves.
        assertEquals(0, count(level, inside.m_6630_(1), Blocks.f_50083_));
        for (int z = 0; z < 16; z++) assertTrue(level.m_8055_(inside.m_7918_(-1, 0, z)).m_60795_());
        assertSame(Blocks.f_49991_, level.m_8055_(inside.m_7918_(21, 0, 0)).m_60734_());
        // The water at +20 must not have flowed west to +19.
        assertTrue(level.m_8055_(inside.m_7918_(19, 0, 0)).m_60795_());
    }

    /**
     * Fills a size by size square from the corner toward +x and +z.
     */
    static void layer(ServerLevel level, BlockPos corner, Block block, int size) {
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) level.m_46597_(corner.m_7918_(x, 0, z), block.m_49966_());
    }

    /**
     * Scans an 18x18 square, one block beyond each edge of a 16x16 layer, so spill over the rim is
     * counted too.
     */
    static int count(ServerLevel level, BlockPos corner, Block block) {
        int found = 0;
        for (int x = -1; x <= 16; x++) for (int z = -1; z <= 16; z++) if (level.m_8055_(corner.m_7918_(x, 0, z)).m_60734_() == block) found++;
        return found;
    }
}
