// Stand-in of the game server's component store, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<ECS_TYPE> {
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> components = new ConcurrentHashMap<>();

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> entity = components.get(ref);
        return entity == null ? null : (T) entity.get(type);
    }
}
