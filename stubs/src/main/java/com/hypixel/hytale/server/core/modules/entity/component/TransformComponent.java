// Stand-in of the game server's transform component, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;

public class TransformComponent {
    private volatile Vector3d position;
    private volatile Vector3f rotation;

    public TransformComponent(Vector3d position, Vector3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() { return position; }
    public void setPosition(Vector3d position) { this.position = position; }
    public Vector3f getRotation() { return rotation; }
    public void setRotation(Vector3f rotation) { this.rotation = rotation; }
}
