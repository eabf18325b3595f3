// Stand-in of the game server's entity store type, used as the component store's type key; not the real server.
package com.hypixel.hytale.server.core.universe.world.storage;

public class EntityStore {
}
