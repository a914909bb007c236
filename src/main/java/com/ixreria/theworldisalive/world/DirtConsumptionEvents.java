/*
 * During phase four, every fourth game tick at the end of the level tick, picks random columns
 * around each living non-spectator player. In each column it replaces the highest qualifying solid
 * block with one fixed block state. The sampling radius grows with time spent in phase four
 * through radiusAt. replaceable rules out six block types, block entities, unbreakable blocks and
 * anything FaceSpawner.protects covers.
 */
package com.ixreria.theworldisalive.world;

import com.nortevio.carasdelentorno.world.FaceSpawner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class DirtConsumptionEvents {
	private static final int TICK_INTERVAL = 4;
	private static final int BLOCKS_PER_PLAYER = 84;
	private static final int MAX_RADIUS = 96;

	private DirtConsumptionEvents() {}

	@SubscribeEvent
	public static void levelTick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
		if (WorldPhaseData.get(level).phase(level) != 4) return;
		boolean hasPlayer = level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_());
		if (!hasPlayer) return;
		long now = level.m_46467_();
		// Absolute game time sets the four-tick rhythm, no matter when phase four began.
		if (now % TICK_INTERVAL != 0L) return;
		int radius = radiusAt(WorldPhaseData.get(level).phaseTicks(4));
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_()) continue;
			consumeAround(level, player, radius);
		}
	}

	private static void consumeAround(ServerLevel level, ServerPlayer player, int radius) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int i = 0; i < BLOCKS_PER_PLAYER; i++) {
			double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
			// Distance runs from 2 up to the radius, so radius 6 gives 2 to 6; the max with 1
			// keeps a small radius from shrinking the range below 2 to 3.
			double distance = 2.0 + level.f_46441_.m_188500_() * Math.max(1.0, radius - 2.0);
			int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
			int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
			// Each column is searched from 10 above to 14 below the player's block height, clamped
			// to the level's build limits.
			int top = Math.min(level.m_151558_() - 1, player.m_146904_() + 10);
			int bottom = Math.max(level.m_141937_(), player.m_146904_() - 14);
			if (!level.m_46805_(cursor.m_122178_(x, player.m_146904_(), z))) continue;
			for (int y = top; y >= bottom; y--) {
				cursor.m_122178_(x, y, z);
				BlockState state = level.m_8055_(cursor);
				// Passes over blocks that are m_60795_, hold fluid, or fail either shape check;
				// the first block that passes ends the column, whether or not it gets replaced.
				if (state.m_60795_() || !state.m_60819_().m_76178_() || !state.m_60815_() || !state.m_60838_(level, cursor)) continue;
				if (replaceable(level, cursor, state)) level.m_7731_(cursor, Blocks.f_50493_.m_49966_(), 50);
				break;
			}
		}
	}

	/**
	 * Rejects the six listed block types, blocks with a block entity, and blocks with negative
	 * destroy speed.
	 */
	private static boolean replaceable(ServerLevel level, BlockPos position, BlockState state) {
		if (state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_50375_) || state.m_60713_(Blocks.f_50257_) ||
			state.m_60713_(Blocks.f_50258_) || state.m_60713_(Blocks.f_50142_) || state.m_155947_() || state.m_60800_(level, position) < 0.0F) return false;
		return !FaceSpawner.protects(level, position);
	}

	/**
	 * Starts at 6 and grows one block per 48 phase-four ticks, capped at MAX_RADIUS: 480 ticks
	 * gives 16, the cap of 96 is reached at 4320 ticks, and negative ticks count as 0.
	 */
	static int radiusAt(long ticks) {
		return (int) Math.min(MAX_RADIUS, 6L + Math.max(0L, ticks) / 48L);
	}
}
