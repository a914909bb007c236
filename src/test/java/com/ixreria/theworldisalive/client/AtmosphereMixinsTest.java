package com.ixreria.theworldisalive.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.ixreria.theworldisalive.network.RitualNetwork;
import com.ixreria.theworldisalive.world.BloodFlood;
import com.ixreria.theworldisalive.world.WorldPhaseData;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mixins: the flood's fluid volume and red water, rain and splashes, red light, the sanctuary's clouds and the red sky. */
class AtmosphereMixinsTest {
    @TempDir static Path dir;
    static SinglePlayer game;

    @BeforeAll static void open() { game = SinglePlayer.open(dir); }
    @AfterAll static void close() { game.close(); }

    @Test void bloodFloodFillsTintsAndRainsEverywhere() {
        ServerLevel level = game.level();
        ClientLevel client = game.client.f_91073_;
        // A desert around the client's player, where it never rains.
        ResourceKey<Biome> desert = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "desert"));
        BlockPos at = game.client.f_91074_.m_20183_();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            client.m_6325_((at.m_123341_() >> 4) + x, (at.m_123343_() >> 4) + z).m_183442_((qx, qy, qz, s) -> Biome.holder(desert), null);
        var earlier = java.util.List.copyOf(game.client.particleEngine().particles());
        BlockPos hole = new BlockPos(0, 63, 0);
        level.m_46597_(hole, Blocks.f_50016_.m_49966_());
        assertTrue(level.m_6425_(hole).m_76178_());
        BlockPos flowing = hole.m_122029_();
        level.m_7731_(flowing, Blocks.f_49990_.m_49966_().m_61124_(net.minecraft.world.level.block.LiquidBlock.LEVEL, 3), 2);
        assertFalse(level.m_6425_(flowing).m_76170_());

        WorldPhaseData.get(level).setPhaseOverride(9);
        BloodFlood.begin(level, 73);
        game.tick(3);
        assertTrue(level.m_6425_(hole).m_205070_(FluidTags.f_13131_), "the flood is water to fluid reads");
        assertTrue(level.m_6425_(flowing).m_76170_(), "water under the flood is its still source");
        assertTrue(level.m_6425_(hole.m_7494_()).m_76178_(), "but not above its surface");
        assertEquals(0xED0712, game.client.m_91298_().m_92577_(Blocks.f_49990_.m_49966_(), client, hole, 0));
        assertEquals(0x3F76E4, game.client.m_91298_().m_92577_(Blocks.f_49990_.m_49966_(), client, hole.m_6630_(5), 0));
        assertTrue(game.client.particleEngine().particles().stream().anyMatch(p -> p instanceof WaterDropParticle drop && drop.color() == 0xCC0205 && !earlier.contains(p)),
                "red splashes in the desert");
    }

    @Test void redPhaseLightSanctuaryCloudsAndRedSky() {
        // Sky light 15 and no block light: a near-pure red in the red phase.
        assertEquals(1, game.type("/redworld"));
        game.tick(2);
        assertEquals(0xFF0805E5, game.client.f_91063_.lightTexture().image().m_84985_(0, 15));
        assertEquals(1, game.type("/redworld off"));

        int clouds = game.client.f_91060_.cloudFrames();
        game.tick();
        assertEquals(clouds + 1, game.client.f_91060_.cloudFrames());
        RitualNetwork.finale(game.player, 3, 0);
        game.tick(5);
        assertEquals(clouds + 1, game.client.f_91060_.cloudFrames(), "no clouds over the sanctuary");

        RitualNetwork.finale(game.player, 5, 0);
        game.tick(75);
        Vec3 sky = game.client.f_91060_.sky();
        assertEquals(0.64, sky.f_82479_, 1e-6);
        assertEquals(0.008, sky.f_82480_, 1e-6);
        assertEquals(0.026, sky.f_82481_, 1e-6);
        RitualNetwork.finale(game.player, 0, 0);
    }
}
