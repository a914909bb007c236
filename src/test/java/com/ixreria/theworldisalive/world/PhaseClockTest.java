package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;

/** The phase clock follows the days and the natural progression walks on from phase 5. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhaseClockTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;
    static ServerLevel level;

    /** A save whose Phase 5 story has reached its last step (Notch and his guts). */
    @BeforeAll
    static void open() throws Exception {
        CompoundTag step = new CompoundTag();
        step.m_128359_("Step", "NOTCH_GUTS");
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", step);
        Path data = Files.createDirectories(dir.resolve("saves/world/data"));
        NbtIo.writeCompressed(root, data.resolve("lookout_phase5.dat").toFile());
        game = SinglePlayer.open(dir);
        level = game.level();
    }

    @AfterAll
    static void close() {
        game.close();
    }

    private static int stage() {
        // Reads "Stage" back from the progression's saved tag.
        return NaturalPhaseProgression.get(level).m_7176_(new CompoundTag()).m_128451_("Stage");
    }

    @Test
    @Order(1)
    void phaseFollowsTheDaysAndItsTicksCountWithThePlayer() {
        WorldPhaseData data = WorldPhaseData.get(level);
        // 50 000 ticks is day 2 (50 000 / 24 000 = 2.08), which is phase 3.
        level.m_8615_(50_000L);
        long before = data.phaseTicks(3);
        game.tick(10);
        assertEquals(3, data.phase(level));
        assertEquals(before + 10, data.phaseTicks(3));
        // A spectator is no one: the clock stands still.
        game.player.m_143403_(GameType.SPECTATOR);
        game.tick(10);
        game.player.m_143403_(GameType.SURVIVAL);
        assertEquals(before + 10, data.phaseTicks(3));
        // Rules: one phase a day from 1, unlocked up to 7 and never back, the natural phase capped
        // at 5, an override above all.
        assertEquals(1, WorldPhaseData.naturalPhase(-5L));
        // Day 41 would be phase 42, capped at 7; a negative time still gives 1.
        assertEquals(7, WorldPhaseData.naturalPhase(1_000_000L));
        level.m_8615_(0L);
        // Time set back to 0 keeps phase 3 unlocked.
        assertEquals(3, data.unlockedPhase(level));
        level.m_8615_(200_000L);
        // 200 000 ticks is day 8, which unlocks the cap of 7, while the natural phase stays at 5.
        assertEquals(7, data.unlockedPhase(level));
        assertEquals(5, data.phase(level));
        // On success the command returns the phase number.
        assertEquals(2, game.type("/world phase 2"));
        assertEquals(2, data.phase(level));
        assertTrue(data.isManualPhase());
        assertEquals(1, game.type("/world phase natural"));
    }

    @Test
    @Order(2)
    void naturalProgressionWalksFromPhaseFiveToTheFinale() {
        // 6 × 24 000 is day 6, which unlocks phase 7.
        level.m_8615_(6 * 24_000L);
        game.type("/world phase natural");
        assertEquals(5, WorldPhaseData.get(level).phase(level));
        // A manual phase freezes the walk.
        game.type("/world phase 5");
        game.tick(40);
        assertEquals(0, stage());
        game.type("/world phase natural");
        game.tick(20);
        // 20 ticks after the override is cleared, the walk reaches stage 1.
        assertEquals(1, stage()); // the red mood is on
        game.tick(1_200);
        assertEquals(2, stage());
        assertTrue(CataclysmSequence.isRunning(level));
        game.tick(880);
        assertTrue(CataclysmSequence.hasCompleted(level));
        assertEquals(3, stage());
        assertEquals(6, WorldPhaseData.get(level).phase(level));
        // 20 s after the Phase 6 preview is ready the last tree falls; a minute after it settled
        // (phase 7 is unlocked by the day) the finale is prepared.
        for (int i = 0; i < 40 && stage() == 3; i++) game.tick(20);
        assertEquals(4, stage());
        assertTrue(Phase6.lastTreeFalling(level));
        for (int i = 0; i < 100 && stage() == 4; i++) game.tick(20);
        assertTrue(Phase6.lastTreeSettled(level));
        assertEquals(5, stage());
        assertTrue(FinaleSequence.previewActive(level));
        // Rules of the later stages: the cataclysm needs phase 6 unlocked and Notch's guts, the
        // ascent phase 7 and a minute after the last tree settled.
        assertTrue(NaturalPhaseProgression.canStartCataclysm(6, Phase5.Step.NOTCH_GUTS));
        assertFalse(NaturalPhaseProgression.canStartCataclysm(5, Phase5.Step.NOTCH_GUTS));
        assertFalse(NaturalPhaseProgression.canStartCataclysm(6, Phase5.Step.FACE));
        // 1 200 ticks is the minute at 20 ticks per second; 1 180 falls short.
        assertTrue(NaturalPhaseProgression.canBeginAscent(7, 1_200));
        assertFalse(NaturalPhaseProgression.canBeginAscent(6, 1_200));
        assertFalse(NaturalPhaseProgression.canBeginAscent(7, 1_180));
    }
}
