// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

public final class Fluids {
    /** EMPTY. */
    public static final Fluid f_76191_ = reg("empty", new EmptyFluid());
    /** WATER. */
    public static final FlowingFluid f_76193_ = reg("water", new WaterFluid());
    /** LAVA. */
    public static final FlowingFluid f_76195_ = reg("lava", new LavaFluid());

    private Fluids() {}

    private static <F extends Fluid> F reg(String name, F fluid) {
        fluid.id = "minecraft:" + name;
        return fluid;
    }
}
