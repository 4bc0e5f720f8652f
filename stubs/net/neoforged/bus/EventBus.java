// Stand-in for NeoForge's event bus: listeners by event class, called in the order added.
package net.neoforged.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Map.Entry<Class<?>, Consumer<Event>>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        listeners.add(Map.entry(eventType, event -> consumer.accept(eventType.cast(event))));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order added; the real bus first orders them by priority.
        for (Map.Entry<Class<?>, Consumer<Event>> listener : listeners) {
            if (listener.getKey().isInstance(event)) {
                listener.getValue().accept(event);
            }
        }
        return event;
    }
}
