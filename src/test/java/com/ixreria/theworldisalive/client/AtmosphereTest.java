package com.ixreria.theworldisalive.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.network.RitualNetwork;
import com.ixreria.theworldisalive.world.BloodFlood;
import com.ixreria.theworldisalive.world.WorldPhaseData;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;

/** What the server's screen, finale, ash and flood packets do to the client's frame, and the world music. */
class AtmosphereTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;
    static Minecraft mc;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
        mc = game.client;
    }

    @AfterAll
    static void close() {
        game.close();
    }

    static boolean flash(GuiGraphics.Fill fill) {
        return (fill.color() & 0xFFFFFF) == 0xFFFFFF && fill.color() >>> 24 > 0;
    }

    static List<GuiGraphics.Fill> fills() {
        return mc.lastGui().drawn().stream().filter(GuiGraphics.Fill.class::isInstance).map(GuiGraphics.Fill.class::cast).toList();
    }

    @Test
    void curtainAndRitualScreenEffects() {
        // Phase 6 starts behind the curtain: the last world frame is blitted over the live one.
        game.tick(2);
        assertEquals(1, game.type("/world phase 6 start 32"));
        game.tick(2);
        GlStateManager.Blit last = GlStateManager.blits().get(GlStateManager.blits().size() - 1);
        assertEquals(mc.m_91385_().f_83920_, last.target());
        assertNotEquals(mc.m_91385_().f_83920_, last.source());
        // Once the world is prepared, its ash world: pale blue, close terrain fog.
        for (int i = 0; i < 600 && !RitualScreenFx.ashWorld; i++) game.tick();
        assertArrayEquals(new float[] {0.55F, 0.64F, 0.76F}, fog(), 1e-6F);
        assertEquals(12.0F, RenderSystem.getShaderFogStart());
        assertEquals(1, game.type("/world phase 6 revert"));
        game.tick(130);

        // The red phase: near-black red fog.
        assertEquals(1, game.type("/redworld"));
        game.tick(2);
        assertArrayEquals(new float[] {0.012F, 0.003F, 0.009F}, fog(), 1e-6F);
        assertEquals(1, game.type("/redworld off"));
        game.tick(2);
        float[] plain = fog();

        // A flash, a shake and a timed mood: white over the screen, a turned camera, fog 35% toward dark red.
        RitualNetwork.sendScreenFx(game.player, 20, 20, 40);
        game.tick(2);
        assertTrue(fills().stream().anyMatch(AtmosphereTest::flash));
        assertNotEquals(mc.f_91074_.m_146908_(), mc.camera().yaw());
        assertEquals(plain[1] + 0.35F * (0.05F - plain[1]), fog()[1], 1e-3F);
        game.tick(45);
        assertTrue(fills().stream().noneMatch(AtmosphereTest::flash));
        assertEquals(mc.f_91074_.m_146908_(), mc.camera().yaw());
        assertEquals(plain[1], fog()[1], 0.03F);
    }

    @Test
    void finaleAshFloodAndWorldMusic() {
        ClientLevel world = mc.f_91073_;
        // Overworld music: the mod's track plays and the game's own music is refused.
        game.tick(2);
        assertTrue(playing("theworldisalive:key_c418"));
        mc.m_91106_().m_120367_(new AbstractSoundInstance(SoundEvent.m_262824_(new ResourceLocation("minecraft", "music.game")),
                SoundSource.MUSIC, RandomSource.m_216327_()) { });
        assertFalse(playing("minecraft:music.game"));

        // Finale mode 2: night, a dark-blue veil; mode 5: rain ramping in, red sky fog, the red track.
        RitualNetwork.finale(game.player, 2, 20);
        game.tick(2);
        assertEquals(18000L, world.m_46468_() % 24000L);
        assertTrue(fills().stream().anyMatch(f -> (f.color() & 0xFFFFFF) == 0x030B32));
        for (int i = 0; i < 20; i++) { RitualNetwork.finale(game.player, 5, i); game.tick(5); }
        assertEquals(0.9F, world.m_46722_(1.0F), 1e-6F);
        assertTrue(playing("theworldisalive:red_world"));

        // Ash: day and clear sky forced once the finale's lease ran out.
        game.tick(110);
        RitualNetwork.ashAtmosphere(game.player, true);
        game.tick(2);
        assertEquals(6000L, world.m_46468_() % 24000L);
        assertEquals(0.0F, world.m_46722_(1.0F));
        RitualNetwork.ashAtmosphere(game.player, false);

        // The blood flood: its surface plane is drawn and the rising surface lifts the player; under it, red fog.
        WorldPhaseData.get(game.level()).setPhaseOverride(9);
        game.level().m_7731_(new BlockPos(0, 63, 0), Blocks.f_49990_.m_49966_(), 3);
        BloodFlood.begin(game.level(), 73);
        mc.f_91074_.m_7678_(0.5, 63, 0.5, 0, 0);
        double highest = 0;
        boolean surfaceDrawn = false;
        for (int i = 0; i < 95; i++) {
            game.tick();
            highest = Math.max(highest, mc.f_91074_.m_20186_());
            surfaceDrawn |= mc.m_91269_().m_110104_().drawn().stream().anyMatch(b -> b.vertices().size() > 100);
        }
        assertTrue(surfaceDrawn);
        assertTrue(highest > 63.5, "lifted: " + highest);
        mc.f_91074_.m_7678_(0.5, 62.5, 0.5, 0, 0);
        game.tick();
        assertArrayEquals(new float[] {0.34F, 0.003F, 0.015F}, fog(), 1e-6F);
        assertEquals(14.0F, RenderSystem.getShaderFogEnd());
        WorldPhaseData.get(game.level()).setPhaseOverride(0);
    }

    static float[] fog() {
        return java.util.Arrays.copyOf(RenderSystem.getShaderFogColor(), 3);
    }

    static boolean playing(String sound) {
        return mc.m_91106_().playing().stream().anyMatch(s -> s.location().toString().equals(sound));
    }
}
