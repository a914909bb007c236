// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** A player's hand on blocks: the clicks and breaks, with the Forge events the game posts for them. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** A left click on a block; false when a listener cancels it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(player, pos, face);
        MinecraftForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Breaks the block as the player: unless BreakEvent is cancelled it goes, dropping its item outside creative. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        return level.m_46961_(pos, !player.m_150110_().f_35937_);
    }

    /** A right click on a block: a cancelled RightClickBlock answers its cancellation result, otherwise PASS. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
        MinecraftForge.EVENT_BUS.post(event);
        // Unlike the game, nothing more happens when the event is not cancelled: the block's use
        // and the item's useOn are never called.
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** A right click with the held item: Item.use, whose returned stack takes the hand's place. */
    public InteractionResult useItem(InteractionHand hand) {
        // No RightClickItem event is posted, unlike Forge.
        if (player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = player.m_21120_(hand).m_41720_().m_7203_(player.m_284548_(), player, hand);
        player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }
}
