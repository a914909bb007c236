// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Posted when a bucket is used; ALLOW with a filled bucket set replaces the default behaviour. */
@Cancelable
@HasResult
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack current;
    private final Level level;
    @Nullable
    private final HitResult target;
    private ItemStack result;

    public FillBucketEvent(Player player, ItemStack current, Level level, @Nullable HitResult target) {
        super(player);
        this.current = current;
        this.level = level;
        this.target = target;
    }

    public ItemStack getEmptyBucket() {
        return current;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public HitResult getTarget() {
        return target;
    }

    public ItemStack getFilledBucket() {
        return result;
    }

    public void setFilledBucket(ItemStack bucket) {
        this.result = bucket;
    }
}
