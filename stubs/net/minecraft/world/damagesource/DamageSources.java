// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** The damage sources of one level. */
public class DamageSources {
    private final DamageSource fall = new DamageSource(new DamageType("minecraft:fall"));
    private final DamageSource fellOutOfWorld = new DamageSource(new DamageType("minecraft:out_of_world"));
    private final DamageSource genericKill = new DamageSource(new DamageType("minecraft:generic_kill"));
    private final DamageSource generic = new DamageSource(new DamageType("minecraft:generic"));
    private final DamageType mobAttack = new DamageType("minecraft:mob_attack");

    public DamageSource m_269333_(LivingEntity attacker) { return new DamageSource(mobAttack, attacker); }
    public DamageSource m_268989_() { return fall; }
    public DamageSource m_269341_() { return fellOutOfWorld; }
    public DamageSource m_287172_() { return genericKill; }
    /** The no-argument source the mod's giant hand hurts players with; plain damage here. */
    public DamageSource m_269354_() { return generic; }
}
