package com.nortevio.carasdelentorno.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nortevio.carasdelentorno.client.HumanStatueAnimation;
import com.nortevio.carasdelentorno.registry.ModEntities;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** The camouflaged statue freezes while watched (by the client's camera too), otherwise closes in and hits, and plays dead when hit, watched or not. */
class StatueTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
    }

    @AfterAll
    static void close() {
        game.close();
    }

    @Test
    void freezesWhenWatchedHuntsWhenNotPlaysDeadWhenHit() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player;
        player.m_8999_(level, 0.5, 64, 0.5, 0, 0);
        CamouflagedStatueEntity statue = ModEntities.CAMOUFLAGED_STATUE.get().m_20615_(level);
        statue.m_7678_(0.5, 64, 10.5, 180, 0);
        // The finale tag is the one exemption from the no-monster rule.
        statue.m_20049_("lookout_finale");
        level.m_7967_(statue);
        // Behind a wall the server sees no watcher, but the client's camera asks no line of sight:
        // once its camera has framed the statue, the sightings it sends hold it.
        for (int x = -3; x <= 3; x++) for (int y = 64; y <= 67; y++) level.m_7731_(new BlockPos(x, y, 5), Blocks.f_50069_.m_49966_(), 3);
        // Two ticks for the client to see the statue. The position taken then is the baseline.
        game.tick(2);
        Vec3 seen = statue.m_20182_();
        game.tick(40);
        // Vec3 equality shows the statue did not move at all in 40 ticks.
        assertEquals(seen, statue.m_20182_());
        for (int x = -3; x <= 3; x++) for (int y = 64; y <= 67; y++) level.m_7731_(new BlockPos(x, y, 5), Blocks.f_50016_.m_49966_(), 3);

        // At yaw 180 the player faces away from the statue, so it may move.
        player.m_8999_(level, 0.5, 64, 0.5, 180, 0);
        // Waits at most 100 ticks, stopping at the first damage.
        for (int i = 0; i < 100 && player.m_21223_() == player.m_21233_(); i++) game.tick();
        assertTrue(player.m_21223_() < player.m_21233_(), "hit");
        // The statue closed in from 10.5 to under 3.
        assertTrue(statue.m_20182_().f_82481_ < 3.0);

        statue.m_6469_(level.m_269111_().m_269333_(player), 2.0F);
        // It still plays dead after 40 ticks. Ten ticks more and it runs again.
        game.tick(40);
        assertEquals(HumanStatueAnimation.PLAY_DEAD, statue.getStatueAnimation());
        game.tick(10);
        assertEquals(HumanStatueAnimation.RUN, statue.getStatueAnimation());

        // Hit by a player who looks at it, it plays dead all the same.
        player.m_8999_(level, 0.5, 64, 0.5, 0, 0);
        statue.m_6469_(level.m_269111_().m_269333_(player), 2.0F);
        game.tick(2);
        assertEquals(HumanStatueAnimation.PLAY_DEAD, statue.getStatueAnimation());
    }
}
