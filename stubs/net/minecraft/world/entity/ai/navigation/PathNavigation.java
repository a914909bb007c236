// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Walks the mob straight toward a followed entity, jumping when a block is in the way. */
public class PathNavigation {
    private final Mob mob;
    private Entity target;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean m_5624_(Entity entity, double speedModifier) {
        if (entity == null || entity.m_9236_() != mob.m_9236_()) return false;
        this.target = entity;
        this.speedModifier = speedModifier;
        return true;
    }

    public void m_26573_() { target = null; }

    public void m_7638_() {
        if (target == null) return;
        if (target.m_213877_()) { target = null; return; }
        double dx = target.m_20185_() - mob.m_20185_(), dz = target.m_20189_() - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < mob.m_20205_() * 0.5 + 0.5) {
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
            return;
        }
        double speed = mob.m_6113_() * speedModifier;
        Vec3 motion = mob.m_20184_();
        // Straight line, no pathfinding, unlike the game; walls just make it jump.
        mob.m_20334_(dx / distance * speed, motion.f_82480_, dz / distance * speed);
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.m_5618_(mob.m_146908_());
        if (mob.m_20096_() && mob.f_19862_) mob.m_21569_().m_24901_();
    }
}
