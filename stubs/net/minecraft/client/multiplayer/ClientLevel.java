// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** The client's copy of a level; its clock runs with the client's ticks. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, true, seed);
    }

    @Override
    public List<? extends Player> m_6907_() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    private Level source;

    /** Stand-in: the integrated server's level this client level shows the entities and block entities of. */
    public void mirror(Level source) { this.source = source; }

    /** Stand-in: the entities a frame draws (the mirrored level's, when set). */
    public Iterable<Entity> renderedEntities() { return (source != null ? source : this).m_8583_(); }

    /** Box queries see the entities a frame draws, with the client's own player in place of the server's copy of it. */
    @Override
    protected List<Entity> queried() {
        if (source == null) return entities;
        Player self = Minecraft.m_91087_().f_91074_;
        List<Entity> seen = new ArrayList<>();
        for (Entity entity : renderedEntities()) seen.add(self != null && entity.m_20148_().equals(self.m_20148_()) ? self : entity);
        return seen;
    }

    /** Biomes are what the server's level holds, as its blocks are. */
    @Override
    public Holder<Biome> m_204166_(BlockPos pos) { return source != null ? source.m_204166_(pos) : super.m_204166_(pos); }

    /** Stand-in: the block entities a frame draws: the client's copies. */
    public List<BlockEntity> renderedBlockEntities() { return new ArrayList<>(copies.values()); }

    // The client's copies of the server's block entities, filled from their update tags and data packets.
    private final Map<BlockPos, BlockEntity> copies = new HashMap<>();
    private Level.SentParticles lastParticles;
    private final java.util.Random spread = new java.util.Random();

    /** Blocks are what the server's level holds (the client sees them as they are sent). */
    @Override
    public BlockState m_8055_(BlockPos pos) { return source != null ? source.m_8055_(pos) : super.m_8055_(pos); }

    /** Fluid reads go through the chunk, as the game's do. */
    @Override
    public FluidState m_6425_(BlockPos pos) { return m_46745_(pos).m_6425_(pos); }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) { return source != null ? source.m_7232_(chunkX, chunkZ) : super.m_7232_(chunkX, chunkZ); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return copies.get(pos); }

    @Override
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        copies.forEach((pos, be) -> { if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) found.put(pos, be); });
        return found;
    }

    /**
     * Stand-in: what the server sent since the last tick. A new block entity is made from its update
     * tag (as with a chunk), one the server marked updated gets its data packet, a gone one is removed;
     * particles sent within 32 blocks of the player are spawned as the game's particle packet does.
     */
    private void sync() {
        if (source == null) return;
        Map<BlockPos, BlockEntity> seen = new HashMap<>();
        for (LevelChunk chunk : source.loadedChunks()) seen.putAll(source.blockEntitiesIn(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
        List<BlockPos> updated = source.takeBlockUpdates();
        copies.entrySet().removeIf(e -> {
            BlockEntity from = seen.get(e.getKey());
            boolean gone = from == null || from.m_58903_() != e.getValue().m_58903_();
            if (gone) e.getValue().m_7651_();
            return gone;
        });
        seen.forEach((pos, from) -> {
            BlockEntity copy = copies.get(pos);
            if (copy == null) {
                copy = from.m_58903_().m_155264_(pos, from.m_58900_());
                copy.m_142339_(this);
                copy.m_142466_(from.m_5995_());
                copies.put(pos, copy);
                copy.onLoad();
            } else if (updated.contains(pos)) {
                copy.m_155250_(from.m_58900_());
                if (from.m_58483_() instanceof ClientboundBlockEntityDataPacket packet) copy.onDataPacket(null, packet);
            }
        });
        List<Level.SentParticles> sent = source.sentParticles();
        int from = sent.size();
        while (from > 0 && sent.get(from - 1) != lastParticles) from--;
        Minecraft mc = Minecraft.m_91087_();
        for (Level.SentParticles p : sent.subList(from, sent.size())) {
            if (mc.f_91074_ == null || mc.f_91074_.m_20275_(p.x(), p.y(), p.z()) > 32 * 32) continue;
            if (p.count() == 0) {
                mc.particleEngine().add(p.type(), this, p.x(), p.y(), p.z(), p.speed() * p.dx(), p.speed() * p.dy(), p.speed() * p.dz());
            } else for (int i = 0; i < p.count(); i++) {
                mc.particleEngine().add(p.type(), this, p.x() + spread.nextGaussian() * p.dx(), p.y() + spread.nextGaussian() * p.dy(),
                    p.z() + spread.nextGaussian() * p.dz(), spread.nextGaussian() * p.speed(), spread.nextGaussian() * p.speed(),
                    spread.nextGaussian() * p.speed());
            }
        }
        if (!sent.isEmpty()) lastParticles = sent.get(sent.size() - 1);
    }

    public void m_104746_(long dayTime) { this.dayTime = dayTime; }

    /** Stand-in: how much daylight there is (0..1): full around noon, none by midnight, dimmed by rain. */
    public float daylight(float partialTick) {
        double phase = (m_46468_() % 24000L - 6000L) / 24000.0D * Math.PI * 2.0D;
        return (float) Math.max(0.0D, Math.min(1.0D, 0.5D + Math.cos(phase))) * (1.0F - 0.5F * m_46722_(partialTick));
    }

    /** The sky: a clear blue scaled by daylight. */
    public net.minecraft.world.phys.Vec3 getSkyColor(net.minecraft.world.phys.Vec3 pos, float partialTick) {
        // The game instead starts from the biome's sky colour and also darkens it for thunder.
        float light = daylight(partialTick);
        return new net.minecraft.world.phys.Vec3(0.47D * light, 0.65D * light, light);
    }

    /** Stand-in: one client tick of the level's clock. */
    public void tickTime() {
        sync();
        gameTime++;
        dayTime++;
    }
}
