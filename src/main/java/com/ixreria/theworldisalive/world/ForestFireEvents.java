/*
 * In phase four, starts fires next to tree blocks near players. Each level has its own
 * next-ignition time in NEXT_IGNITION. When that time comes, three randomly chosen living
 * non-spectator players each get one ignition attempt, and the same player may be chosen more than
 * once. The next time is then set 12 to 24 ticks later. Entries are removed when the phase is no
 * longer four or when the level unloads.
 */
package com.ixreria.theworldisalive.world;

import com.nortevio.carasdelentorno.world.FaceSpawner;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class ForestFireEvents {
	private static final long MIN_INTERVAL = 12L;
	private static final long INTERVAL_VARIATION = 12L;
	private static final int IGNITIONS_PER_CYCLE = 3;
	private static final int MIN_DISTANCE = 12;
	private static final int MAX_DISTANCE = 52;
	/**
	 * Keyed by identity, so each ServerLevel instance has its own schedule; entries stay until
	 * removed, which is why phase changes and unloads both remove them.
	 */
	private static final Map<ServerLevel, Long> NEXT_IGNITION = new IdentityHashMap<>();

	private ForestFireEvents() {}

	@SubscribeEvent
	public static void levelTick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
		if (WorldPhaseData.get(level).phase(level) != 4) {
			NEXT_IGNITION.remove(level);
			return;
		}
		List<ServerPlayer> players = level.m_6907_().stream().filter(player -> player.m_6084_() && !player.m_5833_()).toList();
		if (players.isEmpty()) return;
		long now = level.m_46467_();
		// The first ignition is due 10 ticks after phase four is first seen with eligible players.
		long next = NEXT_IGNITION.computeIfAbsent(level, ignored -> now + 10L);
		if (now < next) return;
		for (int i = 0; i < IGNITIONS_PER_CYCLE; i++) {
			ServerPlayer player = players.get(level.f_46441_.m_188503_(players.size()));
			igniteNearbyTree(level, player);
		}
		// m_188503_(13) gives 0 to 12, so the next ignition comes 12 to 24 ticks later.
		NEXT_IGNITION.put(level, now + MIN_INTERVAL + level.f_46441_.m_188503_((int) INTERVAL_VARIATION + 1));
	}

	/**
	 * Tries up to 56 random columns 12 to 52 blocks from the player. In each loaded column it
	 * walks down from two above the motion-blocking height to 28 below it. Each block in either
	 * tag gets a fire attempt, and a protected one ends that column. The first fire placed ends
	 * the method.
	 */
	private static void igniteNearbyTree(ServerLevel level, ServerPlayer player) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		Direction[] directions = Direction.values();
		for (int attempt = 0; attempt < 56; attempt++) {
			double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
			double distance = MIN_DISTANCE + level.f_46441_.m_188500_() * (MAX_DISTANCE - MIN_DISTANCE);
			int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
			int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
			cursor.m_122178_(x, player.m_146904_(), z);
			if (!level.m_46805_(cursor)) continue;
			int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
			int bottom = Math.max(level.m_141937_(), top - 28);
			for (int y = Math.min(level.m_151558_() - 1, top + 2); y >= bottom; y--) {
				cursor.m_122178_(x, y, z);
				BlockState tree = level.m_8055_(cursor);
				if (!tree.m_204336_(BlockTags.f_13106_) && !tree.m_204336_(BlockTags.f_13035_)) continue;
				if (FaceSpawner.protects(level, cursor)) break;
				// A random starting point, cycled through all six directions, keeps fire from
				// always landing on the same side.
				int offset = level.f_46441_.m_188503_(directions.length);
				for (int i = 0; i < directions.length; i++) {
					Direction direction = directions[(offset + i) % directions.length];
					BlockPos firePos = cursor.m_121945_(direction);
					// Fire needs an m_60795_ neighbour that FaceSpawner does not protect, and the
					// fire state must pass m_60710_ there.
					if (!level.m_8055_(firePos).m_60795_() || FaceSpawner.protects(level, firePos)) continue;
					BlockState fire = Blocks.f_50083_.m_49966_();
					if (fire.m_60710_(level, firePos)) {
						level.m_7731_(firePos, fire, 3);
						return;
					}
				}
			}
		}
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Removes the unloading level's schedule so the map doesn't keep holding it.
		if (event.getLevel() instanceof ServerLevel level) NEXT_IGNITION.remove(level);
	}
}
