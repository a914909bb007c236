/*
 * At the end of each client tick, reports every CamouflagedStatueEntity near the camera that lies
 * in front of it to the server by entity id. The search is a cube reaching 96 blocks out on each
 * axis, so its corners lie about 166 blocks away. A statue counts when its bounding-box centre is
 * inside the view cone, with no block occlusion test, and it is reported again on every tick it
 * stays in view.
 */
package com.nortevio.carasdelentorno.client;

import com.nortevio.carasdelentorno.network.ModNetwork;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientStatueObservationEvents {
    private ClientStatueObservationEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        Vector3f lookVector = camera.m_253058_();
        Vec3 forward = new Vec3(lookVector.x(), lookVector.y(), lookVector.z()).m_82541_();
        AABB search = new AABB(cameraPos, cameraPos).m_82400_(96.0);

        for (CamouflagedStatueEntity statue : minecraft.f_91073_.m_45976_(
                CamouflagedStatueEntity.class,
                search
        )) {
            Vec3 toStatue = statue.m_20191_().m_82399_().m_82546_(cameraPos);
            double distance = toStatue.m_82553_();
            // A box centre within 0.05 of the camera has no usable direction, so it is reported
            // without the cone test.
            if (distance < 0.05) {
                ModNetwork.observeStatue(statue.m_19879_());
                continue;
            }
            double dot = forward.m_82526_(toStatue.m_82490_(1.0 / distance));
            // A dot product of at least 0.52 accepts centres within about 59° of the view
            // direction.
            double threshold = 0.52;
            if (dot >= threshold) {
                ModNetwork.observeStatue(statue.m_19879_());
            }
        }
    }
}
