/*
 * Works to keep a GrassBlockEyesEntity present during phase four. At the end of each tick it
 * compares phase-four time with the next-attempt time stored in WorldPhaseData. If a living one is
 * known or found, it just reschedules. Otherwise it picks a random eligible player and tries to
 * awaken one on free grass 5 to 16 blocks away, turned to face that player. A permission-level-2
 * grassblock command places one right next to the caller instead; both paths use isFreeGrass and
 * awakenFacingPlayer.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class GrassBlockEvents {
	private static final long RESPAWN_INTERVAL = 12000L;

	private GrassBlockEvents() {}

	@SubscribeEvent
	public static void levelTick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) ||
			!level.m_46472_().equals(Level.f_46428_)) return;

		WorldPhaseData phases = WorldPhaseData.get(level);
		if (phases.phase(level) != 4) return;

		// Phase-four ticks are used, not game time, because the times passed to nextGrassAttempt
		// are measured on that same clock.
		long now = phases.phaseTicks(4);
		long next = phases.nextGrassAttempt();
		if (now < next) return;

		// When one is alive, the next check is set a full RESPAWN_INTERVAL ahead.
		if (hasLivingGrassBlock(level)) {
			phases.nextGrassAttempt(now + RESPAWN_INTERVAL);
			return;
		}

		List<ServerPlayer> candidates = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			if (player.m_5833_() || !player.m_6084_()) continue;
			candidates.add(player);
		}
		// With no eligible player, it retries after 100 ticks rather than a full interval.
		if (candidates.isEmpty()) {
			phases.nextGrassAttempt(now + 100L);
			return;
		}

		ServerPlayer chosen = candidates.get(level.f_46441_.m_188503_(candidates.size()));
		GrassBlockEyesEntity spawned = spawnNear(level, chosen, 48);
		// A failed spawn retries after 200 ticks; a successful one waits 12000.
		phases.nextGrassAttempt(now + (spawned == null ? 200L : RESPAWN_INTERVAL));
	}

	/**
	 * Returns at once on the stored active flag. Otherwise it scans every loaded entity and
	 * records the first living one's UUID, so later calls can skip the scan.
	 */
	private static boolean hasLivingGrassBlock(ServerLevel level) {
		WorldPhaseData data = WorldPhaseData.get(level);
		if (data.hasActiveGrassBlock()) return true;

		for (Entity entity : level.m_8583_()) {
			if (entity instanceof GrassBlockEyesEntity && entity.m_6084_()) {
				data.setActiveGrassBlock(entity.m_20148_());
				return true;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("grassblock")
			.requires(source -> source.m_6761_(2))
			.executes(context -> {
				ServerPlayer player = context.getSource().m_81375_();
				// Returns 0 and spawns nothing if one is already alive.
				if (hasLivingGrassBlock(player.m_284548_())) return 0;
				GrassBlockEyesEntity entity = spawnAdjacent(player.m_284548_(), player);
				return entity == null ? 0 : 1;
			}));
	}

	/**
	 * Tries the four horizontal neighbours of the player's feet in order: front, the two sides,
	 * then back. Each column must be loaded, and its surface (heightmap minus one) must be within
	 * two of the block below the feet. With feet at y=64 the comparison is against 63, so surfaces
	 * from 61 to 65 pass.
	 */
	private static GrassBlockEyesEntity spawnAdjacent(ServerLevel level, ServerPlayer player) {
		Direction front = player.m_6350_();
		Direction[] directions = {front, front.m_122427_(), front.m_122428_(), front.m_122424_()};
		BlockPos feet = player.m_20183_();

		for (Direction direction : directions) {
			int x = feet.m_123341_() + direction.m_122429_();
			int z = feet.m_123343_() + direction.m_122431_();
			if (!level.m_46805_(new BlockPos(x, feet.m_123342_(), z))) continue;

			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
			if (Math.abs(y - (feet.m_123342_() - 1)) > 2) continue;

			BlockPos grass = new BlockPos(x, y, z);
			if (isFreeGrass(level, grass)) return awakenFacingPlayer(level, player, grass);
		}
		return null;
	}

	private static GrassBlockEyesEntity spawnNear(ServerLevel level, ServerPlayer player, int attempts) {
		AABB nearby = new AABB(player.m_20183_()).m_82400_(48.0D);
		// Gives up when any GrassBlockEyesEntity is within 48 blocks; this check is skipped only
		// when attempts is above 48.
		if (attempts <= 48 && !level.m_45976_(GrassBlockEyesEntity.class, nearby).isEmpty()) return null;

		for (int attempt = 0; attempt < attempts; attempt++) {
			double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
			// m_188503_(12) gives 0 to 11, so the whole-block distance is 5 to 16.
			int distance = 5 + level.f_46441_.m_188503_(12);
			int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
			int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
			BlockPos probe = new BlockPos(x, player.m_20183_().m_123342_(), z);
			if (!level.m_46805_(probe)) continue;

			// The surface block is one below the no-leaves motion-blocking height; unlike
			// spawnAdjacent, there is no limit on its height relative to the player.
			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
			BlockPos grass = new BlockPos(x, y, z);
			if (isFreeGrass(level, grass)) return awakenFacingPlayer(level, player, grass);
		}
		return null;
	}

	/**
	 * Free means the block is Blocks.f_50440_, the two blocks above are m_60795_, and no entity
	 * overlaps the block's own space. The box is inset by 0.01 on x and z, so entities only
	 * touching its sides don't count.
	 */
	private static boolean isFreeGrass(ServerLevel level, BlockPos grass) {
		if (!level.m_8055_(grass).m_60713_(Blocks.f_50440_)) return false;
		if (!level.m_8055_(grass.m_7494_()).m_60795_()) return false;
		if (!level.m_8055_(grass.m_6630_(2)).m_60795_()) return false;

		AABB body = new AABB(grass.m_123341_() + 0.01D, grass.m_123342_(), grass.m_123343_() + 0.01D,
			grass.m_123341_() + 0.99D, grass.m_123342_() + 1.0D, grass.m_123343_() + 0.99D);
		return level.m_45933_(null, body).isEmpty();
	}

	/**
	 * Yaw toward the player from atan2(-dx, dz), rounded to the nearest multiple of 90: a player
	 * straight along +x (dx=3, dz=0) gives -90 degrees.
	 */
	private static GrassBlockEyesEntity awakenFacingPlayer(ServerLevel level, ServerPlayer player, BlockPos grass) {
		double dx = player.m_20185_() - (grass.m_123341_() + 0.5D);
		double dz = player.m_20189_() - (grass.m_123343_() + 0.5D);
		float exactFacing = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float facingPlayer = Math.round(exactFacing / 90.0F) * 90.0F;
		return GrassBlockEyesEntity.awaken(level, grass, facingPlayer);
	}
}
