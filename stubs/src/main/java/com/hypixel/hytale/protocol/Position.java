// Stand-in of the game protocol's position, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.protocol;

public class Position {
    public double x, y, z;
}
