// Stand-in of the game server's entity reference, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    public Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }
}
