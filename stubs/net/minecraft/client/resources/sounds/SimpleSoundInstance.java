// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch) {
        super(event, source, RandomSource.m_216327_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
    }

    /** A sound of the menus: master source, played at the listener with no attenuation. */
    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        SimpleSoundInstance sound = new SimpleSoundInstance(event, SoundSource.MASTER, volume, pitch);
        sound.f_119580_ = SoundInstance.Attenuation.NONE;
        sound.f_119582_ = true;
        return sound;
    }
}
