package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** The blood flood of phase 9 rises, carries swimmers, rescues arrivals and fills buckets. */
class BloodFloodTest {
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
    void floodRisesCarriesRescuesAndFillsBuckets() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player;
        level.m_7731_(new BlockPos(0, 63, 0), Blocks.f_49990_.m_49966_(), 3);
        player.m_8999_(level, 0.5, 63, 0.5, 0, 0);
        WorldPhaseData.get(level).setPhaseOverride(9);
        // The flood starts at the player's level, 63, and rises toward 73.
        BloodFlood.begin(level, 73);
        // Right after it begins, the surface is the start level plus 8/9, about 63.89.
        assertEquals(63 + 8 / 9.0, BloodFlood.height(level), 1e-9);

        // The surface steps one block per 90 ticks; the swimmer at the surface goes up with it.
        double highest = 0;
        // 95 ticks cover one 90-tick step plus 5 ticks, so the second step, due at tick 180, is
        // not reached.
        for (int i = 0; i < 95; i++) {
            game.tick();
            highest = Math.max(highest, player.m_20186_());
        }
        assertEquals(64 + 8 / 9.0, BloodFlood.height(level), 1e-9);
        assertTrue(highest > 63.5, "carried: " + highest);

        // Arrivals below the surface land on it: a login and a respawn at a sunken spawn.
        game.tick(355);
        double surface = BloodFlood.height(level);
        assertEquals(68 + 8 / 9.0, surface, 1e-9);
        level.m_8733_(new BlockPos(5, 64, 5), 0.0F);
        // A new login lands 0.2 below the surface, about 68.69.
        assertEquals(surface - 0.2, game.server.login("Other").m_20186_(), 1e-6);
        game.server.m_6846_().m_11236_(player, false);
        // The respawned player follows the same rule, 0.2 below the surface.
        assertEquals(surface - 0.2, player.m_20186_(), 1e-6);

        // Aimed from above at the flood, an empty bucket scoops water from flooded air, and lava
        // under the surface keeps its own bucket.
        player.m_8999_(level, 10.5, 69, 0.5, 0, 90);
        // At y 68 this block is under the surface of 68.89, so the bucket stays empty.
        level.m_7731_(new BlockPos(10, 68, 0), Blocks.f_49991_.m_49966_(), 3);
        assertEquals("1 minecraft:bucket", useBucket(player));
        // With this block replaced, the same aim scoops from the flood.
        level.m_7731_(new BlockPos(10, 68, 0), Blocks.f_50016_.m_49966_(), 3);
        assertEquals("1 minecraft:water_bucket", useBucket(player));

        // Out of phase 9 the flood pauses.
        WorldPhaseData.get(level).setPhaseOverride(5);
        game.tick();
        // Only the prefix is checked; the rest of the status text may vary.
        assertTrue(BloodFlood.status(level).startsWith("active=false"));
    }

    @Test
    void targetStaysInsideTheBuildLimitsAndNeverBelowTheStart() {
        // The upper limit 320 is exclusive, so a far target is cut to 319.
        assertEquals(319, BloodFlood.boundedTarget(-64, 320, 63, 10_000));
        // A target below the start, 0 here, is raised to the start, 63.
        assertEquals(63, BloodFlood.boundedTarget(-64, 320, 63, 0));
    }

    /**
     * Each call gives a fresh single item, so one result never depends on the last, and returns
     * the held stack as text, e.g. "1 minecraft:water_bucket".
     */
    private static String useBucket(ServerPlayer player) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        new ServerPlayerGameMode(player).useItem(InteractionHand.MAIN_HAND);
        return player.m_21120_(InteractionHand.MAIN_HAND).toString();
    }
}
