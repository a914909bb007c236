// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player this client plays, in the client's level. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot, GameProfile profile) {
        super(level, pos, yRot, profile);
    }
}
