// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.protocol;

/** A message to the side whose listener is T. */
public interface Packet<T> {}
