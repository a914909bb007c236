// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A level: block states kept by its chunks (absent = the flat generated terrain), block entities created by
 * entity blocks, entities in a list, time and weather, and a record of the sounds and particles
 * played in it.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int SEA_LEVEL = 63;
    private static final int RECORD_LIMIT = 4096;

    public final RandomSource f_46441_;
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private final List<SentParticles> particles = new ArrayList<>();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public abstract List<? extends Player> m_6907_();

    // ---- heights and bounds

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    @Override
    public int m_151558_() {
        return MAX_Y;
    }

    public int m_5736_() {
        return SEA_LEVEL;
    }

    public boolean m_46739_(BlockPos pos) {
        // An x or z of exactly -30,000,000 counts as outside here, while the game's bound runs
        // from -30,000,000 inclusive to 30,000,000 exclusive.
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    // ---- blocks

    /** The flat terrain: bedrock at the bottom, stone, three dirt, grass at sea level, air above. */
    public BlockState generatedAt(int x, int y, int z) {
        if (y == MIN_Y) return Blocks.f_50752_.m_49966_();
        if (y < SEA_LEVEL - 3) return Blocks.f_50069_.m_49966_();
        if (y < SEA_LEVEL) return Blocks.f_50493_.m_49966_();
        if (y == SEA_LEVEL) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside the build height this gives plain air; the game's level gives void air there.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        BlockState state = chunk == null ? null : chunk.stored(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return state != null ? state : generatedAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        BlockPos at = pos.m_7949_();
        m_46745_(at).store(at.m_123341_(), at.m_123342_(), at.m_123343_(), state);
        long key = at.m_121878_();
        BlockEntity previous = blockEntities.get(key);
        boolean keeps = previous != null && old.m_60734_() == state.m_60734_();
        // The old block's onRemove is never called here, unlike the game's chunk on the server;
        // instead the block entity is removed directly when the block type changes.
        if (previous != null && !keeps) {
            blockEntities.remove(key);
            previous.m_7651_();
        }
        if (!keeps && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(at, state);
            if (created != null) {
                created.m_142339_(this);
                blockEntities.put(key, created);
                created.onLoad();
            }
        } else if (keeps) {
            previous.m_155250_(state);
        }
        if (!f_46443_) {
            // On the server the new block learns it was placed, and with flag 1 its neighbours learn of the change.
            state.m_60734_().onPlace(state, this, at, old, false);
            if ((flags & 1) != 0) for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                BlockPos side = at.m_121945_(direction);
                BlockState there = m_8055_(side);
                there.m_60734_().neighborChanged(there, this, side, state.m_60734_(), at, false);
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        // The block always becomes air and the moving flag is ignored; the game's removeBlock
        // leaves the position's fluid as its block and passes moving on as an extra update flag.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Replaces the block with air, dropping its item as an ItemEntity when asked. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            // The drops come from the block's loot, after the global loot modifiers.
            for (ItemStack stack : net.minecraft.world.level.block.Block.m_49869_(state, server, pos, m_7702_(pos))) {
                // Each drop spawns at the block's centre; the game offsets drops randomly by up to
                // a quarter block and skips them when the doTileDrops rule is off.
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
            }
        }
        // The block always becomes air; the game's destroyBlock plays the break effect first and
        // leaves the position's fluid as its block.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    private final Set<BlockPos> blockUpdates = new HashSet<>();

    /** Clients read blocks straight from the levels here; the position is kept so a client sends its block entity's data packet. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        synchronized (blockUpdates) { blockUpdates.add(pos.m_7949_()); }
    }

    /** Stand-in: the positions sendBlockUpdated named since the last call (read by the client). */
    public List<BlockPos> takeBlockUpdates() {
        synchronized (blockUpdates) { List<BlockPos> out = new ArrayList<>(blockUpdates); blockUpdates.clear(); return out; }
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos.m_121878_());
        return entity;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    /** The block entities inside one chunk column, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        for (Map.Entry<Long, BlockEntity> entry : blockEntities.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) found.put(pos, entry.getValue());
        }
        return found;
    }

    protected void tickBlockEntities() {
        for (Map.Entry<Long, BlockEntity> entry : new ArrayList<>(blockEntities.entrySet())) {
            BlockEntity entity = entry.getValue();
            if (blockEntities.get(entry.getKey()) != entity || entity.m_58901_()) continue;
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            BlockState state = m_8055_(pos);
            if (state.m_60734_() instanceof EntityBlock entityBlock) tickOne(entityBlock, pos, state, entity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockPos pos, BlockState state, T entity) {
        // The ticker is asked for on every tick here; the game fetches it only when the block
        // entity is set or its block state changes.
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, (BlockEntityType<T>) entity.m_58903_());
        if (ticker != null) ticker.m_155252_(this, pos, state, entity);
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        // Only the world border is checked; the game's server level also refuses positions under
        // spawn protection.
        return border.m_61937_(pos);
    }

    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        Object lookup;
        // Only two registries are answered and any other key throws, unlike the game's level,
        // which looks up every registry it holds.
        if (key.equals(Registries.f_256747_)) lookup = BuiltInRegistries.f_256975_.m_255303_();
        else if (key.equals(Registries.f_256952_)) lookup = Biome.LOOKUP;
        else throw new IllegalArgumentException("No lookup for " + key);
        @SuppressWarnings("unchecked")
        HolderGetter<T> typed = (HolderGetter<T>) lookup;
        return typed;
    }

    // ---- heightmaps and light

    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        int top = Math.max(chunk == null ? MIN_Y : chunk.top(x, z), SEA_LEVEL);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, MAX_Y - 1); y >= MIN_Y; y--) {
            if (type.blocks(m_8055_(cursor.m_122178_(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** Sky light only: full under open sky (darkened at night), none below the surface. */
    @Override
    public int m_46803_(BlockPos pos) {
        if (!m_45527_(pos)) return 0;
        long time = dayTime % 24000L;
        return time >= 13000L && time < 23000L ? 4 : 15;
    }

    @Override
    public Difficulty m_46791_() {
        return difficulty;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return Biome.holder(Biome.PLAINS);
        return chunk.m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    // ---- chunks

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            chunkLoaded(chunk);
        }
        return chunk;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Nullable
    public LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public List<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    /** Called once when a chunk is first touched. */
    protected void chunkLoaded(LevelChunk chunk) {
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46805_(pos);
    }

    // ---- entities

    /** Adds the entity; returns false when it is already here or was refused. */
    public boolean m_7967_(Entity entity) {
        // Presence is checked with equals on the list and no join event is posted; under Forge the
        // game's server level posts EntityJoinLevelEvent, which can refuse the entity.
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity instanceof Player || entity.m_213877_()) continue;
            ++entity.f_19797_;
            entity.m_8119_();
        }
        entities.removeIf(entity -> !(entity instanceof Player) && entity.m_213877_());
    }

    @Nullable
    public Entity m_8791_(UUID id) {
        for (Entity entity : entities) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.m_19879_() == id) return entity;
        return null;
    }

    /** Stand-in: the entities the box queries below look through. */
    protected List<Entity> queried() {
        return entities;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : queried()) {
            if (type.isInstance(entity) && !entity.m_213877_() && meets(entity.m_20191_(), box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> !entity.m_5833_());
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : queried()) {
            if (entity != except && !entity.m_213877_() && meets(entity.m_20191_(), box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, entity -> !entity.m_5833_());
    }

    @Nullable
    public Player m_45930_(Entity near, double distance) {
        Vec3 at = near.m_20182_();
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : m_6907_()) {
            if (player.m_5833_()) continue;
            double sq = player.m_20182_().m_82557_(at);
            if (sq <= bestSq) {
                best = player;
                bestSq = sq;
            }
        }
        return best;
    }

    private static boolean meets(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    /** True when no block that blocks motion meets the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Blocking blocks count as full cubes, and entities and the world border are ignored; the
        // game tests the blocks' actual collision shapes and checks entities and the border too.
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int minY = (int) Math.floor(box.f_82289_), maxY = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.floor(box.f_82293_ - 1.0E-7);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    if (m_8055_(cursor.m_122178_(x, y, z)).m_280555_()) return false;
        return true;
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- time and weather

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public float m_46722_(float partialTick) {
        // partialTick is ignored here and in the thunder level; the game interpolates from the
        // previous tick's rain and thunder levels.
        return rainLevel;
    }

    public float m_46661_(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void m_46734_(float level) {
        rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void m_46707_(float level) {
        thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    // ---- sounds and particles, recorded for tests and the client

    public record PlayedSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch) {}

    public record SentParticles(ParticleOptions type, double x, double y, double z, int count,
                                double dx, double dy, double dz, double speed) {}

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The sound is only recorded, never played or sent to players as the game's levels do.
        record(sounds, new PlayedSound(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                sound, source, volume, pitch));
    }

    protected void recordParticles(SentParticles sent) {
        record(particles, sent);
    }

    private static <T> void record(List<T> list, T item) {
        synchronized (list) {
            if (list.size() >= RECORD_LIMIT) list.remove(0);
            list.add(item);
        }
    }

    public List<PlayedSound> playedSounds() {
        synchronized (sounds) {
            return Collections.unmodifiableList(new ArrayList<>(sounds));
        }
    }

    public List<SentParticles> sentParticles() {
        synchronized (particles) {
            return Collections.unmodifiableList(new ArrayList<>(particles));
        }
    }
}
