/*
 * Checks what each world phase does on its own, in one shared game. Each test first calls at(),
 * which places the player at its own x (2000, 4000, 6000, 8000, 10000) so their block edits never
 * overlap, and sets the phase through the /world phase command. Tests then push WorldPhaseData's
 * phase clock straight to a chosen tick with tickPhase. After that they run real game ticks and
 * check blocks, entities and played sounds. The tree, count and block helpers build the scenery
 * and measure its results.
 */
package com.ixreria.theworldisalive.world;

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

import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.BrainEntity;
import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.nortevio.carasdelentorno.registry.ModEntities;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

/** What the world does by itself, each in its own corner of the flat world. */
class WorldByItselfTest {
    /**
     * Static, so one directory and one game serve every test in the class.
     */
    @TempDir
    static Path dir;
    static SinglePlayer game;
    static ServerLevel level;
    /**
     * One game mode for the player, through which the tests act on blocks as that player.
     */
    static ServerPlayerGameMode hand;

    @BeforeAll
    static void open() {
        game = SinglePlayer.open(dir);
        level = game.level();
        hand = new ServerPlayerGameMode(game.player);
    }

    @AfterAll
    static void close() {
        game.close();
    }

    /** Puts the player at the spot on the grass and the world in the phase. */
    private static BlockPos at(int x, int z, int phase) {
        // The 0.5 offsets centre the player on block (x, z): at(2000, 0, 1) puts the player at
        // (2000.5, 64, 0.5).
        game.player.m_6021_(x + 0.5, 64, z + 0.5);
        game.type("/world phase " + phase);
        return new BlockPos(x, 64, z);
    }

