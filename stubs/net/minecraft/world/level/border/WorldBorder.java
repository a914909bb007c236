// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /**
     * Edges are not clamped here; the game clamps them to its maximum size.
     */
    public double m_61955_() {
        return centerX - size / 2.0;
    }

    public double m_61956_() {
        return centerZ - size / 2.0;
    }

    public double m_61957_() {
        return centerX + size / 2.0;
    }

    public double m_61958_() {
        return centerZ + size / 2.0;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
