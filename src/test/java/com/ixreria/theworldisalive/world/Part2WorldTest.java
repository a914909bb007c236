package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;

/** A new save gets the Part 2 install (its region list names no files) and the Part 2 spawn; the player enters on its column, on loaded ground. */
class Part2WorldTest {
    @TempDir
    static Path dir;

    @Test
    void newSaveGetsThePart2Spawn() {
        SinglePlayer game = SinglePlayer.open(dir);
        try {
            // The first line typed finds the ground around the spawn loaded.
            assertEquals(1, game.type("/grassblock"));
            // The spawn sits at y 135, but the player stands at y 64 on the same x and z, down on
            // the ground.
            assertEquals(new BlockPos(238, 135, -169), game.level().m_220360_());
            assertEquals(new BlockPos(238, 64, -169), game.player.m_20183_());
            // The region folder must exist even though the region list names no files.
            assertTrue(Files.isDirectory(dir.resolve("saves/world/region")));
        } finally {
            game.close();
        }
    }
}
