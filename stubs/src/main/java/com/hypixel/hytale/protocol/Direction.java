// Stand-in of the game protocol's direction, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.protocol;

public class Direction {
    public float yaw, pitch, roll;
}
