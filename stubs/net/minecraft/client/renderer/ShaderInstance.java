// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A core shader: its JSON (shaders/core/<name>.json) is read for its programs and the uniforms it declares; nothing compiles. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    /**
     * Reads only uniform names and values; the game also parses types, counts, samplers and
     * attributes, and compiles.
     */
    public ShaderInstance(ResourceManager resources, ResourceLocation name, VertexFormat format) throws IOException {
        this(name.toString(), format);
        ResourceLocation file = new ResourceLocation(name.m_135827_(), "shaders/core/" + name.m_135815_() + ".json");
        try (InputStream in = resources.m_215595_(file)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The programs it names are read as the game reads them; a missing one fails the load.
            for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
                ResourceLocation source = new ResourceLocation(json.get(program[0]).getAsString());
                resources.m_215595_(new ResourceLocation(source.m_135827_(), "shaders/core/" + source.m_135815_() + program[1])).close();
            }
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = element.getAsJsonObject();
                    var values = uniform.getAsJsonArray("values");
                    float[] floats = new float[values.size()];
                    for (int i = 0; i < floats.length; i++) floats[i] = values.get(i).getAsFloat();
                    String uniformName = uniform.get("name").getAsString();
                    uniforms.put(uniformName, new Uniform(floats));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + file + ": " + e.getMessage(), e);
        }
    }

    /** Stand-in: a built-in shader of the game, by name. */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    /** The named uniform, or a detached one when the shader declares none of that name. */
    public Uniform m_173356_(String uniform) {
        Uniform found = uniforms.get(uniform);
        return found != null ? found : new Uniform(new float[16]);
    }

    /** Stand-in: the shader's name. */
    public String name() { return name; }

    /** Stand-in: the uniforms declared in the shader's JSON. */
    public Map<String, Uniform> uniforms() { return uniforms; }

    @Override
    public void close() { }
}
