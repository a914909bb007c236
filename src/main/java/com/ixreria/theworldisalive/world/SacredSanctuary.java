/*
 * Keeps hostile mobs out of server levels at three points: spawn position checks are denied,
 * joining entities are cancelled and discarded, and a periodic scan discards any that remain.
 * hostile is the shared test: a Mob whose type is in MobCategory.MONSTER and that lacks the
 * "lookout_finale" tag. clearHostiles lets other code sweep a box on demand.
 */
package com.ixreria.theworldisalive.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps hostile mobs out of the server's levels, except those tagged for the finale. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class SacredSanctuary {
    static boolean hostile(Entity entity) {
        return entity instanceof Mob
            && entity.m_6095_().m_20674_() == MobCategory.MONSTER
            && !entity.m_19880_().contains("lookout_finale");
    }

    @SubscribeEvent
    public static void spawn(MobSpawnEvent.PositionCheck event) {
        if (hostile(event.getEntity())) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && hostile(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs in the END phase, and only when m_46467_ is a multiple of 40.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level) || level.m_46467_() % 40L != 0L) return;
        List<Entity> found = new ArrayList<>();
        // Matches are collected first and discarded afterwards, so the entity collection is not
        // changed while it is being iterated.
        for (Entity entity : level.m_8583_()) if (hostile(entity)) found.add(entity);
        found.forEach(Entity::m_146870_);
    }

    /**
     * Passing null as the excluded entity means no entity in the box is skipped by the query
     * itself.
     */
    static void clearHostiles(ServerLevel level, AABB area) {
        for (Entity entity : level.m_6249_((Entity) null, area, SacredSanctuary::hostile)) {
            entity.m_146870_();
        }
    }

    private SacredSanctuary() {}
}
