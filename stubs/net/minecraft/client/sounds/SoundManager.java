// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Keeps the sounds playing (nothing is heard); tickable ones are ticked until they stop. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance chosen = event.getSound();
        if (chosen == null) return;
        playing.add(chosen);
        played.add(chosen);
    }

    public void m_120399_(SoundInstance sound) { playing.remove(sound); }

    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }

    /** Stand-in: one client tick of the playing sounds. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            }
        }
    }

    /** Stand-in: the sounds playing now. */
    public List<SoundInstance> playing() { return playing; }

    /** Stand-in: every sound started so far, oldest first. */
    public List<SoundInstance> played() { return played; }
}
