// Stand-in of the game protocol's map context-menu entry, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.protocol.packets.worldmap;

public class ContextMenuItem {
    public final String name;
    public final String command;

    public ContextMenuItem(String name, String command) {
        this.name = name;
        this.command = command;
    }
}
