/*
 * Sends each ritual-channel message and two kinds of main-channel observation, then checks the
 * state they set on the receiving side. Private fields are read by reflection through get. Each
 * batch of sends is followed by exactly one tick before any check, and the empty listener list
 * shows nothing arrives earlier. The main-channel test places statues and face cores in pairs at
 * rising distances, so only the nearer of each pair should be marked.
 */
package com.ixreria.theworldisalive.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.client.AshAtmosphere;
import com.ixreria.theworldisalive.client.BloodFloodClient;
import com.ixreria.theworldisalive.client.FinaleAtmosphere;
import com.ixreria.theworldisalive.client.PhaseTransitionScreen;
import com.ixreria.theworldisalive.client.RitualScreenFx;
import com.ixreria.theworldisalive.client.VideoComparisonOverlay;
import com.ixreria.theworldisalive.client.VideoReferencePlayer;
import com.nortevio.carasdelentorno.network.ModNetwork;
import com.nortevio.carasdelentorno.registry.ModBlocks;
import com.nortevio.carasdelentorno.registry.ModEntities;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Both channels carry each message as bytes to the other side, where it takes effect on that side's next tick. */
class NetworkChannelsTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;
    static ServerLevel level;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
        level = game.level();
    }

    @AfterAll
    static void close() {
        game.close();
    }

    @Test
    void ritualChannelReachesEveryClientHandler() throws Exception {
        // production is set to false before the sends, and set back to true once the
        // reference-player request has been checked.
        FMLEnvironment.production = false;
        List<Boolean> requests = new ArrayList<>();
        // Records the open flag of every reference-player request posted on the Forge event bus.
        MinecraftForge.EVENT_BUS.addListener((VideoReferencePlayer.Request r) -> requests.add(r.open()));
        RitualNetwork.sendScreenFx(game.player, 20, 7, -1);
        RitualNetwork.transition(game.player, true);
        RitualNetwork.comparison(game.player, 3, "Árbol", "mira", true, false, 1234L);
        RitualNetwork.referencePlayer(game.player, true);
        RitualNetwork.bloodFlood(game.player, true, 80.5);
        assertTrue(requests.isEmpty());
        game.tick();
        // The flash and shake totals of 20 and 7 must arrive unchanged; the -1 sent with them is
        // not checked.
        assertEquals(List.of(20, 7), List.of(get(RitualScreenFx.class, "flashTotal"), get(RitualScreenFx.class, "shakeTotal")));
        assertTrue(RitualScreenFx.phaseRed());
        assertTrue((int) get(PhaseTransitionScreen.class, "lease") > 0);
        // All six comparison values must come through the bytes unchanged, the non-ASCII title
        // included.
        assertEquals(List.of(3, "Árbol", "mira", true, false, 1234L), List.of(get(VideoComparisonOverlay.class, "index"),
                get(VideoComparisonOverlay.class, "title"), get(VideoComparisonOverlay.class, "hint"),
                get(VideoComparisonOverlay.class, "implemented"), get(VideoComparisonOverlay.class, "playable"),
                get(VideoComparisonOverlay.class, "ticks")));
        assertEquals(List.of(true), requests);
        FMLEnvironment.production = true;
        assertTrue(BloodFloodClient.active());
        assertEquals(80.5, BloodFloodClient.height());

        // Two server-level values, 13000 and 0.5, are set before the ash message. The client's ash
        // atmosphere then keeps 13000 as its day, while the client level itself reads 6000.
        level.m_8615_(13000L);
        level.m_46734_(0.5F);
        RitualNetwork.ashAtmosphere(game.player, true);
        game.tick();
        assertTrue(RitualScreenFx.ashWorld);
        assertEquals(13000L, get(AshAtmosphere.class, "day"));
        assertEquals(6000L, game.client.f_91073_.m_46468_());

        RitualNetwork.finale(game.player, 5, 42);
        // The three server values are read before the tick, as they stood when the finale message
        // went out, and the client must have stored the same values.
        List<Object> sent = List.of(level.m_46468_(), level.m_46722_(1F), level.m_46661_(1F));
        game.tick();
        assertTrue(FinaleAtmosphere.red());
        // The age sent is 42 and one client tick passes, so 43 is expected.
        assertEquals(43, get(FinaleAtmosphere.class, "age"));
        assertEquals(sent, List.of(get(FinaleAtmosphere.class, "serverDay"), get(FinaleAtmosphere.class, "serverRain"),
                get(FinaleAtmosphere.class, "serverThunder")));
    }

    @Test
    void mainChannelMarksTheStatueAndFaceWithinReachOnly() throws Exception {
        BlockPos at = game.player.m_20183_();
        // Statues at 60 and 80 on both x and z lie about 84.9 and 113.1 blocks away horizontally.
        // Face cores at 200 and 220 lie about 282.8 and 311.1 away. So each kind's reach lies
        // between its pair.
        CamouflagedStatueEntity near = statue(at.m_7918_(60, 0, 60));
        CamouflagedStatueEntity far = statue(at.m_7918_(80, 0, 80));
        BlockPos nearFace = at.m_7918_(200, 0, 200);
        BlockPos farFace = at.m_7918_(220, 0, 220);
        level.m_46597_(nearFace, ModBlocks.FACE_CORE.get().m_49966_());
        level.m_46597_(farFace, ModBlocks.FACE_CORE.get().m_49966_());

        for (CamouflagedStatueEntity s : List.of(near, far)) ModNetwork.observeStatue(s.m_19879_());
        for (BlockPos p : List.of(nearFace, farFace)) ModNetwork.observeFace(p);
        assertEquals(0L, get(near, "observedByCameraUntil"));
        long now = level.m_46467_();
        game.tick();
        // A reached statue is marked until 6 ticks after the send time and a reached face core
        // until 8, while the farther ones keep 0.
        assertEquals(List.of(now + 6, 0L), List.of(get(near, "observedByCameraUntil"), get(far, "observedByCameraUntil")));
        assertEquals(List.of(now + 8, 0L), List.of(get(level.m_7702_(nearFace), "observedByCameraUntil"),
                get(level.m_7702_(farFace), "observedByCameraUntil")));
    }

    private static CamouflagedStatueEntity statue(BlockPos pos) {
        CamouflagedStatueEntity statue = ModEntities.CAMOUFLAGED_STATUE.get().m_20615_(level);
        statue.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        statue.m_20049_("lookout_finale"); // SacredSanctuary keeps other hostiles out
        level.m_7967_(statue);
        return statue;
    }

    private static Object get(Object owner, String name) throws Exception {
        // A Class argument means a static field, read with a null owner; any other object is read
        // as an instance of its own class. getDeclaredField looks only in that exact class.
        Class<?> type = owner instanceof Class<?> c ? c : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }
}
