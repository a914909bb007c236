/*
 * Runs the mod's entities through their own ticks in one world opened once for the class. Scenes
 * started by commands are ticked until their actors move, age and leave. Entities placed over
 * blocks are ticked again once those blocks are cleared. A grass-block entity is loaded from an
 * edited tag in a late stage and stomped until it bursts. The all helper finds entities of a type
 * within 300 of the player, and every count in the tests rests on that range.
 */
package com.ixreria.theworldisalive.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** The entities' own ticks, as the commands' scenes and the blocks under them drive them. */
class EntityTicksTest {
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

    static <T extends Entity> List<T> all(Class<T> type) {
        return level.m_45976_(type, new AABB(game.player.m_20183_()).m_82400_(300));
    }

    @Test
    void scenesRunTheirActorsToTheEnd() {
        game.type("/hand3");
        game.type("/eye");
        game.type("/cataclysm start");
        EyeEntity eye = all(EyeEntity.class).get(0);
        // The starting separation is kept, so after 200 ticks the eye must have closed it by more
        // than 9.
        double eyeFrom = eye.m_20280_(game.player);
        CataclysmEntity cataclysm = all(CataclysmEntity.class).get(0);
        game.tick(200);
        assertTrue(eye.m_20280_(game.player) < eyeFrom - 9, "the eye flies at the player");
        assertTrue(cataclysm.animationAge(0) >= 199, "age " + cataclysm.animationAge(0));
        assertEquals(1, all(RedHandEntity.class).size());
        // 200 plus 121 ticks is 321, one past the 320 at which the red hand must be gone.
        game.tick(121);
        assertTrue(all(RedHandEntity.class).isEmpty(), "the red hand leaves at 320");

        game.type("/lavavolcano");
        int seen = 0;
        // The loop runs until lasers have been seen and are all gone again, capped at 600 ticks.
        // seen counts the ticks with a laser present, and 389 give or take 2 is expected.
        for (int i = 0; i < 600 && (seen == 0 || !all(LavaLaserEntity.class).isEmpty()); i++) {
            game.tick();
            if (!all(LavaLaserEntity.class).isEmpty()) seen++;
        }
        assertEquals(389, seen, 2);
    }

    @Test
    void lostSupportsDetonateAndDropStains() {
        BlockPos at = game.player.m_20183_().m_7918_(0, 0, 12);
        level.m_7731_(at, Blocks.f_49999_.m_49966_(), 3);
        level.m_7731_(at.m_6630_(2), Blocks.f_49999_.m_49966_(), 3);
        // The heart is created one above at, between the two blocks set at at and two above it.
        HeartEntity heart = HeartEntity.create(level, at.m_7494_());
        level.m_7967_(heart);
        BrainEntity brain = BrainEntity.create(level, at.m_7918_(20, -1, 0));
        level.m_7967_(brain);
        level.m_7731_(at.m_7918_(-6, 0, 0), Blocks.f_50069_.m_49966_(), 3);
        BloodStainEntity stain = BloodStainEntity.createOnBlock(level, at.m_7918_(-6, 0, 0), false);
        level.m_7967_(stain);
        // With every support in place, 60 ticks must leave both the heart and the brain in the
        // world.
        game.tick(60);
        assertFalse(heart.m_213877_());
        assertFalse(brain.m_213877_());

        // Clearing the supports and the stain's block must remove the heart and the brain within
        // 40 ticks, and the stain must end at y 64.
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(at.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(at.m_7918_(20, -1, 0), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(at.m_7918_(-6, 0, 0), Blocks.f_50016_.m_49966_(), 3);
        game.tick(40);
        assertTrue(heart.m_213877_());
        assertTrue(brain.m_213877_());
        assertEquals(64.0, stain.m_20186_(), 0.1);
    }

    @Test
    void aStompedGrassBlockSplashesEachStainAtItsOwnPoint() {
        BlockPos grass = game.player.m_20183_().m_7918_(40, -1, 0);
        GrassBlockEyesEntity eyes = GrassBlockEyesEntity.awaken(level, grass, 0.0F);
        // Loaded long awake and twice stomped: it rolls at once, and the next landing bursts it.
        CompoundTag tag = new CompoundTag();
        eyes.m_7380_(tag);
        // The tag is saved, edited and loaded back. The entity therefore starts as if awake since
        // 200 ticks ago and already stomped twice.
        tag.m_128356_("StageStart", level.m_46467_() - 200);
        tag.m_128405_("Stomps", 2);
        eyes.m_7378_(tag);
        game.tick();
        // The player is put 0.1 below the top of the entity's box and moving down at 0.5, so one
        // tick lands on it.
        game.player.m_6034_(eyes.m_20185_(), eyes.m_20191_().f_82292_ - 0.1, eyes.m_20189_());
        game.player.m_20334_(0, -0.5, 0);
        game.tick();
        assertTrue(eyes.m_213877_());
        List<BloodStainEntity> stains = level.m_45976_(BloodStainEntity.class, new AABB(grass).m_82400_(4));
        assertEquals(12, stains.size());
        // The positions must be distinct, so the 12 stains cannot share one point.
        assertEquals(12, stains.stream().map(Entity::m_20182_).distinct().count(), stains.toString());
    }
}
