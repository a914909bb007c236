// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    private NetworkHooks() {}

    /** The packet that makes a client spawn this entity. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    /** Names the entity the client should spawn. */
    public static final class SpawnEntity implements Packet<ClientGamePacketListener> {
        /**
         * Forge encodes spawn data; this keeps the entity.
         */
        private final Entity entity;

        SpawnEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity entity() {
            return entity;
        }
    }
}
