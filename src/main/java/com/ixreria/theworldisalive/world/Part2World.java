package com.ixreria.theworldisalive.world;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Part 2 ships as a complete world: the region files bundled with the mod are copied into a save
 * that has no chunks yet.
 */
public final class Part2World {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Spawn point set on a freshly installed world. */
	private static final BlockPos SPAWN = new BlockPos(238, 135, -169);

	/** Set when this launch installed a fresh copy; consumed once the level is ready for a spawn point. */
	private static boolean installedNow;

	private static final String JAR_PATH = "/theworldisalive_part2/region/";
	private static final String MANIFEST = "/theworldisalive_part2/region.list";

	private Part2World() {}

	/** Copies the bundled world files into the save if there are none yet. */
	public static void installIfNew(MinecraftServer server) {
		Path region = server.m_129843_(LevelResource.f_78182_).resolve("region");
		try {
			// Any .mca file at all counts as an existing world, so installing never overwrites a
			// save that has chunks.
			if (hasChunks(region)) {
				return;
			}
			Files.createDirectories(region);

			int copied = 0;
			for (String file : manifest()) {
				try (InputStream in = Part2World.class.getResourceAsStream(JAR_PATH + file)) {
					// A listed file missing from the jar is skipped with a warning; the rest of
					// the copy goes on.
					if (in == null) {
						LOGGER.warn("Missing region file {}", file);
						continue;
					}
					Files.copy(in, region.resolve(file), StandardCopyOption.REPLACE_EXISTING);
					copied++;
				}
			}
			// Set even if some files were skipped; the flag is static, so it lasts only for this
			// launch.
			installedNow = true;
			LOGGER.info("New world: {} region files copied to {}", copied, region);
		} catch (IOException e) {
			// An IO failure partway can leave some region files in place, and the next launch then
			// sees chunks and skips installing.
			LOGGER.error("Could not install the mod's world into the new save", e);
		}
	}

	/** Sets the spawn point once, after this launch installed the world. */
	public static void placeSpawn(ServerLevel level) {
		if (!installedNow) {
			return;
		}
		// Cleared before the spawn is set, so later levels or reloads in this launch never move it
		// again.
		installedNow = false;
		level.m_8733_(SPAWN, 0.0F);
		LOGGER.info("Spawn point set at {}", SPAWN);
	}

	private static boolean hasChunks(Path region) throws IOException {
		if (!Files.isDirectory(region)) {
			return false;
		}
		try (Stream<Path> files = Files.list(region)) {
			return files.anyMatch(p -> p.getFileName().toString().endsWith(".mca"));
		}
	}

	private static List<String> manifest() throws IOException {
		List<String> files = new ArrayList<>();
		try (InputStream in = Part2World.class.getResourceAsStream(MANIFEST)) {
			if (in == null) {
				throw new IOException("missing " + MANIFEST);
			}
			// Only lines ending in .mca count; trim also removes the '\r' of CRLF line endings.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String name = line.trim();
				if (name.endsWith(".mca")) {
					files.add(name);
				}
			}
		}
		return files;
	}
}
