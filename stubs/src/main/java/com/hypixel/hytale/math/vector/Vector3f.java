// Stand-in of the game server's rotation vector (pitch, yaw, roll), written from the plug-in's calls; not the real server.
package com.hypixel.hytale.math.vector;

public class Vector3f {
    private final float x, y, z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getY() { return y; }
}
