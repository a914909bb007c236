/*
 * Builds the finale tree, then lays the same three 16 by 16 layers at a point inside the finale's
 * protected box and at a far point outside it. After 200 ticks it compares how many blocks of the
 * top layer remain at each. The layer and count helpers come from Phase6MixinsTest.
 */
package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mixins: fire neither burns nor spreads inside the finale's box once the tree is built. */
class SacredTreeFireTest {
    @TempDir static Path dir;
    static SinglePlayer game;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); }
    @AfterAll static void close() { game.close(); }

    @Test void fireSparesTheFinaleBox() {
        ServerLevel level = game.level();
        assertEquals(1, game.type("/world phase 7 prepare"));
        for (int i = 0; i < 400 && !FinaleSequence.status(level).startsWith("Tree ready"); i++) game.tick();
        // Near the top of the box, above the tree.
        BlockPos inside = game.player.m_20183_().m_175288_(300);
        while (!FinaleSequence.protects(level, inside) && inside.m_123342_() > 0) inside = inside.m_7495_();
        // Before this, the position moves down one block at a time until FinaleSequence.protects
        // holds or y reaches 0. This offset of 10 keeps the test point away from the box's edge;
        // if nothing was protected, the assertion below fails.
        inside = inside.m_6625_(10);
        // The outside point has the same height but sits at x = -3000, far from the box.
        BlockPos outside = new BlockPos(-3000, inside.m_123342_(), 0);
        assertTrue(FinaleSequence.protects(level, inside), FinaleSequence.status(level));
        for (BlockPos at : new BlockPos[] {inside, outside}) {
            // A 16x16 floor of fire under wool.
            Phase6MixinsTest.layer(level, at.m_7495_(), Blocks.f_50069_, 16);
            Phase6MixinsTest.layer(level, at, Blocks.f_50083_, 16);
            Phase6MixinsTest.layer(level, at.m_6630_(1), Blocks.f_50108_, 16);
        }
        game.tick(200);
        assertTrue(Phase6MixinsTest.count(level, outside.m_6630_(1), Blocks.f_50108_) < 256);
        // The count scans 18 by 18 positions around the layer. Inside it must still find all 16 ×
        // 16 = 256 top blocks, while outside any loss drops it below 256.
        assertEquals(256, Phase6MixinsTest.count(level, inside.m_6630_(1), Blocks.f_50108_));
    }
}
