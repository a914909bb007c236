// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The live particles, made by the provider registered for their type and ticked each client tick. */
public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    private static final ResourceLocation ATLAS = new ResourceLocation("minecraft", "textures/atlas/particles.png");
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    /** Stand-in: registers a provider made with the sprites listed in particles/<type>.json; each one's texture must be there. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation key = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        ResourceLocation file = new ResourceLocation(key.m_135827_(), "particles/" + key.m_135815_() + ".json");
        try (var in = Minecraft.m_91087_().m_91098_().m_215595_(file)) {
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures")) {
                ResourceLocation name = new ResourceLocation(texture.getAsString());
                Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation(name.m_135827_(), "textures/particle/" + name.m_135815_() + ".png")).close();
                sprites.add(Minecraft.m_91087_().m_91258_(ATLAS)
                    .apply(new ResourceLocation(name.m_135827_(), "particle/" + name.m_135815_())));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Particle " + key + " has no valid " + file + ": " + e.getMessage(), e);
        }
        if (sprites.isEmpty()) throw new IllegalStateException("Particle " + key + " lists no textures");
        // Frames are picked unlike the game's age * (size - 1) / lifetime: with 4 sprites,
        // lifetime 8 and age 2 this gives 1, the game 0.
        providers.put(type, registration.m_107419_((age, lifetime) ->
            sprites.get(Math.min(sprites.size() - 1, age * sprites.size() / Math.max(1, lifetime)))));
    }

    /** Stand-in: a particle sent to this client; null when its type has no provider. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle add(T options, ClientLevel level, double x, double y, double z,
                                                    double vx, double vy, double vz) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, vx, vy, vz);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void m_107344_(Particle particle) { particles.add(particle); }

    /** Stand-in: ticks every particle and drops the dead ones. */
    public void tick() {
        // There is no cap here, while the game drops the oldest particles beyond 16384 per render
        // type.
        for (Particle particle : List.copyOf(particles)) particle.m_5989_();
        particles.removeIf(p -> !p.m_107276_());
    }

    /** Stand-in: the live particles. */
    public List<Particle> particles() { return particles; }
}
