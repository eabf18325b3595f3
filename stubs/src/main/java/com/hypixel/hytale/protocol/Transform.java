// Stand-in of the game protocol's transform, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.protocol;

public class Transform {
    public Position position;
    public Direction orientation;
}
