// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Finds the @Mod classes of the class path entries holding META-INF/mods.toml, builds them with their mod bus,
 * registers their @Mod.EventBusSubscriber classes, fills the registers attached to the mod bus and posts the
 * mod-bus setup events. Loads once per process.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private static EventBus modBus;
    private static Dist loadedSide;
    private static final List<String> MODS = new ArrayList<>();
    private static final List<Object> INSTANCES = new ArrayList<>();

    private ModLoader() {}

    public static synchronized void load(Dist side) {
        if (loadedSide != null) {
            if (loadedSide != side) throw new IllegalStateException("Mods already loaded for " + loadedSide);
            return;
        }
        FMLEnvironment.dist = side;
        modBus = new EventBus("mod");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ModLoader.class.getClassLoader();

        Set<String> declared = new LinkedHashSet<>();
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                declared.addAll(modIds(toml));
                for (String name : scan(toml)) {
                    Class<?> cls = Class.forName(name, false, loader);
                    if (cls.isAnnotationPresent(Mod.class)) modClasses.add(cls);
                    if (cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(cls);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        for (Class<?> cls : modClasses) {
            String id = cls.getAnnotation(Mod.class).value();
            if (!declared.contains(id)) {
                throw new IllegalStateException("@Mod(\"" + id + "\") on " + cls.getName() + " has no entry in mods.toml " + declared);
            }
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(id, modBus));
            try {
                var ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
                INSTANCES.add(ctor.newInstance());
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + id + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + id + " cannot be constructed", e);
            }
            MODS.add(id);
            LOGGER.info("Constructed mod {} ({})", id, cls.getName());
        }

        for (Class<?> cls : subscribers) {
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber with no modid is registered whichever mod's files hold it, and one
            // naming any loaded mod is registered too; Forge registers a subscriber only for the
            // mod whose files hold it, with a missing modid meaning that mod.
            if (!sub.modid().isEmpty() && !MODS.contains(sub.modid())) continue;
            if (!Arrays.asList(sub.value()).contains(side)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            bus.register(cls);
            LOGGER.debug("Subscribed {} to the {} bus", cls.getName(), sub.bus());
        }

        for (RegisterEvent event : RegisterEvent.inOrder()) {
            modBus.post(event);
        }
        modBus.post(new EntityAttributeCreationEvent());
        loadedSide = side;
        LOGGER.info("Loaded {} on {}", MODS, side);
    }

    public static IEventBus modBus() {
        if (modBus == null) throw new IllegalStateException("ModLoader.load has not run");
        return modBus;
    }

    public static boolean postModBus(Event event) {
        return modBus().post(event);
    }

    public static List<String> mods() {
        return Collections.unmodifiableList(MODS);
    }

    private static Set<String> modIds(URL toml) throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        try (InputStream in = toml.openStream()) {
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) ids.add(m.group(1));
        }
        return ids;
    }

    /** Names of the classes in the toml's class path entry that carry @Mod or @Mod.EventBusSubscriber. */
    private static Set<String> scan(URL toml) throws IOException {
        Set<String> names = new TreeSet<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection conn = (JarURLConnection) toml.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            if (annotated(in.readAllBytes())) names.add(className(e.getName()));
                        }
                    }
                }
            }
            return names;
        }
        Path root;
        try {
            root = Paths.get(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (annotated(Files.readAllBytes(p))) names.add(className(root.relativize(p).toString()));
            }
        }
        return names;
    }

    private static boolean annotated(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_DESC) || text.contains(SUBSCRIBER_DESC);
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }
}
