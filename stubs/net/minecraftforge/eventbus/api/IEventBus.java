// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    /** A Class: its static @SubscribeEvent methods; any other object: its instance @SubscribeEvent methods. */
    void register(Object target);

    /** The event type is read from the lambda or method reference itself. */
    <T extends Event> void addListener(Listener<T> consumer);

    /** A plain Consumer: its type is read from its accept method, so it must be a class implementing Consumer<SomeEvent>. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Returns true when the event was cancelled. */
    boolean post(Event event);

    /** Lambdas and method references given to addListener compile to this, which lets the bus read their event type. */
    @FunctionalInterface
    interface Listener<T> extends Consumer<T>, Serializable {}
}
