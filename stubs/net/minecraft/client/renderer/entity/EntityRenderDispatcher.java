// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Builds the registered renderers and calls the one of each entity's type, at its place from the camera. */
public class EntityRenderDispatcher {
    public Camera f_114358_;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf m_253208_() { return cameraOrientation; }

    /** Stand-in: a provider registered for a type (the renderers are built on the next reload). */
    public void register(EntityType<?> type, EntityRendererProvider<?> provider) { providers.put(type, provider); }

    /** Stand-in: builds every registered renderer afresh, as a resource reload does. */
    public void rebuild() {
        renderers.clear();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
        providers.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Players are found by type here; the game picks their renderer by skin model.
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public void m_114408_(Camera camera) {
        f_114358_ = camera;
        cameraOrientation = new Quaternionf().rotationYXZ((float) Math.toRadians(-camera.yaw()),
            (float) Math.toRadians(camera.pitch()), 0.0F);
    }

    /** Stand-in: draws the entity if it has a renderer and passes its culling; false if not drawn. */
    public <T extends Entity> boolean render(T entity, Frustum frustum, float partialTick, PoseStack poses,
                                             MultiBufferSource buffers, int light) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        var cam = f_114358_.m_90583_();
        if (renderer == null || !renderer.m_5523_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) return false;
        var pos = entity.m_20318_(partialTick);
        poses.m_85836_();
        poses.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
        renderer.m_7392_(entity, entity.m_146908_(), partialTick, poses, buffers, light);
        poses.m_85849_();
        return true;
    }
}
