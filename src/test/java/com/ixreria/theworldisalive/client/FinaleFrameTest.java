/*
 * Drives one single-player world through finale phases 7, 8 and 9 with typed commands, ticking
 * after each until the finale status reports that stage. After the landing it checks the
 * full-screen fills and the sanctuary flag. In phase 9 it aims the client camera at a wood-kind
 * tentacle and renders one frame. It then removes the tentacles and renders again, expecting fewer
 * vertices. The world is opened inside the test and closed in the finally block, so a failed
 * assertion still shuts it down.
 */
package com.ixreria.theworldisalive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.world.FinaleSequence;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Through the finale's commands: the landing flash on the sky platform, and its wooden tentacles drawn. */
class FinaleFrameTest {
    @Test
    void landingFlashThenWoodenTentaclesDraw(@TempDir Path dir) {
        SinglePlayer game = SinglePlayer.open(dir);
        try {
            assertEquals(1, game.type("/world phase 7 prepare"));
            tickUntil(game, "Tree ready");
            assertEquals(1, game.type("/world phase 8"));
            tickUntil(game, "Phase 8");
            game.tick(2);
            // The landing: a white flash and the finale's pale veil over the screen.
            assertTrue(game.client.lastGui().drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Fill f && (f.color() & 0xFFFFFF) == 0xFFFFFF));
            // Masking with 0xFFFFFF keeps only the colour channels, so a fill of this colour
            // counts at any opacity.
            assertTrue(game.client.lastGui().drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Fill f && (f.color() & 0xFFFFFF) == 0xDCEAFF));
            assertTrue(FinaleAtmosphere.sanctuary());

            assertEquals(1, game.type("/world phase 9"));
            assertEquals(1, game.type("/tentacles"));
            tickUntil(game, "Phase 9: tentacle attack");
            game.tick(40);
            // Only tentacles whose tree-attack data has Kind "wood" are kept, and the test needs
            // at least one of them.
            List<GutsEntity> tentacles = game.level().m_6443_(GutsEntity.class, new AABB(game.player.m_20183_()).m_82400_(200),
                    g -> "wood".equals(g.treeAttackData().m_128461_("Kind")));
            assertFalse(tentacles.isEmpty());
            // From the player's place, looking at the first tentacle, then the same view with the tentacles gone.
            Vec3 eyes = game.player.m_20182_().m_82520_(0, 1.62, 0), d = tentacles.get(0).m_20182_().m_82546_(eyes);
            // Yaw is the degrees of atan2(-dx, dz) and pitch is the negated angle above the
            // horizontal. So d = (0, 0, 5) gives yaw 0 and pitch 0, and d = (-5, 0, 0) gives yaw
            // 90.
            game.client.f_91074_.m_7678_(game.player.m_20185_(), game.player.m_20186_(), game.player.m_20189_(),
                    (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)), (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
            int with = frameVertices(game);
            // Removing the tentacles and ticking once leaves the camera unchanged, so any drop in
            // the vertex count comes from them.
            tentacles.forEach(GutsEntity::m_146870_);
            game.tick();
            int without = frameVertices(game);
            assertTrue(with > without);
        } finally {
            game.close();
        }
    }

    static int frameVertices(SinglePlayer game) {
        game.client.render(0.5F);
        // Sums the vertex counts of every buffer the render recorded, at a fixed partial tick of
        // 0.5.
        return game.client.m_91269_().m_110104_().drawn().stream().mapToInt(b -> b.vertices().size()).sum();
    }

    static void tickUntil(SinglePlayer game, String status) {
        // Ticks at most 400 times and stops early once the status starts with the given prefix.
        for (int i = 0; i < 400 && !FinaleSequence.status(game.level()).startsWith(status); i++) game.tick();
        // If the prefix never appeared, the assertion fails with the actual status as its message.
        assertTrue(FinaleSequence.status(game.level()).startsWith(status), FinaleSequence.status(game.level()));
    }
}
