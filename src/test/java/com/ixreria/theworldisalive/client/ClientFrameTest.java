package com.ixreria.theworldisalive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.registry.ModBlocks;
import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;
import com.nortevio.carasdelentorno.world.GiantHandBlockEntity;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** A frame draws each registered renderer's meshes; the face eyes, blood particles and sacred tints. */
class ClientFrameTest {
    @TempDir
    static Path dir;
    static SinglePlayer game;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
        game.player.m_8999_(game.level(), 0.5, 64, 0.5, 0.0F, 0.0F);
        game.client.f_91074_.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
    }

    @AfterAll
    static void close() {
        game.close();
    }

    /** The vertices one frame emits, through the buffers and the vertex buffers. */
    static int frameVertices() {
        game.client.render(0.5F);
        int count = 0;
        for (var batch : game.client.m_91269_().m_110104_().drawn()) count += batch.vertices().size();
        for (var draw : VertexBuffer.draws()) count += draw.vertices();
        return count;
    }

    /** The client's player, standing at the origin, turns its camera to a point. */
    static void look(Vec3 at) {
        Vec3 d = at.m_82546_(new Vec3(0.5, 64 + 1.62, 0.5));
        game.client.f_91074_.m_7678_(0.5, 64, 0.5, (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)),
                (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
    }

    /** Spawns by command (or, with none, 8 blocks ahead), ages it, looks at it and counts a frame's vertices beyond an empty one. */
    static int drawn(String command, EntityType<?> type, int ticks) {
        Entity made = null;
        if (command == null) {
            made = type.m_20615_(game.level());
            made.m_7678_(0.5, 64, 8.5, 180.0F, 0.0F);
        }
        return drawn(command, made, type, ticks);
    }

    static int drawn(String command, Entity made, EntityType<?> type, int ticks) {
        int empty = frameVertices();
        if (command != null) assertEquals(1, game.type(command), command);
        else game.level().m_7967_(made);
        game.tick(ticks);
        Entity entity = null;
        for (Entity e : game.level().m_8583_()) if (e.m_6095_() == type) entity = e;
        look(entity.m_20182_().m_82520_(0, 1, 0));
        int vertices = frameVertices() - empty;
        for (Entity e : game.level().m_8583_()) if (e.m_6095_() == type) e.m_146870_();
        game.tick();
        return vertices;
    }

    @Test
    void eachRendererDrawsItsEntity() {
        Map<String, Integer> drawn = new LinkedHashMap<>();
        // The cataclysm's volcanic hand shows from tick 280.
        drawn.put("cataclysm", drawn("/cataclysm start", ModEntities.CATACLYSM.get(), 300));
        drawn.put("grass_block_eyes", drawn("/grassblock", ModEntities.GRASS_BLOCK_EYES.get(), 120));
        drawn.put("camouflaged_statue", drawn("/blockentity", com.nortevio.carasdelentorno.registry.ModEntities.CAMOUFLAGED_STATUE.get(), 3));
        for (var type : List.of(ModEntities.LAST_TREE, ModEntities.HEART, ModEntities.BRAIN, ModEntities.BLOOD_STAIN,
                ModEntities.LAVA_LASER, ModEntities.RED_HAND, ModEntities.EYE, ModEntities.GUTS)) {
            drawn.put(type.getId().m_135815_(), drawn(null, type.get(), 3));
        }
        drawn.forEach((name, vertices) -> assertTrue(vertices > 0, name + " drew nothing: " + drawn));
    }

    @Test
    void faceEyesDrawAndTheirSightingHoldsTheHead() {
        ServerLevel level = game.level();
        int empty = frameVertices();
        // A cliff east of the player, who looks west: a face forms there out of sight (as in FaceTest).
        for (int x = 60; x <= 95; x++) for (int z = -45; z <= 45; z++) for (int y = 64; y <= 110; y++)
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 2);
        game.server.m_6846_().setViewDistance(8);
        game.player.m_8999_(level, 0.5, 64, 0.5, 90, 0);
        game.tick(42);
        FaceCoreBlockEntity core = FaceCoreBlockEntity.loadedIn(level).get(0);
        assertTrue(core.formationComplete());
        // The client's copy, made from the update tag and data packets, knows where the eyes are.
        FaceCoreBlockEntity copy = (FaceCoreBlockEntity) game.client.f_91073_.m_7702_(core.m_58899_());
        Vec3[] eyes = core.artificialEyeCenters();
        assertEquals(Arrays.toString(eyes), Arrays.toString(copy.artificialEyeCenters()));

        // The player's camera turns to the eyes: they draw. As a spectator the player is no watcher
        // to the server, and another player stands aside: the sightings the client sends keep the
        // head from turning to them.
        look(eyes[0]);
        assertTrue(frameVertices() > empty);
        game.player.m_143403_(GameType.SPECTATOR);
        ServerPlayer other = game.server.login("Other");
        other.m_8999_(level, 0.5, 64, 40.5, 90, 0);
        game.tick(120);
        assertEquals(Arrays.toString(eyes), Arrays.toString(core.artificialEyeCenters()));
        game.server.logout(other);
        game.player.m_143403_(GameType.SURVIVAL);
        for (FaceCoreBlockEntity face : FaceCoreBlockEntity.loadedIn(level)) level.m_7471_(face.m_58899_(), false);
        game.player.m_8999_(level, 0.5, 64, 0.5, 0, 0);
    }

    /** The guts entity in each rig the server gives it. */
    @Test
    void gutsDrawInEachRig() {
        ServerLevel level = game.level();
        Vec3 base = new Vec3(0.5, 64, 8.5), contact = new Vec3(0.5, 66, 4.5), out = new Vec3(0, 0, -1);
        Map<String, Entity> rigs = new LinkedHashMap<>();
        rigs.put("strand", GutsEntity.strand(level, List.of(base, base.m_82520_(2, 3, 0), base.m_82520_(4, 0, 0)), 0.6F));
        GutsEntity wood = GutsEntity.woodenAttacker(level, base, contact, out, 3.1F, 0);
        // The finale sets a wooden attacker's age each tick.
        wood.setTreeAttackAge(30, false);
        rigs.put("wood", wood);
        rigs.put("tree", GutsEntity.treeAttacker(level, base, contact, out, 3.1F, 0));
        GutsEntity belly = GutsEntity.treeAttacker(level, base, contact, out, 3.1F, 0);
        belly.setBellySuspension(suspension(3));
        rigs.put("belly", belly);
        GutsEntity organ = GutsEntity.treeAttacker(level, base, contact, out, 3.1F, 0);
        organ.setReferenceOrgan(suspension(3));
        rigs.put("reference organ", organ);
        GutsEntity viscera = GutsEntity.treeAttacker(level, base, contact, out, 3.1F, 0);
        viscera.setVisceraRig(suspension(4));
        rigs.put("viscera", viscera);
        GutsEntity hanging = GutsEntity.treeAttacker(level, base, contact, out, 3.1F, 0);
        ListTag pins = new ListTag();
        pins.add(tag("AX", -2, "AY", 70, "AZ", 8.5, "BX", 3, "BY", 70, "BZ", 8.5));
        hanging.setHangingPins(pins);
        rigs.put("hanging", hanging);
        Map<String, Integer> drawn = new LinkedHashMap<>();
        rigs.forEach((name, guts) -> drawn.put(name, drawn(null, guts, ModEntities.GUTS.get(), 20)));
        drawn.forEach((name, vertices) -> assertTrue(vertices > 0, name + " drew nothing: " + drawn));
    }

    /** Pins 2 blocks apart 6 blocks up (X, Y, Z and, for the viscera, Angle), and a trunk profile rising beside them. */
    static CompoundTag suspension(int count) {
        CompoundTag data = new CompoundTag();
        ListTag pins = new ListTag(), profiles = new ListTag();
        for (int i = 0; i < count; i++) pins.add(tag("X", 2.0 * i, "Y", 70, "Z", 8.5, "Angle", 0));
        profiles.add(tag("Y", 64, "X", 0.5, "Z", 12.5, "Radius", 1.5));
        profiles.add(tag("Y", 80, "X", 0.5, "Z", 12.5, "Radius", 1.5));
        data.m_128365_("Pins", pins);
        data.m_128365_("Profiles", profiles);
        return data;
    }

    static CompoundTag tag(Object... pairs) {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < pairs.length; i += 2) tag.m_128347_((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        return tag;
    }

    /** Blood the server sends reaches the client's particle engine as blood particles; the sacred blocks' tints. */
    @Test
    void bloodParticlesAndSacredTints() {
        var particles = game.client.particleEngine().particles();
        game.level().m_8767_(ModParticles.BLOOD.get(), 0.5, 65, 3.5, 14, 0.34, 0.34, 0.34, 0.075);
        game.level().m_8767_(ModParticles.BLOOD.get(), 0.5, 65, 60.5, 14, 0.34, 0.34, 0.34, 0.075);
        game.tick();
        assertEquals(14, particles.stream().filter(BloodParticle.class::isInstance).count(), "only those within 32 blocks");
        game.tick(60);
        assertTrue(particles.stream().noneMatch(BloodParticle.class::isInstance));

        var colors = game.client.m_91298_();
        BlockPos at = new BlockPos(0, 64, 0);
        assertEquals(0xBA0715, colors.m_92577_(ModBlocks.SACRED_BLOOD.get().m_49966_(), game.client.f_91073_, at, 0));
        assertEquals(0x75BE35, colors.m_92577_(ModBlocks.SACRED_GREEN_LEAVES.get().m_49966_(), game.client.f_91073_, at, 0));
        assertEquals(0xC42118, colors.m_92577_(ModBlocks.SACRED_RED_LEAVES.get().m_49966_(), game.client.f_91073_, at, 0));
        assertEquals(0xFF942F, colors.m_92577_(ModBlocks.SACRED_ORANGE_LEAVES.get().m_49966_(), game.client.f_91073_, at, 0));
    }

    /** Both shaders register; a resource reload drops the meshes, which the next frame reads again. */
    @Test
    void shadersRegisterAndReloadResetsTheMeshes() {
        assertEquals("lookout_tissue", OrganicMaterial.tissue().toString());
        assertTrue(VolcanoHandMaterial.shader(1.0F, 0.0F, 1.0F) != null);
        Entity heart = ModEntities.HEART.get().m_20615_(game.level());
        heart.m_7678_(0.5, 64, 8.5, 180.0F, 0.0F);
        game.level().m_7967_(heart);
        game.tick();
        look(heart.m_20182_().m_82520_(0, 1, 0));
        frameVertices();
        VertexBuffer mesh = VertexBuffer.draws().get(VertexBuffer.draws().size() - 1).buffer();
        game.client.reload();
        assertTrue(mesh.m_231230_(), "closed on reload");
        frameVertices();
        assertTrue(VertexBuffer.draws().get(VertexBuffer.draws().size() - 1).buffer() != mesh);
        heart.m_146870_();
        game.tick();
    }

    @Test
    void giantHandDrawsFromItsClientCopy() {
        BlockPos anchor = new BlockPos(0, 64, 6);
        int empty = frameVertices();
        game.level().m_7731_(anchor, com.nortevio.carasdelentorno.registry.ModBlocks.GIANT_HAND_ANCHOR.get().m_49966_(), 3);
        game.client.f_91074_.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        game.tick(40);
        BlockEntity copy = game.client.f_91073_.m_7702_(anchor);
        assertTrue(copy instanceof GiantHandBlockEntity && copy != game.level().m_7702_(anchor));
        assertTrue(frameVertices() > empty);
        game.level().m_7471_(anchor, false);
        game.tick();
        assertEquals(null, game.client.f_91073_.m_7702_(anchor));
    }
}
