// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.eventbus.api.Event;

/** The empty bucket: posts FillBucketEvent for the block looked at; ALLOW with a filled bucket swaps one bucket for it. */
public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Vec3 eye = player.m_146892_();
        HitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(5.0D)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        FillBucketEvent event = new FillBucketEvent(player, stack, level, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return InteractionResultHolder.m_19100_(stack);
        // Without ALLOW and a filled bucket nothing happens; the game picks up the fluid itself.
        if (event.getResult() != Event.Result.ALLOW || event.getFilledBucket() == null) return InteractionResultHolder.m_19098_(stack);
        stack.m_41774_(1);
        if (stack.m_41619_()) return InteractionResultHolder.m_19096_(event.getFilledBucket());
        player.m_150109_().m_36054_(event.getFilledBucket());
        return InteractionResultHolder.m_19096_(stack);
    }
}
