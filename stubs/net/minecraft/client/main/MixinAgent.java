// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): the Mixin service and agent of this host, not the game's or Forge's code.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * `-javaagent:<agent jar>=<mixin config>,...`: boots Mixin on the client side with the named configs and
 * passes every application class through the Mixin transformer as it loads. A class Mixin can't
 * transform ends the process, so a broken mixin target fails the run.
 */
public final class MixinAgent {
    private static IMixinTransformerFactory factory;
    private static IMixinTransformer transformer;
    private static boolean booted;

    public static boolean booted() {
        return booted;
    }

    public static void premain(String configs, Instrumentation instrumentation) throws Exception {
        if (configs == null || configs.isBlank()) throw new IllegalArgumentException("Name the mixin configs: -javaagent:<jar>=<config>");
        MixinBootstrap.init();
        for (String config : configs.split(",")) Mixins.addConfiguration(config.strip());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // The phase is set straight to DEFAULT through the non-public gotoPhase, without the
        // PREINIT and INIT phases that a usual Mixin launch passes through first.
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // The side is fixed to CLIENT here, whereas under Forge it comes from the distribution
        // that is running.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        transformer = factory.createTransformer();
        ClassLoader app = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public synchronized byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != app || name == null || redefined != null || name.startsWith("org/spongepowered/")
                        || name.startsWith("org/objectweb/") || name.startsWith("net/minecraft/client/main/MixinAgent")
                        || isMixin(name)) return null;
                try {
                    String binary = name.replace('/', '.');
                    byte[] mixed = transformer.transformClassBytes(binary, binary, bytes);
                    return mixed == bytes ? null : mixed;
                } catch (Throwable t) {
                    // The JVM would swallow this and load the class unmixed: end here instead, telling the real
                    // standard error (a test runner may have replaced System.err with a buffer).
                    java.io.PrintStream err = new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true);
                    err.println("Mixin could not transform " + name + ":");
                    t.printStackTrace(err);
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
        booted = true;
    }

    /** The mixin classes themselves are only scanned by the loader, never transformed. */
    private static boolean isMixin(String name) {
        for (var config : Mixins.getConfigs()) {
            String pkg = config.getConfig().getMixinPackage().replace('.', '/');
            if (name.startsWith(pkg)) return true;
        }
        return false;
    }

    /** The Mixin service: classes and their bytes come from the application class path. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "Stand-in host"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }
        @Override public URL[] getClassPath() { return new URL[0]; }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory given) factory = given;
            super.offer(internal);
        }

        @Override
        protected ILogger createLogger(String name) {
            // Warnings and worse on standard error; the rest would clutter standard output.
            return new LoggerAdapterConsole(name) {
                @Override public void log(Level level, String message, Object... params) {
                    if (level.compareTo(Level.WARN) <= 0) super.log(level, message, params);
                }
                @Override public void log(Level level, String message, Throwable t) {
                    if (level.compareTo(Level.WARN) <= 0) super.log(level, message, t);
                }
            };
        }

        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
        }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
        /**
         * runTransformers is ignored: the class is always read as raw bytes from the class path,
         * whereas Mixin's interface has the host's transformers run on it when the flag is true.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, ClassReader.EXPAND_FRAMES);
                return node;
            }
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T otherwise) { return (T) values.getOrDefault(key, otherwise); }
        @Override public String getPropertyString(IPropertyKey key, String otherwise) {
            Object value = values.get(key);
            return value != null ? value.toString() : otherwise;
        }
    }
}
