package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.network.RitualNetwork;
import com.nortevio.carasdelentorno.registry.ModBlocks;
import com.nortevio.carasdelentorno.world.GiantHandBlockEntity;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The /hand2 ritual. A giant palm rises under the player and lifts them; when it lets go, the
 * stone hand stands where they were with them on its tip, a volcano rises in the distance and
 * the world around turns red. Everything goes through RitualScene, so /reverthand2 undoes it.
 */
public final class RedRitual {
    /** Blocks around the site corrupted at once; chunks farther out turn red as they load. */
    private static final int RED_RADIUS = 128;
    /** The stone hand rises once the palm is gone: its lift plus the 40 ticks it holds at the top. */
    private static final int RISE_DELAY = GiantHandBlockEntity.LIFT_TICKS + 40;
    /** Half-width of the box in which the palm catches players. */
    private static final double PALM_REACH = 16.0;

    private RedRitual() {
    }

    /** The first open block above the surface at near's column. */
    public static BlockPos groundAt(ServerLevel level, BlockPos near) {
        // Leaves are ignored, so under a tree the result can sit inside the canopy.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.m_123341_(), near.m_123343_());
        return new BlockPos(near.m_123341_(), y, near.m_123343_());
    }

    /**
     * False, with nothing changed, when no player is in the level, a ritual is already active, or
     * a legacy checkpoint must be preserved.
     */
    public static boolean start(ServerLevel level, BlockPos ground) {
        // Nearest player to the ground block's centre, at the ground's own height.
        ServerPlayer player = level.m_6907_().stream()
                .min(Comparator.comparingDouble(p -> p.m_20275_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5)))
                .orElse(null);
        // begin is tried last, so a refusal from the first two checks never reaches it.
        if (player == null || RedWorld.hasLegacyCheckpoint(level) || !RitualScene.begin(level)) return false;
        RitualScene.scoped(level, () -> {
            // The palm faces the way the player looks, and is removed on revert while still lifting.
            if (RitualScene.write(level, ground, ModBlocks.GIANT_HAND_ANCHOR.get().m_49966_())
                    && level.m_7702_(ground) instanceof GiantHandBlockEntity hand) {
                hand.initializeLift(level.m_46467_(), player.m_6350_());
                RitualScene.anchor(level, ground);
            }
            // This is scheduled even when no hand was placed, so the stone hand still rises.
            BlockJobs.schedule(level, RISE_DELAY, () -> rise(level, ground));
        });
        return true;
    }

    private static void rise(ServerLevel level, BlockPos ground) {
        BlockPos tip = HandMountain.raise(level, ground);
        // A missing tip stops here, before any player moves or the world turns red.
        if (tip == null) throw new IllegalStateException("The stone hand structure could not be loaded");
        // Whoever the palm carried is set down on the platform at the tip, under a flash.
        for (ServerPlayer player : level.m_6907_()) {
            // The catch box is square in x and z only, so height does not matter.
            if (Math.abs(player.m_20185_() - (ground.m_123341_() + 0.5)) <= PALM_REACH
                    && Math.abs(player.m_20189_() - (ground.m_123343_() + 0.5)) <= PALM_REACH) {
                player.m_8999_(level, tip.m_123341_() + 0.5, tip.m_123342_(), tip.m_123343_() + 0.5,
                        player.m_146908_(), player.m_146909_());
                // Clears the fall so the drop onto the tip deals no damage.
                player.f_19789_ = 0.0F;
            }
        }
        RedWorld.corrupt(level, ground, RED_RADIUS, LavaVolcano.summon(level, ground));
        // The same 40-minute red mood players get when they log in to the red world.
        for (ServerPlayer player : level.m_6907_()) RitualNetwork.sendScreenFx(player, 35, 40, 48000);
        // RitualScene.ready still waits for the queued volcano and corruption jobs.
        RitualScene.transformed(level);
    }

    /** Ends the red mood on every client in the level. */
    public static void clearMood(ServerLevel level) {
        // Only players in this level are cleared. While PhaseRedMood is switched on, its renewal
        // turns the red mood back on.
        for (ServerPlayer player : level.m_6907_()) RitualNetwork.sendScreenFx(player, 0, 0, 0);
    }
}
