// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.eventbus.api;

/** Listeners run from HIGHEST to LOWEST; within one priority in registration order. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
