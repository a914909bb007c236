// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * The global loot modifiers of the data on the class path: data/forge/loot_modifiers/
 * global_loot_modifiers.json lists ids, each read from data/&lt;ns&gt;/loot_modifiers/&lt;path&gt;.json
 * through the codec registered under its "type".
 */
public final class LootModifierManager {
    private static final Map<String, Codec<? extends IGlobalLootModifier>> CODECS = new LinkedHashMap<>();
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    /** Registers a modifier codec by id (the registry of loot modifier serializers calls this). */
    public static synchronized void registerCodec(String id, Codec<? extends IGlobalLootModifier> codec) {
        CODECS.put(id, codec);
        modifiers = null;
    }

    /** The loaded modifiers, in list order; read on first use. */
    public static synchronized List<IGlobalLootModifier> modifiers() {
        if (modifiers == null) modifiers = load();
        return modifiers;
    }

    /** Runs every modifier over the drops, each seeing the previous one's result. */
    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> drops, LootContext context) {
        for (IGlobalLootModifier modifier : modifiers()) drops = modifier.apply(drops, context);
        return drops;
    }

    /**
     * Reads the class path once, unlike Forge, which reads data packs on each reload.
     */
    private static List<IGlobalLootModifier> load() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> lists = loader().getResources("data/forge/loot_modifiers/global_loot_modifiers.json");
            while (lists.hasMoreElements()) {
                JsonObject list = read(lists.nextElement().openStream()).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) ids.clear();
                for (JsonElement entry : list.getAsJsonArray("entries")) {
                    String id = entry.getAsString();
                    if (!ids.contains(id)) ids.add(id);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the global loot modifier list", e);
        }
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        // Any missing, unreadable or unknown-type entry aborts the whole load, while Forge logs a
        // modifier it cannot parse and skips it.
        for (String id : ids) {
            String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
            String path = id.substring(id.indexOf(':') + 1);
            String resource = "data/" + ns + "/loot_modifiers/" + path + ".json";
            InputStream in = loader().getResourceAsStream(resource);
            if (in == null) throw new IllegalStateException("Missing loot modifier " + id + " (" + resource + ")");
            JsonObject json;
            try {
                json = read(in).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read loot modifier " + id, e);
            }
            String type = json.get("type").getAsString();
            Codec<? extends IGlobalLootModifier> codec = CODECS.get(type);
            if (codec == null) throw new IllegalStateException("Loot modifier " + id + " has unknown type " + type);
            loaded.add(codec.decodeJson(json));
        }
        return List.copyOf(loaded);
    }

    private static ClassLoader loader() {
        ClassLoader loader = LootModifierManager.class.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    private static JsonElement read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }
}
