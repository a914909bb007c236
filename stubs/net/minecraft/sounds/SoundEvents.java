// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays (ids are the game's sound event ids). */
public final class SoundEvents {
    public static final SoundEvent f_11913_ = of("entity.generic.explode");
    public static final SoundEvent f_12030_ = of("block.lava.ambient");
    public static final SoundEvent f_12032_ = of("block.lava.pop");
    public static final SoundEvent f_12227_ = of("entity.phantom.ambient");
    public static final SoundEvent f_12230_ = of("entity.phantom.flap");
    public static final SoundEvent f_12388_ = of("entity.slime.squish");
    public static final SoundEvent f_12442_ = of("block.stone.break");
    public static final SoundEvent f_12446_ = of("block.stone.hit");
    public static final SoundEvent f_12447_ = of("block.stone.place");
    public static final SoundEvent f_12635_ = of("block.wood.place");
    public static final SoundEvent f_144108_ = of("block.deepslate.break");
    public static final SoundEvent f_215762_ = of("entity.warden.heartbeat");
    public static final SoundEvent f_215769_ = of("entity.warden.dig");
    public static final SoundEvent f_215781_ = of("entity.warden.emerge");

    private SoundEvents() {}

    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(new ResourceLocation(id)); }
}
