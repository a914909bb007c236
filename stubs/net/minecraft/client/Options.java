// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    private int renderDistance = 12;
    private final OptionInstance<Boolean> rawMouseInput = new OptionInstance<>(true);
    private final java.util.Map<net.minecraft.sounds.SoundSource, Float> volumes = new java.util.EnumMap<>(net.minecraft.sounds.SoundSource.class);

    public OptionInstance<Boolean> m_232123_() { return rawMouseInput; }

    public float m_92147_(net.minecraft.sounds.SoundSource source) { return volumes.getOrDefault(source, 1.0F); }

    /** Stand-in: sets a sound source's volume, 0 to 1. */
    public void setVolume(net.minecraft.sounds.SoundSource source, float volume) {
        volumes.put(source, Math.max(0.0F, Math.min(1.0F, volume)));
    }

    /** Render distance in chunks. */
    public int m_193772_() { return renderDistance; }

    /** Stand-in: sets the render distance, 2 to 32 chunks. */
    public void setRenderDistance(int chunks) { renderDistance = Math.max(2, Math.min(32, chunks)); }
}
