// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.LogicalSide;

/** A level of the server: ticks its time, weather, entities and block entities. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    /**
     * Weather here only runs down: a spent clear or rain timer ends rain and thunder, and nothing
     * starts rain again except m_8606_, whereas the game's cycle turns rain on and off by itself.
     */
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private BlockPos spawnPos = new BlockPos(0, SEA_LEVEL + 1, 0);
    private float spawnAngle;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDirectory, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dataDirectory);
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public long m_7328_() {
        return seed;
    }

    public BlockPos m_220360_() {
        return spawnPos;
    }

    public float spawnAngle() {
        return spawnAngle;
    }

    public void m_8733_(BlockPos pos, float angle) {
        spawnPos = pos.m_7949_();
        spawnAngle = angle;
    }

    public void m_8615_(long time) {
        dayTime = time;
    }

    public void setGameTime(long time) {
        gameTime = time;
    }

    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Records the particles; clients read them from here. Returns how many players could see them. */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // The count is every player in the level, however far away; the game counts only the
        // players within range of the particles.
        recordParticles(new SentParticles(type, x, y, z, count, dx, dy, dz, speed));
        return m_6907_().size();
    }

    /** Fluid reads go through the chunk, as the game's do. */
    @Override
    public FluidState m_6425_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) chunk = new LevelChunk(this, new net.minecraft.world.level.ChunkPos(pos));
        return chunk.m_6425_(pos);
    }

    /** Adds a new entity unless an EntityJoinLevelEvent listener cancels it. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity) || entity.m_213877_()) return false;
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        return super.m_7967_(entity);
    }

    /** A natural spawn of the mob where it stands: the spawn position check is posted first and DENY refuses it. */
    public boolean spawnNatural(net.minecraft.world.entity.Mob mob) {
        net.minecraftforge.event.entity.living.MobSpawnEvent.PositionCheck check = new net.minecraftforge.event.entity.living.MobSpawnEvent.PositionCheck(
                mob, this, net.minecraft.world.entity.MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(check);
        return check.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY && m_7967_(mob);
    }

    /** Puts a player in this level (login, respawn, teleport from another level). */
    public void addPlayer(ServerPlayer player) {
        if (entities.contains(player)) return;
        // A cancelled join event is ignored here, so the player is still added; Forge's addPlayer
        // returns early when a listener cancels it.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
        entities.add(player);
    }

    @Override
    protected void chunkLoaded(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }

    /** One game tick of this level. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this));
        gameTime++;
        dayTime++;
        tickWeather();
        chunkSource.tick();
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) chunk.randomTicks(f_46441_, this::randomTick);
        tickFluids();
        tickEntities();
        tickBlockEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }

    /** A random tick: fire burns on, lava may light fires. */
    private void randomTick(BlockPos pos) {
        // Only fire and lava react to a random tick in this stub; in the game every randomly
        // ticking block and fluid gets its random tick, and fire burns on through scheduled ticks
        // instead.
        net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
        FluidState fluid = state.m_60819_();
        if (state.m_60734_() instanceof net.minecraft.world.level.block.FireBlock fire) fire.tick(state, this, pos, f_46441_);
        else if (fluid.m_76152_() instanceof net.minecraft.world.level.material.LavaFluid lava) lava.randomTick(this, pos, fluid, f_46441_);
    }

    private final java.util.Map<BlockPos, Long> fluidTicks = new java.util.LinkedHashMap<>();

    /** Stand-in: the fluid at pos flows after delay game ticks (once, however often asked before). */
    public void scheduleFluidTick(BlockPos pos, int delay) {
        fluidTicks.putIfAbsent(pos.m_7949_(), gameTime + delay);
    }

    private void tickFluids() {
        List<BlockPos> due = new ArrayList<>();
        fluidTicks.entrySet().removeIf(entry -> entry.getValue() <= gameTime && due.add(entry.getKey()));
        for (BlockPos pos : due) {
            FluidState fluid = m_8055_(pos).m_60819_();
            if (fluid.m_76152_() instanceof net.minecraft.world.level.material.FlowingFluid flowing) flowing.tick(this, pos, fluid);
        }
    }

    private void tickWeather() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = false;
            thundering = false;
        } else if (rainTime > 0 && --rainTime == 0) {
            raining = false;
            thundering = false;
        }
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (raining ? 0.01F : -0.01F)));
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (thundering ? 0.01F : -0.01F)));
    }

    public void save() {
        // Only the saved data is written; the game's save also writes the level's chunks.
        dataStorage.m_78151_();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
