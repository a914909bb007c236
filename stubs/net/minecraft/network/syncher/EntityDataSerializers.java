// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>();
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>();

    private EntityDataSerializers() {}
}
