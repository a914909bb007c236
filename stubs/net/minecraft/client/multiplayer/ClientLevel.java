// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's copy of a level; its clock runs with the client's ticks. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, true, seed);
    }

    @Override
    public List<? extends Player> m_6907_() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public void m_104746_(long dayTime) { this.dayTime = dayTime; }

    /** Stand-in: one client tick of the level's clock. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }
}
