// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one level, kept by name and stored as gzip NBT in <dir>/<name>.dat. */
public class DimensionDataStorage {
    private final Path directory;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path directory) {
        this.directory = directory;
    }

    public Path directory() {
        return directory;
    }

    private Path file(String name) {
        return directory.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data;
        Path file = file(name);
        if (Files.isRegularFile(file)) {
            CompoundTag root;
            try (InputStream in = Files.newInputStream(file)) {
                root = NbtIo.m_128939_(in);
            } catch (IOException e) {
                // A read failure throws in this stub, while the game logs the error and builds
                // fresh data from the factory instead.
                throw new UncheckedIOException("Could not read saved data " + file, e);
            }
            data = load.apply(root.m_128469_("data"));
        } else {
            data = factory.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.m_77764_()) continue;
            CompoundTag root = new CompoundTag();
            // Only the data compound is written; the game also stores the data version beside it
            // and upgrades older data when it loads.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            Path file = file(entry.getKey());
            try {
                Files.createDirectories(directory);
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                try (OutputStream out = Files.newOutputStream(temp)) {
                    NbtIo.m_128947_(root, out);
                }
                Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A write failure throws in this stub; the game logs it and still clears the dirty
                // flag.
                throw new UncheckedIOException("Could not write saved data " + file, e);
            }
            data.m_77760_(false);
        }
    }
}
