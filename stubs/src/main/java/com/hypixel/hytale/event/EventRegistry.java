// Stand-in of the game server's event registry, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public <E> void registerGlobal(Class<E> type, Consumer<? super E> listener) {
        listeners.add(event -> {
            if (type.isInstance(event)) listener.accept(type.cast(event));
        });
    }

    public void dispatch(Object event) {
        for (Consumer<Object> listener : listeners) listener.accept(event);
    }
}
