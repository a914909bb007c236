/*
 * Drives the finale through chat commands on one shared save, checking that commands typed out of
 * order return 0 and those in story order return 1. The single test walks phase 7 preparation,
 * phase 8, the seed, phase 9 and the tentacle attack, then waits for the ending and reverts. Each
 * step relies on the state the previous one left, so moving an assertion breaks the ones after it.
 * Progress is read from FinaleSequence.status strings, which tickUntil polls by prefix.
 */
package com.ixreria.theworldisalive.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.registry.ModItems;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /world phase 7|8|9, /sacredseed, /tentacles up to the flood and the ending, /sacredtree revert, in story order. */
class FinaleCommandsTest {
    @TempDir static Path dir;
    static SinglePlayer game;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); }
    @AfterAll static void close() { game.close(); }

    /**
     * Ticks one at a time, at most 400 times, until the status starts with the prefix, then
     * asserts it. A stall fails with the full status as its message, which shows where the
     * sequence stopped. A prefix already reached costs no ticks.
     */
    static void tickUntil(String status) {
        for (int i = 0; i < 400 && !FinaleSequence.status(game.level()).startsWith(status); i++) game.tick();
        assertTrue(FinaleSequence.status(game.level()).startsWith(status), FinaleSequence.status(game.level()));
    }

    @Test void finaleInStoryOrder() {
        ServerLevel level = game.level();
        // Out of order: nothing built yet.
        assertEquals(0, game.type("/sacredseed"));
        assertEquals(0, game.type("/tentacles rebuild"));
        // Only the first 15 characters are compared, so any detail after the label does not
        // matter; a status shorter than 15 characters would throw here.
        assertEquals("Finale inactive", FinaleSequence.status(level).substring(0, 15));

        assertEquals(1, game.type("/world phase 7 prepare"));
        tickUntil("Tree ready");
        assertEquals(1, game.type("/world phase 8"));
        tickUntil("Phase 8");
        assertEquals(8, WorldPhaseData.get(level).phase(level));
        // The bound of 150 on m_20186_ is checked again, the other way round, after the revert.
        assertTrue(game.player.m_20186_() > 150, "on the sky platform: " + game.player.m_20182_());

        assertEquals(1, game.type("/sacredseed"));
        assertTrue(game.player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == ModItems.SACRED_SEED.get()));
        assertEquals(1, game.type("/world phase 9"));
        assertEquals(9, WorldPhaseData.get(level).phase(level));
        assertEquals(1, game.type("/tentacles"));
        tickUntil("Phase 9: tentacle attack");
        game.tick(5);
        // The scene clock ages its limbs each tick (the guts' own tick is empty).
        GutsEntity limb = level.m_45976_(GutsEntity.class, new AABB(game.player.m_20183_()).m_82400_(200)).stream()
                .filter(GutsEntity::isTreeAttacker).findFirst().orElseThrow();
        // Reading index 0 before and after ten ticks and finding exactly 10 more (within 0.01)
        // shows the scene clock advances it once per server tick.
        double age = limb.attackAge(0);
        game.tick(10);
        assertEquals(age + 10, limb.attackAge(0), 0.01);
        // The attack floods the world up to the tree top, carrying the player off the platform, then shows the ending.
        double highest = 0;
        // The 2400-tick cap makes a stalled flood fail the assertion below instead of hanging.
        // highest keeps the peak m_20186_ seen on the way.
        for (int i = 0; i < 2400 && !FinaleSequence.endingShown(level); i++) {
            game.tick();
            highest = Math.max(highest, game.player.m_20186_());
        }
        assertTrue(FinaleSequence.endingShown(level));
        // The peak must lie within 1.0 of the flood height read after the loop.
        assertEquals(BloodFlood.height(level), highest, 1.0);

        assertEquals(1, game.type("/sacredtree revert"));
        tickUntil("Finale inactive");
        // The revert also clears the manual phase, which reads back as 0.
        assertEquals(0, WorldPhaseData.get(level).phaseOverride());
        assertTrue(game.player.m_20186_() < 150, "returned: " + game.player.m_20182_());
    }
}
