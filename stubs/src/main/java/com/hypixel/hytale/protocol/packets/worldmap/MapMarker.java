// Stand-in of the game protocol's map marker, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Transform;

public class MapMarker {
    public final String id;
    public final String name;
    public final String markerImage;
    public final Transform transform;
    public final ContextMenuItem[] contextMenuItems;

    public MapMarker(String id, String name, String markerImage, Transform transform, ContextMenuItem[] contextMenuItems) {
        this.id = id;
        this.name = name;
        this.markerImage = markerImage;
        this.transform = transform;
        this.contextMenuItems = contextMenuItems;
    }
}
