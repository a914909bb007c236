// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The viewpoint of a frame: at the eyes of the entity it follows, looking where it looks. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private FogType fluid = FogType.NONE;
    private float yaw, pitch, roll;

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        // Ignores detached, mirror and partialTick, so the camera always sits at the entity's
        // eyes; Minecraft interpolates by partialTick and moves a detached camera.
        position = entity.m_146892_();
        blockPosition = new BlockPos((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_),
            (int) Math.floor(position.f_82481_));
        yaw = entity.m_146908_();
        pitch = entity.m_146909_();
        roll = 0.0F;
        FluidState state = level.m_6425_(blockPosition);
        fluid = state.m_205070_(FluidTags.f_13131_) ? FogType.WATER
            : state.m_205070_(FluidTags.f_13132_) ? FogType.LAVA : FogType.NONE;
    }

    public Vec3 m_90583_() { return position; }

    public BlockPos m_90588_() { return blockPosition; }

    /** The unit vector the camera looks along. */
    public org.joml.Vector3f m_253058_() {
        return new org.joml.Vector3f(0.0F, 0.0F, 1.0F).rotateX((float) Math.toRadians(pitch))
            .rotateY((float) Math.toRadians(-yaw));
    }

    public FogType m_167685_() { return fluid; }

    /** Stand-in: the angles the frame settled on (after ViewportEvent.ComputeCameraAngles). */
    public void setAngles(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public float roll() { return roll; }
}
