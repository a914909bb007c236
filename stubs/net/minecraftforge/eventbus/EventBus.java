// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Listeners kept in memory; post hands the event to every listener of its class or a superclass. */
public class EventBus implements IEventBus {
    private record Entry(Class<?> type, EventPriority priority, boolean receiveCanceled, long order, Consumer<Event> call) {}

    private final String name;
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();
    private long counter;

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        // Registering the same target a second time adds all its listeners again, so each event
        // reaches them twice; Forge's bus returns early for a target it already holds.
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : methods(cls)) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
            }
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event));
        }
    }

    private static List<Method> methods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isBridge() && !m.isSynthetic()) out.add(m);
            }
        }
        return out;
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Listener<T> consumer) {
        addListener(EventPriority.NORMAL, false, lambdaType(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // A lambda held as a plain Consumer has only accept(Object), so acceptType throws for it;
        // Forge's bus works out such a lambda's event type itself.
        addListener(EventPriority.NORMAL, false, acceptType(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(eventType, priority, receiveCanceled, event -> consumer.accept((T) event));
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        listeners.add(new Entry(type, priority, receiveCanceled, counter++, call));
    }

    /** The event class a serializable lambda was compiled for, from its instantiated method type. */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> lambdaType(Object lambda) {
        try {
            Method replace = lambda.getClass().getDeclaredMethod("writeReplace");
            replace.setAccessible(true);
            SerializedLambda serialized = (SerializedLambda) replace.invoke(lambda);
            String desc = serialized.getInstantiatedMethodType();
            String internal = desc.substring(desc.indexOf("(L") + 2, desc.indexOf(';'));
            Class<?> type = Class.forName(internal.replace('/', '.'), false, lambda.getClass().getClassLoader());
            return (Class<T>) checkEvent(type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return acceptType(lambda);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> acceptType(Object consumer) {
        for (Method m : consumer.getClass().getMethods()) {
            if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge()
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                return (Class<T>) m.getParameterTypes()[0];
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer
                + "; use addListener(priority, receiveCanceled, eventType, consumer)");
    }

    private static Class<?> checkEvent(Class<?> type) {
        if (!Event.class.isAssignableFrom(type)) throw new IllegalArgumentException(type + " is not an Event");
        return type;
    }

    @Override
    public boolean post(Event event) {
        List<Entry> matching = new ArrayList<>();
        for (Entry e : listeners) {
            if (e.type().isInstance(event)) matching.add(e);
        }
        matching.sort(Comparator.comparing(Entry::priority).thenComparingLong(Entry::order));
        for (Entry e : matching) {
            if (event.isCanceled() && !e.receiveCanceled()) continue;
            e.call().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
