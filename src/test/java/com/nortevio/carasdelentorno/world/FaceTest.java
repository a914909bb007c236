package com.nortevio.carasdelentorno.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.world.WorldPhaseData;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** The ambient face appears out of sight, forms, turns to an unwatched player, keeps dirt away and relocates. */
class FaceTest {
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
    void ambientFaceLifecycle() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player;
        game.server.m_6846_().setViewDistance(8);
        // A cliff 47 blocks high east of the player, who looks west.
        mountain(level, 60, 95, -45, 45);
        player.m_8999_(level, 0.5, 64, 0.5, 90, 0);
        // Forty-two ticks for a core to appear and finish forming.
        game.tick(42);
        List<FaceCoreBlockEntity> cores = FaceCoreBlockEntity.loadedIn(level);
        assertEquals(1, cores.size());
        FaceCoreBlockEntity core = cores.get(0);
        BlockPos corePos = core.m_58899_();
        assertTrue(level.m_8055_(corePos).m_60734_() instanceof FaceCoreBlock);
        assertTrue(core.formationComplete(), "formed by its block entity's ticks");

        // Nobody watches: the head turns toward the player who moved aside.
        String eyes = Arrays.toString(core.artificialEyeCenters());
        player.m_8999_(level, 0.5, 64, 40.5, 90, 0);
        game.tick(120);
        assertNotEquals(eyes, Arrays.toString(core.artificialEyeCenters()));

        // Phase 4 eats the ground into dirt, but not within 80 blocks of the face.
        WorldPhaseData.get(level).setPhaseOverride(4);
        player.m_8999_(level, 40.5, 64, 0.5, 90, 0);
        game.tick(20);
        // This 15 × 15 square lies inside the protected range, so no dirt appears.
        assertEquals(0, dirtAround(level, 40));
        player.m_8999_(level, -100.5, 64, 0.5, 90, 0);
        game.tick(20);
        // At -100 the ground is out of reach of the face, and dirt appears.
        assertTrue(dirtAround(level, -100) > 0);
        WorldPhaseData.get(level).setPhaseOverride(1);

        // Its time is up: a new face on a cliff south of the player, who looks north, and the old terrain comes back.
        mountain(level, -45, 0, 60, 95);
        player.m_8999_(level, 0.5, 64, 0.5, 180, 0);
        FaceWorldData.get(level).postpone(level.m_46467_());
        game.tick(100);
        // The old core spot gets the cliff's block back if it lay in the first cliff, and air if
        // not.
        assertEquals(inMountain(corePos) ? Blocks.f_50069_ : Blocks.f_50016_, level.m_8055_(corePos).m_60734_());
        cores = FaceCoreBlockEntity.loadedIn(level);
        assertEquals(1, cores.size());
        // The new core stands in the second cliff, whose third coordinate runs 60 to 95.
        assertTrue(cores.get(0).m_58899_().m_123343_() > 60);
        // Protection leaves with the face.
        assertFalse(FaceSpawner.protects(level, corePos.m_7918_(40, 0, 0)));
    }

    /**
     * The first cliff's box: 60 to 95 and ±45 across, 64 to 110 high.
     */
    private static boolean inMountain(BlockPos pos) {
        return pos.m_123341_() >= 60 && pos.m_123341_() <= 95 && Math.abs(pos.m_123343_()) <= 45
                && pos.m_123342_() >= 64 && pos.m_123342_() <= 110;
    }

    private static void mountain(ServerLevel level, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = 64; y <= 110; y++)
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 2);
    }

    /**
     * Counts dirt at y 63 in the 15 × 15 square centred on (x0, 0).
     */
    private static int dirtAround(ServerLevel level, int x0) {
        int dirt = 0;
        for (int x = x0 - 7; x <= x0 + 7; x++) for (int z = -7; z <= 7; z++)
            if (level.m_8055_(new BlockPos(x, 63, z)).m_60713_(Blocks.f_50493_)) dirt++;
        return dirt;
    }
}