    /** A trunk of logs from base up, with leaves on its top and around the top log. */
    private static void tree(BlockPos base, int height) {
        // Logs fill y from base up to base + height - 1, so height 5 gives five logs.
        for (int y = 0; y < height; y++) level.m_46597_(base.m_6630_(y), Blocks.f_49999_.m_49966_());
        BlockPos top = base.m_6630_(height - 1);
        // Five leaves in all: one above the top log and one on each of its four sides.
        for (Direction side : new Direction[] {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            level.m_46597_(top.m_121945_(side), Blocks.f_50050_.m_49966_());
        }
    }

    private static int count(BlockPos from, BlockPos to, Block block) {
        int found = 0;
        // The box is inclusive at both corners, and each position holding the block adds one.
        for (BlockPos pos : BlockPos.m_121940_(from, to)) if (level.m_8055_(pos).m_60713_(block)) found++;
        return found;
    }

    private static Block block(String id) {
        // A new Block with default properties, named only by the id string, so a test can place a
        // block such as minecraft:poppy or minecraft:coal_ore.
        Block block = new Block(BlockBehaviour.Properties.of());
        block.id = id;
        return block;
    }

    @Test
    void phaseOneShedsLeavesCartsComeAndWatchedFlowersWilt() {
        BlockPos me = at(2000, 0, 1);
        tree(me.m_7918_(4, 0, 0), 5);
        WorldPhaseData data = WorldPhaseData.get(level);
        while (data.phaseTicks(1) < 599) data.tickPhase(1);
        Block poppy = block("minecraft:poppy");
        level.m_46597_(me.m_7918_(-6, 0, 0), poppy.m_49966_());
        // An anonymous minecart with its entity type built inline, whose factory returns null.
        AbstractMinecart cart = new AbstractMinecart(new EntityType<>((type, lvl) -> null, MobCategory.MISC,
                EntityDimensions.m_20395_(0.98F, 0.7F), 8, 3, false, true, "minecraft:minecart"), level) {};
        // The cart starts 4.5 blocks south of the player's block.
        cart.m_6034_(me.m_123341_() + 0.5, 64, me.m_123343_() + 4.5);
        level.m_7967_(cart);

        game.tick(20);
        // After 20 ticks not one leaf may remain in the box around the tree, x 0 to 8, y 0 to 8
        // and z -5 to 5 from the player.
        assertEquals(0, count(me.m_7918_(0, 0, -5), me.m_7918_(8, 8, 5), Blocks.f_50050_));
        // The cart must have moved toward the player, to less than 4 blocks south of them.
        assertTrue(cart.m_20189_() < me.m_123343_() + 4.0, "cart at " + cart.m_20182_());
        // 360 ticks in all before the poppy's spot is checked.
        game.tick(340);
        assertTrue(level.m_8055_(me.m_7918_(-6, 0, 0)).m_60795_());
        // The shedding runs 200 ticks of every 8000, from 600 on.
        assertFalse(WorldEvents.isLeafEventActive(599));
        // Worked through the rule: 8799 = 8000 + 799 falls in the window 8600 to 8799, while 800 =
        // 600 + 200 is the first tick after the first window ends.
        assertTrue(WorldEvents.isLeafEventActive(8_799));
        assertFalse(WorldEvents.isLeafEventActive(800));
    }

    @Test
    void phaseTwoWithholdsLogDropsThenMovesTrees() {
        BlockPos me = at(4000, 0, 2);
        WorldPhaseData data = WorldPhaseData.get(level);
        while (data.phaseTicks(2) < 100) data.tickPhase(2);
        // Counts, out of 20 logs, how many lose their drop.
        int withheld = 0;
        for (int i = 0; i < 20; i++) {
            // Logs stand 4 blocks apart along x, from x+4 to x+80, on the row 6 blocks south.
            BlockPos log = me.m_7918_(4 + 4 * i, 0, 6);
            level.m_46597_(log, Blocks.f_49999_.m_49966_());
            // The prediction is asked before the log is broken, so it can be compared with what
            // actually drops.
            boolean withhold = DayTwoController.shouldWithholdDrops(level, log);
            hand.m_9280_(log);
            // A withheld log must leave no item entity in its own block box, and any other log
            // must leave one.
            assertEquals(withhold, level.m_45976_(ItemEntity.class, new AABB(log)).isEmpty(), "drop at " + log);
            if (withhold) withheld++;
        }
        // Some but not all logs may be withheld, so the choice has to vary with the position.
        assertTrue(withheld > 0 && withheld < 20, "withheld " + withheld);
        // The mode boundaries: 2999 still withholds, 3000 moves trees, and 6000 withholds again.
        assertEquals(DayTwoController.Mode.WITHHOLD_DROPS, DayTwoController.modeAt(2_999));
        assertEquals(DayTwoController.Mode.MOVE_TREES, DayTwoController.modeAt(3_000));
        assertEquals(DayTwoController.Mode.WITHHOLD_DROPS, DayTwoController.modeAt(6_000));

        tree(me.m_7918_(6, 0, 0), 4);
        while (data.phaseTicks(2) < 2_999) data.tickPhase(2);
        game.tick();
        // The trunk planted at x+6 must now show a log at x+5, one block toward the player, with
        // its old base checked next.
        assertTrue(level.m_8055_(me.m_7918_(5, 0, 0)).m_60713_(Blocks.f_49999_));
        assertTrue(level.m_8055_(me.m_7918_(6, 0, 0)).m_60795_());
        // Outside phase 2 nothing is withheld.
        game.type("/world phase 3");
        assertFalse(DayTwoController.shouldWithholdDrops(level, me));
    }

    @Test
    void phaseThreeCursedTreesBleedAndGiveAHeartOresBurstAndOneBrainChamberOpens() {
        BlockPos me = at(6000, 0, 3);
        WorldPhaseData data = WorldPhaseData.get(level);
        BlockPos base = me.m_7918_(3, 0, 0);
        // Finds a column whose tree is cursed (one in five, by the world's seed).
        while (true) {
            tree(base, 4);
            // orElseThrow fails the test if the scanner finds no tree at the base it was just
            // built on.
            if (data.tree(TreeScanner.scan(level, base).orElseThrow(), level.m_7328_()).cursed()) break;
            // Before moving on, every position in the 3-wide box around the trunk, y 0 to 4, is
            // passed to m_7471_.
            for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-1, 0, -1), base.m_7918_(1, 4, 1))) level.m_7471_(pos, false);
            base = base.m_7918_(0, 0, 3);
        }
        // Starting to break a log of the cursed tree must leave a blood stain within 6 blocks and
        // play BREAKING_TREE.
        assertTrue(hand.startDestroyBlock(base.m_7494_(), Direction.WEST));
        assertFalse(level.m_45976_(BloodStainEntity.class, new AABB(base).m_82400_(6)).isEmpty());
        assertTrue(level.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.BREAKING_TREE.get()));
        hand.m_9280_(base);
        // Exactly one heart must appear within 2 blocks of the base.
        assertEquals(1, level.m_45976_(HeartEntity.class, new AABB(base).m_82400_(2)).size());
        assertTrue(level.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.TREE_EXPLODE.get()));

        Block ore = block("minecraft:coal_ore");
        // The sound count before the ores, so any burst can be seen as growth.
        int sounds = level.playedSounds().size();
        for (int i = 0; i < 200; i++) {
            // 200 ores on a 20 by 10 grid, 3 blocks apart and 30 below the player: x runs from -20
            // to -20 - 3 × 19 = -77, and z from 0 to 3 × 9 = 27.
            BlockPos pos = me.m_7918_(-20 - 3 * (i % 20), -30, 3 * (i / 20));
            level.m_46597_(pos, ore.m_49966_());
            hand.m_9280_(pos);
        }
        assertTrue(level.playedSounds().size() > sounds);
        List<BrainEntity> brains = level.m_45976_(BrainEntity.class, new AABB(me).m_82400_(200));
        // However many ores are broken, exactly one brain may turn up within 200 blocks.
        assertEquals(1, brains.size());
    }

    @Test
    void phaseFourGrassBlockWakesRollsAndIsStompedWhileDirtSpreadsAndForestsBurn() {
        BlockPos me = at(8000, 0, 4);
        // A canopy of leaves 15 to 40 blocks around for the fires to take.
        for (BlockPos pos : BlockPos.m_121940_(me.m_7918_(-40, 0, -40), me.m_7918_(40, 0, 40))) {
            // Leaves go only where the squared distance reaches 225 (15 × 15), which leaves a
            // clear disc under the player.
            if (pos.m_123331_(me) >= 15 * 15) level.m_46597_(pos, Blocks.f_50050_.m_49966_());
        }
        game.player.m_150110_().f_35934_ = true;
        WorldPhaseData data = WorldPhaseData.get(level);
        while (data.phaseTicks(4) < 2_399) data.tickPhase(4);
        // Grass in the 13 by 13 layer under the player, counted before anything wakes.
        int grass = count(me.m_7918_(-6, -1, -6), me.m_7918_(6, -1, 6), Blocks.f_50440_);
        game.tick(2); // the clock ticks in another handler, so the spawn sees 2400 on the second tick
        List<GrassBlockEyesEntity> eyes = level.m_45976_(GrassBlockEyesEntity.class, new AABB(me).m_82400_(20));
        // Exactly one pair of eyes may appear within 20 blocks.
        assertEquals(1, eyes.size());
        GrassBlockEyesEntity eye = eyes.get(0);
        // The block the eyes came out of, checked again after 110 and 130 ticks.
        BlockPos hole = eye.m_20183_();
        game.tick(110);
        assertTrue(level.m_8055_(hole).m_60795_());
        game.tick(20);
        assertTrue(eye.isRolling());
        assertFalse(level.m_8055_(hole).m_60795_());
        // Landings on top of it, each after the 12-tick cooldown (a landing during a hop misses).
        for (int landing = 0; landing < 12 && !eye.m_213877_(); landing++) {
            // Sets the player 0.1 below the top of the eye's box and moving down at 0.5 each tick,
            // so the player lands on it; 13 ticks clear the 12-tick cooldown.
            game.player.m_6034_(eye.m_20185_(), eye.m_20191_().f_82292_ - 0.1, eye.m_20189_());
            game.player.m_20334_(0, -0.5, 0);
            game.tick(13);
        }
        assertTrue(eye.m_213877_());
        // Three counted landings.
        assertEquals(3, eye.stompCount());
        game.player.m_150110_().f_35934_ = false;
        assertTrue(count(me.m_7918_(-6, -1, -6), me.m_7918_(6, -1, 6), Blocks.f_50440_) < grass);
        // At least one block of the kind checked must turn up at y 65, one layer above the canopy.
        assertTrue(count(me.m_7918_(-40, 1, -40), me.m_7918_(40, 1, 40), Blocks.f_50083_) > 0);
    }

    @Test
    void noHostileMobStays() {
        BlockPos me = at(10000, 0, 1);
        CamouflagedStatueEntity statue = ModEntities.CAMOUFLAGED_STATUE.get().m_20615_(level);
        statue.m_6034_(me.m_123341_() + 3, 64, me.m_123343_());
        // Both natural spawning and a direct add must refuse the plain statue.
        assertFalse(level.spawnNatural(statue));
        assertFalse(level.m_7967_(statue));
        CamouflagedStatueEntity finale = ModEntities.CAMOUFLAGED_STATUE.get().m_20615_(level);
        // The lookout_finale tag is what lets this second statue into the level.
        finale.m_20049_("lookout_finale");
        finale.m_6034_(me.m_123341_() + 3, 64, me.m_123343_());
        assertTrue(level.m_7967_(finale));
        // Dropping the tag after it has spawned must make it leave within 40 ticks and no longer
        // be listed among the level's entities.
        finale.m_19880_().remove("lookout_finale");
        game.tick(40);
        assertTrue(finale.m_213877_());
        for (Entity entity : level.m_8583_()) assertNotEquals(finale, entity);
    }
}
