// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

/** A kind of damage, named by its id (e.g. "minecraft:fall"); damage type tags list these ids. */
public record DamageType(String id) {}
