/*
 * Runs phase two of the world's phase cycle, which switches every INTERVAL_TICKS of phase-two time
 * between a drop-withholding mode and a tree-moving mode. mode and modeAt work out the current
 * mode from the phase-two tick count in WorldPhaseData. shouldWithholdDrops lets callers ask
 * whether a given position is affected right now. tick, run per level, moves one nearby tree per
 * living non-spectator player one block toward that player, but only when
 * WorldPhaseData.claimTreeCycle accepts the current cycle number. Trees and their block sets come
 * from TreeScanner.
 */
package com.ixreria.theworldisalive.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DayTwoController {
	/**
	 * Length of each mode window; the mode flips each time phase-two ticks cross a multiple of it.
	 */
	public static final long INTERVAL_TICKS = 3000L; // 2.5 min.

	private DayTwoController() {}

	public static Mode mode(ServerLevel level) {
		return modeAt(WorldPhaseData.get(level).phaseTicks(2));
	}

	/**
	 * Division binds before the bitwise and, so the window index's low bit picks the mode: ticks 0
	 * to 2999 give index 0 (WITHHOLD_DROPS), 3000 to 5999 give index 1 (MOVE_TREES), and 6000
	 * gives WITHHOLD_DROPS again.
	 */
	static Mode modeAt(long ticks) {
		return (ticks / INTERVAL_TICKS & 1L) == 0 ? Mode.WITHHOLD_DROPS : Mode.MOVE_TREES;
	}

	public static boolean shouldWithholdDrops(ServerLevel level, BlockPos pos) {
		if (WorldPhaseData.get(level).phase(level) != 2 || mode(level) != Mode.WITHHOLD_DROPS) {
			return false;
		}
		// Groups positions into 4x4 columns by shifting x and z right by two, which is floor
		// division, so x=5 gives 1 and z=-3 gives -1; x goes into the high 32 bits and z into the
		// low 32.
		long grove = ((long) (pos.m_123341_() >> 2) << 32) ^ ((pos.m_123343_() >> 2) & 0xffffffffL);
		long cycle = WorldPhaseData.get(level).phaseTicks(2) / INTERVAL_TICKS;
		// Hashing the level's m_7328_ value with grove and cycle gives each grove one fixed answer
		// for a whole window and a new one the next window; a floorMod below 65 out of 100 makes
		// roughly 65 percent of groves withhold.
		return Math.floorMod(mix64(level.m_7328_() ^ grove ^ cycle), 100L) < 65L;
	}

	public static void tick(ServerLevel level) {
		// Skips unless the level is Level.f_46428_ and has at least one living non-spectator
		// player.
		if (level.m_46472_() != Level.f_46428_ || !level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_())) return;
		if (WorldPhaseData.get(level).phase(level) != 2) return;
		long cycle = WorldPhaseData.get(level).phaseTicks(2) / INTERVAL_TICKS;
		// The claim is made before the mode check, so the cycle number of a withhold window is
		// also taken up.
		if (!WorldPhaseData.get(level).claimTreeCycle(cycle)) return;
		if (mode(level) != Mode.MOVE_TREES) return;
		// Roots of trees already moved in this call; nearbyTrees leaves them out, so two players
		// near the same tree don't both move it.
		Set<Long> movedRoots = new HashSet<>();
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_()) continue;
			List<TreeScanner.TreeInfo> candidates = nearbyTrees(level, player.m_20183_(), movedRoots);
			if (candidates.isEmpty()) continue;
			// One random candidate per player; if the move is blocked, that player simply gets no
			// move this cycle.
			TreeScanner.TreeInfo selected = candidates.get(level.f_46441_.m_188503_(candidates.size()));
			if (moveTowards(level, selected, player.m_20183_())) movedRoots.add(selected.root().m_121878_());
		}
	}

	/**
	 * Scans the box from -24,-12,-24 to +24,+14,+24 around center for logs, turns each one into a
	 * whole tree with TreeScanner.scan and dedupes by packed root, so all logs of one tree give
	 * one entry. It stops after 18 distinct trees, and roots in ignored are left out.
	 */
	private static List<TreeScanner.TreeInfo> nearbyTrees(ServerLevel level, BlockPos center, Set<Long> ignored) {
		Map<Long, TreeScanner.TreeInfo> trees = new HashMap<>();
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-24, -12, -24), center.m_7918_(24, 14, 24))) {
			if (!TreeScanner.isLog(level.m_8055_(pos))) continue;
			TreeScanner.scan(level, pos).ifPresent(tree -> {
				long root = tree.root().m_121878_();
				if (!ignored.contains(root)) trees.putIfAbsent(root, tree);
			});
			if (trees.size() >= 18) break;
		}
		return new ArrayList<>(trees.values());
	}

	/**
	 * Moves the tree one block along the larger horizontal gap toward target, with ties going to
	 * x: dx=3, dz=-5 gives stepZ=-1. Returns false with no change if the root already shares x and
	 * z with target, if the tree has more than 1400 blocks, or if any destination outside the tree
	 * is neither m_60795_ nor m_247087_.
	 */
	private static boolean moveTowards(ServerLevel level, TreeScanner.TreeInfo tree, BlockPos target) {
		int dx = target.m_123341_() - tree.root().m_123341_();
		int dz = target.m_123343_() - tree.root().m_123343_();
		int stepX = 0;
		int stepZ = 0;
		if (Math.abs(dx) >= Math.abs(dz)) stepX = Integer.signum(dx);
		else stepZ = Integer.signum(dz);
		if (stepX == 0 && stepZ == 0) return false;
		Set<BlockPos> moving = tree.allBlocks();
		if (moving.size() > 1400) return false;
		for (BlockPos pos : moving) {
			BlockPos next = pos.m_7918_(stepX, 0, stepZ);
			// Spots held by the tree itself are emptied by the move, so they don't block it.
			if (moving.contains(next)) continue;
			BlockState occupied = level.m_8055_(next);
			if (!occupied.m_60795_() && !occupied.m_247087_()) return false;
		}
		// States are all saved, then all cleared, then all written at their shifted spots; moving
		// block by block in place would overwrite tree blocks that had not moved yet.
		Map<BlockPos, BlockState> states = new HashMap<>();
		for (BlockPos pos : moving) states.put(pos, level.m_8055_(pos));
		for (BlockPos pos : moving) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
		for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
			BlockPos destination = entry.getKey().m_7918_(stepX, 0, stepZ);
			level.m_7731_(destination, entry.getValue(), 18);
		}
		RandomSource random = level.f_46441_;
		// Spawns 36 particle bursts, each at a random log's old spot shifted by one step; the
		// state comes from the saved map, with a fallback state if the sample is not in it.
		for (int i = 0; i < 36; i++) {
			BlockPos sample = tree.logs().stream().skip(random.m_188503_(tree.logs().size())).findFirst().orElse(tree.root());
			BlockState state = states.getOrDefault(sample, Blocks.f_49999_.m_49966_());
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
				sample.m_123341_() + 0.5 + stepX, sample.m_123342_() + 0.5, sample.m_123343_() + 0.5 + stepZ, 1, 0.25, 0.35, 0.25, 0.04);
		}
		level.m_5594_(null, tree.root(), SoundEvents.f_12635_, SoundSource.BLOCKS, 1.4F, 0.55F);
		return true;
	}

	/**
	 * Mixes bits with xor-shift and multiply rounds, so nearby inputs such as adjacent grove or
	 * cycle values give unrelated outputs.
	 */
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	public enum Mode {
		WITHHOLD_DROPS,
		MOVE_TREES
	}
}
