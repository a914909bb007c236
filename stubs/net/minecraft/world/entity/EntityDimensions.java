// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height); }

    /** The box standing on (x, y, z): width wide around x/z, height tall from y. */
    public AABB m_20393_(double x, double y, double z) {
        double half = f_20377_ / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + f_20378_, z + half);
    }
}
