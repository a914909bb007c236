/*
 * Checks that using the sacred seed fails in a fresh world, and that once phase 8 is reached the
 * seed is consumed and moves the world to phase 9 after a delay. One ServerPlayerGameMode built on
 * the player calls useItem on the held stack directly for both attempts.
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

import com.ixreria.theworldisalive.registry.ModItems;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/** The sacred seed is refused outside the sanctuary; eaten there it moves the finale to the omen, phase 9. */
class SacredSeedTest {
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
    void seedIsEatenOnlyInTheSanctuary() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player;
        ServerPlayerGameMode hand = new ServerPlayerGameMode(player);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SACRED_SEED.get()));
        // Used outside the sanctuary, the seed fails and m_6117_ reports false. The hand is then
        // emptied, so the seed used later is the one /sacredseed supplies.
        assertEquals(InteractionResult.FAIL, hand.useItem(InteractionHand.MAIN_HAND));
        assertFalse(player.m_6117_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        game.type("/world phase 7 prepare");
        // Waits at most 400 ticks for the prepared tree. No assertion follows, so a stall only
        // shows in the later checks.
        for (int i = 0; i < 400 && !FinaleSequence.status(level).startsWith("Tree ready"); i++) game.tick();
        game.type("/world phase 8");
        assertEquals(1, game.type("/sacredseed"));
        // The use returns CONSUME, but the phase changes later: still 8 after 31 ticks, 9 after
        // the 32nd.
        assertEquals(InteractionResult.CONSUME, hand.useItem(InteractionHand.MAIN_HAND));
        game.tick(31);
        assertEquals(8, WorldPhaseData.get(level).phase(level));
        game.tick();
        assertTrue(FinaleSequence.status(level).startsWith("Phase 9"), FinaleSequence.status(level));
        assertEquals(9, WorldPhaseData.get(level).phase(level));
        // The seed is used up and the hand is left empty.
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
    }
}
