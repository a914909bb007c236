// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Resources by location; the stand-in reads them from the class path. */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    default InputStream m_215595_(ResourceLocation location) throws IOException {
        Optional<Resource> resource = m_213713_(location);
        if (resource.isEmpty()) throw new FileNotFoundException(location.toString());
        return resource.get().m_215507_();
    }

    /** Reads "/<root>/<namespace>/<path>" (root "data" for the server, "assets" for the client). */
    static ResourceManager classpath(String root) {
        return location -> {
            String name = root + "/" + location.m_135827_() + "/" + location.m_135815_();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            java.net.URL url = loader.getResource(name);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource(url::openStream));
        };
    }
}
