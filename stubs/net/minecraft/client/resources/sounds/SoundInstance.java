// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    SoundSource m_8070_();

    /** Stand-in: the sound event's location, e.g. theworldisalive:intro. */
    net.minecraft.resources.ResourceLocation location();

    float volume();
}
