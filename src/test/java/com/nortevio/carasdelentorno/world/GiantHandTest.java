/*
 * Places a giant hand anchor 6 blocks from the player and ticks the game until it strikes. Before
 * the strike health must still be full, and after it health must have dropped and an effect been
 * applied. After the further strikes the anchor block disappears. A second anchor is then set
 * straight into lift mode under the player, who must be raised onto the palm before that anchor
 * goes as well.
 */
package com.nortevio.carasdelentorno.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nortevio.carasdelentorno.registry.ModBlocks;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/** The giant hand anchor strikes the players around it three times, or lifts them on its palm. */
class GiantHandTest {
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
    void strikeSequenceThenLift() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player;
        player.m_8999_(level, 0.5, 64, 0.5, 0, 0);
        BlockPos anchor = new BlockPos(0, 64, 6);
        level.m_7731_(anchor, ModBlocks.GIANT_HAND_ANCHOR.get().m_49966_(), 3);
        // Through 215 ticks the player is untouched at 20 health; the first strike lands within
        // the next two, leaving 13, so it takes 7.
        game.tick(215);
        assertEquals(20.0F, player.m_21223_());
        game.tick(2);
        assertEquals(13.0F, player.m_21223_());
        assertNotNull(player.m_21124_(MobEffects.f_19597_));
        // Two more strikes follow the player, then the anchor goes.
        game.tick(640);
        assertTrue(level.m_8055_(anchor).m_60795_());

        // Full health again, and the player stands on the anchor's own column at z 6.5.
        player.m_21153_(20.0F);
        player.m_8999_(level, 0.5, 64, 6.5, 0, 0);
        level.m_7731_(anchor, ModBlocks.GIANT_HAND_ANCHOR.get().m_49966_(), 3);
        ((GiantHandBlockEntity) level.m_7702_(anchor)).initializeLift(level.m_46467_(), Direction.NORTH);
        game.tick(100);
        // After 100 ticks the player must stand 16 blocks above y 64 plus PALM_CLEARANCE, to
        // within 0.1.
        assertEquals(64 + 16 + GiantHandBlockEntity.PALM_CLEARANCE, player.m_20186_(), 0.1);
        // 131 ticks after the lift began, the anchor must be gone.
        game.tick(31);
        assertTrue(level.m_8055_(anchor).m_60795_());
    }
}
