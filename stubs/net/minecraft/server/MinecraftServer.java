// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The integrated server: its levels, players and commands, driven one tick per tick() call.
 * Use: new MinecraftServer(worldDir), start(), login(name), tick()..., stop().
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resources = ResourceManager.classpath("data");
    private Commands commands;
    private GameProfile owner;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    // ---- driving

    /** Creates the levels, loads the world state, registers the commands and posts the start events. */
    public void start() {
        if (running) throw new IllegalStateException("Server already started");
        CompoundTag state = readLevelDat();
        long seed = state.m_128441_("Seed") ? state.m_128454_("Seed") : WorldOptions.randomSeed();
        // Only the overworld is created in this stub, whereas the game also creates the Nether and
        // the End alongside it.
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, worldDir.resolve("data"), seed);
        levels.put(Level.f_46428_, overworld);
        if (state.m_128441_("Time")) {
            overworld.setGameTime(state.m_128454_("Time"));
            overworld.m_8615_(state.m_128454_("DayTime"));
            overworld.m_8733_(new BlockPos(state.m_128451_("SpawnX"), state.m_128451_("SpawnY"), state.m_128451_("SpawnZ")),
                    state.m_128457_("SpawnAngle"));
        }
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // No ServerStartingEvent is posted in this stub, whereas Forge posts one between
        // ServerAboutToStartEvent and ServerStartedEvent.
        running = true;
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        // The chunks around the spawn (where the start left it) are loaded before anyone joins.
        int radius = playerList.m_11312_();
        ChunkPos spawn = new ChunkPos(overworld.m_220360_());
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) overworld.m_6325_(spawn.f_45578_ + x, spawn.f_45579_ + z);
    }

    /** Exactly one game tick, on the calling thread. */
    public void tick() {
        if (!running) throw new IllegalStateException("Server not running");
        // These ticks never autosave in this stub; data reaches disk only through save() or
        // stop(), whereas the game saves periodically while ticking.
        tickCount++;
        LogicalSide.SERVER.runQueued();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        for (ServerPlayer player : playerList.m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            if (!player.m_213877_()) {
                ++player.f_19797_;
                player.m_8119_();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Creates the player in the overworld at the spawn and posts PlayerLoggedInEvent. */
    public ServerPlayer login(String name) {
        if (!running) throw new IllegalStateException("Server not running");
        ServerPlayer existing = playerList.byName(name);
        // A second login under a name already online returns the existing player here, whereas the
        // game disconnects the older connection as a duplicate login.
        if (existing != null) return existing;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        if (owner == null) owner = profile;
        ServerPlayer player = new ServerPlayer(this, m_129783_(), profile);
        playerList.placeNewPlayer(player);
        return player;
    }

    public void logout(ServerPlayer player) {
        playerList.remove(player);
    }

    /** Logs everyone out, unloads the levels, saves and clears the current server. */
    public void stop() {
        if (!running) return;
        // No ServerStoppingEvent or ServerStoppedEvent is posted in this stub, whereas Forge posts
        // both while the server shuts down.
        running = false;
        for (ServerPlayer player : playerList.m_11314_()) playerList.remove(player);
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        save();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Writes dirty saved data and the world state (time, spawn, seed). */
    public void save() {
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.save();
        }
        ServerLevel overworld = m_129783_();
        CompoundTag state = new CompoundTag();
        state.m_128356_("Seed", overworld.m_7328_());
        state.m_128356_("Time", overworld.m_46467_());
        state.m_128356_("DayTime", overworld.m_46468_());
        BlockPos spawn = overworld.m_220360_();
        state.m_128405_("SpawnX", spawn.m_123341_());
        state.m_128405_("SpawnY", spawn.m_123342_());
        state.m_128405_("SpawnZ", spawn.m_123343_());
        state.m_128350_("SpawnAngle", overworld.spawnAngle());
        try {
            Files.createDirectories(worldDir);
            try (OutputStream out = Files.newOutputStream(worldDir.resolve("level.dat"))) {
                NbtIo.m_128947_(state, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write level.dat", e);
        }
    }

    private CompoundTag readLevelDat() {
        Path file = worldDir.resolve("level.dat");
        if (!Files.isRegularFile(file)) return new CompoundTag();
        try (InputStream in = Files.newInputStream(file)) {
            return NbtIo.m_128939_(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read level.dat", e);
        }
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        // The task is always queued in this stub, whereas the game runs it at once when execute is
        // called on the server thread.
        LogicalSide.SERVER.execute(task);
    }

    public boolean isRunning() {
        return running;
    }

    // ---- what the mod asks for

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public List<ServerLevel> levels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public ResourceManager m_177941_() {
        return resources;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public int tickCount() {
        return tickCount;
    }

    /** The stand-in is always the integrated (single-player) server. */
    public boolean m_6982_() {
        return false;
    }

    public boolean m_7779_(GameProfile profile) {
        // The owner here is the first profile to log in, matched by GameProfile equality, whereas
        // the game compares names, ignoring case, with its single-player profile.
        return owner != null && owner.equals(profile);
    }
}
