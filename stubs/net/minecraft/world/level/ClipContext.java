// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public Vec3 m_45693_() {
        return to;
    }

    /** Whether the ray stops in this cell: a colliding block, or a fluid the context asks for (as the level reads it). */
    boolean hits(BlockGetter level, BlockPos pos) {
        if (block.hits(level.m_8055_(pos))) return true;
        // Any fluid stops the ray, even under SOURCE_ONLY, unlike the game.
        return fluid != Fluid.NONE && !level.m_6425_(pos).m_76178_();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL;

        boolean hits(BlockState state) {
            if (state.m_60795_()) return false;
            return this != COLLIDER || state.m_280555_();
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
