/*
 * Drives the /world video commands through one shared single-player game, checking the number each
 * typed command returns and the state it leaves behind. The four tests run in @Order and build on
 * each other. The first unlocks the commands by typing testdev, and the later ones rely on that
 * unlock still holding in the same game and save. Results are read back through FinaleSequence,
 * WorldPhaseData, VideoSequence and files under the temporary game directory.
 */
package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The testdev unlock and /world video finale|sequence|compare. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VideoCommandsTest {
    /**
     * Static, so JUnit makes one directory for the whole class; the game opened in it and its save
     * carry over between the ordered tests.
     */
    @TempDir static Path dir;
    static SinglePlayer game;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); }
    @AfterAll static void close() { game.close(); }

    @Test @Order(1) void unlockWithTestdev() {
        // Before the unlock the status command answers 0; the very same command must answer 1 once
        // testdev has been typed.
        assertEquals(0, game.type("/world video finale status"));
        // Typed without a slash, as plain chat rather than a command.
        game.type("testdev");
        assertTrue(game.server.m_129892_().commandsSentTo(game.player.m_20148_()).contains("world video finale status"));
        assertEquals(1, game.type("/world video finale status"));
        game.server.m_129783_().m_8895_().m_78151_();
        // The unlock has to be written as lookout_testdev.dat in the save's data folder once the
        // preceding call has run.
        assertTrue(Files.exists(dir.resolve("saves/world/data/lookout_testdev.dat")));
    }

    @Test @Order(2) void finalePanel() {
        ServerLevel level = game.level();
        // Asking for the ending before start answers 0.
        assertEquals(0, game.type("/world video finale ending"));
        assertEquals(1, game.type("/world video finale start"));
        // Bounded at 400 ticks, so a finale that never reaches phase 7 fails the next assertion
        // instead of hanging the run.
        for (int i = 0; i < 400 && !FinaleSequence.status(level).startsWith("Phase 7"); i++) game.tick();
        assertEquals(7, WorldPhaseData.get(level).phase(level));
        assertEquals(1, game.type("/world video finale next"));
        assertTrue(FinaleSequence.status(level).startsWith("Phase 8"), FinaleSequence.status(level));
        // A height above 150 is how the test tells the player was taken to the sanctuary; on
        // failure the message prints the position.
        assertTrue(game.player.m_20186_() > 150, "at the sanctuary: " + game.player.m_20182_());
        assertEquals(1, game.type("/world video finale stop"));
        assertTrue(game.player.m_20186_() < 150, "returned: " + game.player.m_20182_());
        // Stopping must also clear the phase override back to 0.
        assertEquals(0, WorldPhaseData.get(level).phaseOverride());
        assertEquals(1, game.type("/world video finale revert"));
        // Revert takes ticks to wind down, under the same 400-tick bound.
        for (int i = 0; i < 400 && FinaleSequence.previewActive(level); i++) game.tick();
        assertFalse(FinaleSequence.previewActive(level));
    }

    @Test @Order(3) void sequenceRoute() {
        ServerLevel level = game.level();
        // Next answers 0 while no sequence has been started.
        assertEquals(0, game.type("/world video sequence next"));
        assertEquals(1, game.type("/world video sequence start"));
        // Starting forces phase 1 through the override.
        assertEquals(1, WorldPhaseData.get(level).phaseOverride());
        // Skip is refused at the first step, while next moves the sequence on to CAVE_FACE.
        assertEquals(0, game.type("/world video sequence skip"));
        game.type("/world video sequence next");
        assertEquals(VideoSequence.Step.CAVE_FACE, VideoSequence.currentStep(level));
        assertEquals(1, game.type("/world video sequence stop"));
        // After stop, next answers 0 again, yet resume still answers 1.
        assertEquals(0, game.type("/world video sequence next"));
        assertEquals(1, game.type("/world video sequence resume"));
    }

    @Test @Order(4) void compareBridgeAndMarks() throws Exception {
        assertEquals(1, game.type("/world video compare scene 3"));
        // Scene 3 is accepted and scene 32 refused.
        assertEquals(0, game.type("/world video compare scene 32"));
        assertEquals(1, game.type("/world video compare mark match looks right"));
        assertEquals(1, game.type("/world video compare export"));
        // findFirst takes whichever file the listing gives first, so the check expects the export
        // to be the only file there. The try block closes the directory stream.
        try (var files = Files.list(dir.resolve("saves/world/lookout-comparisons"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("looks right"));
        }
        // The bridge folder sits at the game directory's root, outside the save.
        Path bridge = Files.createDirectories(dir.resolve("lookout-comparison"));
        String token = "0123abcd-0000-4000-8000-00000000cafe";
        Files.writeString(bridge.resolve("ready.json"), "{\"token\":\"" + token + "\"}");
        // A token that differs from the one in ready.json is refused; the matching one is accepted
        // and status.json then reports Connected.
        assertEquals(0, game.type("/world video compare sync 0123abcd-0000-4000-8000-000000000bad"));
        assertEquals(1, game.type("/world video compare sync " + token));
        assertTrue(Files.readString(bridge.resolve("status.json")).contains("Connected"));
        // written carries the current time in milliseconds, so the playback file looks freshly
        // written when the game reads it.
        Files.writeString(bridge.resolve("playback.json"), "{\"token\":\"" + token + "\",\"time\":1300.0,\"written\":"
                + System.currentTimeMillis() + ",\"playing\":true,\"automatic\":false}");
        game.tick(20);
        String status = Files.readString(bridge.resolve("status.json"));
        // The 1300.0 seconds from playback.json must show as 21:40.00, since 21 × 60 + 40 = 1300.
        assertTrue(status.contains("Video 21:40.00"), status);
        assertEquals(1, game.type("/world video compare stop"));
    }
}
